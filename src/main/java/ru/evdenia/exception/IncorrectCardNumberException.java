/*
 * Checked exception whose constructor writes its description to the Android error log; WHAT holds
 * code 4003.
 */
package ru.evdenia.exception;

import android.util.Log;

public class IncorrectCardNumberException extends Exception {

	private static final long serialVersionUID = -1587475826288111081L;

	public static final int WHAT = 4003;

	public IncorrectCardNumberException(String descr) {
		Log.e("IncorrectCardNumberException", descr);
	}
}
