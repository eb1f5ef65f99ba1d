/*
 * Wraps android.util.Log behind one global threshold: each call prints only when sLogLevel is at
 * least the constant for its severity, and the Class overloads use the class's fully qualified
 * name as the tag. The level starts at LOG_NONE, so nothing is written until setLogLevel raises
 * it.
 */
package com.calnotix.callkit.utils;

import android.util.Log;

public class LogCat {

	/**
	 * Larger values print more; at LOG_WARN (2) e and w print while d, i and v are dropped.
	 * LOG_INFO ranks above LOG_DEBUG here, so level 3 prints d but not i.
	 */
	public static final int LOG_NONE = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARN = 2;
	public static final int LOG_DEBUG = 3;
	public static final int LOG_INFO = 4;
	public static final int LOG_ALL = 5;

	/**
	 * Public and mutable, so code can also assign it directly instead of calling setLogLevel.
	 */
	public static int sLogLevel = LOG_NONE;

	public static void d(String tag, String msg) {
		if (sLogLevel >= LOG_DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (sLogLevel >= LOG_DEBUG) {
			Log.d(tag, msg, tr);
		}
	}
	
	public static void d(Class<?> clazz, String msg) {
		if (sLogLevel >= LOG_DEBUG) {
			Log.d(clazz.getName(), msg);
		}
	}

	public static void d(Class<?> clazz, String msg, Throwable tr) {
		if (sLogLevel >= LOG_DEBUG) {
			Log.d(clazz.getName(), msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (sLogLevel >= LOG_ERROR) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (sLogLevel >= LOG_ERROR) {
			Log.e(tag, msg, tr);
		}
	}

	public static void e(Class<?> clazz, String msg) {
		if (sLogLevel >= LOG_ERROR) {
			Log.e(clazz.getName(), msg);
		}
	}

	public static void e(Class<?> clazz, String msg, Throwable tr) {
		if (sLogLevel >= LOG_ERROR) {
			Log.e(clazz.getName(), msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (sLogLevel >= LOG_INFO) {
			Log.i(tag, msg);
		}
	}

	public static void i(Class<?> clazz, String msg) {
		if (sLogLevel >= LOG_INFO) {
			Log.i(clazz.getName(), msg);
		}
	}

	public static void i(Class<?> clazz, String msg, Throwable tr) {
		if (sLogLevel >= LOG_INFO) {
			Log.i(clazz.getName(), msg, tr);
		}
	}

	/**
	 * Verbose output needs LOG_ALL.
	 */
	public static void v(String tag, String msg) {
		if (sLogLevel >= LOG_ALL) {
			Log.v(tag, msg);
		}
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (sLogLevel >= LOG_ALL) {
			Log.v(tag, msg, tr);
		}
	}

	public static void v(Class<?> clazz, String msg) {
		if (sLogLevel >= LOG_ALL) {
			Log.v(clazz.getName(), msg);
		}
	}

	public static void v(Class<?> clazz, String msg, Throwable tr) {
		if (sLogLevel >= LOG_ALL) {
			Log.v(clazz.getName(), msg, tr);
		}
	}

	public static void w(String tag, String msg) {
		if (sLogLevel >= LOG_WARN) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (sLogLevel >= LOG_WARN) {
			Log.w(tag, msg, tr);
		}
	}

	public static void w(Class<?> clazz, String msg) {
		if (sLogLevel >= LOG_WARN) {
			Log.w(clazz.getName(), msg);
		}
	}

	public static void w(Class<?> clazz, String msg, Throwable tr) {
		if (sLogLevel >= LOG_WARN) {
			Log.w(clazz.getName(), msg, tr);
		}
	}

	/**
	 * Lets callers skip building a message that the current level would drop.
	 */
	public static boolean isEnabled(int level) {
		return sLogLevel >= level;
	}

	/**
	 * True for any level other than 0, including a negative one at which no method prints.
	 */
	public static boolean isLog() {
		return sLogLevel != LOG_NONE;
	}

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}
	
}
