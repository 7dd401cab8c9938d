/*
 * Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics, which is not
 * served here). It sends nothing anywhere: the hits a tracker sends while the app is opted in are
 * kept in memory, so they can be read back.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean appOptOut = false;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public Logger getLogger() {
        return logger;
    }

    /** The hits recorded so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }

    void record(Map<String, String> hit) {
        if (!appOptOut) {
            hits.add(hit);
        }
    }
}
