package util;

import android.text.TextUtils;
import android.util.Log;



public class Logger {
	private static boolean debugEnabled = false;
	private static String debugTag = "RA005";
	public static final http.Logger httpLogger = new http.Logger(Log.VERBOSE, debugTag);
	
	public static void setDebug(boolean enabled) {
		debugEnabled = enabled;
	}
	
	public static boolean isDebug() {
		return debugEnabled;
	}
	
	public static void setDebugTag(String tag) {
		if (!TextUtils.isEmpty(tag)) {
			debugTag = tag;
			httpLogger.tag = tag;
		}
	}
	
	public static String getDebugTag() {
		return debugTag;
	}

	/*
	 * Output Level: V < D < I < W
	 */
	
	/**
	 * Sends a VERBOSE log message.
	 * @param msg The message you would like logged.
	 */
	public static void v(String msg) {
		if (debugEnabled) {
			httpLogger.log(Log.VERBOSE, Logger.class, msg, null);
		}
	}
	
	/**
	 * Sends a DEBUG log message
	 * @param msg The message you would like logged.
	 */
	public static void d(String msg) {
		if (debugEnabled) {
			httpLogger.debug(Logger.class, msg);
		}
	}
	
	/**
	 * Sends an INFO log message
	 * @param msg The message you would like logged.
	 */
	public static void i(String msg) {
		if (debugEnabled) {
			httpLogger.log(Log.INFO, Logger.class, msg, null);
		}
	}
	
	/**
	 * Sends an INFO log message
	 * @param msg The message you would like logged.
	 * @param tr  An exception to log
	 */
	public static void i(String msg, Throwable tr) {
		if (debugEnabled) {
			httpLogger.log(Log.INFO, Logger.class, msg, tr);
		}
	}
	
	/**
	 * Sends a WARN log message
	 * @param msg The message you would like logged.
	 */
	public static void w(String msg) {
		if (debugEnabled) {
			httpLogger.log(Log.WARN, Logger.class, msg, null);
		}
	}
	
	/**
	 * Sends a WARN log message and log the exception.
	 * @param msg The message you would like logged.
	 * @param tr  An exception to log
	 */
	public static void w(String msg, Throwable tr) {
		if (debugEnabled) {
			httpLogger.log(Log.WARN, Logger.class, msg, tr);
		}
	}

	/**
	 * Sends an ERROR log message and log the exception.
	 * @param msg The message you would like logged.
	 * @param tr  An exception to log
	 */
	public static void error(String msg, Throwable tr) {
		if (debugEnabled) {
			httpLogger.log(Log.ERROR, Logger.class, msg, tr);
		}
	}
}
