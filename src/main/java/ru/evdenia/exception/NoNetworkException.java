/*
 * Checked exception for a missing connection; its constructor logs the description at error level,
 * and WHAT holds code 200.
 */
package ru.evdenia.exception;

import android.util.Log;

/**
 * Отсуствует подключение к интернету
 */
public class NoNetworkException extends Exception {

	private static final long serialVersionUID = 969923435502865282L;

	public static final int WHAT = 200;

	public NoNetworkException(String descr) {
		Log.e("NoNetworkException", descr);
	}
}
