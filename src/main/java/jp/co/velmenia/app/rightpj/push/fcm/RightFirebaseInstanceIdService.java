/*
 * When FCM refreshes the token, this fetches the current token and saves it with
 * PushWork.setRegId, where FcmWork's polling finds it.
 */
package jp.co.velmenia.app.rightpj.push.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.velmenia.app.rightpj.push.PushWork;

/**
 * デバイストークンリフレッシュ時のみ呼ばれる
 * 
 */
public class RightFirebaseInstanceIdService extends FirebaseInstanceIdService {


    /**
     * 新しいデバイストークンを保存する
     */
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        PushWork.setRegId(this.getApplicationContext(), token);
    }

}
