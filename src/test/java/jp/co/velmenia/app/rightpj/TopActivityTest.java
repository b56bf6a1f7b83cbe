/*
 * Checks TopActivity's tabs against a local AspServer, registering store 1001 before each case.
 * Each tab's WebView must show its own page, the cust action must select the member tab, home must
 * go back in the WebView, and a bad connection must show an error dialog and hide the progress
 * layout. Tabs are looked up by the tags "0", "1" and "2", and page reads the HTML from the last
 * loadDataWithBaseURL call.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import aspserver.AspServer;
import jp.co.velmenia.app.rightpj.util.Util;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private AspServer asp;
	private Map<String, String> customer;

	@Before
	public void setUp() throws Exception {
		asp = new AspServer(0);
		// customer holds the CUST value that the member page must show.
		customer = Platform.register(asp, "1001");
	}

	@After
	public void tearDown() {
		asp.stop();
	}

	/**
	 * Returns null until the tab's fragment exists; its view is cast to WebView.
	 */
	private static WebView webView(TopActivity top, String tab) {
		Fragment fragment = top.getSupportFragmentManager().findFragmentByTag(tab);
		return fragment == null ? null : (WebView) fragment.getView();
	}

	/** タブの WebView に表示された HTML（まだなければ ""） */
	private static String page(TopActivity top, String tab) {
		WebView web = webView(top, tab);
		// Returns an empty string until something is loaded, so contains stays false and waitFor
		// keeps stepping.
		ShadowWebView.LoadDataWithBaseURL page = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	@Test
	public void eachTabShowsItsOwnPage() {
		TopActivity top = Platform.launch(TopActivity.class, null).get();
		FragmentTabHost tabHost = top.findViewById(android.R.id.tabhost);

		assertTrue(Platform.waitFor(() -> page(top, "0").contains("<li>本日は全品10%オフです</li>"), 10000));
		// Switching tabs creates that tab's fragment, which then loads its own page.
		tabHost.setCurrentTab(1);
		assertTrue(Platform.waitFor(() -> page(top, "1").contains("<li>コーヒー1杯無料</li>"), 10000));
		tabHost.setCurrentTab(2);
		assertTrue(Platform.waitFor(() -> page(top, "2").contains("会員番号: " + customer.get("CUST")), 10000));
		// mProgressLayout is read directly from the same package; it must be gone once the pages
		// are loaded.
		assertEquals(View.GONE, top.mProgressLayout.getVisibility());
	}

	@Test
	public void custActionOpensMemberPageTab() {
		TopActivity top = Platform.launch(TopActivity.class,
				new Intent().putExtra(Util.KEY_EXE_ACTION, "cust")).get();

		assertEquals("2", ((FragmentTabHost) top.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(Platform.waitFor(() -> page(top, "2").contains("会員番号: " + customer.get("CUST")), 10000));
	}

	@Test
	public void homeGoesBackInTheTabsWebView() {
		TopActivity top = Platform.launch(TopActivity.class, null).get();
		assertTrue(Platform.waitFor(() -> webView(top, "0") != null, 10000));
		WebView web = webView(top, "0");
		// Two history entries, so the WebView can go back.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");

		// android.R.id.home is the up button in the action bar.
		top.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
		// Exactly one goBack call.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void singleShotConnectionIsSentToTheSavedUrl() {
		TopActivity top = Platform.launch(TopActivity.class, null).get();
		assertTrue(Platform.waitFor(() -> page(top, "0").contains("<li>本日は全品10%オフです</li>"), 10000));

		top.startConnection(7);
		// METHOD のない送信先 URL には ASP サーバーが 404 で答える
		assertTrue(Platform.waitFor(() -> Platform.dialog(top) != null, 10000));
		assertEquals(app.getString(R.string.dialog_title_2) + ": " + app.getString(R.string.msg_connect_err_1),
				Platform.text(Platform.dialog(top)));
	}

	@Test
	public void networkFailureShowsErrorAndHidesProgress() throws Exception {
		int closedPort;
		// Binds a free port and closes it at once, leaving a port with nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Replaces the URL saved in setUp, so Top's first request fails to connect.
		Util.savePostUrlFromQR(app, "<SERVER>http://127.0.0.1:" + closedPort + "/asp</SERVER>");
		TopActivity top = Platform.launch(TopActivity.class, null).get();

		assertTrue(Platform.waitFor(() -> Platform.dialog(top) != null, 10000));
		assertEquals(app.getString(R.string.dialog_title_2) + ": " + app.getString(R.string.msg_connect_err_1),
				Platform.text(Platform.dialog(top)));
		assertEquals(View.GONE, top.mProgressLayout.getVisibility());
	}
}
