/*
 * Abstract Volley request that sends a string body as UTF-8 JSON and hands results back wrapped in
 * HttpConnectItem. Subclasses implement parseNetworkResponse. Volley then calls deliverResponse or
 * deliverError. Each builds a new HttpConnectItem that copies the I/F type and start time from the
 * item given at construction and carries the parsed result or the VolleyError as its object. It
 * passes that item to the matching listener. The item is read in the constructor, so it must be
 * non-null, and its start time should already be set, for example by setData.
 */
package jp.co.velmenia.app.rightpj.net.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;

/**
 * Json で Request
 * 
 */
public abstract class VolleyRequest<T> extends Request<T> {

    /** 文字コード */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** JSON で送信するので Content-Type は下記文字列で設定する */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s",
            PROTOCOL_CHARSET);

    /** リクエストの終了時に呼び出されるリスナー */
    private final VolleyResponse.CustomResponseListener<T> mListener;

    /** リクエストの失敗時に呼び出されるリスナー */
    private final VolleyResponse.CustomErrorListener mErrorListener;

    /** リクエスト開始時間 */
    private final long mRequestStartTime;

    /** 通信I/Fアイテム */
    private final HttpConnectItem mConnectItem;

    /** リクエストボディ */
    private final String mRequestBody;

    /**
     * コンストラクタ
     */
    public VolleyRequest(int method, String url, HttpConnectItem item, String requestBody,
            VolleyResponse.CustomResponseListener<T> listener,
            VolleyResponse.CustomErrorListener errorListener) {
        // Volley's own error listener is null because errors are routed through the overridden
        // deliverError.
        super(method, url, null);

        mListener = listener;
        mErrorListener = errorListener;
        // The start time is copied here for getStartTime. The deliver methods instead read the
        // item's current value.
        mRequestStartTime = item.getRequestStartTime();
        mConnectItem = item;
        mRequestBody = requestBody;

    }

    /** 必須 */
    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * リクエスト終了時に呼び出される
     */
    @Override
    protected void deliverResponse(T response) {

        // A fresh item is built, so the item passed in by the caller is not modified. The listener
        // receives it as a plain Object.
        HttpConnectItem resItem = new HttpConnectItem();
        resItem.setData(mConnectItem.getConnectIfType(), mConnectItem.getRequestStartTime(),
                response);
        mListener.onResponse(resItem);

    }

    @Override
    public void deliverError(VolleyError error) {

        HttpConnectItem resItem = new HttpConnectItem();
        // The VolleyError becomes the item's object, so the error listener must check its type.
        resItem.setData(mConnectItem.getConnectIfType(), mConnectItem.getRequestStartTime(), error);
        mErrorListener.onErrorResponse(resItem);

    }

    @Override
    public String getBodyContentType() {
        // This sends the header "application/json; charset=utf-8".
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no bytes. Otherwise the text is encoded as UTF-8, so "é" becomes
            // two bytes.
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            // The failure is logged and the request goes out with no body.
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    /**
     * 通信I/Fアイテム取得
     */
    public HttpConnectItem getConnectItem() {
        return mConnectItem;
    }

    /**
     * リクエスト開始時間取得
     */
    public long getStartTime() {
        return mRequestStartTime;
    }

}
