package jp.co.velmenia.app.rightpj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.velmenia.app.rightpj.push.fcm.RightFirebaseInstanceIdService;

/**
 * テストと起動コマンドがプラットフォームとユーザーの役をするための補助
 */
final class Platform {

	private Platform() {
	}

	/** 実時間とメインルーパーの時計を少し進める */
	static void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** 条件が満たされるまで進める */
	static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** 次に起動された Activity の Intent（時間内になければ null） */
	static Intent nextStartedActivity(long timeoutMillis) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
		return next[0];
	}

	/** プラットフォームがトークンを作り、INSTANCE_ID_EVENT でサービスを起動する */
	static void deliverToken() {
		Robolectric.buildService(RightFirebaseInstanceIdService.class,
				new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
	}

	/** 求められた許可にユーザーが答える */
	static void answerPermissions(Activity activity, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** 表示中のダイアログ（なければ null） */
	static DialogFragment dialog(FragmentActivity activity) {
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
		return dialog.requireArguments().getString("KEY_TITLE_STRING") + ": "
				+ dialog.requireArguments().getString("KEY_MESSAGE_STRING");
	}

	/** ダイアログの OK を押す */
	static void pressOk(DialogFragment dialog) {
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
	}
}
