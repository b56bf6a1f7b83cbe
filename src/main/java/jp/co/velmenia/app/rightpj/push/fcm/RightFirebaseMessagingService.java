/*
 * Handles incoming FCM data messages. It prints every key and value, and drops the message unless
 * the stored push flag is OK. When "alert" is non-empty, it shows a notification built from
 * "alert" and "action", then sets the launcher badge. Any exception is logged as invalid content.
 */
package jp.co.velmenia.app.rightpj.push.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.if_item.PushNotice_Data;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

import me.leolin.shortcutbadger.ShortcutBadger;

public class RightFirebaseMessagingService extends FirebaseMessagingService {
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        
        for (String key : data.keySet()) {
            System.out.println(key + " : " + data.get(key));
        }
        
        // 通知が来ない事をオプションにする
        if (!PushWork.isPushFlgOk(getApplicationContext())) {
            return;
        }
        
        Util.addLog(Util.LOG_LEVEL_INFO, "Push通知受信");
        
        try {
            
            // アラート内容取得
            String alert = data.get("alert");
            String action = data.get("action");
            PushNotice_Data push_notice_data = new PushNotice_Data();
            push_notice_data.setAlert(alert);
            push_notice_data.setAction(action);
            // With a missing or empty alert, no notification is shown but the badge is still set.
            if (alert != null && alert.length() > 0) {
                Util.sendNotification(this, push_notice_data.getAlert(),
                        this.getString(R.string.app_name),
                        push_notice_data.getAlert(), push_notice_data.getAction());
            }
            ShortcutBadger.applyCount(getApplicationContext(), 1); //ここで数字指定して、1以外にすると、その数字が表示。0ならバッチ非表示(正確にはsetCount(0)と同じ）
        } catch (Exception e) {
            e.printStackTrace();
            Util.addLog(Util.LOG_LEVEL_ERROR, "Push通知内容が不正");
        }
    }
}
