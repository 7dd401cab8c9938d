/*
 * Writes messages to the Android log under one tag, dropping any call whose level is below the
 * instance's minimum or whose tag, class or message is missing. log picks the Android call from
 * the requested level, and logHttpCode turns a status code into a message and passes it to log.
 */
package hk.gov.solvalia.httputils;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;

public final class Logger {
	/**
	 * Minimum level to write, compared with Android Log priorities; the default 0 lets every level
	 * through, while WARN, for example, drops an INFO call.
	 */
	public int level = 0;
	public String tag = null;
	
	public Logger(int _level, String _tag){
		level = _level;
		tag = _tag;
	}

	public void debug(Class<?> clazz, String message) {

		if (!TextUtils.isEmpty(tag) && level <= Log.DEBUG && clazz != null && !TextUtils.isEmpty(message)) {
			Log.d(tag, clazz.getSimpleName() + ": " + message);
		}
	}

	public void log(int _level, Class<?> clazz, String message, Throwable e) {
		if (!TextUtils.isEmpty(tag) && level <= _level && clazz != null && !TextUtils.isEmpty(message)) {
			
			if (_level == Log.ERROR) {
				Log.e(tag, clazz.getName() + ": " + message, e);
			} else if(_level == Log.WARN) {
				if (e != null) {					
					Log.w(tag, clazz.getName() + ": " + message, e);
				} else {
					Log.w(tag, clazz.getName() + ": " + message);
				}
			} else if(_level == Log.INFO) {
				Log.i(tag, clazz.getName() + ": " + message);
			} else {
				// Any other level, such as VERBOSE or DEBUG, goes to debug output with the simple
				// class name, and the throwable is dropped.
				Log.d(tag, clazz.getSimpleName() + ": " + message);
			}
		}
	}	

	/**
	 * Logs an HTTP status code, with a readable name for common codes
	 *
	 * @param _level
	 * @param clazz
	 * @param httpCode
	 * @param e
	 */
	public void logHttpCode(int _level, Class<?> clazz, int httpCode, Throwable e){
		if (!TextUtils.isEmpty(tag) && level <= _level && clazz != null) {
				String simpleMessage = "";
				switch(httpCode){
					case HttpURLConnection.HTTP_BAD_REQUEST: simpleMessage = "SC_BAD_REQUEST"; break;
					case HttpURLConnection.HTTP_FORBIDDEN: simpleMessage = "SC_FORBIDDEN"; break;
					case HttpURLConnection.HTTP_NOT_FOUND: simpleMessage = "SC_NOT_FOUND"; break;
					case HttpURLConnection.HTTP_UNAUTHORIZED: simpleMessage = "SC_UNAUTHORIZED"; break;
					case Response.HTTP_SC_NOT_MODIFIED: simpleMessage = "SC_NOT_MODIFIED"; break;
					case HttpURLConnection.HTTP_UNAVAILABLE: simpleMessage = "SC_SERVICE_UNAVAILABLE"; break;
				}
		
				// Known codes read as, e.g., "404 - SC_NOT_FOUND"; others, such as 500, are logged
				// as the bare number.
				if(!TextUtils.isEmpty(simpleMessage)){
					log(_level, clazz, httpCode + " - " + simpleMessage, e);
				} else{
					log(_level, clazz, httpCode+"", e);
				}
		}
	}
}
