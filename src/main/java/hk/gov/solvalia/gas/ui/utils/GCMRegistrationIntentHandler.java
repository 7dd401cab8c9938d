/*
 * Handles push-registration intents and runs the server calls that follow them. The stored
 * "status" value ("W", "R", "TUF", "U", "DRS") and the kind of intent decide which path runs. A
 * new token starts one background task: registration when the status is "W", a token update
 * otherwise, or unregistration in "DRS". The task is kept in a static field, and a partial wake
 * lock is held for registration and update tasks. Results are reported by broadcasting through
 * GCMUtils, by writing the status and retry count to shared preferences, and by scheduling status
 * queries.
 */
package hk.gov.solvalia.gas.ui.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.Log;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.core.tasks.ServerCategoryUpdateTask;
import hk.gov.solvalia.gas.core.utils.GasUtils;
import hk.gov.solvalia.gas.core.utils.ServiceUtils;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.httputils.DateUtils;
import app.rest.DefaultOptions;
import app.rest.RestException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GCMRegistrationIntentHandler {

	private static final String STR_INTENT_REGID = "registration_id";
	private static final String STR_INTENT_UNREG = "unregistered";
	
	public static final String STR_INTENT_ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String STR_INTENT_ERR_ACCOUNT_FAILED = "AUTHENTICATION_FAILED";
	public static final String STR_INTENT_ERR_PHONE_REGISTRATION = "PHONE_REGISTRATION_ERROR";	
    public static final String STR_INTENT_ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /**
     * Limit on consecutive failures. A notification goes out once the incremented count is above
     * 5, so a stored count of 5 becomes 6 and triggers it on the sixth failure.
     */
    private static final long MAX_GCM_RETRIES = 5;
       
    /**
     * The task handleRegister last started. stopTask clears it, and so does the task's own
     * onCancelled when the task still matches it under the class lock.
     */
    private static ProcessRegistrationTask task = null;
    /**
     * Created on the first acquireLock and reused after that. It is held while a registration or
     * token-update task runs.
     */
    private static WakeLock mWakeLock;

    private static void acquireLock(Context cxt) {
        if (mWakeLock == null) {
            PowerManager mgr = (PowerManager) cxt.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hk.gov.solvalia.govhkappsWakeLock");
        }
        mWakeLock.acquire();
    }

    /**
     * Does nothing if the lock was never created or is not held, so both stopTask and onCancelled
     * can call it.
     */
    private static void releaseLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
    }

	/**
	 * Handles GCM registration intents, three cases to handle:
	 * - unregistration
	 * - registration error
	 * - registration
	 * 
	 * @param context	Context
	 * @param intent	registration intent
	 */
	public static void handleRegistrationIntent(Context context, Intent intent) {		
		// Registration attempt was made and finished
		AppGlobals.logger.log(Log.INFO, GCMRegistrationIntentHandler.class, "Registration received", null);

		// Unregistration is checked first, so an intent with the "unregistered" extra takes that
		// path even if it also has an "error" extra.
		if (intent.getStringExtra(STR_INTENT_UNREG) != null) {
			// handle GCM unregistration
			handleUnregister(context, intent);
		} else {
			String err = intent.getStringExtra("error");
			if (intent.getStringExtra("error") != null) {
				// handle GCM/C2DM registration error
				handleRegisterError(context, err);
			} else {
				// handle GCM registration
				handleRegister(context, intent);
			}
		}
	}
	
	/**
	 * The outcome depends on the stored status, and any other status does nothing. In "W", the
	 * opt-in is turned off, known codes become localized text, the status moves to "U" and the
	 * message is broadcast. In "R" or "TUF", account errors or too many service errors raise a
	 * token warning, and then a retry query is scheduled. Text passed in by the registration task,
	 * such as server_setting_not_available, matches none of the codes, so it is broadcast as it
	 * is.
	 */
	private static void handleRegisterError(Context context, String err) {
        AppGlobals.logger.log(Log.INFO, GCMUtils.class, "Unable to register :"+err, null);
		SharedPreferences accountPreferences = AppConfigData
				.getSharedPreferences(context);
		String status = AppConfigData.getData(accountPreferences, "status");
		if ("W".equals(status)) {
			AppConfigData.setData(accountPreferences,
					"setting_android_cat",
					"F");
			if (STR_INTENT_ERR_ACCOUNT_MISSING.equals(err) || STR_INTENT_ERR_ACCOUNT_FAILED.equals(err) 
					|| STR_INTENT_ERR_PHONE_REGISTRATION.equals(err)) {
				err = context.getString(R.string.failed_google_account);
			} else if (STR_INTENT_ERR_SERVICE_NOT_AVAILABLE.equals(err)) {
				err = context.getString(R.string.server_setting_not_available);
			}
			// The status is moved to "U" before the broadcast, so code that reacts to it already
			// sees the unregistered state.
			AppConfigData.setData(accountPreferences, "status",
					"U");
			GCMUtils.broadcast(context, err, null);
		} else if ("R".equals(status) 
				|| "TUF".equals(status)) {
			if (STR_INTENT_ERR_ACCOUNT_FAILED.equals(err) || STR_INTENT_ERR_ACCOUNT_MISSING.equals(err)) {
				NotificationUtils.notifyTokenOutsync(
						context, R.drawable.ic_warn, R.string.error_token, R.string.failed_google_account, MainActivity.class);								
			} else if (STR_INTENT_ERR_SERVICE_NOT_AVAILABLE.equals(err)) {
				// The retry count is stored, so it carries over between errors until a successful
				// registration or update resets it to 0.
				int tries = AppConfigData.getTokenRetries(accountPreferences)+1;
				AppConfigData.updateTokenRetries(accountPreferences, tries);
				AppGlobals.logger.log(Log.INFO, GCMRegistrationIntentHandler.class,"received other error:"+tries, null);
				if (tries > MAX_GCM_RETRIES) {
	                NotificationUtils.notifyTokenOutsync(
							context, R.drawable.ic_warn, R.string.error_token, R.string.failed_google_account, MainActivity.class);	                
				}
			}
			AppGlobals.logger.debug(GCMRegistrationIntentHandler.class,"handleRegisterError - setQueryStatusEvent retry true");
			// A retry query is scheduled for every error in "R" or "TUF", including codes that
			// matched no branch above.
			ServiceUtils.setQueryStatusEvent(context, true);
		}
	}

	/**
	 * Sends the device registration using the stored keys, token and language, then maps the
	 * result to a broadcast or to handleRegisterError. Subclasses replace doInBackground. Each
	 * version ends by calling onCancelled itself so the wake lock and the task field are cleared
	 * on the worker thread.
	 */
	private static class ProcessRegistrationTask extends AsyncTask<Void, Void, Void> {
    	
		protected Context context = null;
		
		public ProcessRegistrationTask(Context context) {
			super();			
			
			this.context = context;			
		}

		@Override
		protected Void doInBackground(Void... params) {
			int httpCode = 503;
			String errorCode = null;
			SharedPreferences prefs = AppConfigData
					.getSharedPreferences(context);
			try {
				// A missing private key is treated like a 401 reply. That path unregisters and
				// re-registers, and returns null, so handleRegisterError is not called.
				if(AppConfigData.getKey(prefs, "private-key") == null)
					throw new RestException("Private key null", 401);
				
				HashMap<String, String> deviceInfo = DefaultOptions.registerDevice(
						AppGlobals.logger, context, 
						"GAS0001",
						GasUtils.mapLocaleLangToServerString(AppConfigData.getData(prefs, 
								"setting_lang")),
						AppConfigData.getData(prefs, "public-key"),
						AppConfigData.getData(prefs, "token"),
						context.getString(R.string.version_num));
				// Returns only 200 (a device id was stored) or 503 (no device id). A 503 gets the
				// service-not-available text through the default branch.
				int httpStatus = postRegistrationSuccess(context, prefs,
						deviceInfo);
				switch(httpStatus){
				case 200: 
					GCMUtils.broadcast(context, null, null);
					break;
				default:
					errorCode = onIntentForRegistrationRestException(context, httpStatus);
					if(!TextUtils.isEmpty(errorCode))
						handleRegisterError(context, errorCode);
					break;
				}
					
			} catch (RestException e) {
				AppGlobals.logger.logHttpStatus(Log.ERROR, GCMRegistrationIntentHandler.class,
						e.statusCode, e);
				httpCode = e.statusCode;
				errorCode = onIntentForRegistrationRestException(context,
						e.statusCode);
				// A RestException that carries 200 is still treated as a success.
				switch(httpCode){
				case 200:
					GCMUtils.broadcast(context, null, null);
					break;
				default:
					if(!TextUtils.isEmpty(errorCode))
						handleRegisterError(context, errorCode);
					break;
				}					
			} catch (ParseException e) {
				AppGlobals.logger.log(Log.ERROR, GCMRegistrationIntentHandler.class,
						"Exception in parsing date", e);
				// A server timestamp that cannot be parsed is reported the same way as the server
				// being unavailable.
				errorCode = context.getString(R.string.server_setting_not_available);
				if(!TextUtils.isEmpty(errorCode))
					handleRegisterError(context, errorCode);					
			}
			
			// Cleanup runs here rather than in onPostExecute, because onCancelled clears the task
			// field and the lock.
			this.onCancelled();
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// A task that stopTask replaced has had its lock released there; it leaves the new
			// task's lock and field alone.
			synchronized (GCMRegistrationIntentHandler.class) {
				if (task == this) {
					releaseLock();
					task = null;
				}
			}
			// Dropping the context means this task must not use it after cleanup. A second call,
			// such as the one AsyncTask makes after cancel, finds the field already changed and
			// only repeats this step.
			context = null;
			super.onCancelled();
		}
    	
    }
	
	/**
	 * cancel(true) may interrupt running work. The field and the task's lock are cleared here
	 * because the cancelled task's own cleanup runs later.
	 */
	private static synchronized void stopTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
			releaseLock();
		}
	}

	/**
	 * An empty registration id is ignored. Any other id clears the token warning notification
	 * first.
	 */
	private static void handleRegister(Context context, Intent intent) {
		String registrationID = intent.getStringExtra(STR_INTENT_REGID);
		AppGlobals.logger.debug(GCMRegistrationIntentHandler.class,"Registration id: "+registrationID);

		if (!TextUtils.isEmpty(registrationID)) {
			SharedPreferences prefs = AppConfigData
					.getSharedPreferences(context);
			// The status is read before updateToken, so the choice of task is based on the status
			// from before the new token was stored.
			String status = AppConfigData.getData(prefs, "status");
			boolean justReceived = AppConfigData.updateToken(prefs, registrationID);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		nm.cancel(Constants.BC_WARNING_TOKEN_ID);

    		// A task starts only when updateToken returns true. Otherwise only the "DRS" status
    		// starts unregistration.
    		if (justReceived) {
				// Cancels any earlier task and releases its lock before the new task is stored.
				stopTask();
				/* need to update REGID of this device to server */
				if ("W".equals(status)) {
					// wait for token
					AppGlobals.logger.debug(GCMUtils.class,"registration received in state ACC_STATUS_WAIT_FOR_TOKEN");
					task = new ProcessRegistrationTask(context);
				} else {
					// token update
					AppGlobals.logger.debug(GCMUtils.class,"registration received in state R, TUF");
					task = new ProcessTokenUpdateTask(context);
				}
                // The lock is taken after the task is stored and before it runs, so that task's
                // onCancelled sees itself in the field and releases the lock.
                acquireLock(context);
				task.execute();
			} else if ("DRS".equals(status)) {
	    		AppGlobals.logger.debug(GCMUtils.class,"registration received in state ACC_STATUS_NOTIFY_DRS");
	    		stopTask();
				// No wake lock is taken for the unregistration task.
				task = new ProcessTokenUnregisterTask(context);
				task.execute();
			} 
	    }
	}

	/**
	 * Maps a registration HTTP status to the message for handleRegisterError. A 401 re-registers
	 * and returns null, which skips error handling. A 403 raises a time notification, resets
	 * lastUpdate and returns the time-error text. Any other code, for example 500 or the 503 from
	 * postRegistrationSuccess, returns server_setting_not_available.
	 */
	private static String onIntentForRegistrationRestException(Context context, int error) {		
		SharedPreferences prefs = AppConfigData.getSharedPreferences(context);
		
		String ret = null;

		switch(error) {
			case 401:
				// reset to force app to get a new token
				GCMUtils.unregister(context);
				break;
			case 403:
				// time error. Notify user.
				NotificationUtils.notifyTimeError(
					context, R.drawable.ic_time, R.string.error_time, R.string.error_time_notify_text);
				// reset last update timestamp
				AppConfigData.setTimestamp(prefs, "lastUpdate", 0);
				ret = context.getString(R.string.error_time_text);
				break;
			default:					
				ret = context.getString(R.string.server_setting_not_available);
				break;
		}
		return ret;
	}

	/**
	 * Handles a failed token update. A 403 is treated as a clock problem and does not count as a
	 * retry. Any other code adds to the retry count. When the count passes MAX_GCM_RETRIES (6 >
	 * 5), lastUpdate is reset, the status becomes "TUF" and the user is told the token is out of
	 * sync.
	 */
	private static void onIntentForUpdateRestException(Context context, int error) {
		SharedPreferences prefs = AppConfigData
				.getSharedPreferences(context);

		switch(error) {
			case 403:
				// time error. Notify user.
				NotificationUtils.notifyTimeError(
					context, R.drawable.ic_time, R.string.error_time, R.string.error_time_notify_text);
				// reset last update timestamp
				AppConfigData.setTimestamp(prefs, "lastUpdate", 0);
				break;
			default:					
				int tries = AppConfigData.getTokenRetries(prefs)+1;
				AppConfigData.updateTokenRetries(prefs, tries);
				if (tries > MAX_GCM_RETRIES) {
					AppConfigData.setTimestamp(prefs, "lastUpdate", 0);
					AppConfigData.setData(prefs, "status", "TUF");
					NotificationUtils.notifyTokenOutsync(
							context, R.drawable.ic_warn, R.string.error_token, R.string.error_token_text, MainActivity.class);
				}
				break;
		}		
	}

	/**
	 * Only an already unregistered state ("U") leads to a broadcast asking for a new registration.
	 * Any other status is only logged.
	 */
	private static void handleUnregister(Context context, Intent intent) {
		AppGlobals.logger.log(Log.INFO, GCMUtils.class, "Unregistration", null);
		String status = AppConfigData.getData(AppConfigData.getSharedPreferences(context), "status");
		AppGlobals.logger.debug(GCMUtils.class, "Unregistration: status = " + status + "/U");
		if ("U".equals(status)) {
			GCMUtils.broadcast(context, null, "register");
		}
	}

	/**
	 * Runs GCMUtils.unregister off the main thread. That clears the stored account unless the
	 * status is "U", then starts a new registration in "W".
	 */
	public static class ProcessTokenUnregisterTask extends ProcessRegistrationTask {
    	
		public ProcessTokenUnregisterTask(Context context) {
			super(context);			
		}

		@Override
		protected Void doInBackground(Void... params) {
			GCMUtils.unregister(context);			
			onCancelled();
			return null;
		}
    	
	}

	/**
	 * Sends the new token to the server for a device that is already registered. When the server
	 * call returns true, the time and token warnings are cleared, the status returns to "R", the
	 * retry count resets and success is broadcast. A false result changes no state but still
	 * schedules a query.
	 */
	private static class ProcessTokenUpdateTask extends ProcessRegistrationTask {
    	
		public ProcessTokenUpdateTask(Context context) {
			super(context);			
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean retryTokenUpdate = false;

			SharedPreferences prefs = AppConfigData
					.getSharedPreferences(context);
			
			try {
				if (DefaultOptions.updateDevice(
						AppGlobals.logger, context,
						AppConfigData.getData(prefs, "private-key"),
						"GAS0001",
						AppConfigData.getData(prefs, "fcm_devId"),
						AppConfigData.getData(prefs, "token"),
						GasUtils.mapLocaleLangToServerString(AppConfigData.getData(prefs, "setting_lang")),
						null, null, null, "f",
						context.getString(R.string.version_num))) {
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    		nm.cancel(Constants.BC_WARNING_TIME_ID);
					AppConfigData.setData(prefs, "status", "R");
					AppConfigData.updateAppRefId(context);
					AppConfigData.updateTokenRetries(prefs, 0);
                    nm.cancel(Constants.BC_WARNING_TOKEN_ID);
					GCMUtils.broadcast(context,null,null);
				}					
			} catch (RestException e) {
				AppGlobals.logger.log(Log.ERROR, GCMUtils.class,
						"Token update failed "+e.statusCode, e);
				AppGlobals.logger.logHttpStatus(Log.ERROR, GCMRegistrationIntentHandler.class,
						e.statusCode, e);
				retryTokenUpdate = true;
				// The RestException branch adds to the retry count or handles a time error, and it
				// sets the retry-mode query in the finally block.
				onIntentForUpdateRestException(context, e.statusCode);
			} finally {
				// Runs after success, a false result or an exception, so a status query is always
				// scheduled. Retry mode is used only after a RestException.
				if(retryTokenUpdate) {
					AppGlobals.logger.debug(GCMUtils.class,"handleRegistrationIntentForUpdate - setQueryStatusEvent retry "+retryTokenUpdate);
					ServiceUtils.setQueryStatusEvent(context, retryTokenUpdate);
				} else {
					AppGlobals.logger.debug(GCMUtils.class,"handleRegistrationIntentForUpdate - setQueryStatusEvent device Id");
					ServiceUtils.setQueryStatusEvent(context, AppConfigData.getData(prefs, "fcm_devId"));
				}
			}
			
			onCancelled();
			return null;	
		}		
	}

	/**
	 * Stores the registration result. Example: a device id of "1234" with a timestamp inside the
	 * allowed drift stores the id, resets retries, schedules queries and subscribes the platform
	 * category if the opt-in is empty or "T", then returns 200. If deviceInfo is null or has no
	 * device id, the opt-in is set to "F" and 503 is returned.
	 */
	private static int postRegistrationSuccess(Context context, SharedPreferences prefs, HashMap<String, String> deviceInfo)
			throws RestException, ParseException{
		Calendar now = Calendar.getInstance();
		
		String devId = null, ts = null;
		if(deviceInfo != null){
			devId = deviceInfo.get("device-id");
			ts = deviceInfo.get("timestamp");
		}
		AppGlobals.logger.debug(GCMRegistrationIntentHandler.class,"Dev_id registration: "+devId);
		AppGlobals.logger.debug(GCMRegistrationIntentHandler.class,"serverTs: "+ts);
		
		if (devId != null && devId.length() > 0) {
			AppConfigData.updateDevId(prefs, devId);
			AppConfigData
					.updateTokenRetries(prefs, 0);

			// first query in 2 hours, then once a day
			long triggerAtTime = Calendar.getInstance().getTimeInMillis()+7200000L;
			ServiceUtils.setQueryStatusEvent(context, triggerAtTime, Constants.MILLISECS_PER_DAY);

			// With no server timestamp, "now" is used, so the difference is 0 and the time check
			// passes.
			Date date = ts != null ? DateUtils.getISO8601DateFormat().parse(ts) : now.getTime();
			long timeDiff = Math.abs(now.getTimeInMillis() - date.getTime());
			boolean adjTime = (timeDiff <= Constants.SERVER_DISCREPANCY_INTERVAL); // 15 minute drift
            String optIn = AppConfigData.getData(prefs, "setting_android_cat");
            // A clock difference above the allowed interval skips only the category subscription.
            // The method still returns 200.
            if (adjTime && (TextUtils.isEmpty(optIn) || "T".equals(optIn))) {
            	ServerCategoryUpdateTask.subscribePlatformCategory(context, devId, "T");
            }

			return 200;
		} else {
			AppConfigData.setData(prefs,
					"setting_android_cat",
					"F");
		}
		
		return 503;
		
	}
 
}
