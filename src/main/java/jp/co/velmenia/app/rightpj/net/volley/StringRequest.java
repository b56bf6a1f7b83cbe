/*
 * A Volley request that sends a map as a JSON body and gives the listener the raw response bytes.
 * It keeps the cache headers so Volley's cache can store the response.
 */
package jp.co.velmenia.app.rightpj.net.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;

/**
 * 送信項目を JSON で送り、応答をバイトデータのまま受け取る Request
 */
public class StringRequest extends VolleyRequest<byte[]> {

    public StringRequest(int method, String url, HttpConnectItem item, Map<String, String> dataMap,
            VolleyResponse.CustomResponseListener<byte[]> listener,
            VolleyResponse.CustomErrorListener errorListener) {
        // A null map passes a null body to the parent, not an empty JSON object.
        super(method, url, item, dataMap == null ? null : NetUtil.getJsonObject(dataMap).toString(),
                listener, errorListener);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
