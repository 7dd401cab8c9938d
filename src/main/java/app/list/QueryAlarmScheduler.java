/*
 * Schedules the repeating RTC alarm that starts QueryStatusService with the query-status action.
 * scheduleDailyQuery aims the first run at tomorrow and repeats daily. scheduleNextQuery restarts
 * from now, using MILLISECS_BETWEEN_QUERY after a successful query and one day after a failure.
 * Every call builds the same PendingIntent, so AlarmManager replaces any earlier alarm instead of
 * adding another.
 */
package app.list;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.services.QueryStatusService;
import http.DateUtils;
import globals.AppGlobals;

import java.util.Calendar;

public abstract class QueryAlarmScheduler
{
	/**
	 * Starts one day ahead of now in the DateUtils time zone. When the string parses as a number,
	 * the hour, minute and second are taken from it; an empty string keeps tomorrow at the current
	 * time of day.
	 */
	private static Calendar computeAlarmTime(String queryTimeStr)
	{
		Calendar alarmTime = Calendar.getInstance(DateUtils.getTimeZone());
		alarmTime.add(Calendar.DAY_OF_MONTH, 1);
		
		if (!TextUtils.isEmpty(queryTimeStr))
		{
			try
			{
				long startPosition = Long.parseLong(queryTimeStr);
				alarmTime.set(Calendar.HOUR_OF_DAY, (int) (startPosition % 24));
				alarmTime.set(Calendar.MINUTE, (int) (startPosition % 60));
				alarmTime.set(Calendar.SECOND, (int) (startPosition % 60) * 1);
			}
			catch (NumberFormatException e)
			{
				// not a number: keep the current time of day
			}
		}
		return alarmTime;
	}
	
	public static void scheduleQueryAlarm(Context context, long startTime, long repeatInterval)
	{
		Intent intent = new Intent();
		intent.setAction("hk.gov.solvalia.gas.QUERYSERVERSTATUS");
		intent.setComponent(new ComponentName(context, QueryStatusService.class));
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		
		AppGlobals.logger.debug(QueryAlarmScheduler.class, "Set Query: " + startTime + " / " + Calendar.getInstance().getTimeInMillis());
		
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms follow wall-clock time and do not wake a sleeping device; they are delivered
        // when it next wakes.
        am.setRepeating(AlarmManager.RTC, startTime, repeatInterval, pendingIntent);
	}
	
	public static void scheduleDailyQuery(Context context, String queryTimeStr)
	{
		Calendar alarmTime = computeAlarmTime(queryTimeStr);
		
        scheduleQueryAlarm(context, alarmTime.getTimeInMillis(), Constants.MILLISECS_PER_DAY);
	}
	
	public static void scheduleNextQuery(Context context, boolean success)
	{
		long repeatInterval = Constants.MILLISECS_PER_DAY;
		if (success) repeatInterval = Constants.MILLISECS_BETWEEN_QUERY;
		
		// Epoch milliseconds do not depend on the time zone, so the first run is exactly one
		// interval from now.
		long nowTime = Calendar.getInstance(DateUtils.getTimeZone())
				.getTimeInMillis();
		
		scheduleQueryAlarm(context, nowTime + repeatInterval, repeatInterval);
	}
}
