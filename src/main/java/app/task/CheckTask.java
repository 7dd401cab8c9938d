/*
 * Refreshes the app list on a worker thread, then checks the stored subtitles and category names.
 * If either list is null or empty, it resets "queryTs" to 0. CheckListener is called from the
 * worker thread after the checks, and DoneListener from onPostExecute on the main thread.
 */
package app.task;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.list.AppHelper;
import app.prefs.PrefStore;
import app.store.AppsDbHelper;
import dialog.DialogActivity;

/**
 * AsyncTask to run the App Refresh checks
 */
public class CheckTask extends AsyncTask<Void, Integer, Boolean> {
    private DialogActivity activity;
    private CheckListener listener;
    private DoneListener doneListener;
    /**
     * Set at the start of runChecks, so onCancelled can tell whether the work has begun.
     */
    private boolean started = false;

    public CheckTask(DialogActivity activity,
                     CheckListener listener,
                     DoneListener doneListener) {
        this.activity = activity;
        this.listener = listener;
        this.doneListener = doneListener;
    }

    protected Boolean runChecks(Void... params) {
        started = true;
        // The DialogActivity passed in must be an Activity, or this cast throws.
        Activity a = (Activity) activity;
        Boolean result = AppHelper.refreshAppListIfNeeded(a);
        AppsDbHelper dbHelper = AppsDbHelper.getInstance(a);
        String[] subs = dbHelper.getSubtitles();
        String[] cats = dbHelper.getCategoryNames();
        if(subs == null || subs.length == 0
                || cats == null || cats.length == 0) {
            SharedPreferences prefs = PrefStore.getConfigPreferences(a);
            // A zero timestamp reads as "never queried" through PrefStore.getTimestamp.
            PrefStore.setTimestamp(prefs, "queryTs", 0L);
        }
        activity = null; // allow GC
        if(listener != null) {
            // This runs on the background thread, so the listener must not touch views directly.
            listener.onChecked();
        }
        return result;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runChecks(params);
    }

    protected void notifyDone(Boolean result) {
        if(doneListener != null)
            doneListener.onDone();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The Boolean result is passed on but not given to DoneListener.
        notifyDone(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // If the task is cancelled before runChecks starts, the activity reference is released
        // here instead.
        if(!started) {
            activity = null;
        }
    }

    public interface CheckListener {
        void onChecked();
    }

    public interface DoneListener {
        void onDone();
    }
}
