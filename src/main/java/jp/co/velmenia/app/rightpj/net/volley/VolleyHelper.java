/*
 * Keeps one Volley request queue for the whole app and creates it lazily on first use. start, stop
 * and cancel all act on that shared queue. stop and cancel do nothing until some call has created
 * it.
 */
package jp.co.velmenia.app.rightpj.net.volley;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * アプリで一つの Volley リクエストキューを管理する
 */
public class VolleyHelper {

    /** リクエストキュー */
    protected static RequestQueue requestQueue;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The queue is built from the application context, so the static field never holds an
            // activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /** 通信を開始する */
    public static void start(Context context) {
        getRequestQueue(context).start();
    }

    /** 通信を停止する（キュー内のリクエストは再開時に送る） */
    public static void stop() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /** 破棄された画面のリクエストを取り消す */
    public static void cancel() {
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // This cancels only requests tagged with an Activity that has been destroyed.
                    // Untagged requests, and those of screens still alive, keep running.
                    return request.getTag() instanceof Activity && ((Activity) request.getTag()).isDestroyed();
                }
            });
        }
    }
}
