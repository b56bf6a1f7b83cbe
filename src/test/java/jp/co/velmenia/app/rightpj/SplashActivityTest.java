/*
 * Checks how SplashActivity routes at start against a local AspServer. A first start saves the
 * device id, turns push on and opens the QR screen; a refused permission finishes the app; no
 * token leads to an error dialog. Stored credentials open Top, a notification action is passed on
 * to Top, a notify action sends the token, and with Top already open Splash just finishes.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import aspserver.AspServer;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.RightApplication;
import jp.co.velmenia.app.rightpj.util.Util;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private AspServer asp;

	@Before
	public void setUp() throws Exception {
		asp = new AspServer(0);
	}

	@After
	public void tearDown() {
		asp.stop();
	}

	/**
	 * Runs Splash to resume, then grants whatever permissions it asked for; Splash must have made
	 * a request.
	 */
	private SplashActivity start(Intent intent) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		Platform.answerPermissions(splash, true);
		return splash;
	}

	@Test
	public void firstStartSavesDeviceIdSetsPushOnAndOpensQrScreen() {
		start(null);
		// The token arrives only after the permission answer, so Splash has to wait for it.
		Platform.deliverToken();

		Intent next = Platform.nextStartedActivity(10000);
		assertEquals(QrStartActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
		String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The expected device id is the MD5 of the MAC address string followed by ANDROID_ID.
		assertEquals(Util.stringToMD5(Util.getMacAddress(app) + androidId), prefs.getString("PREF_KEY_DEVID", null));
		assertTrue(PushWork.isPushFlgOk(app));
		// The saved registration id must equal the token the instance-id service handed over.
		assertEquals(PushWork.getRegId(app), com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken());
	}

	@Test
	public void refusedPermissionFinishesTheApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Platform.answerPermissions(splash, false);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noTokenWithinTenSecondsShowsErrorAndOkFinishes() {
		// No token is delivered in this case.
		SplashActivity splash = start(null);

		// Waits up to 15 s for the error dialog to show.
		assertTrue(Platform.waitFor(() -> Platform.dialog(splash) != null, 15000));
		DialogFragment dialog = Platform.dialog(splash);
		assertEquals(app.getString(R.string.dialog_title_2) + ": " + app.getString(R.string.msg_connect_err_3), Platform.text(dialog));
		Platform.pressOk(dialog);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterStartWithCredentialsGoesStraightToTop() throws Exception {
		// Credentials, the current version code and push on are all stored first; from that state
		// Splash must open Top with no action extra.
		Platform.register(asp, "1001");
		Util.saveCurrentAppVersionCode(app);
		PushWork.setPushFlg(app, true);
		start(null);

		Intent next = Platform.nextStartedActivity(5000);
		assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra(Util.KEY_EXE_ACTION));
	}

	@Test
	public void notificationActionOpensTopOnThatTab() throws Exception {
		Platform.register(asp, "1001");
		start(new Intent().putExtra(Util.KEY_EXE_ACTION, "coupon"));

		Intent next = Platform.nextStartedActivity(1000);
		assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
		TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
		// The coupon action must select tab index 1.
		assertEquals(1, ((androidx.fragment.app.FragmentTabHost) top.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void splashStartedFromNotificationFinishesWhenResumedAfterTop() throws Exception {
		Platform.register(asp, "1001");
		// The notification permission is granted up front, so Splash is set up without a
		// permission answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent().putExtra(Util.KEY_EXE_ACTION, "cust")).setup();
		assertEquals(TopActivity.class.getName(), Platform.nextStartedActivity(1000).getComponent().getClassName());

		// Splash goes to the background and back after Top was started, and must finish on resume.
		splash.pause().stop().restart().resume();
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void notifyActionSendsNotifyWithTokenThenOpensTop() throws Exception {
		Map<String, String> customer = Platform.register(asp, "1001");
		// The token is set after registration, so the NOTIFY request carries it; STORE and CUST
		// from the reply select the server record to check.
		PushWork.setRegId(app, "token-1");
		start(new Intent().putExtra(Util.KEY_EXE_ACTION, "notify"));

		Intent next = Platform.nextStartedActivity(5000);
		assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("token-1", asp.customer(customer.get("STORE"), customer.get("CUST")).get("PUSHID"));
	}

	@Test
	public void withTopOpenAndNoActionSplashJustFinishes() {
		((RightApplication) app).setTopFlag(true);
		SplashActivity splash = start(null);
		assertTrue(splash.isFinishing());
		// Timeout 0: nothing may be started at all.
		assertNull(Platform.nextStartedActivity(0));
	}
}
