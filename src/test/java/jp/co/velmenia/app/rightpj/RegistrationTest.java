/*
 * Checks the QR registration path against a local AspServer that starts on a free port for each
 * case and stops afterwards. The cases are a full scan that saves credentials and sends the push
 * token, a device with no scanner app, an unknown store that returns to the QR screen, and a
 * server whose data checksum never matches.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import aspserver.AspServer;
import jp.co.velmenia.app.rightpj.push.PushWork;

/**
 * QR 登録：QR 画面 → スキャナー → LoadingActivity → REGIST・NOTIFY → Top
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private AspServer asp;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose any free port.
		asp = new AspServer(0);
	}

	@After
	public void tearDown() {
		asp.stop();
	}

	/**
	 * Opens LoadingActivity as if the scanner had returned qr, skipping the QR screen.
	 */
	private LoadingActivity scan(String qr) {
		return Robolectric.buildActivity(LoadingActivity.class, new Intent().putExtra("SCAN_RESULT", qr)).setup().get();
	}

	@Test
	public void scannedQrRegistersSavesCredentialsSendsNotifyWithTokenAndOpensTop() {
		// Push is on and a token is set beforehand, so the NOTIFY step carries token-1, which the
		// server stores as PUSHID.
		PushWork.setPushFlg(app, true);
		PushWork.setRegId(app, "token-1");
		QrStartActivity qrScreen = Robolectric.buildActivity(QrStartActivity.class).setup().get();
		qrScreen.findViewById(R.id.btn_scan).performClick();
		// The scanner intent is only recorded, not run, so the result is delivered by hand next.
		Intent scanner = shadowOf(qrScreen).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		shadowOf(qrScreen).receiveResult(scanner, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "<SERVER>" + asp.url() + "</SERVER><STORE>1001</STORE>"));
		// A timeout of 0 is enough because onActivityResult starts LoadingActivity synchronously;
		// the scan intent has no component and is skipped.
		Intent loading = Platform.nextStartedActivity(0);
		// Robolectric does not start the recorded intent itself, so it is built here.
		Robolectric.buildActivity(LoadingActivity.class, loading).setup();

		// Up to 10 s for the REGIST and NOTIFY round trips before Top is started.
		Intent top = Platform.nextStartedActivity(10000);
		assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
		assertEquals("1001", prefs.getString("PREF_KEY_STORE_SERIAL", null));
		String cust = prefs.getString("PREF_KEY_CUSTOMER_CODE", null);
		// The saved password must match the server's record for the saved store and customer code.
		assertEquals(asp.customer("1001", cust).get("PASS"), prefs.getString("PREF_KEY_PASSWORD", null));
		assertEquals("token-1", asp.customer("1001", cust).get("PUSHID"));
	}

	@Test
	public void scanWithoutAScannerAppShowsAMessage() {
		// Unresolvable intents now throw ActivityNotFoundException, which drives the toast branch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		QrStartActivity qrScreen = Robolectric.buildActivity(QrStartActivity.class).setup().get();
		qrScreen.findViewById(R.id.btn_scan).performClick();

		assertEquals(app.getString(R.string.msg_scanner_none), ShadowToast.getTextOfLatestToast());
		// Nothing was started for a result.
		assertEquals(null, shadowOf(qrScreen).getNextStartedActivityForResult());
	}

	@Test
	public void unknownShopShowsServerMessageAndOkReturnsToQrScreen() {
		LoadingActivity loading = scan("<SERVER>" + asp.url() + "</SERVER><STORE>9999</STORE>");

		assertTrue(Platform.waitFor(() -> Platform.dialog(loading) != null, 10000));
		DialogFragment dialog = Platform.dialog(loading);
		// The message text after the title comes from the server's reply.
		assertEquals(app.getString(R.string.dialog_title_2) + ": このQRコードの店舗は登録されていません", Platform.text(dialog));
		Platform.pressOk(dialog);
		Intent next = Platform.nextStartedActivity(0);
		assertEquals(QrStartActivity.class.getName(), next.getComponent().getClassName());
		// Masks the flags so only CLEAR_TOP is checked.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void badDataIsRetriedUpToRetryMaxThenFatalError() throws Exception {
		// DATA の MD5 が合わない応答を返し続けるサーバー
		AtomicInteger requests = new AtomicInteger();
		// Every request gets a DATA block whose MD5 cannot match; the counter records how many
		// requests arrive.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = "RESULT=SUCCESS\nDATA LENGTH=6 MD5=0\nSTORE=\nENDDATA\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The context path "/" catches /asp and any other path.
			LoadingActivity loading = scan("<SERVER>http://127.0.0.1:" + server.getAddress().getPort() + "/asp</SERVER>");

			assertTrue(Platform.waitFor(() -> Platform.dialog(loading) != null, 10000));
			assertEquals(app.getString(R.string.dialog_title_2) + ": " + app.getString(R.string.msg_connect_err_2),
					Platform.text(Platform.dialog(loading)));
			// The first request plus two retries makes 3 requests in all.
			assertEquals(1 + 2, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
