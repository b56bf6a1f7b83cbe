/*
 * Base activity that builds the send maps for the REGIST, NOTIFY, MSGW, COUPON and CUST requests,
 * sends them through its CustomVolleyHelper, and receives results through CustomCallBack methods
 * that are empty here and meant to be overridden. onCreate must run before any send, since it
 * creates the helper and reads the package name, build number and version sent with requests.
 * responseListener hands successes to the helper for parsing and dispatch, while errorListener
 * shows a generic dialog keyed by connect type, logs the HTTP code and then calls onError. A
 * positive click on a dialog for type 0 or 1 reports RESULT=ERROR to onRes_REGIST or onRes_NOTIFY.
 */
package jp.co.velmenia.app.rightpj.net.custom;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;
import jp.co.velmenia.app.rightpj.net.volley.VolleyHelper;
import jp.co.velmenia.app.rightpj.net.volley.VolleyResponse;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * VOLLEY通信を行うActivityの基幹クラス。
 * このクラスを継承し、アクティビティ作成者は各画面独自の実装のみ行う。
 *
 * 共通部やVOLLEY通信の実行などの処理を本クラスに行う。
 */
public class VolleyBaseActivity extends FragmentActivity implements
        ErrorDialogFragment.OnErrorDialogButtonClickListener,
        CustomCallBack {
    /**
     * Created in onCreate; its retry count is shared by every request this activity sends.
     */
    protected CustomVolleyHelper mVolleyHelper;
    /**
     * Sent as PACKAGE, BUILDNO and VERSION with each request.
     */
    String mPackageName, mBuildNo, mVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // VOLLEYヘルパー
        mVolleyHelper = new CustomVolleyHelper(this);
        // パッケージ・バージョン情報設定
        try {
            mPackageName = this.getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(mPackageName, 0);
            mBuildNo = "" + packageInfo.versionCode;    // 数値をString型に変換
            mVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves all three as empty strings rather than null.
            mPackageName = "";
            mBuildNo = "";
            mVersion = "";
        }
    }

    // 通信を停止する。
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with VolleyHelper.start in onResume across the pause and resume cycle.
        VolleyHelper.stop();
    }

    // 画面復帰時の処理
    @Override
    protected void onResume() {
        super.onResume();

        // VOLLEY通信準備
        VolleyHelper.start(getApplicationContext());

        // ショートカットバッジを消す
        ShortcutBadger.removeCount(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // VOLLEY通信終了
        VolleyHelper.cancel();
    }

    /* *************************************************************
     * 応答・エラーコールバックメソッド
     * others:各処理の完了時に呼ばれる
     * ************************************************************* */
    /**
     * VOLLEYレスポンスリスナー
     */
    protected final VolleyResponse.CustomResponseListener<byte[]> responseListener = new VolleyResponse.CustomResponseListener<byte[]>() {
        @Override
        public void onResponse(Object response) {
            // 現在表示中のアクティビティを渡す
            try {
                // Any exception from parsing, dispatch or a subclass callback is caught and
                // printed so it does not leave the listener.
                mVolleyHelper.response(VolleyBaseActivity.this, VolleyBaseActivity.this.getSupportFragmentManager(), response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * VOLLEYエラーリスナー
     */
    protected final VolleyResponse.CustomErrorListener errorListener = new VolleyResponse.CustomErrorListener() {
        @Override
        public void onErrorResponse(Object response) {
            // The connect type of this item becomes the dialog id below.
            HttpConnectItem connectItem = ((HttpConnectItem) response);

            // エラー種別
            int connectIfType = connectItem.getConnectIfType();

            // エラー時不正メッセージを表示するのではなく、汎用的にエラーメッセージをいい感じで設定する。
            // フラグメントマネージャ
            FragmentManager fragmentManager = getSupportFragmentManager();
            // タイトル
            String title = getString(R.string.dialog_title_2);
            // メッセージ
            String msg = getString(R.string.msg_connect_err_1);

            // Using the connect type as dialog id lets onErrorPositiveClick tell a REGIST (0) or
            // NOTIFY (1) failure apart when the user confirms.
            Util.showErrorDialog(fragmentManager, connectIfType, title, msg);

            // ログ保存
            Util.addLog(Util.LOG_LEVEL_ERROR, msg + "\n(Error " + connectItem.getResponseCode() +")");

            // 子クラスエラー処理
            try {
                // onError runs after the dialog and log, and its exceptions are caught like those
                // of the response path.
                mVolleyHelper.error(VolleyBaseActivity.this, VolleyBaseActivity.this.getSupportFragmentManager(), response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /* *************************************************************
     * 各ハンドラ・コールバックメソッド
     * ************************************************************* */
    /**
     * 共通初期登録を行う。
     * @param qrCode QRコード
     */
    public void startConnectionREGIST(String qrCode) {
        // データ送信準備
        Map<String, String> datamap = new HashMap<>();

        // 共通設定データ取得
        SharedPreferences preferences = getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
        // 端末固有ID
        String deviceId = preferences.getString("PREF_KEY_DEVID", "");

        // METHOD picks the URL path, so REGIST is sent to the saved base plus regist.
        datamap.put("METHOD", "REGIST");
        datamap.put("QR", qrCode);
        datamap.put("OS", "Android");

        // String concatenation turns a null value into the text null, so these entries are never
        // null.
        datamap.put("OSVER", "" + Build.VERSION.RELEASE);
        datamap.put("MODEL", "" + Build.MODEL);
        datamap.put("DEVID", "" + deviceId);
        datamap.put("BUILDNO", mBuildNo);
        datamap.put("VERSION", mVersion);
        datamap.put("PACKAGE", mPackageName);

        // 送信実行
        mVolleyHelper.startConnection(this.getSupportFragmentManager(), 0, datamap, responseListener, errorListener);
        // Type 0 routes the parsed response, including the REGIST data block, to onRes_REGIST.
        Util.addLog(Util.LOG_LEVEL_INFO, "「REGIST」通信開始");
    }

    /**
     * 通知登録を行う。
     */
    public void startConnectionNOTIFY() {
        // データ送信準備
        Map<String, String> datamap = new HashMap<>();

        // プッシュID取得
        String regId = PushWork.getRegId(getApplicationContext());

        // 共通設定データ取得
        SharedPreferences preferences = this.getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
        // Settings that were never saved are sent as empty strings.
        String store = preferences.getString("PREF_KEY_STORE_SERIAL", "");
        String customer = preferences.getString("PREF_KEY_CUSTOMER_CODE", "");
        String pass = preferences.getString("PREF_KEY_PASSWORD", "");
        String deviceId = preferences.getString("PREF_KEY_DEVID", "");

        // パラメータに設定
        datamap.put("METHOD", "NOTIFY");
        datamap.put("STORE", store);
        datamap.put("CUST", customer);
        datamap.put("PASS", pass);
        datamap.put("OS", "Android");

        datamap.put("OSVER", "" + Build.VERSION.RELEASE);
        datamap.put("MODEL", "" + Build.MODEL);
        datamap.put("DEVID", "" + deviceId);
        // A null push id is sent as the text null.
        datamap.put("PUSHID", "" + regId);
        datamap.put("BUILDNO", mBuildNo);
        datamap.put("VERSION", mVersion);
        datamap.put("PACKAGE", mPackageName);

        // 送信実行
        mVolleyHelper.startConnection(this.getSupportFragmentManager(), 1, datamap, responseListener, errorListener);
        // Type 1 routes the parsed response to onRes_NOTIFY.
        Util.addLog(Util.LOG_LEVEL_INFO, "「NOTIFY」通信開始");
    }

    /**
     * おまかせPushメッセージウォール通信
     */
    public void startConnectionMSGW() {
        // データ送信準備
        Map<String, String> datamap = new HashMap<>();

        // Same three saved credentials as NOTIFY, but no OS, model, device or push fields.
        SharedPreferences preferences = getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
        // ショップIDコード
        String store = preferences.getString("PREF_KEY_STORE_SERIAL", "");
        // 会員ID
        String customer = preferences.getString("PREF_KEY_CUSTOMER_CODE", "");
        // パスワード
        String pass = preferences.getString("PREF_KEY_PASSWORD", "");

        // パラメータに設定
        datamap.put("METHOD", "MSGW");
        datamap.put("STORE", store);
        datamap.put("CUST", customer);
        datamap.put("PASS", pass);

        datamap.put("BUILDNO", mBuildNo);
        datamap.put("VERSION", mVersion);
        datamap.put("PACKAGE", mPackageName);

        // 送信実行
        mVolleyHelper.startConnection(this.getSupportFragmentManager(), 7, datamap, responseListener, errorListener);
        // Type 7 makes analysis return the body as HTML_DATA only, delivered to onRes_MSGW.
        Util.addLog(Util.LOG_LEVEL_INFO, "「MSGW」通信開始");
    }

    /**
     * おまかせPushクーポン通信
     */
    public void startConnectionCOUPON() {
        // データ送信準備
        Map<String, String> datamap = new HashMap<>();

        SharedPreferences preferences = getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
        // ショップIDコード
        String store = preferences.getString("PREF_KEY_STORE_SERIAL", "");
        // 会員ID
        String customer = preferences.getString("PREF_KEY_CUSTOMER_CODE", "");
        // パスワード
        String pass = preferences.getString("PREF_KEY_PASSWORD", "");

        // パラメータに設定
        datamap.put("METHOD", "COUPON");
        datamap.put("STORE", store);
        datamap.put("CUST", customer);
        datamap.put("PASS", pass);

        datamap.put("BUILDNO", mBuildNo);
        datamap.put("VERSION", mVersion);
        datamap.put("PACKAGE", mPackageName);

        // 送信実行
        mVolleyHelper.startConnection(this.getSupportFragmentManager(), 6, datamap, responseListener, errorListener);
        // Type 6 makes analysis return the body as HTML_DATA only, delivered to onRes_COUPON.
        Util.addLog(Util.LOG_LEVEL_INFO, "「COUPON」通信開始");
    }


    /**
     * おまかせPush顧客ページ通信
     */
    public void startConnectionCUST() {
        // データ送信準備
        Map<String, String> datamap = new HashMap<>();

        SharedPreferences preferences = getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
        // ショップIDコード
        String store = preferences.getString("PREF_KEY_STORE_SERIAL", "");
        // 会員ID
        String customer = preferences.getString("PREF_KEY_CUSTOMER_CODE", "");
        // パスワード
        String pass = preferences.getString("PREF_KEY_PASSWORD", "");

        // パラメータに設定
        datamap.put("METHOD", "CUST");
        datamap.put("STORE", store);
        datamap.put("CUST", customer);
        datamap.put("PASS", pass);

        datamap.put("BUILDNO", mBuildNo);
        datamap.put("VERSION", mVersion);
        datamap.put("PACKAGE", mPackageName);

        // 送信実行
        mVolleyHelper.startConnection(this.getSupportFragmentManager(), 5, datamap, responseListener, errorListener);
        // Type 5 makes analysis return the body as HTML_DATA only, delivered to onRes_CUST.
        Util.addLog(Util.LOG_LEVEL_INFO, "「CUST」通信開始");
    }

    /**
     * 単発通信。VOLLEYを経由し、{@link StringRequest} により通信を行う。
     * 送信結果は{@link VolleyHelper} クラスへコールバックする。
     *
     * @param connectType     接続種別
     */
    public void startConnection(int connectType) {
        // With a null map no METHOD is appended, so the URL is the saved base plus a trailing
        // slash; the result is still dispatched by connectType.
        mVolleyHelper.startConnection( this.getSupportFragmentManager(), connectType, null, responseListener, errorListener );
    }

    /**
     * Empty by default; subclasses override the callbacks for the connect types they send.
     */
    @Override
    public void onError(HttpConnectItem connectItem) {
        // nothing
    }

    @Override
    public void onRes_REGIST(HttpConnectItem connectItem, Map<String, String> resultData) {
        // nothing
    }

    @Override
    public void onRes_NOTIFY(HttpConnectItem connectItem, Map<String, String> resultData) {
        // nothing
    }

    @Override
    public void onRes_MSGW(HttpConnectItem connectItem, Map<String, String> resultData) {
        // nothing
    }

    @Override
    public void onRes_COUPON(HttpConnectItem connectItem, Map<String, String> resultData) {
        // nothing
    }

    @Override
    public void onRes_CUST(HttpConnectItem connectItem, Map<String, String> resultData) {
        // nothing
    }

    @Override
    public void onFinish(HttpConnectItem connectItem, String msg) {
        // nothing
    }

    /**
     * <pre>
     * エラーダイアログの肯定ボタン押下時の処理。
     * RESULT = ERROR という応答で、REGIST・NOTIFYの各応答処理を呼び出す。
     * </pre>
     * @param id ダイアログ識別コード（通信種別）
     */
    @Override
    public void onErrorPositiveClick(int id) {
        // 応答データマップ
        Map<String, String> responseMap = new HashMap<>();
        // The map holds only RESULT=ERROR, the same key the parsed responses use.
        responseMap.put(CustomNetUtil.RESPONSE_RESULT, CustomNetUtil.RES_RESULT_ERROR);

        // 基本
        switch (id) {
            // QR登録
            case 0:
                // The connection item is null here, so REGIST and NOTIFY handlers must accept a
                // null item.
                onRes_REGIST(null, responseMap);
                break;
            // 通知登録
            case 1:
                onRes_NOTIFY(null, responseMap);
                break;
            // Other ids, including 9999 from server messages, -1 from the retry limit and 5 to 7
            // from failed HTML requests, do nothing.
            default:
                break;
        }
    }

}
