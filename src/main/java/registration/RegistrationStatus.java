/*
 * Holds the registration status steps shared by the handler, its tasks and receivers. Outcomes
 * reach the UI as a broadcast with the PROCEED action and optional error and command extras.
 * markWaiting sets status W and requests a token, and resetRegistrationStatus first clears the
 * account unless the status is U. restoreAppStatus re-arms the query alarm and the token warning
 * for R and TUF, and handleDeviceMessage filters incoming messages by device id or id range before
 * notifying.
 */
package registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.list.QueryAlarmScheduler;
import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;

import java.util.Calendar;

public abstract class RegistrationStatus {

	public static void sendProceedBroadcast(Context c, String errMsg,
			String cmd) {
		AppGlobals.logger.debug(RegistrationStatus.class,
				"broadcast:hk.gov.solvalia.gas.registration.PROCEED errorMsg: " + errMsg
						+ " cmd: " + cmd);

		Intent i = new Intent();
		i.setAction("hk.gov.solvalia.gas.registration.PROCEED");
		// Extras are added only when non-null, so receivers can tell an absent value from an empty
		// one.
		if (errMsg != null) {
			i.putExtra("error", errMsg);
		}
		if (cmd != null) {
			i.putExtra("command", cmd);
		}
		c.sendBroadcast(i);
	}

	/*
	 * Without an app device id nothing is in range. Without a range the ids
	 * must be equal, otherwise the app device id must lie within the
	 * "lower-upper" range.
	 */
	static protected boolean isDeviceIdInRange(String appDevId, String reqDevId,
			String reqDevIdRange) {
		boolean inRange = false;
		if (TextUtils.isEmpty(appDevId)) {
			inRange = false;
		} else if (TextUtils.isEmpty(reqDevIdRange)) {
			inRange = appDevId.equals(reqDevId);
		} else {
			// Example: range 100-200 with app id 150 is in range and 250 is not; 200-100 fails the
			// ordering check; -5-10 splits into three parts and is never in range; non-numeric
			// parts give false.
			String[] refs = reqDevIdRange.split("-");
			if (refs != null && refs.length == 2) {
				try {
					long refLower = Long.parseLong(refs[0]);
					long refUpper = Long.parseLong(refs[1]);
					long myDevId = Long.parseLong(appDevId);
					inRange = myDevId >= refLower && myDevId <= refUpper && refLower <= refUpper;
				} catch (NumberFormatException e) {
					inRange = false;
				}
			}
		}

		return inRange;
	}

	public static void handleDeviceMessage(Context context, Intent intent) {
		SharedPreferences p = PrefStore.getConfigPreferences(context);
		String devId = intent.getStringExtra("device-id");
		String devIdRange = intent.getStringExtra("device-id-range");
		String fcmDevId = PrefStore.getString(p, "fcm_devId");
		AppGlobals.logger.debug(RegistrationStatus.class, "DeviceId = " + devId + " App Device Id = " +  fcmDevId);
		if (isDeviceIdInRange(fcmDevId, devId, devIdRange)) {
			String msg = intent.getStringExtra("subject");
			AppGlobals.logger.debug(RegistrationStatus.class, "Message received: " + msg);
			// Reset for every matching message, even one without a subject.
			PrefStore.setTimestamp(p, "queryTs", 0L);
			if (msg != null) {
				RegistrationNotifier.showStatusNotification(context,
						R.Drawables.icNew,
						context.getString(R.Strings.appName),
						msg, hk.gov.solvalia.gas.ui.activities.MainActivity.class
					);
			}
		}
	}

	public static void markWaiting(Context c) {
		SharedPreferences p = PrefStore.getConfigPreferences(c);
		// Status W is stored before the token request, so when the token arrives
		// handleRegistration runs a full registration.
		PrefStore.setString(p, "status",
				"W");
		DefaultOptions.requestToken(AppGlobals.logger, c);
	}

	public static void restoreAppStatus(Context context, String accStatus) {
		SharedPreferences p = PrefStore.getConfigPreferences(context);
		String devId = PrefStore.getString(p, "fcm_devId");
		AppGlobals.logger.log(Log.INFO, RegistrationStatus.class, "restoreAppStatusTask "
				+ devId, null);

		// Without a stored device id nothing is restored.
		if (!TextUtils.isEmpty(devId)) {
			if ("TUF".equals(accStatus)) {
				RegistrationNotifier.showErrorNotification(context,
						R.Drawables.icWarn, R.Strings.errorToken, R.Strings.errorTokenText,
						hk.gov.solvalia.gas.ui.activities.MainActivity.class);
			}
			if ("R".equals(accStatus)|| "TUF".equals(accStatus)) {

				AppGlobals.logger.debug(RegistrationStatus.class, "restoreAppStatusTask - setQueryStatusEvent MILLISECS_PER_QUERY_REPLACED");
				// The first alarm fires at the current time, then repeats daily.
				QueryAlarmScheduler.scheduleQueryAlarm(context,	Calendar.getInstance().getTimeInMillis(), Constants.MILLISECS_PER_DAY);
			}

		}
	}

	public static void resetRegistrationStatus(Context context) {
		SharedPreferences p = PrefStore.getConfigPreferences(context);
		String accStatus = PrefStore.getString(p, "status");
		// Status U keeps its account data; every other status is cleared before waiting for a new
		// token.
		if (!"U".equals(accStatus)) {
			PrefStore.clearAccount(context);
		}
		markWaiting(context);
	}

}
