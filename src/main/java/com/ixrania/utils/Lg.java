package com.ixrania.utils;

import android.util.Log;

/**
 * The Class Lg. A wrapper for Android logging framework. Incorporates the file
 * name, line number and method name in the log tag. Logging is disabled unless
 * the DEBUG_MODE flag is set to true.
 * 
 */
public class Lg {

	private static final String DEFAULT_MESSAGE = "~=~";

	/**
	 * Private with no setter here, so every call below logs nothing unless this value is changed.
	 */
	private static boolean DEBUG_MODE = false;

	Lg() {
	};

	/**
	 * Gets the name of the file and line number that called Lg.
	 * 
	 * @return the filename, line number, method name that called Lg
	 */
	public static String getFileLineMethod() {
		return getFileLineMethodByOffset(2);
	}

	/**
	 * Gets the file line method.
	 * 
	 * @param offset
	 *            the distance in the stack from this method to the frame that
	 *            is described, e.g. 2 for the caller of i(), e() or w().
	 * @return the file line method
	 */
	public static String getFileLineMethodByOffset(int offset) {
		StackTraceElement[] traces;
		traces = Thread.currentThread().getStackTrace();
		for (int i = 0; i < traces.length; i++) {
			// Frames are matched by method name alone, so the first frame with this name is taken
			// as this method's own.
			if (traces[i].getMethodName().equals("getFileLineMethodByOffset")) {
				// Offset counts frames up from this method: from i(), index i+1 is i() and i+2 is
				// its caller. An offset reaching past the stack end throws
				// ArrayIndexOutOfBoundsException.
				return traces[i + offset].getFileName() + ":"
						+ traces[i + offset].getLineNumber() + " "
						+ traces[i + offset].getMethodName() + "~";
			}
		}
		// Reached only if this method's frame was not found; the log tag is then empty.
		return "";
	}

	public static void i() {
		// Checked first so disabled logging never walks the stack.
		if (DEBUG_MODE) {
			Log.i(getFileLineMethodByOffset(2), DEFAULT_MESSAGE);
		}
	}

	public static void i(String message) {
		if (DEBUG_MODE) {
			Log.i(getFileLineMethodByOffset(2), message);
		}
	}

	public static void d() {
		if (DEBUG_MODE) {
			Log.d(getFileLineMethodByOffset(2), DEFAULT_MESSAGE);
		}
	}

	public static void d(String message) {
		if (DEBUG_MODE) {
			Log.d(getFileLineMethodByOffset(2), message);
		}
	}

	public static void w() {
		if (DEBUG_MODE) {
			Log.w(getFileLineMethodByOffset(2), DEFAULT_MESSAGE);
		}
	}

	public static void w(String message) {
		if (DEBUG_MODE) {
			Log.w(getFileLineMethodByOffset(2), message);
		}
	}

	public static void e() {
		if (DEBUG_MODE) {
			Log.e(getFileLineMethodByOffset(2), DEFAULT_MESSAGE);
		}
	}

	public static void e(String message) {
		if (DEBUG_MODE) {
			Log.e(getFileLineMethodByOffset(2), message);
		}
	}

	public static void wtf() {
		if (DEBUG_MODE) {
			Log.wtf(getFileLineMethodByOffset(2), DEFAULT_MESSAGE);
		}
	}

	public static void wtf(String message) {
		if (DEBUG_MODE) {
			Log.wtf(getFileLineMethodByOffset(2), message);
		}
	}

}
