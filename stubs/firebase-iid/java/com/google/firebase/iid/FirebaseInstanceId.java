/*
 * Stand-in (stubs/): Firebase Instance ID の FirebaseInstanceId。
 * 本物は Google Play services からしかトークンを得られず、この環境にはないため、
 * アプリのインスタンスごとに一つのトークンを発行する。
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
