package jp.co.velmenia.app.rightpj.net.gcm;

/**
 * GCM処理
 * 
 */
public class GcmUtil {

    // GCM_SENDER_ID
    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";


}
