/*
 * Startup screen that gates the app on runtime permissions and then routes to the right first
 * screen. Below API 33 it requests storage write permission, and from API 33 notification
 * permission. commonProcess runs only once every requested permission is granted. Depending on the
 * KEY_EXE_ACTION extra and the application's top flag, it either closes, routes straight on, or
 * runs first-launch setup. That setup resets the push flag on a new app version, deletes
 * Consumer.db and creates a device id. After a two-second wait it registers for push or moves on.
 * next(String) opens TopActivity when stored credentials exist and QrStartActivity otherwise. The
 * mFinish flag then closes the splash the next time it resumes.
 */
package jp.co.velmenia.app.rightpj;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;
import jp.co.velmenia.app.rightpj.net.custom.VolleyBaseActivity;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.push.fcm.FcmWork;
import jp.co.velmenia.app.rightpj.util.RightApplication;
import jp.co.velmenia.app.rightpj.util.Util;

public class SplashActivity extends VolleyBaseActivity implements
		ConfirmationDialogFragment.OnConfirmDialogButtonClickListener,
		ErrorDialogFragment.OnErrorDialogButtonClickListener,
		PushWork.PushRegisterCallback ,
		ActivityCompat.OnRequestPermissionsResultCallback {
	private ImageView mImage;
	private ProgressBar mProgress;

	/**
	 * Matched in onRequestPermissionsResult to recognise this screen's own permission request.
	 */
	private static final int REQUEST_CODE = 1;


	/**
	 * Becomes true once a follow-up screen is started, so onResume closes the splash when the user
	 * comes back to it; saved under "finish" so recreation keeps it.
	 */
	private boolean mFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();

		setContentView(R.layout.activity_splash);

		mImage = findViewById(R.id.image);

		mProgress = findViewById(R.id.progress);

		if (savedInstanceState == null) {
			mFinish = false;
		} else {
			mFinish = savedInstanceState.getBoolean("finish");
		}

		// 許可をユーザーに促す
		ArrayList<String> requests = new ArrayList<>();
		// Only one of the two version checks can apply: storage write below TIRAMISU (API 33),
		// POST_NOTIFICATIONS from it on.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
			if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED ) {
				requests.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				requests.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
		// With nothing to ask the flow continues at once; otherwise commonProcess runs only from
		// onRequestPermissionsResult.
		if(requests.size()>0) {
			ActivityCompat.requestPermissions(
					this,
					requests.toArray(new String[requests.size()]),
					REQUEST_CODE);
		} else {
			commonProcess();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("finish", mFinish);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mFinish){
			finish();
		}
	}

	private void commonProcess() {

		// create channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.channel_id);
			String channelName = getString(R.string.channel_name);

			// NotificationChannel 作成
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			NotificationChannel channel = new NotificationChannel(
					channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
			);

			// Notificationを作成するクラスにチャンネルを登録する
			notificationManager.createNotificationChannel(channel);

		}

		String key = getIntent().getStringExtra("KEY_EXE_ACTION");
		// With the top screen already open and no action key the splash just closes; with a key it
		// routes directly and skips setup; otherwise it runs full startup.
		if(((RightApplication)getApplication()).isTopFlag() && key == null){
			finish();
		} else if(key != null){
			next(key);
		} else {
			//アプリが新しいバージョンになったかどうかで処理を変える
			if( Util.isNewAppVersion(getApplicationContext()) ) {
				//アプリが新しいバージョンになったら
				//初回時のプッシュ通信フラグの更新が走るようにリセットしている
				PushWork.resetPushFlg(getApplicationContext());
			}

			// コンシューマーDB削除
			File db = getDatabasePath("Consumer.db");
			if(db.exists()) {
				deleteDatabase("Consumer.db");
			}

			SharedPreferences spref = getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
			String devId = spref.getString("PREF_KEY_DEVID", null);
			// The id is made once and then read back from preferences: Util.getMacAddress output
			// is joined with ANDROID_ID and passed to Util.stringToMD5.
			if (devId == null) {
				String macAdd = Util.getMacAddress(SplashActivity.this);
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				devId = Util.stringToMD5(macAdd + androidId);

				SharedPreferences.Editor editor = spref.edit();
				editor.putString("PREF_KEY_DEVID", devId);
				editor.commit();
			}
			updateResources();
		}
	}

	private void updateResources() {

		// The sleep and everything after it run on this worker thread, not the UI thread,
		// including FCM registration and next.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// A true isPushFlgInit starts FCM registration with this activity as callback;
				// next(null) picks the String overload because null cannot be a boolean.
				if (PushWork.isPushFlgInit(getApplicationContext())) {
					// Push未設定
					FcmWork fcmWork = new FcmWork(getApplicationContext());
					fcmWork.registerInBackground(SplashActivity.this);
				} else {
					// next
					next(null);
				}
			}
		}).start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE: {
				// Starts true, so an empty grantResults from an interrupted request would pass the
				// loop; the length check below turns that case into a finish.
				boolean isAllGranted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						isAllGranted = false;
						break;
					}
				}
				// 全て許可されたか否か
				if (grantResults.length > 0 && isAllGranted) {
					//共通処理へ移動
					commonProcess();
				}
				// 拒否された場合は終了
				else {
					finish();
				}
			}
		}
	}

	/**
	 * Two-button confirm dialog with id -1; its buttons arrive at onConfirmPositiveClick, which
	 * starts FCM registration, and onConfirmNegativeClick, which stores push as refused.
	 */
	public void showConfirmDialog() {

		String message = "\"" + getString(R.string.app_name) + "\"は\n";
		message +="あなたにプッシュ通知を送信します。\nよろしいですか？";

		String[] items = new String[2];
		items[0] = "許可する";
		items[1] = "許可しない";

		Util.showConfirmationDialog(getSupportFragmentManager(), -1, getString(R.string.dialog_title_1), message, items);
	}

	@Override
	public void onConfirmPositiveClick(int id) {
		FcmWork fcmWork = new FcmWork(getApplicationContext());
		fcmWork.registerInBackground(SplashActivity.this);

	}

	@Override
	public void onConfirmNegativeClick(int id) {
		// push不許可
		next(false);
	}

	@Override
	public void onErrorPositiveClick(int id) {
		finish();
	}



	@Override
	public void onPushRegisterCallback(int resultId, String message) {

		if (PushWork.PushRegisterCallback.SUCCESS == resultId) {
			// 受信の許可を得た場合
			next(true);
		} else {
			// 登録エラー時
			String err_msg = getString(R.string.msg_connect_err_3);
			// The error dialog's button reaches onErrorPositiveClick, which closes the splash.
			Util.showErrorDialog(getSupportFragmentManager(), -1, getString(R.string.dialog_title_2), err_msg);
			Util.addLog(Util.LOG_LEVEL_ERROR, err_msg);

		}
	}


	@Override
	public void onRes_NOTIFY(HttpConnectItem item, Map<String, String> result) {
		super.onRes_NOTIFY(item, result);

		// A null RESULT leaves the splash open; SUCCESS routes with no action key, RETRY resends,
		// and anything else closes.
		String res = result.get("RESULT");

		if (res != null) {
			if (res.equals("SUCCESS")) {
				next(null);
			} else if (res.equals("RETRY")) {
				startConnectionNOTIFY();
			} else {
				finish();

			}
		}
	}

	/**
	 * Saves the push choice and the current app version code, then maps true to the "notify" key
	 * and false to no key.
	 */
	private void next(boolean isPush) {

		PushWork.setPushFlg(getApplicationContext(), isPush);
		Util.saveCurrentAppVersionCode(getApplicationContext());

		String key = null;
		if (isPush) {
			key = "notify";
		}
		next(key);

	}

	private void next(String key) {

		SharedPreferences spref = getSharedPreferences(
				"PREF_NAME_APP_SETTING", MODE_PRIVATE);

		Intent intent;

		// contains checks only that the keys exist, so this branch does not look at the stored
		// values.
		if (spref.contains("PREF_KEY_STORE_SERIAL")
				&& spref.contains("PREF_KEY_CUSTOMER_CODE")
				&& spref.contains("PREF_KEY_PASSWORD")) {
			// go to top
			intent = new Intent(getApplication(), TopActivity.class);
			if (key != null) {
				// "notify" opens no screen here: it sends NOTIFY and returns without setting
				// mFinish, and a SUCCESS reply calls next(null), which then opens TopActivity.
				if (key.equals("notify")) {
					//Push処理OK
					//お知らせデータ取得
					startConnectionNOTIFY();
					return;
				} else {
					// Any other key reaches TopActivity as KEY_EXE_ACTION, where it picks the
					// starting tab.
					intent.putExtra("KEY_EXE_ACTION", key);
				}
			}
		} else {
			// go to QR
			intent = new Intent(getApplication(), QrStartActivity.class);
		}
		startActivity(intent);

		mFinish = true;
	}

}
