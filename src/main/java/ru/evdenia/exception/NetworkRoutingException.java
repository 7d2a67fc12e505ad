/*
 * Checked exception whose constructor logs its description at error level; WHAT holds code 4002.
 */
package ru.evdenia.exception;

import android.util.Log;

public class NetworkRoutingException extends Exception {

	private static final long serialVersionUID = 2272680725096067420L;

	public static final int WHAT = 4002;

	public NetworkRoutingException(String descr) {
		Log.e("NetworkRoutingException", descr);
	}
}
