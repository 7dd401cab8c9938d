package hk.gov.solvalia.ra005.utils;

import android.text.TextUtils;
import android.util.Log;

import hk.gov.solvalia.httputils.Logger;

public class LogUtils {
	private static boolean debugEnabled = false;
	private static String debugTag = "RA005";
	public static final Logger logger = new Logger(Log.VERBOSE, debugTag);
	
	public static void setDebug(boolean enabled) {
		debugEnabled = enabled;
	}
	
	public static boolean isDebug() {
		return debugEnabled;
	}
	
	public static void setDebugTag(String tag) {
		if (!TextUtils.isEmpty(tag)) {
			debugTag = tag;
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
			logger.log(Log.VERBOSE, LogUtils.class, msg, null);
		}
	}
	
	/**
	 * Sends a DEBUG log message
	 * @param msg The message you would like logged.
	 */
	public static void d(String msg) {
		if (debugEnabled) {
			logger.debug(LogUtils.class, msg);
		}
	}
	
	/**
	 * Sends an INFO log message
	 * @param msg The message you would like logged.
	 */
	public static void i(String msg) {
		if (debugEnabled) {
			logger.log(Log.INFO, LogUtils.class, msg, null);
		}
	}
	
	/**
	 * Sends an INFO log message
	 * @param msg The message you would like logged.
	 * @param tr  An exception to log
	 */
	public static void i(String msg, Throwable tr) {
		if (debugEnabled) {
			logger.log(Log.INFO, LogUtils.class, msg, tr);
		}
	}
	
	/**
	 * Sends a WARN log message
	 * @param msg The message you would like logged.
	 */
	public static void w(String msg) {
		if (debugEnabled) {
			logger.log(Log.WARN, LogUtils.class, msg, null);
		}
	}
	
	/**
	 * Sends a WARN log message and log the exception.
	 * @param msg The message you would like logged.
	 * @param tr  An exception to log
	 */
	public static void w(String msg, Throwable tr) {
		if (debugEnabled) {
			logger.log(Log.WARN, LogUtils.class, msg, tr);
		}
	}
}
