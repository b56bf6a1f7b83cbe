/*
 * Registers the device with the value read from a scanned QR code. onCreate stores that value
 * through Util, then sends the REGIST request after two seconds. A SUCCESS reply saves the
 * returned credentials and then either fetches notices through NOTIFY or opens TopActivity. A
 * RETRY reply repeats the same request. Other replies without MESSAGE return to the QR start
 * screen, and the back button is disabled throughout.
 */
package jp.co.velmenia.app.rightpj;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import java.util.Map;

import jp.co.velmenia.app.rightpj.net.custom.CustomNetUtil;
import jp.co.velmenia.app.rightpj.net.custom.VolleyBaseActivity;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

public class LoadingActivity extends VolleyBaseActivity {

	/**
	 * Scanned text; onCreate overwrites it with the SCAN_RESULT extra, which is null when the
	 * intent lacks it.
	 */
	String mQr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        setContentView(R.layout.activity_loading);

        Intent intent = getIntent();
        mQr = intent.getStringExtra("SCAN_RESULT");

        Util.savePostUrlFromQR(LoadingActivity.this, mQr);

        Handler hd = new Handler();
        // The Handler is created on the UI thread, so the request starts there after 2000 ms and
        // reads mQr at that time.
        hd.postDelayed(new Runnable () {
            public void run () {
                startConnectionREGIST(mQr);
            }
        }, 2000);  // 2000ms delay

    }

    /**
     * The empty body swallows back presses, so this screen can only be left through the response
     * and dialog handlers.
     */
    @Override
    public void onBackPressed() {
    	//戻るボタン無効
    }

    @Override
    public void onRes_REGIST(HttpConnectItem item, Map<String, String> result) {
        super.onRes_REGIST(item, result);

        // A null RESULT matches no branch, and the screen stays as it is.
        String res = result.get("RESULT");

        if (res != null) {
            if(res.equals("SUCCESS")){
                // SplashActivity treats the device as registered only when all three keys exist;
                // putString with null acts as remove, so a missing STORE, CUST or PASS field
                // leaves it unregistered.
                SharedPreferences spref = getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
                SharedPreferences.Editor editor = spref.edit();
                editor.putString("PREF_KEY_STORE_SERIAL", result.get("STORE"));
                editor.putString("PREF_KEY_CUSTOMER_CODE", result.get("CUST"));
                editor.putString("PREF_KEY_PASSWORD", result.get("PASS"));
                editor.commit();

                if (PushWork.isPushFlgOk(getApplicationContext())) {
                    // Push処理OK
                    // お知らせデータ取得
                    startConnectionNOTIFY();
                } else {
                    // go to top
                    Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                    // Copies this activity's extras, including SCAN_RESULT, into the TopActivity
                    // intent.
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                }

            } else if(res.equals("RETRY")){
                // Re-sends registration with the same scanned value; every RETRY reply triggers
                // one more request.
                startConnectionREGIST(mQr);
            } else {
                // Only replies without a MESSAGE field go straight back to QR start here;
                // otherwise no navigation happens in this handler.
                if (!result.containsKey("MESSAGE")) {
                    Intent intent = new Intent(getApplication(), QrStartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onRes_NOTIFY(HttpConnectItem item, Map<String, String> result) {
        super.onRes_NOTIFY(item, result);

        String res = result.get("RESULT");

        if (res != null) {
            if(res.equals("SUCCESS")){
                // next
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                // NEW_TASK with CLEAR_TASK makes TopActivity the only activity in the task, unlike
                // the no-push path in onRes_REGIST, which only finishes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();

            } else if(res.equals("RETRY")){
                startConnectionNOTIFY();
            } else {
                if (!result.containsKey("MESSAGE")) {
                    Intent intent = new Intent(getApplication(), QrStartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onErrorPositiveClick(int id) {
        // CLEAR_TOP removes activities above an existing QrStartActivity so the user restarts
        // scanning; any other dialog id just closes this screen.
        if (id == CustomNetUtil.DIALOG_RESPONSE_MESSAGE) {
            Intent intent = new Intent(getApplication(), QrStartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
