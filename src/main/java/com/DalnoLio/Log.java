/*
 * Only e and i exist, and each is one call that keeps tag and text unchanged.
 */
package com.DalnoLio;

/**
 * The app's log: hands each message on to android.util.Log at the same level.
 */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
