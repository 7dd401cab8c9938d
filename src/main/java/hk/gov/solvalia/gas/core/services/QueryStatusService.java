/*
 * Polls a server for status as a background intent task and schedules the next poll with an alarm.
 * Without a stored device id nothing happens. Otherwise it polls with the device id and private
 * key, and treats a -100 reply as a cue to refresh the registration and then as success. In the
 * finally block it stamps the update time and schedules the next poll a day later on success, or
 * after the retry interval otherwise.
 */
package hk.gov.solvalia.gas.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.list.AppHelper;
import app.list.QueryAlarmScheduler;
import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import app.rest.RestException;

import hk.gov.solvalia.gas.core.constants.ConfigConstants;
import hk.gov.solvalia.gas.core.constants.Constants;
import http.Logger;

import java.util.Calendar;

import globals.AppGlobals;

public class QueryStatusService extends IntentService {

    public QueryStatusService() {
        super("queryStatusService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppHelper.initialize(getApplicationContext());
        Logger logger = AppGlobals.logger;
        logger.debug(QueryStatusService.class, "onHandleIntent");
        SharedPreferences pref = PrefStore.getConfigPreferences(this);
        String devId = PrefStore.getString(pref, "fcm_devId");
        // With no device id the method returns without scheduling another alarm.
        if (!TextUtils.isEmpty(devId)) {
            // Starting at 503 means a RestException thrown before a result arrives falls through
            // to the retry schedule.
            int result = 503;
            try {
                logger.debug(QueryStatusService.class, "poll schedule reached");
                result = DefaultOptions.pollStatus(logger, this,
                        PrefStore.getString(pref, "fcm_devId"),
                        PrefStore.getString(pref, "private-key"));
                logger.debug(QueryStatusService.class, "poll result " + result);
                if (result == -100) {
                    DefaultOptions.refreshRegistration(logger, this);
                    // If refreshRegistration throws, result stays -100 and the retry schedule is
                    // used.
                    result = 200;
                }
            } catch (RestException e) {
                // Only RestException is caught here; any other exception still passes through
                // finally, so the next poll is scheduled before it propagates.
                logger.log(Log.ERROR, QueryStatusService.class, "update server fail", e);
            } finally {
                // Poll again in a day after success, otherwise in two hours.
                if (result == 200) {
                    // The update stamp is written only on success.
                    PrefStore.stampUpdate(PrefStore.getConfigPreferences(this));
                    // One day, used as both the first delay and the interval.
                    QueryAlarmScheduler.scheduleQueryAlarm(this,
                            Calendar.getInstance().getTimeInMillis() + Constants.MILLISECS_PER_DAY,
                            Constants.MILLISECS_PER_DAY);
                    logger.debug(QueryStatusService.class, "poll scheduled a day later");
                } else {
                    // Two hours, used as both the first delay and the interval.
                    QueryAlarmScheduler.scheduleQueryAlarm(this,
                            Calendar.getInstance().getTimeInMillis() + ConfigConstants.MILLISECS_PER_REST_QUERY_RETRY,
                            ConfigConstants.MILLISECS_PER_REST_QUERY_RETRY);
                    logger.debug(QueryStatusService.class, "poll scheduled 2 hours later");
                }
            }
        }
    }
}
