/*
 * Checked exception whose constructor logs its description at error level; WHAT holds code 4005.
 */
package ru.evdenia.exception;

import android.util.Log;

public class EmptyPassException extends Exception {

	private static final long serialVersionUID = -4625059173143136045L;

	public static final int WHAT = 4005;

	public EmptyPassException(String descr) {
		Log.e("EmptyPassException", descr);
	}
}
