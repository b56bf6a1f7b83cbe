/*
 * Application subclass holding one process-wide boolean, topFlag, which starts false and is read
 * and set through the application instance.
 */
package jp.co.velmenia.app.rightpj.util;

import android.app.Application;

public class RightApplication extends Application{

	private final String TAG = "RIGHT_APPLICATION";
	
	private boolean topFlag = false;

	public boolean isTopFlag() {
		return topFlag;
	}

	public void setTopFlag(boolean topFlag) {
		this.topFlag = topFlag;
	}
}
