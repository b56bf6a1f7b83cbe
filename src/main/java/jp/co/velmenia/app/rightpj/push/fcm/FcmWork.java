/*
 * Waits for the FCM device token. A background AsyncTask polls the stored token every 100 ms until
 * it is non-empty or more than 10 s have passed. The callback then runs on the main thread with
 * SUCCESS or ERROR. This class only reads the token; RightFirebaseInstanceIdService is what stores
 * it through setRegId.
 */
package jp.co.velmenia.app.rightpj.push.fcm;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.velmenia.app.rightpj.push.PushWork;

/**
 * FCM処理
 * 
 */
public class FcmWork extends PushWork{
    
    public static final String PUSH_TYPE = "FCM";
    
    
    @Override
    public String pushType() {
        return PUSH_TYPE;
    }
    
    /** タイムアウト */
    public static final long REGISTER_TIMEOUT = 10 * 1000;
    /**
     * Context used only to open the push preferences.
     */
    private Context context;
    
    public FcmWork(Context context) {
        this.context = context;
    }
    
    @Override
    public void registerInBackground(PushRegisterCallback callBack) {
        
        new AsyncTask<Void, Void, String>() {
            
            @Override
            protected String doInBackground(Void... params) {
                
                String msg = "";
                
                // 指定時間内にデバイストークンを取得しなければエラー
                long currentTime = System.currentTimeMillis();
                
                while (true) {
                    
                    // デバイストークン取得
                    String regId = getRegId(FcmWork.this.context);
                    
                    // An empty string counts as no token yet.
                    if(regId!=null && !regId.isEmpty()) {
                        msg = "Device registered, registration ID=" + regId;
                        
                        // デバイストークン取得完了
                        setRegId(FcmWork.this.context,regId);
                        return msg;
                    }
                    
                    // 登録タイムアウト、デバイストークン取得失敗
                    if (System.currentTimeMillis() - currentTime > REGISTER_TIMEOUT) {
                        msg = "Error : TIME OUT";
                        return msg;
                    }
                    
                    try {
                        // An interrupt ends the wait with an INTERRUPTED error.
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = "Error : INTERRUPTED";
                        return msg;
                    }
                }
            }
            
            @Override
            protected void onPostExecute(String msg) {
                int flg = PushRegisterCallback.SUCCESS;
                // The outcome depends only on the "Error :" prefix, so success messages must never
                // start with it.
                if (msg.startsWith("Error :")) {
                    flg = PushRegisterCallback.ERROR;
                }
                
                // onPostExecute runs on the main thread, so the callback can touch the UI.
                callBack.onPushRegisterCallback(flg, msg);
            }

            
        }.execute(null, null, null);
        
    }
}
