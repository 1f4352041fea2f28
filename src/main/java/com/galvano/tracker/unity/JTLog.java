/*
 * Gates android.util.Log behind one process-wide switch that starts disabled, so nothing prints
 * until enableLog runs; each level method formats its message with String.format and logs it only
 * while enabled.
 */
package com.galvano.tracker.unity;

import android.util.Log;

public class JTLog {
	/**
	 * volatile, so a toggle made on one thread is seen by logging calls on any other.
	 */
	private static volatile boolean DISABLED = true;

	public static void enableLog() {
		DISABLED = false;
	}

	public static void disableLog() {
		DISABLED = true;
	}

	public static void v(String TAG, String format, Object... args) {
		if (!DISABLED) {
			Log.v(TAG, String.format(format, args));
		}
	}

	public static void d(String TAG, String format, Object... args) {
		if (!DISABLED) {
			Log.d(TAG, String.format(format, args));
		}
	}

	public static void i(String TAG, String format, Object... args) {
		if (!DISABLED) {
			Log.i(TAG, String.format(format, args));
		}
	}

	public static void e(String TAG, String format, Object... args) {
		if (!DISABLED) {
			Log.e(TAG, String.format(format, args));
		}
	}

	public static void e(Throwable tr, String TAG, String format, Object... args) {
		if (!DISABLED) {
			Log.e(TAG, String.format(format, args), tr);
		}
	}
}
