/*
 * Callback contract for parsed server responses: CustomVolleyHelper casts the activity to it and
 * calls the onRes_ method matching the connect type with the parsed key-value map, or onError when
 * a request fails.
 */
package jp.co.velmenia.app.rightpj.net.custom;

import java.util.Map;

import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;

public interface CustomCallBack {

    void onError(HttpConnectItem connectItem);

    void onRes_REGIST(HttpConnectItem connectItem, Map<String, String> resultData);

    void onRes_NOTIFY(HttpConnectItem connectItem, Map<String, String> resultData);

    void onRes_MSGW(HttpConnectItem connectItem, Map<String, String> resultData);

    void onRes_COUPON(HttpConnectItem connectItem, Map<String, String> resultData);

    void onRes_CUST(HttpConnectItem connectItem, Map<String, String> resultData);

    void onFinish(HttpConnectItem connectItem, String msg);

}
