/*
 * Checks RightFirebaseMessagingService.onMessageReceived with messages that carry action and alert
 * data. With push on, the alert becomes a notification titled with the app name on the app's
 * channel. Tapping it opens SplashActivity with the action as KEY_EXE_ACTION, and a badge
 * broadcast with count 1 goes out when a home app is installed. A later message's notification
 * carries its own action. Push off, an empty alert or a missing alert gives no notification.
 */
package jp.co.velmenia.app.rightpj.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.SplashActivity;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

@RunWith(RobolectricTestRunner.class)
public class RightFirebaseMessagingServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Uses the coupon action by default.
	 */
	private NotificationManager receive(String alert) {
		return receive(alert, "coupon");
	}

	private NotificationManager receive(String alert, String action) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("action", action);
		// The alert key is left out entirely for null, so a missing alert is tested separately
		// from an empty one.
		if (alert != null) {
			message.addData("alert", alert);
		}
		// A fresh service instance is created for each message, and the message is handed to it
		// directly.
		Robolectric.buildService(RightFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
		return app.getSystemService(NotificationManager.class);
	}

	/** ホームアプリとバッジを受ける Receiver（プラットフォームの役） */
	private void installLauncher() {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.example.home";
		home.activityInfo.name = "com.example.home.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
	}

	@Test
	public void withPushOnAlertBecomesNotificationOpeningTheAppOnItsActionAndSetsBadge() {
		installLauncher();
		PushWork.setPushFlg(app, true);
		NotificationManager manager = receive("新しいクーポンがあります");

		// One message must give exactly one notification.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新しいクーポンがあります", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.channel_id), notification.getChannelId());
		// getSavedIntent reads the Intent held inside the notification's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("coupon", tap.getStringExtra(Util.KEY_EXE_ACTION));
		// The badge count must be 1 after the single message.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
				"android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) && i.getIntExtra("badge_count", 0) == 1));
	}

	@Test
	public void laterMessageNotificationOpensTheAppOnItsOwnAction() {
		PushWork.setPushFlg(app, true);
		receive("本日限定のクーポンです", "coupon");
		NotificationManager manager = receive("会員ページを更新しました", "cust");

		// The first listed notification must carry the second message's text and its cust action.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("会員ページを更新しました", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("cust", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(Util.KEY_EXE_ACTION));
	}

	@Test
	public void pushOffOrEmptyAlertShowsNothing() {
		PushWork.setPushFlg(app, false);
		assertEquals(0, shadowOf(receive("お知らせ")).getAllNotifications().size());

		PushWork.setPushFlg(app, true);
		// An empty alert and a missing alert both give no notification, even with push on.
		assertEquals(0, shadowOf(receive("")).getAllNotifications().size());
		assertEquals(0, shadowOf(receive(null)).getAllNotifications().size());
	}
}
