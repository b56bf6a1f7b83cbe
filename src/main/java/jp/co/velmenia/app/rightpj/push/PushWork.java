/*
 * Base for push registration backends. Static helpers store the device token and a three-state
 * push permission flag in the private SharedPreferences file PREF_NAME_PUSH_DATA. Subclasses give
 * their type name and implement registerInBackground, which reports the outcome through
 * PushRegisterCallback.
 */
package jp.co.velmenia.app.rightpj.push;

import android.content.Context;

/**
 * PUSH通知処理
 * 
 */
public abstract class PushWork {
    
    public abstract String pushType();
    
    /** PUSHは未登録・初期化 */
    public static final int PUSH_SELECT_NONE =-1;
    /** PUSHを許可しない */
    public static final int PUSH_SELECT_NG =0;
    /** PUSHを許可する */
    public static final int PUSH_SELECT_OK =1;
    
    /**
     * Push保存Key
     */
    public static final String PREF_NAME_PUSH_DATA = "PREF_NAME_PUSH_DATA";
    
    /** PUSHを許可するかどうか */
    public static final String PREF_KEY_IS_PUSH = "PREF_KEY_IS_PUSH";

    /** デバイストークン（登録ID） */
    public static final String PREF_KEY_REG_ID = "PREF_KEY_REG_ID";

    /**
     * デバイストークン取得
     * 
     * @return String デバイストークン
     */
    public static String getRegId(Context context) {
        // Returns null when no token has been saved yet.
        return context
                .getSharedPreferences(PREF_NAME_PUSH_DATA,
                        Context.MODE_PRIVATE).getString(PREF_KEY_REG_ID, null);
    }
    
    /**
     * デバイストークン設定
     * 
     * @param regId デバイストークン
     */
    public static void setRegId(Context context,String regId) {
        // commit writes synchronously before returning.
        context
                .getSharedPreferences(PREF_NAME_PUSH_DATA,
                        Context.MODE_PRIVATE).edit()
                        .putString(PREF_KEY_REG_ID, regId).commit();
    }
    
    public static int getPushFlg(Context context) {
        // When nothing has been stored, the default is PUSH_SELECT_NG (0), not NONE. So
        // isPushFlgInit is true only after resetPushFlg has written -1.
        return context
                .getSharedPreferences(PREF_NAME_PUSH_DATA,
                        Context.MODE_PRIVATE).getInt(PREF_KEY_IS_PUSH, PUSH_SELECT_NG);
    }
    
    public static void setPushFlg(Context context,boolean isPush) {
        // true stores 1 and false stores 0. The value -1 is written only by resetPushFlg.
        context
        .getSharedPreferences(PREF_NAME_PUSH_DATA,
                Context.MODE_PRIVATE).edit()
                .putInt(PREF_KEY_IS_PUSH, isPush?PUSH_SELECT_OK:PUSH_SELECT_NG ).commit();
    }
    
    public static void resetPushFlg(Context context) {
        context
        .getSharedPreferences(PREF_NAME_PUSH_DATA,
                Context.MODE_PRIVATE).edit()
                .putInt(PREF_KEY_IS_PUSH, PUSH_SELECT_NONE ).commit();
    }
    
    public static boolean isPushFlgInit(Context context) {
        return getPushFlg(context) == PUSH_SELECT_NONE;
    }
    
    /**
     * True only when 1 is stored. A flag that was never stored or was reset reads as false.
     */
    public static boolean isPushFlgOk(Context context) {
        return getPushFlg(context) == PUSH_SELECT_OK;
    }
    
    /**
     * Implementations must report through callBack, using SUCCESS or ERROR as the flag.
     */
    public abstract void registerInBackground(PushRegisterCallback callBack);
    
    /**
     * PUSH登録完了通知Callback
     * 
     */
    public interface PushRegisterCallback {

        public static final int SUCCESS = 0;
        public static final int ERROR = -1;

        /**
         * 戻りcallback
         * 
         * @param callback_flg
         *            callback種別 0:成功 -1:失敗
         * 
         * @param status
         *            結果メッセージ
         */
        public void onPushRegisterCallback(int callback_flg, String status);
    }
}
