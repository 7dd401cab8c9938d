/*
 * Stand-in for Google Analytics v4's ExceptionReporter (see GoogleAnalytics): records the
 * uncaught exception as a hit, then hands it on to the previous handler.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("hitType", "exception");
        hit.put("description", String.valueOf(error));
        tracker.send(hit);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
