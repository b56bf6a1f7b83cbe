/*
 * Result holder for a Volley call. success carries a result and cache entry, and error carries a
 * VolleyError. isSuccess only checks whether error is null. The two listener interfaces take
 * Object; VolleyRequest passes them an HttpConnectItem. The type field is a separate, mutable
 * communication kind from HttpConnectItem's own types.
 */
package jp.co.velmenia.app.rightpj.net.volley;

import com.android.volley.Cache;
import com.android.volley.VolleyError;

/**
 * レスポンス
 * 
 */
public class VolleyResponse<T> {
    /** 結果データ */
    public final T result;

    /** Volley にキャッシュするためのデータ */
    public final Cache.Entry cacheEntry;

    /** エラー時に設定されるエラーオブジェクト */
    public final VolleyError error;

    /** 正常結果か? */
    public boolean intermediate = false;

    public int type; // 通信種別
    /**
     * When called from VolleyRequest, the argument is an HttpConnectItem whose object is the
     * parsed result.
     */
    public interface CustomResponseListener<T> {
        public void onResponse(Object object);
    }

    public interface CustomErrorListener {
        /**
         * リクエストエラー時の処理を記述する
         * 
         * @param obj
         *            送信時の HttpConnectItem
         */
        public void onErrorResponse(Object obj);
    }

    /**
     * 成功時に返されるオブジェクトを返す
     * 
     * @param result
     *            レスポンスデータ
     * @param cacheEntry
     *            キャッシュ設定内容
     */
    public static <T> VolleyResponse<T> success(T result, Cache.Entry cacheEntry) {
        return new VolleyResponse<T>(result, cacheEntry);
    }

    public static <T> VolleyResponse<T> error(VolleyError error) {
        return new VolleyResponse<T>(error);
    }

    /**
     * A null result still counts as success, because only error is checked.
     */
    private VolleyResponse(T info, Cache.Entry cacheEntry) {
        this.result = info;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * Passing a null error gives an object that isSuccess reports as successful.
     */
    private VolleyResponse(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }

    /**
     * エラーの有無
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Volley の通信種別をセットする <br>
     * HttpConnectItem とは別物。<br>
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Volley の通信種別を取得する <br>
     * HttpConnectItem とは別物。<br>
     */
    public int getType() {
        return this.type;
    }
}
