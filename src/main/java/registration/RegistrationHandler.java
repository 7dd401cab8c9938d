/*
 * Drives device registration when a push registration intent arrives. onRegistrationReceived
 * routes the intent to unregistration, error handling or token handling. A new or changed token
 * starts one background task, which either registers the device or updates its token on the
 * server. Two static fields are shared by all tasks: currentTask tracks the single running task,
 * and wakeLock keeps the CPU awake while a registration or token-update task runs. Starting a task
 * always goes through cancelCurrentTask first, and each task that is still current clears the
 * field and releases the lock in onCancelled. Failures raise the stored retry counter, become user
 * notifications after repeated failures and are followed by a rescheduled status query.
 */
package registration;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import app.list.AppHelper;
import app.list.QueryAlarmScheduler;
import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import app.rest.RestException;
import app.task.RegisterTask;
import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import http.DateUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Abstract with only static members, so it acts as a namespace; its state is the two static fields
 * below.
 */
public abstract class RegistrationHandler
{
	/**
	 * Created once on first use and reused by every later task. It is released only through
	 * releaseWakeLock, which checks isHeld first.
	 */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * The task most recently started by handleRegistration, or null once it has finished or been
	 * cancelled; cancelCurrentTask and the clear in onCancelled both lock
	 * RegistrationHandler.class.
	 */
	private static BaseRegistrationTask currentTask;

	/**
	 * Full registration: sends the device's public key and token to the server, stores the
	 * returned device id and reports the outcome through a proceed broadcast or
	 * handleRegisterError. Subclasses override register to do other work but keep the same cleanup
	 * through onCancelled.
	 */
	private static class BaseRegistrationTask extends AsyncTask<Void, Void, Void>
	{
		protected Context context;

		public BaseRegistrationTask(Context c)
		{
			context = c;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return register(params);
		}

		protected Void register(Void... params)
		{
			SharedPreferences p = PrefStore.getConfigPreferences(context);
			String errMsg = null;
			// Starts as 503 so any path that leaves it unchanged, such as a ParseException, still
			// counts as a failure in the finally block.
			int statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
			try
			{
				if(PrefStore.getKey(p, "private-key") == null)
				{
					// A missing private key is thrown as 401. getErrorMessage then resets the
					// registration and returns null, so the finally block reports nothing and
					// sends no proceed broadcast.
					throw new RestException("Private key null", HttpURLConnection.HTTP_UNAUTHORIZED);
				}

				HashMap<String, String> valueMap = DefaultOptions.registerDevice(
						AppGlobals.logger,
						context,
						"GAS0001",
						AppHelper.toLangCode(PrefStore.getString(p, "setting_lang")),
						PrefStore.getString(p, "public-key"),
						PrefStore.getString(p, "token"),
						context.getString(R.Strings.versionNum)
					);

				// handleDeviceIdResponse returns 200 only when the reply held a non-empty device
				// id; otherwise it returns 503, which getErrorMessage turns into the generic
				// server-not-available text.
				statusCode = handleDeviceIdResponse(context, p, valueMap);
				if(statusCode != HttpURLConnection.HTTP_OK)
				{
					errMsg = getErrorMessage(context, statusCode);
				}

			}
			catch(RestException rex)
			{
				AppGlobals.logger.logHttpStatus(Log.ERROR, RegistrationHandler.class, rex.statusCode, rex);
				statusCode = rex.statusCode;
				errMsg = getErrorMessage(context, statusCode);
			}
			catch(ParseException e)
			{
				AppGlobals.logger.log(Log.ERROR, RegistrationHandler.class, "Exception in parsing date", e);
				// statusCode keeps its initial 503 here, so the finally block hands this message
				// to handleRegisterError.
				errMsg = context.getString(R.Strings.serverSettingNotAvailable);
			}
			finally
			{
				if(statusCode != HttpURLConnection.HTTP_OK)
				{
					// A null or empty message, as from the 401 path, skips handleRegisterError
					// entirely.
					if(!TextUtils.isEmpty(errMsg))	//If there is error message
					{
						handleRegisterError(context, errMsg);
					}
				}
				else
				{
					// Success broadcasts the proceed action with neither an error nor a command.
					RegistrationStatus.sendProceedBroadcast(context, null, null);
				}
			}
			// Called directly so the wake lock and currentTask are released as soon as the work
			// ends, not only when the task is cancelled.
			onCancelled();
			return null;
		}

		/**
		 * Runs after normal completion and after cancel(), so it must be harmless when repeated.
		 * releaseWakeLock only releases a lock that is held. A task that cancelCurrentTask
		 * replaced has had its lock released there and leaves the new task's lock and field alone.
		 */
		@Override
		protected void onCancelled()
		{
			// This is the same monitor as the static synchronized cancelCurrentTask, so this
			// check-and-clear cannot interleave with a replacement.
			synchronized (RegistrationHandler.class)
			{
				if (currentTask == this)
				{
					resetWakeLock();
					currentTask = null;
				}
			}
			// Drops the Context reference; register returns right after calling this and does not
			// use context again.
			context = null;
			super.onCancelled();
		}


	}

	/**
	 * Token refresh for an already registered device. On success it clears the time and token
	 * warnings, sets status R and zeroes the retry counter. Every outcome ends by scheduling a
	 * status query: a retry query after a RestException and the daily query otherwise.
	 */
	private static class TokenUpdateTask extends BaseRegistrationTask
	{

		public TokenUpdateTask(Context c)
		{
			super(c);
		}

		@Override
		protected Void register(Void... params)
		{
			SharedPreferences p = PrefStore.getConfigPreferences(context);
			// Set only in the RestException catch. A call that returns false schedules the daily
			// query like a success, but none of the success steps run.
			boolean retry = false;
			try
			{
					boolean success = DefaultOptions.updateDevice(AppGlobals.logger, context,
						PrefStore.getString(p, "private-key"),
						"GAS0001",
						PrefStore.getString(p, "fcm_devId"),
						PrefStore.getString(p, "token"),
						AppHelper.toLangCode(PrefStore.getString(p, "setting_lang")),
						null,
						null,
						null,
						"f",
						context.getString(R.Strings.versionNum));

					if(success)
					{
						NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(Constants.BC_WARNING_TIME_ID);

						PrefStore.setString(p, "status", "R");

						PrefStore.resetAppRef(context);
						// Zeroing the counter makes a later failure start counting toward the
						// limit in handleUpdateError from scratch.
						PrefStore.setGcmRetries(p, 0);

						nm.cancel(Constants.BC_WARNING_TOKEN_ID);
						RegistrationStatus.sendProceedBroadcast(context, null, null);
					}
			}
			catch(RestException rex)
			{
				AppGlobals.logger.log(Log.ERROR, RegistrationStatus.class, "Token update failed " + rex.statusCode, rex);
				AppGlobals.logger.logHttpStatus(Log.ERROR, RegistrationHandler.class, rex.statusCode, rex);

				retry = true;
				// Adds one to the retry counter, or for 403 posts the date notification instead.
				handleUpdateError(context, rex.statusCode);
			}
			finally
			{
				if (retry)
				{
					AppGlobals.logger.debug(RegistrationStatus.class,
							"handleRegistrationIntentForUpdate - setQueryStatusEvent retry "
									+ retry);
					QueryAlarmScheduler.scheduleNextQuery(context, retry);
				}
				else
				{
					AppGlobals.logger.debug(RegistrationStatus.class,
											"handleRegistrationIntentForUpdate - setQueryStatusEvent device Id");
					QueryAlarmScheduler.scheduleDailyQuery(context,
							PrefStore.getString(p, "fcm_devId"));
				}
			}
			onCancelled();
			return null;
		}
	}


		/**
		 * Used when an unchanged token arrives in status DRS. It makes no server call and only
		 * resets the registration status, which clears the account and marks the app waiting for a
		 * new token.
		 */
		public static class DeviceStatusTask extends BaseRegistrationTask
		{
			public DeviceStatusTask(Context c)
			{
				super(c);
			}

			@Override
			protected Void register(Void... params)
			{
				RegistrationStatus.resetRegistrationStatus(context);
				onCancelled();
				return null;
			}
		}

	static void resetWakeLock()
	{
		releaseWakeLock();
	}

	/**
	 * Each acquire is paired with a later release from onCancelled or cancelCurrentTask. acquire
	 * has no timeout, so the lock stays held until one of those runs.
	 */
	private static void acquireWakeLock(Context context)
	{

			if(wakeLock == null){
				//If the wake lock is not specified then we create a new one

				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.appWakeLock");
			}
			wakeLock.acquire();
	}


	/**
	 * Handles a delivered token; an empty registration_id does nothing. A changed token replaces
	 * any running task: status W gets a full registration and any other status a token update,
	 * both under the wake lock. An unchanged token only acts in status DRS.
	 */
	private static void handleRegistration(Context context, Intent intent)
	{
		String regId = intent.getStringExtra("registration_id");
		AppGlobals.logger.debug(RegistrationHandler.class, "Registration id: " + regId);
		if (!TextUtils.isEmpty(regId))
		{
			SharedPreferences p = PrefStore.getConfigPreferences(context);
			String accStatus = PrefStore.getString(p, "status");
			boolean changed = PrefStore.updateToken(p, regId);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The token warning is cleared for any non-empty id, whether or not the token changed.
			nm.cancel(Constants.BC_WARNING_TOKEN_ID);
			if (changed)
			{
				cancelCurrentTask();
				BaseRegistrationTask regUpdTask;
				if ("W".equals(accStatus))
				{
					AppGlobals.logger.debug(RegistrationStatus.class,
							"registration received in state ACC_STATUS_WAIT_FOR_TOKEN");
					regUpdTask = new BaseRegistrationTask(context);
				}
				else
				{
					// normal operation where FCM has a new/changed token
					AppGlobals.logger.debug(RegistrationStatus.class,
							"registration received in state R, TUF");
					regUpdTask = new TokenUpdateTask(context);
				}
				// Stored before execute so the task's onCancelled finds itself current and
				// releases the lock acquired on the next line.
				currentTask = regUpdTask;
				acquireWakeLock(context);
				regUpdTask.execute();
			}
			else
			{
				if ("DRS".equals(accStatus))
				{
					AppGlobals.logger.debug(RegistrationStatus.class,
							"registration received in state ACC_STATUS_NOTIFY_DRS");
					cancelCurrentTask();
					currentTask = new DeviceStatusTask(context);
					// Runs without acquiring the wake lock.
					currentTask.execute();
				}
			}
		}
	}

	/**
	 * Reacts by stored status, not by caller. In status W the registration is abandoned: the
	 * category becomes F, the status becomes U and a proceed broadcast carries a readable message.
	 * Known error codes map to resource strings, and any other text, including already localized
	 * text from getErrorMessage, is passed through unchanged. In R or TUF it may notify and always
	 * schedules a retry query; other statuses only log.
	 */
	private static void handleRegisterError(Context context, String error)
	{
		AppGlobals.logger.log(Log.INFO, RegistrationStatus.class, "Unable to register :" + error, null);
		SharedPreferences p = PrefStore.getConfigPreferences(context);
		String accStatus = PrefStore.getString(p, "status");
		if ("W".equals(accStatus))
		{
			PrefStore.setString(p, "setting_android_cat", "F");
			String msg;
			if ("ACCOUNT_MISSING".equals(error)
					|| "AUTHENTICATION_FAILED".equals(error)
					|| "PHONE_REGISTRATION_ERROR".equals(error))
			{
				msg = context.getString(R.Strings.failedGoogleAccount);
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
			{
				msg = context.getString(R.Strings.serverSettingNotAvailable);
			}
			else
			{
				msg = error;
			}
			PrefStore.setString(p, "status",
					"U");
			RegistrationStatus.sendProceedBroadcast(context, msg, null);
		}
		else if ("R".equals(accStatus)
				|| "TUF".equals(accStatus))
		{
			if ("AUTHENTICATION_FAILED".equals(error)
					|| "ACCOUNT_MISSING".equals(error))
			{
				RegistrationNotifier.showErrorNotification(context,
							R.Drawables.icWarn, R.Strings.errorToken, R.Strings.failedGoogleAccount,
							hk.gov.solvalia.gas.ui.activities.MainActivity.class);

			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
			{
				// This counter is shared with handleUpdateError and zeroed after a successful
				// registration or update. Example: a stored 5 gives gr 6, which passes the check
				// and notifies; a stored 0 gives 1 and no notice.
				int gr = PrefStore.getGcmRetries(p) + 1;
				PrefStore.setGcmRetries(p, gr);
				AppGlobals.logger.log(Log.INFO, RegistrationHandler.class,
								"received other error:" + gr, null);
				if(gr > 5L)
				{

							RegistrationNotifier.showErrorNotification(context,
								R.Drawables.icWarn, R.Strings.errorToken, R.Strings.failedGoogleAccount,
								hk.gov.solvalia.gas.ui.activities.MainActivity.class);
				}
			}
					AppGlobals.logger.debug(RegistrationHandler.class, "handleRegisterError - setQueryStatusEvent retry true");
					// Reached for every error in R or TUF, including those that post no
					// notification.
					QueryAlarmScheduler.scheduleNextQuery(context, true);
		}
	}


	/**
	 * An unregistered extra wins over an error extra, and only an intent with neither reaches
	 * handleRegistration.
	 */
	public static void onRegistrationReceived(Context context, Intent intent)
	{
		AppGlobals.logger.log(Log.INFO, RegistrationHandler.class, "Registration received", null );

		if (intent.getStringExtra("unregistered") != null)
		{
			handleUnregistration(context, intent);
		}
		else
		{
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("error") != null)
			{
				handleRegisterError(context, error);
			}
			else
			{
				handleRegistration(context, intent);
			}
		}
	}

	private static void handleUnregistration(Context context, Intent intent)
	{
		AppGlobals.logger.log(Log.INFO, RegistrationStatus.class, "Unregistration", null);
		SharedPreferences p = PrefStore.getConfigPreferences(context);
		String accStatus = PrefStore.getString(p, "status");
		AppGlobals.logger.debug(RegistrationStatus.class, "Unregistration: status = " + accStatus + "/U");
		// Only status U reacts, by broadcasting the command register with no error.
		if ("U".equals(accStatus))
		{
			RegistrationStatus.sendProceedBroadcast(context, null,
					"register");
		}
	}

	/**
	 * The server reply and both of its values may be null. With a device id it stores the id,
	 * zeroes retries, schedules the query alarm and may set category T. Otherwise it sets category
	 * F and returns 503.
	 */
	private static int handleDeviceIdResponse(Context context, SharedPreferences p,
			HashMap<String, String> data) throws ParseException, RestException
	{
		Calendar currCal = Calendar.getInstance();
		String devId = null;
		String serverTs = null;
		if (data != null)
		{
			devId = data.get("device-id");
			serverTs = data.get("timestamp");
		}
		AppGlobals.logger.debug(RegistrationHandler.class, "Dev_id registration: " + devId );
		AppGlobals.logger.debug(RegistrationHandler.class, "serverTs: " + serverTs);
		int result = HttpURLConnection.HTTP_OK;
		if (devId != null && devId.length() > 0)
		{
			PrefStore.setDevId(p, devId);
			PrefStore.setGcmRetries(p, 0);

			// first query in two hours, then once a day
			QueryAlarmScheduler.scheduleQueryAlarm(context, Calendar.getInstance().getTimeInMillis() + 7200000L,
					Constants.MILLISECS_PER_DAY);

			// A missing timestamp is taken as the local time, so dateOk is true. A malformed one
			// throws ParseException after the id has been stored and the alarm scheduled.
			Date serverDate = serverTs != null ? DateUtils.getIsoFormat().parse(serverTs) : currCal.getTime();
			boolean dateOk = Math.abs(currCal.getTimeInMillis() - serverDate.getTime()) <= Constants.SERVER_DISCREPANCY_INTERVAL;

			String catNew = PrefStore.getString(p, "setting_android_cat");
			// Category T is saved only when the clocks agree within SERVER_DISCREPANCY_INTERVAL
			// and the stored category is empty or already T; a stored F is left as it is.
			if(dateOk && (TextUtils.isEmpty(catNew) || "T".equals(catNew)))
			{
				RegisterTask.saveCategory(context, devId, "T");
			}

		}
		else
		{
			PrefStore.setString(p, "setting_android_cat", "F");
			result = HttpURLConnection.HTTP_UNAVAILABLE;
		}
		return result;
	}

	/**
	 * Maps a failure code to a message and applies that code's side effects. 401 resets the
	 * registration and returns null, so register reports nothing. 403 posts the date notification,
	 * sets lastUpdate to 0 and returns the time error text. Any other code returns the generic
	 * server text.
	 */
	private static String getErrorMessage(Context context, int statusCode)
	{
		String msg = null;
		SharedPreferences p = PrefStore.getConfigPreferences(context);
		int errId = R.Strings.serverSettingNotAvailable;
		switch (statusCode)
		{
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			RegistrationStatus.resetRegistrationStatus(context);
			errId = 0;
			break;
			case HttpURLConnection.HTTP_FORBIDDEN:
				RegistrationNotifier.showDateErrorNotification(
						context,
						R.Drawables.icTime,
						R.Strings.errorTime,
						R.Strings.errorTimeNotifyText
					);
				PrefStore.setTimestamp(p, "lastUpdate", 0L);
				errId = R.Strings.errorTimeText;
				break;
		}
		if(errId != 0)
		{
			msg = context.getString(errId);
		}
		return msg;
	}

	/**
	 * Failure handling for token updates. 403 posts the date notification and leaves the retry
	 * counter alone. Every other code adds one to the counter; once it passes 5, this also sets
	 * lastUpdate to 0 and status TUF and posts the token error notification.
	 */
	private static void handleUpdateError(Context context, int statusCode) {
        SharedPreferences p = PrefStore.getConfigPreferences(context);
        switch (statusCode) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                RegistrationNotifier.showDateErrorNotification(context, R.Drawables.icTime, R.Strings.errorTime, R.Strings.errorTimeNotifyText);
                PrefStore.setTimestamp(p, "lastUpdate", 0L);
                break;
            default:
                int gr = PrefStore.getGcmRetries(p) + 1;
                PrefStore.setGcmRetries(p, gr);
                if (gr > 5L) {
                    PrefStore.setTimestamp(p, "lastUpdate", 0L);
                    PrefStore.setString(p, "status", "TUF");
                    RegistrationNotifier.showErrorNotification(context,
                            R.Drawables.icWarn, R.Strings.errorToken,
                            R.Strings.errorTokenText, hk.gov.solvalia.gas.ui.activities.MainActivity.class);
                }
                break;
        }
    }

    private static void releaseWakeLock() {
        // The isHeld check lets both cancelCurrentTask and the task's onCancelled call this for
        // the same task without a second release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * cancel(true) interrupts the running task. Clearing the field here makes that task's
     * onCancelled see it is no longer current, so it leaves any replacement alone.
     */
    private static synchronized void cancelCurrentTask() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            releaseWakeLock();
        }
    }
}
