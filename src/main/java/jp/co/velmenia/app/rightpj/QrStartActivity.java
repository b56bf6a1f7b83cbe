/*
 * Shows a scan button that starts an external QR scanner through startActivityForResult and shows
 * a long toast when no installed app handles the scan action. When the scanner comes back with
 * RESULT_OK and an intent, every extra it returned, including SCAN_RESULT, is copied into an
 * intent that opens LoadingActivity.
 */
package jp.co.velmenia.app.rightpj;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * QRコード読み取り画面
 */
public class QrStartActivity extends Activity {

	/**
	 * Request code sent with the scan intent and checked again in onActivityResult, so only this
	 * screen's scan result is acted on.
	 */
	private static final int REQUEST_CODE_SCAN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_start);

		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// QRコードスキャナーを起動する
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				try {
					startActivityForResult(intent, REQUEST_CODE_SCAN);
				} catch (ActivityNotFoundException e) {
					// スキャナーアプリがない場合は知らせる
					Toast.makeText(QrStartActivity.this, R.string.msg_scanner_none, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes, a cancelled scan or a null result intent are ignored, and the
		// screen stays open as it is.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK && data != null) {
			// 読み取り結果（SCAN_RESULT）で登録へ
			Intent intent = new Intent(getApplication(), LoadingActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}
	}
}
