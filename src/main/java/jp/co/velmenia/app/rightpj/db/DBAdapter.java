/*
 * Keeps only the Context passed in at construction.
 */
package jp.co.velmenia.app.rightpj.db;

import android.content.Context;

/**
 * アプリ内DBのアダプタ
 */
public class DBAdapter {

	private final Context mContext;

	public DBAdapter(Context context) {
		mContext = context;
	}
}
