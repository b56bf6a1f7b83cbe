package jp.co.velmenia.app.rightpj.net.gcm;

/**
 * GCM処理
 * 
 */
public class GcmWork {

}
