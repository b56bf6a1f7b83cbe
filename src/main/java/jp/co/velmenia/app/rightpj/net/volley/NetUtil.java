/*
 * Static network helpers with no shared state besides the UTF-8 charset name. getNetworkState asks
 * ConnectivityManager for the active network and reports whether it is connected. encodeStr and
 * decodeStr URL-encode and decode text as UTF-8. getJsonObject turns any object into an org.json
 * JSONObject: Gson writes it as JSON text, which is logged and then parsed back.
 */
package jp.co.velmenia.app.rightpj.net.volley;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ネットワークの状態を取得するユーティリティクラス
 * 
 */
public class NetUtil {

    /** UTF-8 文字コード */
    private static final String UTF_8 = "utf-8";

    /**
     * 回線の接続状態を取得する
     * 
     * @param ctx
     *            Context
     * @return 接続：true 未接続：false
     */
    public static boolean getNetworkState(Context ctx) {
        boolean ret = false;

        // If any exception is thrown while querying, it is printed and false is returned, because
        // ret keeps its initial value.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();

            // A null active network info means there is no default network, so this is reported as
            // not connected.
            if (info == null) {
                ret = false; // 未接続
            } else {
                ret = info.isConnected(); // 接続状態
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 文字列 encode
     * 
     * @param str
     *            元の文字列
     * @return encode 後の文字列
     */
    public static String encodeStr(String str) throws UnsupportedEncodingException {
        String ret;
        // Both null and "" yield null, not an empty string. Otherwise, for example, "a b" becomes
        // "a+b".
        if (str == null || str.equals("")) {
            ret = null;
        } else {
            ret = URLEncoder.encode(str, UTF_8);
        }

        return ret;
    }

    /**
     * 文字列 decode
     * 
     * @param str
     *            元の文字列
     * @return decode 後の文字列
     */
    public static String decodeStr(String str) throws UnsupportedEncodingException {
        String ret;
        // Both null and "" yield "", unlike encodeStr, which yields null. Otherwise, for example,
        // "a+b" becomes "a b".
        if (str == null || str.equals("")) {
            ret = "";
        } else {
            ret = URLDecoder.decode(str, UTF_8);
        }

        return ret;
    }

    public static JSONObject getJsonObject(Object obj) {

        Gson gson = new Gson();
        String str = gson.toJson(obj);
        Log.i("JSON", str);

        JSONObject jsonObj = null;
        // If the Gson text is not a JSON object, the constructor throws and null is returned. For
        // example, a String "x" serializes to "\"x\"".
        try {
            jsonObj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }
}
