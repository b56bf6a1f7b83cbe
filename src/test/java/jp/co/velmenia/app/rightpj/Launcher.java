/*
 * Runs the whole app once inside Robolectric, without assertions, from its launch activity. After
 * delivering a push token it loops: each pass steps the main looper, then react does at most one
 * platform or user action on the top screen. The stack of activity controllers mirrors the task's
 * back stack; open pushes new screens and closeFinished removes finished ones and resumes the
 * screen below. The run ends when the stack is empty or when 8 seconds pass with no action, then
 * prints where it stopped.
 */
package jp.co.velmenia.app.rightpj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import aspserver.AspServer;

/**
 * 起動コマンド：Robolectric 上でアプリを SplashActivity から動かす。
 * プラットフォームとユーザーの役だけをする：求められた許可を与え、トークンを渡し、
 * 起動された画面を開き、QR スキャナーの代わりに -Dqr の文字列を返し、ダイアログの OK を押す。
 * ASP サーバーの代わり（stubs/asp-server）を -Dasp.port（既定 18080）で立てる。
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Head is the visible screen, because push and peek both work on the head.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Identity-based, so every permission request, dialog, loaded page and the QR screen class is
	 * handled exactly once, even when the same object is seen again on later passes.
	 */
	private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<>());

	@Test
	public void start() throws Exception {
		// Port comes from the asp.port property and is 18080 when that property is not set.
		AspServer asp = new AspServer(Integer.getInteger("asp.port", 18080));
		// May be null; in that case the scan button is never tapped.
		String qr = System.getProperty("qr");
		try {
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			Platform.deliverToken();
			// Time of the last action; each action resets it. For example, an action at 3 s moves
			// the earliest end of the run to 11 s.
			long quiet = System.currentTimeMillis();
			while (!stack.isEmpty() && System.currentTimeMillis() - quiet < 8000) {
				Platform.step();
				if (react(qr)) {
					quiet = System.currentTimeMillis();
				}
			}
			System.out.println(stack.isEmpty() ? "app finished" : "ended on " + stack.peek().get().getClass().getSimpleName());
		} finally {
			asp.stop();
		}
	}

	/**
	 * Checks the top screen in a fixed order and returns true after a single action: pending
	 * permission, started activity, scan tap, showing dialog, newly loaded tab page, and finally
	 * closing finished screens.
	 */
	private boolean react(String qr) throws Exception {
		Activity top = stack.peek().get();
		ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
		// The shadow keeps returning the last request, so without the handled check the same
		// request would be granted on every pass.
		if (request != null && handled.add(request)) {
			System.out.println("permission granted: " + String.join(", ", request.requestedPermissions));
			Platform.answerPermissions(top, true);
			return true;
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		// The scanner intent is answered at once on the top screen, with the qr string under
		// SCAN_RESULT, which is the extra QrStartActivity forwards.
		if (next != null && "com.google.zxing.client.android.SCAN".equals(next.getAction())) {
			System.out.println("QR scanner returns: " + qr);
			shadowOf(top).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
			return true;
		} else if (next != null && next.getComponent() != null) {
			open(next);
			return true;
		}
		// The class object is the key, so the button is tapped once per run even if the QR screen
		// opens again.
		if (top instanceof QrStartActivity && qr != null && handled.add(QrStartActivity.class)) {
			System.out.println("user taps the scan button");
			top.findViewById(R.id.btn_scan).performClick();
			return true;
		}
		if (top instanceof FragmentActivity) {
			DialogFragment dialog = Platform.dialog((FragmentActivity) top);
			if (dialog != null && handled.add(dialog)) {
				System.out.println("dialog " + Platform.text(dialog) + " -> OK");
				Platform.pressOk(dialog);
				return true;
			}
		}
		if (top instanceof TopActivity) {
			for (Fragment fragment : ((TopActivity) top).getSupportFragmentManager().getFragments()) {
				// Only WebFragment views that exist are read; the page object is the last
				// loadDataWithBaseURL call.
				Object page = fragment instanceof WebFragment && fragment.getView() != null
						? shadowOf((WebView) fragment.getView()).getLastLoadDataWithBaseURL() : null;
				if (page != null && handled.add(page)) {
					System.out.println("tab " + fragment.getTag() + " shows:\n" + ((ShadowWebView.LoadDataWithBaseURL) page).data);
					return true;
				}
			}
		}
		// Returns false when no finished screen was found, which lets the quiet timer run on.
		return closeFinished();
	}

	/** 終了した画面を破棄し、前の画面に戻る */
	private boolean closeFinished() {
		boolean closed = false;
		for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
			ActivityController<? extends Activity> controller = it.next();
			if (controller.get().isFinishing()) {
				boolean wasTop = controller == stack.peek();
				if (wasTop) {
					controller.pause();
				}
				controller.stop().destroy();
				it.remove();
				System.out.println("finished: " + controller.get().getClass().getSimpleName());
				if (wasTop && !stack.isEmpty()) {
					stack.peek().restart().resume();
					System.out.println("screen: " + stack.peek().get().getClass().getSimpleName());
				}
				closed = true;
			}
		}
		return closed;
	}

	/** 起動された画面を開く */
	private void open(Intent intent) throws Exception {
		// The intent must name a component; the class is loaded from its name and must be an
		// Activity subclass.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Android's order is kept: the old top pauses, the new screen is created and resumed, and
		// only then does the old top stop.
		ActivityController<? extends Activity> previous = stack.peek();
		if (previous != null) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Platform.launch(type, intent);
		if (previous != null) {
			previous.stop();
		}
		// CLEAR_TASK destroys every screen on the stack. CLEAR_TOP applies only when a screen of
		// the same class is already on the stack; it pops down to and including that screen. For
		// example, with [Loading, QrStart] from the top, opening QrStart with CLEAR_TOP destroys
		// both and then pushes the new QrStart.
		boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& stack.stream().anyMatch(c -> c.get().getClass() == type);
		while (!stack.isEmpty() && (clearTask || clearTop)) {
			ActivityController<? extends Activity> old = stack.pop();
			old.destroy();
			if (clearTop && old.get().getClass() == type) {
				break;
			}
		}
		stack.push(controller);
		System.out.println("screen: " + type.getSimpleName());
	}
}
