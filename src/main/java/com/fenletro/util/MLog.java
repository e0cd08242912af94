/*
 * Thin wrappers over android.util.Log; the one-argument forms log under the fixed tag mcld.
 */
package com.fenletro.util;

import android.util.Log;

public class MLog {
	private static final String TAG = "mcld";

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
