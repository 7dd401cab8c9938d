/*
 * Handles Firebase Cloud Messaging callbacks: token refreshes and incoming push messages. A new
 * token resets the stored account, records the token and starts a registration loop that retries
 * every three seconds until SplashActivity.registerFCM reports success. An incoming message is
 * shown as a status notification only if its device-id fields match the stored fcm_devId, it is
 * recent enough for the current cycle, and a subject can be extracted for the current language
 * setting. The registration task and the pending retry runnable are shared fields, so
 * cancelRegistration can stop whichever is live.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.prefs.PrefStore;
import rest.RegistrationJson;
import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import http.DateUtils;
import push.PushMessage;
import registration.RegistrationNotifier;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private AsyncTask registerTask = null;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * service; each retry is scheduled here.
     */
    Handler handler = new Handler();
    private Runnable retryRunnable;


    /**
     * Returns the "criteria" member of the custom JSON payload; malformed JSON leaves the result
     * null, and valid JSON without the key yields optString's default.
     */
    public static String getCriteria(final String userData) {
        String criteria = null;
        try {
            final JSONObject jo = new JSONObject(userData);
            criteria = jo.optString("criteria");
        } catch (final JSONException e) {
            // not valid JSON, no criteria
        }
        return criteria;
    }

    /**
     * Stops both the running task and any queued retry, so no further attempt starts after a
     * success.
     */
    private void cancelRegistration() {
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }

        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * Matches exactly when no range is given; otherwise parses "min-max", e.g. "100-200" accepts
     * "150" but rejects "250". A reversed range such as "200-100" matches nothing, and a range
     * with a negative bound splits into more than two parts, so it also fails.
     */
    private static boolean matchesDeviceRange(
            final String appDeviceId,
            final String filterDeviceId,
            final String filterDeviceIdRange) {
        boolean rc = false;
        if (!TextUtils.isEmpty(appDeviceId)) {
            if (TextUtils.isEmpty(filterDeviceIdRange)) {
                rc = appDeviceId.equals(filterDeviceId);
            } else {
                // Otherwise, device-id-range has the form min-max.
                final String[] parts = filterDeviceIdRange.split("-");
                if (parts.length == 2) {
                    try {
                        final long minDeviceId = Long.parseLong(parts[0]);
                        final long maxDeviceId = Long.parseLong(parts[1]);
                        final long value = Long.parseLong(appDeviceId);
                        rc = ((minDeviceId <= value) && (value <= maxDeviceId) && (minDeviceId <= maxDeviceId));
                    } catch (final NumberFormatException e) {
                        // invalid input, keep with the initial value false
                    }
                }
            }
        }
        return rc;
    }

    public void startRegistration() {
        // Each call replaces registerTask, so only the latest attempt is held for cancellation.
        registerTask = new AsyncTask() {

            protected Void runRegistration(final Void... params) {
                Log.d("TEST", "running?");
                // registerFCM runs on the task's background thread; success ends the loop by
                // clearing the task and any queued retry.
                if(SplashActivity.registerFCM(getApplicationContext())) {
                    Log.d("TEST", "register");
                    cancelRegistration();
                } else {
                    Log.d("TEST", "wait");
                    retryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startRegistration();
                        }
                    };
                    // Failure schedules a new startRegistration three seconds later on the
                    // handler, so attempts repeat until one succeeds or cancelRegistration removes
                    // the runnable.
                    handler.postDelayed(retryRunnable, 3000L);
                }

                return null;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runRegistration((Void[]) params);
            }
        };

        registerTask.execute(new Void[0]);
    }

    @Override
    public void onNewToken(String deviceToken) {
        Log.d("TEST", "new token received");
        final SharedPreferences prefs = PrefStore.getConfigPrefs(getApplicationContext());
        final String origDeviceId = PrefStore.getStringSafe(prefs, "devId");
        final String origFcmId = PrefStore.getStringSafe(prefs, "fcm_devId");
        PrefStore.clearAccount(getApplicationContext());

        PrefStore.setStatus(prefs, "W");
        PrefStore.updateToken(prefs, deviceToken);
        PrefStore.setString(prefs, "fcm_devId", "");
        startRegistration();
    }

        @Override
        public void onMessageReceived(final RemoteMessage message){
            final SharedPreferences prefs = PrefStore.getConfigPrefs(getApplicationContext());
            // Any delivered message resets the retry counter, since a message shows that delivery
            // works.
            PrefStore.setGcmRetries(prefs, 0);
            if ("R".equals(PrefStore.getStringSafe(prefs, "status"))) {
                RegistrationNotifier.cancelWarningNotification(getApplicationContext());
            }

            final String currentSetting = PrefStore.getStringSafe(prefs, "setting_lang");
            final String deviceId = message.getData().get("device-id");
            final String deviceIdRange = message.getData().get("device-id-range");
            // An empty stored id makes matchesDeviceRange return false, so messages are ignored
            // until registration has stored an id.
            final String appDeviceId = PrefStore.getStringSafe(prefs, "fcm_devId");

            final String userData = message.getData().get("custom");
            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "onMessage: DeviceId = " + deviceId + " App Device Id = " + appDeviceId + " device Range = " + deviceIdRange);
            final String content = message.getData().toString();
            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "onMessage: intent = " + content);
            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "onMessage: CustomData = " + userData);
            final String criteria = getCriteria(userData);
            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "onMessage: criteria = " + criteria);

            final String subject = message.getData().get("subject");
            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "onMessage: Subject = " + subject);
            // Check the age of the message.
            final Calendar curr = Calendar.getInstance(DateUtils.getTimeZone());
            // The cycle index from DateUtils sets how many MILLISECS_PER_DAY units a message may
            // age before it is dropped.
            final int delta = DateUtils.getCycleIndex(curr);
            final long currTime = curr.getTimeInMillis();
            final Calendar test = Calendar.getInstance(DateUtils.getTimeZone());
            final String ts = DateUtils.isoToCompact(message.getData().get("timestamp"));
            // Stays 0 when the timestamp is missing or unparsable, so such a message passes the
            // age check whenever the window is positive.
            long tsTime = 0;
            if (!TextUtils.isEmpty(ts)) {
                final Date tsDate = DateUtils.parseCompactDate(ts);
                if (tsDate != null) {
                    test.setTime(tsDate);
                    // Age of the message: current time minus its sent time, e.g. a delta of 3
                    // allows any message younger than three of those units.
                    tsTime = currTime - test.getTimeInMillis();
                }
            }


            final boolean validDeviceId = matchesDeviceRange(appDeviceId, deviceId, deviceIdRange);

            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "handleMessage 1: " + validDeviceId);
            AppGlobals.logger.debug(MyFirebaseMessagingService.class, "handleMessage 3: " + tsTime + " | " + delta * Constants.MILLISECS_PER_DAY);
            if (validDeviceId && (tsTime < (delta * Constants.MILLISECS_PER_DAY))) {
                final PushMessage pm = new PushMessage();
                pm.subject = RegistrationJson.extractSubject(userData, currentSetting);
                AppGlobals.logger.debug(MyFirebaseMessagingService.class, "handleMessage: Subject = " + pm.subject);
                // A message without a subject for the current language produces no notification.
                if (!TextUtils.isEmpty(pm.subject)) {
                    pm.messageId = message.getData().get("id");
                    pm.text = message.getData().get("message");
                    final String type = message.getData().get("type");
                    pm.upperType = (type == null) ? null : type.toUpperCase();
                    // 0 when the type is already upper case, e.g. "ALERT", or missing; 1 for "Alert".
                    pm.typeFlag = (byte) ((type == null || type.equals(pm.upperType)) ? 0 : 1);
                    pm.source = message.getData().get("source");
                    pm.timestamp = ts;
                    pm.language = currentSetting;
                    String content2 = pm.toString();
                    AppGlobals.logger.debug(MyFirebaseMessagingService.class, "Message received: " + content2);

                    // The notification shows the extracted subject and launches SplashActivity
                    // when tapped; messages lacking an "id" field are parsed but not shown.
                    if (pm.messageId != null) {
                        RegistrationNotifier.showStatusNotification(getApplicationContext(), R.drawable.ic_notification, getApplicationContext().getString(R.string.app_name), pm.subject, SplashActivity.class);
                    }
                }

            }

        }
}
