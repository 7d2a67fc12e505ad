/*
 * Checked exception whose constructor writes its description to the Android error log; WHAT holds
 * code 4001.
 */
package ru.evdenia.exception;

import android.util.Log;

public class UnregisteredCardException extends Exception {

	private static final long serialVersionUID = -4625059173143136046L;

	public static final int WHAT = 4001;

	public UnregisteredCardException(String descr) {
		Log.e("UnregisteredCardException", descr);
	}
}
