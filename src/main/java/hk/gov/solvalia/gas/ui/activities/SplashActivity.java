/*
 * Runs the start-up screen. onCreate initialises audio storage, analytics and preference defaults,
 * restores two flags, goes full screen, and shows either the welcome tour or the launch fragment.
 * Showing a fragment also starts a background registration loop when no fcm_devId is stored. In
 * that loop, registerFCM posts the stored token to the push server; when an id comes back, it
 * saves that id, schedules the periodic query alarm and, on Android 8 and later, creates the
 * notification channel. A failed attempt is retried every three seconds through the activity's
 * Handler until an id exists or stopRegistrationTask cancels it, and startNextActivity hands over
 * to MainActivity.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import app.list.QueryAlarmScheduler;
import app.prefs.PrefStore;
import rest.RegistrationJson;
import app.rest.RestException;
import app.rest.RestUtils;
import app.screens.BaseScreen;
import app.screens.LaunchFragment;
import app.screens.WelcomeFragment;
import app.task.RegisterTask;
import http.DateUtils;
import http.Logger;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.app.GASApp;
import storage.AudioFileStore;
import globals.AppGlobals;
import registration.RegistrationHandler;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SplashActivity extends GasActivity {

    /**
     * True while the welcome tour is shown; it is saved and restored so a recreated screen keeps
     * the same fragment.
     */
    protected boolean isDisplayingTutorial = false;
    /**
     * Returns the installed package's versionName, or null when the lookup fails. registerFCM
     * passes this value into the registration request.
     */
    public static String getVersionNumString(Context context) {
        String result = null;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppGlobals.logger.log(Log.WARN,
                    MyFirebaseMessagingService.class, "getVersion failed", e);
        }

        return result;
    }

    /**
     * When false, startNextActivity only finishes this screen without opening MainActivity. The
     * value is kept across recreation.
     */
    protected boolean startNextActivity = true;


    /**
     * Hook run first in onCreate. Here it always passes; a subclass can override it to make
     * onCreate call finish().
     */
    protected boolean checkAPKAuthenticated() {
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkAPKAuthenticated()) {
            finish();
        }
        AudioFileStore.init(this);
        ((GASApp) getApplication()).initAnalytics();

        // Defaults are applied before anything reads preferences, including the token and
        // fcm_devId checks in registerFCM.
        PrefStore.initDefaults(this, getString(R.string.pref_defaults));
        PrefStore.logAllPrefs(this);
        Bundle bundle = null;
        // Saved state wins over the intent. A fresh launch may carry the same two flags in a
        // bundle extra, and a null bundle keeps the field defaults: no tour, and start the next
        // activity.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                bundle = intent.getBundleExtra("hk.gov.solvalia.gas.extra.state_bundle");
            }
        }
        this.restoreInstanceState(bundle);
        //set to full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        // Show display for the first time
        updateDisplayedFragment(isDisplayingTutorial);
    }

    @Override
    protected void onDestroy() {
        // The retry loop holds this activity; the messaging service registers a token that comes later.
        stopRegistrationTask();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in restoreInstanceState.
        outState.putBoolean("STATE_DISPLAY_TUTORIAL", this.isDisplayingTutorial);
        outState.putBoolean("STATE_START_ACTIVITY", this.startNextActivity);
        super.onSaveInstanceState(outState);
    }

    /**
     * Decodes any saved state info and updates the current state.
     *
     * @param savedInstanceState
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.isDisplayingTutorial = savedInstanceState.getBoolean("STATE_DISPLAY_TUTORIAL");
            this.startNextActivity = savedInstanceState.getBoolean("STATE_START_ACTIVITY");
        }
    }

    /**
     * Starts the activity displayed after this splash screen.
     */
    public void startNextActivity() {
        // CLEAR_TOP clears any activities above an existing MainActivity in the task, and an empty
        // bundle is sent under the state-bundle key. This screen finishes either way.
        if (this.startNextActivity) {
            Bundle extras = new Bundle();
            Intent intent = new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("hk.gov.solvalia.gas.extra.state_bundle", extras);
            startActivity(intent);
        }
        this.finish();
    }

    /**
     * The running attempt and the pending retry; stopRegistrationTask cancels and clears both.
     */
    private AsyncTask<Void, Void, Void> registrationTask = null;
    private Runnable myRunnable;

    public void startRegistrationTask() {
        // Cancels any earlier attempt and pending retry before a new attempt starts.
        stopRegistrationTask();
        registrationTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("TEST", "running?1");
                // registerFCM makes a network call, so it runs on the background thread.
                if (registerFCM(getApplicationContext())) {
                    Log.d("TEST", "register1");
                }else{// else redo again
                    Log.d("TEST", "wait1");
                    myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startRegistrationTask();
                        }
                    };
                    // Retries only while fcm_devId is still empty, because registerFCM also
                    // returns false once that id is set, and in that case the loop ends instead.
                    // Example: with no token stored yet, registerFCM returns false, the id is
                    // empty, and the attempt repeats 3,000 ms later on the Handler's thread.
                    if (TextUtils.isEmpty(PrefStore.getStringSafe(PrefStore.getConfigPrefs(getApplicationContext()), "fcm_devId"))) {
                        handler.postDelayed(myRunnable, 3*1000);
                        return null;
                    }
                }
                SplashActivity.this.stopRegistrationTask();
                return null;
            }

        }.execute();
    }

    /**
     * Created with the activity, so retries run on the thread that built it.
     */
    Handler handler = new Handler();
    // Registers the stored token with the server; returns true when a server timestamp came back
    public static boolean registerFCM(Context context) {

        SharedPreferences prefs = PrefStore.getConfigPrefs(context);
        Log.d("TEST", "TOKEN" + (TextUtils.isEmpty(PrefStore.getStringSafe(prefs, "token")) ? " missing" : " present"));
        // No request is made without a token, or when fcm_devId already holds a value.
        if (TextUtils.isEmpty(PrefStore.getStringSafe(prefs, "token")) ||
                !TextUtils.isEmpty(PrefStore.getStringSafe(prefs, "fcm_devId"))) {
            return false;
        }
        JSONObject jObj = RegistrationJson.buildRequest(context, getVersionNumString(context));
        JSONObject outJson = null;

        try {
            Log.d("TEST", "TOKEN" + jObj.toString());
            // A RestException is printed and leaves outJson null, which returns false so the
            // caller may retry.
            outJson = RestUtils.postServer(AppGlobals.logger, context, "https://push.example/api/devices/f/", null, jObj, null);
        } catch (RestException e) {
            e.printStackTrace();
        }
        Log.d("TEST", "https://push.example/api/devices/f/");
        if (outJson == null) {
            return false;
        }
        Logger logger = AppGlobals.logger;
        logger.debug(SplashActivity.class, "TEST: " + outJson.toString());
        String devId = RegistrationJson.extractDeviceId(logger, outJson);
        String ts = RegistrationJson.extractServerTimestamp(logger, outJson);

        Calendar now = Calendar.getInstance(DateUtils.getTimeZone());
        try {
            Date resultTs = DateUtils.parseCompactDate(ts);
            logger.debug(SplashActivity.class, "TEST JsonUtils.extractServerTimestamp(inJson) = " + ts);
            // save device-id
            if (TextUtils.isEmpty(ts)) {
                return false;
            }
            // The device id is stored here and again in postRegistrationSuccess, which receives it
            // and the timestamp through a header-style map.
            PrefStore.setDevId(prefs, devId);
            PrefStore.resetAppRef(context);
            HashMap<String, String> headers= new HashMap<String, String>();
            headers.put("device-id", devId);
            headers.put("timestamp", ts);
            // The status code this returns is not used here.
            postRegistrationSuccess(context, prefs, headers);
        } catch (RestException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
// Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // The channel id and its name come from the same string resource, and the description
            // repeats that id.
            String CHANNEL_ID = context.getString(R.string.notification_channel_name);
            String name = context.getString(R.string.notification_channel_name);
            String description = CHANNEL_ID;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            mChannel.enableVibration(true);
            // NotificationChannel reads these values as millisecond durations: a delay first, then
            // alternating on and off periods.
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(pattern);
            mChannel.setShowBadge(true);
            mChannel.setDescription(description);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        return true;
    }

    /**
     * With no device id, it marks setting_android_cat as F and returns 503. Otherwise it returns
     * 200 after storing the id, clearing the retry counter and scheduling the query alarm. When
     * the device clock agrees with the server, it also saves category T.
     */
    private static int postRegistrationSuccess(Context context,
                                               SharedPreferences prefs, HashMap<String, String> headers) throws ParseException, RestException {
        Calendar now = Calendar.getInstance();
        String devId = null;
        String serverTimestamp = null;
        if (headers != null) {
            devId = headers.get("device-id");
            serverTimestamp = headers.get("timestamp");
        }
        AppGlobals.logger.debug(RegistrationHandler.class, "Dev_id registration: " + devId);
        AppGlobals.logger.debug(RegistrationHandler.class, "serverTs: " + serverTimestamp);
        if ((devId == null) || (devId.length() <= 0)) {
            PrefStore.setString(prefs, "setting_android_cat", "F");
            return 503;
        }

        PrefStore.setDevId(prefs, devId);
        PrefStore.setGcmRetries(prefs, 0);

        int interval = 1000 * 60 * 60 * 24; // 24 hours
        // The first trigger is at now + interval / 12, that is 86,400,000 / 12 = 7,200,000 ms
        // ahead, with interval passed as the second argument.
        QueryAlarmScheduler.scheduleQueryAlarm(context, Calendar.getInstance().getTimeInMillis() + interval / 12,interval);// 2 hours


        Date serverDate = null;
        if (serverTimestamp != null) {
            // This timestamp is parsed with the ISO format; a ParseException propagates to
            // registerFCM.
            serverDate = DateUtils.getIsoFormat().parse(serverTimestamp);
        } else {
            serverDate = now.getTime();
        }
        // The device clock counts as valid within 15 minutes of the server. A missing timestamp
        // uses now and always passes.
        boolean valid = Math.abs(now.getTimeInMillis() - serverDate.getTime()) <= Constants.SERVER_DISCREPANCY_INTERVAL;
        String cat = PrefStore.getString(prefs, "setting_android_cat");
        // A category is saved only when none is stored or it is already T. For example, an F left
        // by an earlier missing id blocks it.
        boolean saveCategoryLocalOnly = (TextUtils.isEmpty(cat)) || ("T".equals(cat));
        if ((valid) && (saveCategoryLocalOnly)) {
            RegisterTask.saveCategory(context, devId,"T");
        }
        return 200;

    }

    /**
     * replace swaps whatever fragment is in the container, so repeated calls never stack screens.
     */
    public void updateDisplayedFragment(boolean showTourFragment) {

        BaseScreen newFragment = null;
        // Show the tour when requested, otherwise the launch screen
        if (showTourFragment) {
            newFragment = new WelcomeFragment();
        }
        else {
            newFragment = new LaunchFragment();
        }

        // Add the fragment to the 'fragment_container' FrameLayout
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment).commit();
        this.isDisplayingTutorial = showTourFragment;

        AppGlobals.logger.debug(SplashActivity.class, "after updatedisplayedfragment");
        SharedPreferences prefs = PrefStore.getConfigPrefs(getApplicationContext());
        Log.d("TEST", "TOKEN" + PrefStore.getStringSafe(prefs, "fcm_devId"));
        // Starts registration only when no id is stored and no attempt is already running.
        if (TextUtils.isEmpty(PrefStore.getStringSafe(prefs, "fcm_devId")) && registrationTask == null) {
            startRegistrationTask();
        }

    }

    /**
     * cancel(true) may interrupt the background thread, and removeCallbacks drops a queued retry.
     * Nulling both fields lets updateDisplayedFragment start a fresh loop later.
     */
    private void stopRegistrationTask() {
        if (registrationTask != null) {
            registrationTask.cancel(true);
            registrationTask = null;
        }
        if (myRunnable != null) {
            handler.removeCallbacks(myRunnable);
            myRunnable = null;
        }
    }

}
