/*
 * Wraps android.util.Log with a minimum level and a fixed tag. A message is written only when the
 * tag and text are non-empty, the class is non-null and the requested level is at least the
 * minimum.
 */
package http;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;

public final class Logger
{

    public int level;
    public String tag;


    public Logger(int logLevel, String defaultTag)
    {
        level = logLevel;
        tag = defaultTag;
    }


    public void debug(Class clazz, String text)
    {
        if (!TextUtils.isEmpty(tag) && (level <= Log.DEBUG) && (clazz != null) && !TextUtils.isEmpty(text))
            Log.d(tag, clazz.getSimpleName() + ": " + text);
    }

    public void log(int logLevel, Class clazz, String text, Throwable error)
    {
        // Log levels run from VERBOSE 2 up to ERROR 6, so with level set to WARN (5) an INFO call
        // fails 5 <= 4 and is dropped. ERROR, WARN and INFO use the full class name; other levels
        // go to Log.d with the simple name.
        if (!TextUtils.isEmpty(tag) && (level <= logLevel) && (clazz != null) && !TextUtils.isEmpty(text))
            if (logLevel == Log.ERROR)
                Log.e(tag, clazz.getName() + ": " + text, error);
            else if (logLevel == Log.WARN)
                if (error != null)
                    Log.w(tag, clazz.getName() + ": " + text, error);
                else
                    Log.w(tag, clazz.getName() + ": " + text);
            else if (logLevel == Log.INFO)
                Log.i(tag, clazz.getName() + ": " + text);
            else
                Log.d(tag, clazz.getSimpleName() + ": " + text);
    }

    public void logHttpStatus(int logLevel, Class clazz, int statusCode, Throwable error)
    {
        // Six statuses get a label: 404 becomes "404 - SC_NOT_FOUND", while an unlisted code such
        // as 500 is logged as "500" alone.
        if (!TextUtils.isEmpty(tag) && (level <= logLevel) && (clazz != null))
            log(logLevel, clazz, "" + statusCode +
                    (statusCode != HttpURLConnection.HTTP_BAD_REQUEST ? (statusCode != HttpURLConnection.HTTP_FORBIDDEN ? (statusCode != HttpURLConnection.HTTP_NOT_FOUND ? (statusCode != HttpURLConnection.HTTP_UNAUTHORIZED ? (statusCode != HttpURLConnection.HTTP_NOT_MODIFIED ? (statusCode != HttpURLConnection.HTTP_UNAVAILABLE ? "" : " - SC_SERVICE_UNAVAILABLE") : " - SC_NOT_MODIFIED") : " - SC_UNAUTHORIZED") : " - SC_NOT_FOUND") : " - SC_FORBIDDEN") : " - SC_BAD_REQUEST"), error);
    }

}
