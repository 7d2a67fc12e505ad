/*
 * Checked exception whose constructor writes its description to the Android error log; WHAT holds
 * code 100.
 */
package ru.evdenia.exception;

import android.util.Log;

/**
 * Данные с сервера пришли поврежденными/некорректными
 */
public class CorruptedDataException extends Exception {

	private static final long serialVersionUID = 8234500935067416969L;
	public static final int WHAT = 100;

	public CorruptedDataException(String descr) {
		Log.e("CorruptedDataException", descr);
	}
}
