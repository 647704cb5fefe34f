/*
 * Builds log tags of the form CYSAVIK/<simple class name> and offers verbose, info, debug, warning
 * and error calls, each with an optional throwable. The plain variants write to Android's log at
 * their level. The conditional variants only decide whether to forward to those plain variants.
 */
package com.cysavik.androidnativeactionslib;

import android.util.Log;

public final class Logging {
	private static final String TAG_FORMAT = "CYSAVIK/%s";

	/**
	 * Example: for a class whose simple name is Foo, the result is CYSAVIK/Foo.
	 */
	public static String getTag(Class clazz) {
		return String.format(TAG_FORMAT, clazz.getSimpleName());
	}

	private Logging() {
		// class should not be instantiated
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable err) {
		Log.v(tag, msg, err);
	}

	/**
	 * When cond is false the forward is skipped; w and e have no conditional forms.
	 */
	public static void v(String tag, boolean cond, String msg) {
	    if (cond)
                v(tag, msg);
    }

    public static void v(String tag, boolean cond, String msg, Throwable err) {
        if (cond)
            v(tag, msg, err);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable err) {
        Log.i(tag, msg, err);
    }

    public static void i(String tag, boolean cond, String msg) {
        if (cond)
            i(tag, msg);
    }

    public static void i(String tag, boolean cond, String msg, Throwable err) {
        if (cond)
            i(tag, msg, err);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable err) {
        Log.d(tag, msg, err);
    }

    public static void d(String tag, boolean cond, String msg) {
        if (cond)
            d(tag, msg);
    }

    public static void d(String tag, boolean cond, String msg, Throwable err) {
        if (cond)
            d(tag, msg, err);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable err) {
        Log.w(tag, msg, err);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable err) {
        Log.e(tag, msg, err);
    }

}
