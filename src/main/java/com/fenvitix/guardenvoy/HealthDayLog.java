/*
 * Thin static wrappers that pass the tag, the message and an optional throwable straight to
 * android.util.Log.
 */
package com.fenvitix.guardenvoy;

import android.util.Log;

public class HealthDayLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
