/*
 * Helpers shared by the registration handler. Incoming push messages are accepted only when they
 * match this device's stored id, either exactly or within a numeric "low-high" range, and a
 * matching message with a subject becomes a notification. On app restore, status queries are
 * rescheduled from a status the caller passes in. broadcast sends the PROCEED intent with optional
 * error and command extras. registerC2DM and unregister restart registration by setting the status
 * to "W".
 */
package hk.gov.solvalia.gas.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.core.utils.ServiceUtils;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import app.rest.DefaultOptions;

import java.util.Calendar;

public class GCMUtils {
	
	public static final String STR_INTENT_PROCEED = "hk.gov.solvalia.gas.registration.PROCEED";

	public static final String STR_INTENT_QUERY_SERVER = "hk.gov.solvalia.gas.QUERYSERVERSTATUS";
	public static final String STR_INTENT_REC = "com.google.android.c2dm.intent.RECEIVE";
	public static final String STR_INTENT_REG = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String STR_INTENT_ERR_SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
	
	/**
	 * Examples: devId "2048" with range "1024-4096" gives true, and with "4096-1024" gives false.
	 * "abc-5" gives false through the parse error, and "-5-10" splits into three parts and gives
	 * false. With no range, only an exact match with toDevId is accepted.
	 */
	protected static boolean checkMessageForDevice(String devId, String toDevId, String toDevIdRange) {
		if (TextUtils.isEmpty(devId)) {
			// no local dev Id
			return false;
		}
		
		if (TextUtils.isEmpty(toDevIdRange)) {
			return devId.equals(toDevId);
		}
		
		// expect range in format "low-high" (eg "1024-102500000")
		String[] range = toDevIdRange.split("-");
		if ((range == null) || (range.length != 2)) {
			return false;
		}
		
		try {
			long lowId = Long.parseLong(range[0]);
			long highId = Long.parseLong(range[1]);
			long id = Long.parseLong(devId);
			return ((lowId <= id) && (id <= highId) && (lowId <= highId));
		} catch (NumberFormatException e) {
		}
		return false;
	}

	/**
	 * For a matching message, the stored query timestamp is reset even when there is no subject. A
	 * notification is shown only when a subject is present.
	 */
	public static void handleMessage(Context context, Intent intent) {
		// Bearing a message
        SharedPreferences prefs = AppConfigData.getSharedPreferences(context);
        String toDevId = intent.getStringExtra("device-id");
        String toDevIdRange = intent.getStringExtra("device-id-range");
        String devId = AppConfigData.getData(prefs, "fcm_devId");

        AppGlobals.logger.debug(GCMUtils.class,"DeviceId = "+toDevId+" App Device Id = "+devId);
        if (checkMessageForDevice(devId, toDevId, toDevIdRange)) {
        	// We got a message.
    		String msg = intent.getStringExtra("subject");
        	AppGlobals.logger.debug(GCMUtils.class,"Message received: "+msg);
        	
        	AppConfigData.setTimestamp(prefs, "queryTs", 0);
        	
        	/*
        	 *  we have received a message. 
        	 *  show notification on mobile 
        	 */
        	if(msg != null){
        		NotificationUtils.notifyStatus(
        			context, R.drawable.ic_new, 
        			context.getString(R.string.app_name), 
        			msg, MainActivity.class);
        	}
        }
	}
	
	/**
	 * The status comes from the caller, not from preferences, and nothing happens without a stored
	 * device id. "TUF" raises the token warning. "R" or "TUF" schedules a query starting now and
	 * repeating daily.
	 */
	public static void restoreAppStatusTask(Context context, String status){

		String devId = AppConfigData.getData(AppConfigData.getSharedPreferences(context), 
				"fcm_devId");
		AppGlobals.logger.log(Log.INFO, GCMUtils.class,
				"restoreAppStatusTask "+devId, null);
		
		if(!TextUtils.isEmpty(devId)) {

			if ("TUF".equals(status)) {
				// notify the user that the token is out of sync
				NotificationUtils.notifyTokenOutsync(
						context, R.drawable.ic_warn, R.string.error_token, R.string.error_token_text, MainActivity.class);								
			}
			if ("R".equals(status) ||
					"TUF".equals(status)) {
				AppGlobals.logger.debug(GCMUtils.class,"restoreAppStatusTask - setQueryStatusEvent MILLISECS_PER_QUERY_REPLACED");

				ServiceUtils.setQueryStatusEvent(context, Calendar.getInstance()
						.getTimeInMillis(), Constants.MILLISECS_PER_DAY);
			}
		}

	}

	/**
	 * Callers pass a null err for success and a message for failure. Null extras are left out of
	 * the intent.
	 */
	public static void broadcast(Context cxt, String err, String command) {
		AppGlobals.logger.debug(GCMUtils.class,"broadcast:"+STR_INTENT_PROCEED+" errorMsg: "+err+" cmd: "+command);
		Intent intent = new Intent();
		intent.setAction(STR_INTENT_PROCEED);
		if (err != null) {
			intent.putExtra("error", err);
		}
		if (command != null) {
			intent.putExtra("command", command);
		}
		cxt.sendBroadcast(intent);
	}
	
	/**
	 * The status is set to "W" before the refresh, so the registration intent that follows is
	 * handled by the first-registration branches in the intent handler.
	 */
	public static void registerC2DM(Context ctx) {
		SharedPreferences prefs = AppConfigData.getSharedPreferences(ctx);
		AppConfigData.setData(prefs, "status", "W");
		DefaultOptions.refreshRegistration(AppGlobals.logger, ctx);
	}

	/**
	 * The stored account is cleared only when the status is not "U". Registration restarts in
	 * every case.
	 */
	public static void unregister(Context cxt) {
		SharedPreferences prefs = AppConfigData.getSharedPreferences(cxt);
		String status = AppConfigData.getData(prefs, "status");
		if (!"U".equals(status)) {
    		AppConfigData.unregAccount(cxt);
		}
		registerC2DM(cxt);
	}
}
