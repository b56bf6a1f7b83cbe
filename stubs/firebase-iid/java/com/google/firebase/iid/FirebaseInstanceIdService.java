/*
 * Stand-in (stubs/): Firebase Instance ID の FirebaseInstanceIdService。
 * どのレジストリにも置かれていないため、プラットフォームが
 * com.google.firebase.INSTANCE_ID_EVENT で起動したときに onTokenRefresh() を呼ぶだけのサービス。
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** トークンが作られた・変わったときに呼ばれる */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
