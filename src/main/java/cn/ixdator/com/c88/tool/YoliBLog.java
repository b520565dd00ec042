/*
 * Thin wrapper over android.util.Log that logs a null message as the text "null".
 */
package cn.ixdator.com.c88.tool;

import android.util.Log;

/** The app's log. */
public class YoliBLog {
	private static final String TAG = "c88";

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
