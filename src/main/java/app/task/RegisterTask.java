/*
 * Registers the device and stores its category on a worker thread. For mode "T" it first sends a
 * device update with the stored private key, device id, language code and the given category.
 * Then, in every mode, saveCategory sends the mode itself as the "GAS0002" value. The outcome is a
 * status code (200, 503, or the RestException's code) plus any error message, delivered to
 * ResultListener on the main thread.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import globals.AppGlobals;
import app.list.AppHelper;
import app.prefs.PrefStore;
import app.request.RequestEntry;
import app.rest.DefaultOptions;
import app.rest.RestException;

/**
 * AsyncTask to register the device and store its category
 */
public class RegisterTask extends AsyncTask<Void, Integer, Void> {
    private Context context;
    private ResultListener callback;
    private String category; // GAS0002
    /**
     * Stays 200 unless the run sets another code.
     */
    private int statusCode = 200;
    private String errorMessage = null;


    private String mode; // "T" or "F"

    public RegisterTask(
            Context context,
            String appId, // "T" or "F"
            String category,
            ResultListener callback) {
        this.context = context;
        this.mode = appId;
        this.callback = callback;
        this.category = category;
    }

    protected Void runRegister(Void... ignore) {
        try {
            SharedPreferences prefs = PrefStore.getConfigPreferences(context);
            boolean isOk = true;
            // Other modes skip the device update and leave isOk true, so only the category call
            // decides their outcome.
            if ("T".equals(mode) /* register */) {
                isOk = DefaultOptions.updateDevice(
                        AppGlobals.logger,
                        context,
                        PrefStore.getString(prefs, "private-key"),
                        "GAS0001",
                        PrefStore.getString(prefs, "fcm_devId"),
                        null,
                        AppHelper.toLangCode(PrefStore.getString(prefs, "setting_lang")), // lang
                        null,
                        null,
                        null,
                        "f",
                        category // category
                );
            }
            // Because of the short-circuit, a false result from updateDevice skips saveCategory
            // entirely and gives 503.
            if(
                isOk &&
                    saveCategory(
                            context,
                            PrefStore.getString(prefs, "fcm_devId"),
                            mode) /* category */) {
                // updated -- DONE
                statusCode = 200;
            } else {
                statusCode = 503;
            }
        } catch (RestException x) {
            AppGlobals.logger.log(Log.ERROR, RegisterTask.class,
                    "Rest Exception: " + x.statusCode, x);
            statusCode = x.statusCode;
            errorMessage = x.getMessage();
        } finally {
            // Runs on every path, so the task does not hold the context after the work ends.
            context = null; // allow GC
        }
        return null;
    }

    /**
     * Sends one entry with key "GAS0002" and the given value. Only on success does it store that
     * value as "setting_android_cat", which PrefStore.isRegistered checks for "T". Failures
     * returned by the server leave the preference unchanged.
     */
    public static boolean saveCategory(
            Context context,
            String devId,
            String category
    ) throws RestException {
        boolean isOk;
        SharedPreferences prefs = PrefStore.getConfigPreferences(context);
        List<RequestEntry> categories = new ArrayList<>();
        RequestEntry cat = new RequestEntry();
        cat.key = "GAS0002";
        cat.value = category;
        categories.add(cat);
        isOk = DefaultOptions.updateCategories(
                AppGlobals.logger,
                context,
                devId,
                PrefStore.getString(prefs, "private-key"),
                categories);
        if (isOk) {
            PrefStore.setString(prefs, "setting_android_cat", category);
        }
        return isOk;
    }

    protected void deliverResult(Void ignore) {
        if (callback != null) {
            // The mode is echoed back so the caller can tell whether this was a registration or
            // not.
            callback.onResult(
                    mode,
                    statusCode,
                    errorMessage);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runRegister(params);
    }

    @Override
    protected void onPostExecute(Void ignore) {
        deliverResult(ignore);
    }

    public interface ResultListener {
        void onResult(
                String mode,
                int statusCode,
                String errorMessage
        );
    }
}
