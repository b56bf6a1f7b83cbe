/*
 * Static helpers that tests and Launcher use to play the platform and the user. They advance time,
 * wait for conditions, read started activities, launch screens, deliver a push token, answer
 * permission requests and dialogs, and prepare a registered state against the local AspServer.
 * step is the unit of progress that waitFor, nextStartedActivity and pressOk all build on. It
 * sleeps in real time so network threads can finish, then moves the main looper's clock forward by
 * the same 20 ms.
 */
package jp.co.velmenia.app.rightpj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.MessageQueue;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import aspserver.AspServer;
import jp.co.velmenia.app.rightpj.net.custom.CustomNetUtil;
import jp.co.velmenia.app.rightpj.push.fcm.RightFirebaseInstanceIdService;
import jp.co.velmenia.app.rightpj.util.Util;

/**
 * テストと起動コマンドがプラットフォームとユーザーの役をするための補助
 */
final class Platform {

	/**
	 * No instances; every member is static.
	 */
	private Platform() {
	}

	/** 実時間とメインルーパーの時計を少し進める */
	static void step() {
		try {
			// The real sleep gives background HTTP threads time; idleFor then runs any main-looper
			// work due within the next 20 ms, such as posted replies.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** 条件が満たされるまで進める */
	static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		// The condition is checked before any step, so a condition that is already true returns
		// true at once. The timeout is checked only after a false result.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** 次に起動されたアプリの Activity の Intent（時間内になければ null）。許可を求める画面は飛ばす */
	static Intent nextStartedActivity(long timeoutMillis) {
		// One-element array so the lambda can hand its intent back.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			// Intents with no component, such as a permission request, are taken off the queue and
			// skipped until an app activity or nothing remains.
			do {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			} while (next[0] != null && next[0].getComponent() == null);
			return next[0] != null;
		}, timeoutMillis);
		// null when nothing with a component was started before the timeout.
		return next[0];
	}

	/** プラットフォームがトークンを作り、INSTANCE_ID_EVENT でサービスを起動する */
	static void deliverToken() {
		// Delivers the instance-id event with flags 0 and start id 1.
		Robolectric.buildService(RightFirebaseInstanceIdService.class,
				new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
	}

	/**
	 * 画面を起動する。Android と同じく作成から表示までを一つのメッセージの中で行い、
	 * その間は通信の応答などほかのメッセージを処理しない
	 */
	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// The sync barrier holds back ordinary main-looper messages while setup runs create
		// through resume. The finally block removes it even when setup throws; if it stayed, the
		// queue would stay blocked.
		MessageQueue queue = Looper.getMainLooper().getQueue();
		int barrier = queue.postSyncBarrier();
		try {
			return Robolectric.buildActivity(type, intent).setup();
		} finally {
			queue.removeSyncBarrier(barrier);
		}
	}

	/** 求められた許可にユーザーが答える */
	static void answerPermissions(Activity activity, boolean grant) {
		// Requires a pending request; every requested permission gets the same answer.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			// Only a grant updates the application's permission state, so later permission checks
			// see it; a refusal leaves that state unchanged.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		// The answer goes straight to the activity, with the request's own code.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** QR 登録を済ませた状態にする：ASP サーバーに会員登録し、その応答をアプリの設定に保存する */
	static Map<String, String> register(AspServer asp, String store) throws IOException {
		// Saves the server URL in the same SERVER tag format a QR code uses, posts the store to
		// /regist, parses the reply as connect type 0, and stores STORE, CUST and PASS. commit
		// writes before the method returns, so the next screen already sees the credentials.
		Context context = RuntimeEnvironment.getApplication();
		Util.savePostUrlFromQR(context, "<SERVER>" + asp.url() + "</SERVER>");
		HttpURLConnection connection = (HttpURLConnection) new URL(asp.url() + "/regist").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("{\"QR\":\"<STORE>" + store + "</STORE>\"}").getBytes(StandardCharsets.UTF_8));
		Map<String, String> result = CustomNetUtil.analysis(context, 0, connection.getInputStream().readAllBytes());
		context.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE).edit()
				.putString("PREF_KEY_STORE_SERIAL", result.get("STORE"))
				.putString("PREF_KEY_CUSTOMER_CODE", result.get("CUST"))
				.putString("PREF_KEY_PASSWORD", result.get("PASS")).commit();
		return result;
	}

	/** 表示中のダイアログ（なければ null） */
	static DialogFragment dialog(FragmentActivity activity) {
		// Returns the first DialogFragment whose dialog exists and is showing; one that is not
		// created yet or is dismissed is skipped.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
					&& ((DialogFragment) fragment).getDialog().isShowing()) {
				return (DialogFragment) fragment;
			}
		}
		return null;
	}

	/** ダイアログの文言（タイトル: メッセージ） */
	static String text(DialogFragment dialog) {
		// requireArguments throws when the dialog has no arguments.
		return dialog.requireArguments().getString("KEY_TITLE_STRING") + ": "
				+ dialog.requireArguments().getString("KEY_MESSAGE_STRING");
	}

	/** ダイアログの OK を押す */
	static void pressOk(DialogFragment dialog) {
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Steps once so work posted by the click handler runs before the caller checks the result.
		step();
	}
}
