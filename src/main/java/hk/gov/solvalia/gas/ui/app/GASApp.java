/*
 * Reports screen views and events to Google Analytics for the whole application, gated by a
 * collect-statistics flag read from the config preferences. The first call to isAnalyticsEnabled
 * reads and caches that flag and sets the analytics app-wide opt-out to match, which is why
 * initAnalytics calls it early. trackEvent and trackScreen check the cached flag on each call and
 * lazily get a single tracker from getTracker, which also puts a crash reporter in front of the
 * previous default uncaught exception handler.
 */
package hk.gov.solvalia.gas.ui.app;

import android.app.Application;
import android.content.Context;

import app.prefs.PrefStore;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GASApp extends Application {
    private Tracker tracker = null;
    /**
     * -1 means not read yet; after the first read it holds the stored value, and only 1 counts as
     * opted in.
     */
    private int analyticsOptIn = -1;

    private boolean isAnalyticsEnabled() {
        // read the stored opt-in flag once and apply it to analytics
        if (analyticsOptIn == -1) {
            Context inst = getApplicationContext();
            analyticsOptIn = PrefStore.getCollectStat(PrefStore.getConfigPreferences(inst));
            if (analyticsOptIn == 1) { // opt in
                GoogleAnalytics.getInstance(this).setAppOptOut(false);
            } else {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        }

        boolean status = false;
        if (analyticsOptIn == 1) {
            status = true;
        }

        return status;
    }

    /**
     * Synchronized so concurrent first calls create one tracker and wrap the default uncaught
     * exception handler only once; the previous handler is passed to ExceptionReporter for chaining.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker, // Currently used Tracker.
                    Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                    this)); // Context of the application.
        }
        return tracker;
    }

    public void initAnalytics() {
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);
        // Called only for its side effect of reading the flag and applying the opt-out; the result
        // is ignored.
        isAnalyticsEnabled();
    }

    public void trackEvent(String category, String action, String label) {
        if (isAnalyticsEnabled()) {
            // This unsynchronized check only skips the synchronized call; getTracker rechecks
            // under its lock.
            if (tracker == null) {
                tracker = getTracker();
            }

            if (tracker != null) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action);

                // With a null label the event is sent without one.
                if (label != null) {
                    builder.setLabel(label);
                }

                tracker.send(builder.build());
            }
        }
    }

    public void trackScreen(String name) {
        if (isAnalyticsEnabled()) {
            if (tracker == null) {
                tracker = getTracker();
            }

            if (tracker != null) {
                // The screen name stays set on the shared tracker, so later hits sent through it
                // carry it until it is changed.
                tracker.setScreenName(name);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }
}
