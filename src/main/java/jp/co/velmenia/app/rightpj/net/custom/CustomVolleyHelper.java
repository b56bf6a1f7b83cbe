/*
 * Sends POST requests through a Volley queue and turns each raw response into a parsed map
 * delivered to the calling activity. startConnection builds the URL from the saved base and the
 * METHOD field, wraps the fields in an HttpConnectItem and a StringRequest, and queues it.
 * response parses the bytes with CustomNetUtil, counts consecutive RETRY results, runs the shared
 * follow-up and dispatches by connect type to CustomCallBack; error forwards failures to onError.
 * The activity passed to response and error must implement CustomCallBack.
 */
package jp.co.velmenia.app.rightpj.net.custom;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.Locale;
import java.util.Map;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.net.volley.StringRequest;
import jp.co.velmenia.app.rightpj.net.volley.VolleyHelper;
import jp.co.velmenia.app.rightpj.net.volley.VolleyResponse;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.util.Util;

/**
 * VOLLEYリクエストをまとめるためのクラス
 */
public class CustomVolleyHelper extends VolleyHelper {
    /**
     * Used for preferences, strings, the request tag and queue creation; VolleyBaseActivity passes
     * itself.
     */
    Context context;

    public CustomVolleyHelper(Context context) {
        this.context = context;
    }

    /**
     * 保存済みの送信先URLに送信項目のMETHODを付与して通信を行う（送信項目がなければ送信先URLのまま）。
     * @see #startConnection(FragmentManager, int, String, Map, VolleyResponse.CustomResponseListener, VolleyResponse.CustomErrorListener)
     */
    public void startConnection(FragmentManager fragmentManager, int connectType, Map<String, String> dataMap, VolleyResponse.CustomResponseListener<byte[]> successCallback, VolleyResponse.CustomErrorListener errorCallback) {
        // URL取得
        SharedPreferences preferences = context.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
        // The base URL must already be saved under PREF_KEY_POST_URL; there is no fallback when it
        // is missing.
        String baseUrl = preferences.getString("PREF_KEY_POST_URL", null);
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        // A saved base of .../api with METHOD=REGIST gives .../api/regist; with a null map the
        // request goes to the base plus a trailing slash.
        if (dataMap != null) baseUrl += dataMap.get("METHOD").toLowerCase(Locale.ENGLISH);
        startConnection(fragmentManager, connectType, baseUrl, dataMap, successCallback, errorCallback);
    }


    /**
     * {@link StringRequest}クラスを使用し通信を行う。
     * @param fragmentManager   フラグメントマネージャー
     * @param connectType       通信種別
     * @param url               送信先URL
     * @param dataMap           送信項目Key-Value
     * @param successCallback   通信成功時コールバック
     * @param errorCallback     通信失敗時コールバック
     */
    public void startConnection(FragmentManager fragmentManager, int connectType, String url, Map<String, String> dataMap, VolleyResponse.CustomResponseListener<byte[]> successCallback, VolleyResponse.CustomErrorListener errorCallback) {
        // リクエスト設定
        HttpConnectItem connectItem = new HttpConnectItem();
        connectItem.setData(connectType, dataMap);

        // 送信関連
        int method = Request.Method.POST;

        // リクエスト設定
        StringRequest strRequest = new StringRequest(method, url, connectItem, dataMap, successCallback, errorCallback);
        // Volley's DefaultRetryPolicy allows one retry and grows the timeout by the multiplier:
        // 18000 ms for the first attempt, then 18000 + 18000 × 1.0 = 36000 ms for the retry.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(
                18000,                             // タイムアウト時間（ミリ秒）
                1,                                 // 最大リトライ数
                1.0F));                            // バックオフ係数
        // Tagging with the context lets the queue cancel this activity's requests by tag.
        strRequest.setTag(context);                // 画面破棄時の取り消し用

        // The queue inherited from VolleyHelper is created and started on the first send only.
        if (requestQueue == null) {
            // Volleyライブラリの初期化
            requestQueue = getRequestQueue(context);
            requestQueue.start();
        }

        // キャッシュをクリアする
        Cache cache = requestQueue.getCache();
        // The cache is emptied before every send so a stored response is not served in place of a
        // new one.
        if (cache != null) cache.clear();

        // 実行
        requestQueue.add(strRequest);
    }

    // リトライ回数
    int mRetryCnt = 0;

    /**
     * 送信応答を処理
     * @param activity      表示中のアクティビティ
     * @param manager       フラグメントマネージャー
     * @param response      応答データ
     */
    public void response(Object activity, FragmentManager manager, Object response) {
        Util.addLog(Util.LOG_LEVEL_INFO, "通信レスポンス取得");

        // 応答データを解析する。
        HttpConnectItem connectItem = (HttpConnectItem)response;
        int connectType = connectItem.getConnectIfType();

        byte [] bytes = (byte []) connectItem.getObject();
        // Types 5 to 7 come back as HTML_DATA only; types 0 and 1 are parsed line by line.
        Map<String, String> resultMap = CustomNetUtil.analysis(context, connectType, bytes);

        String resultStr = resultMap.get(CustomNetUtil.RESPONSE_RESULT);
        // mRetryCnt counts consecutive RETRY results in this helper, and any other result resets
        // it; the third RETRY in a row (3 > RETRY_MAX of 2) resets the count, changes RESULT to
        // FATAL and shows a connection error dialog with id -1.
        if (resultStr != null && resultStr.equals(CustomNetUtil.RES_RESULT_RETRY)) {
            Util.addLog(Util.LOG_LEVEL_INFO, "通信リトライ発生");
            mRetryCnt++;
            if (mRetryCnt > CustomNetUtil.RETRY_MAX) {
                mRetryCnt = 0;
                resultMap.put(CustomNetUtil.RESPONSE_RESULT, CustomNetUtil.RES_RESULT_FATAL);
                Util.addLog(Util.LOG_LEVEL_FAILED, "通信の最大リトライ回数を超過");
                String title = context.getString(R.string.dialog_title_2);
                String msg = context.getString(R.string.msg_connect_err_2);
                Util.showErrorDialog(manager, -1, title, msg);
            }
        } else {
            mRetryCnt = 0;
        }

        // レスポンス結果ハンドリング
        CustomNetUtil.afterAnalysisCommonProcess(context, resultMap);

        // レスポンス読み取り
        switch (connectType) {
            // The activity must implement CustomCallBack or this cast throws.
            case 0:               // QR登録
                ((CustomCallBack)activity).onRes_REGIST(connectItem, resultMap);
                break;
            case 1:               // 通知設定
                ((CustomCallBack)activity).onRes_NOTIFY(connectItem, resultMap);
                break;
            case 7:                // おまかせPUSHメッセージウォール
                ((CustomCallBack)activity).onRes_MSGW(connectItem, resultMap);
                break;
            case 6:           // クーポン
                ((CustomCallBack)activity).onRes_COUPON(connectItem, resultMap);
                break;
            case 5:             // おまかせ顧客ページ
                ((CustomCallBack)activity).onRes_CUST(connectItem, resultMap);
                break;
            // Types 2 to 4 and any other type are parsed but delivered to no callback.
            default:
                break;
        }
    }

    /**
     * エラーレスポンス
     * @param activity      表示中のアクティビティ
     * @param manager       フラグメントマネージャー
     * @param response      応答エラー情報
     */
    public void error(Object activity, FragmentManager manager, Object response) {
        // レスポンスアイテム型
        HttpConnectItem connectItem = (HttpConnectItem)response;
        // エラーハンドリング
        ((CustomCallBack)activity).onError(connectItem);
    }

}
