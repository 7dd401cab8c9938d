/*
 * Stand-in for Google Analytics v4's Logger (see GoogleAnalytics): only keeps the level.
 */
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
