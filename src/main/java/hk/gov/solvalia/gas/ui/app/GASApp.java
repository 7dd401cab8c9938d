package hk.gov.solvalia.gas.ui.app;

import android.app.Application;
import android.content.Context;

import app.prefs.PrefStore;

import y0.b_2;
import y0.c_2;
import y0.d_2;
import y0.g_2;
import y0.j_2;

public class GASApp extends Application {
    private j_2 tracker = null;
    /**
     * -1 means the stored opt-in flag has not been read yet; 1 means opted in, and any other
     * stored value leaves analytics off.
     */
    private int analyticsOptIn = -1;

    private boolean isAnalyticsEnabled() {
        // read the stored opt-in flag once and apply it to analytics
        if (analyticsOptIn == -1) {
            Context inst = getApplicationContext();
            analyticsOptIn = PrefStore.getCollectStat(PrefStore.getConfigPreferences(inst));
            if (analyticsOptIn == 1) { // opt in
                c_2.h(this).l(false);
            } else {
                c_2.h(this).l(true);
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
     * exception handler only once; the previous handler is passed to b_2 for chaining.
     */
    private synchronized j_2 getTracker() {
        if (tracker == null) {
            tracker = c_2.h(this).k("UA-XXXXXXXX-X");
            Thread.setDefaultUncaughtExceptionHandler(new b_2(tracker, // Currently used Tracker.
                    Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                    this)); // Context of the application.
        }
        return tracker;
    }

    public void initAnalytics() {
        c_2.h(this).i().setLogLevel(0);
        // Reads and caches the opt-in flag now rather than on the first tracking call.
        isAnalyticsEnabled();
    }

    public void trackEvent(String category, String action, String label) {
        if (isAnalyticsEnabled()) {
            // Reading the field without the lock is harmless, because getTracker rechecks it under
            // the lock.
            if (tracker == null) {
                tracker = getTracker();
            }

            if (tracker != null) {
                d_2 builder = new d_2()
                        .d(category)
                        .c(action);

                // The label is optional; a null label is simply not set.
                if (label != null) {
                    builder.e(label);
                }

                tracker.b(builder.a());
            }
        }
    }

    public void trackScreen(String name) {
        if (isAnalyticsEnabled()) {
            if (tracker == null) {
                tracker = getTracker();
            }

            if (tracker != null) {
                tracker.f(name);
                tracker.b(new g_2().a());
            }
        }
    }
}
