/*
 * Shows HTML inside a tab. onCreateView builds a WebView with a plain WebViewClient so that
 * followed links stay in it, setHTML loads a markup string, and back steps through its history.
 * setHTML and back use the view built in onCreateView, so they need it to have run first.
 */
package jp.co.velmenia.app.rightpj;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * タブ内でサーバーのページを表示する
 */
public class WebFragment extends Fragment {

	public static final String KEY_PAGE_TYPE = "KEY_PAGE_TYPE";

	public static final int PAGE_TYPE_MSGW		= 0;
	public static final int PAGE_TYPE_COUPON	= 1;
	public static final int PAGE_TYPE_CUST		= 2;

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		// リンク先もこのWebViewで開く
		mWebView.setWebViewClient(new WebViewClient());
		return mWebView;
	}

	public void setHTML(String html) {
		// A null base URL and null history URL mean relative links in the markup have no server
		// address to resolve against.
		mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public void back() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}
}
