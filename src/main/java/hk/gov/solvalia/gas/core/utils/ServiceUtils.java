/*
 * Schedules a repeating wall-clock alarm that starts QueryStatusService with a fixed action. One
 * overload derives the first trigger from a stored time value and repeats daily. Another starts
 * one interval from now and picks a two-hour or daily repeat. Both feed the third, which builds
 * the PendingIntent and registers it with AlarmManager.
 */
package hk.gov.solvalia.gas.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.services.QueryStatusService;
import hk.gov.solvalia.httputils.DateUtils;

import java.util.Calendar;

public class ServiceUtils {
    private static final String STR_INTENT_QUERY_SERVER = "hk.gov.solvalia.gas.QUERYSERVERSTATUS";

    /**
     * Starts from the current time one day ahead, in GMT. A numeric timeValue then overrides the
     * hour, minute and second; an empty or non-numeric one keeps the current time of day.
     */
    private static Calendar getQueryStatusEventTriggerTime(final String timeValue) {
        Calendar timeStampInGMTreference = Calendar.getInstance(DateUtils.getGMTTimeZone());
        timeStampInGMTreference.add(Calendar.DATE, 1);
        if (!TextUtils.isEmpty(timeValue)) {
            try {
                long dateValue = Long.parseLong(timeValue);
                timeStampInGMTreference.set(Calendar.HOUR_OF_DAY, (int) (dateValue % 24));
                timeStampInGMTreference.set(Calendar.MINUTE, (int) (dateValue % 60));
                timeStampInGMTreference.set(Calendar.SECOND, (int) (dateValue % 60));
            } catch (final NumberFormatException exp) {
                // Not a number: keep the default trigger time
            }
        }
        return timeStampInGMTreference;
    }

    public static void setQueryStatusEvent(final Context context, final String timeValue) {
        final Calendar calendarTrigger = getQueryStatusEventTriggerTime(timeValue);
        setQueryStatusEvent(context, calendarTrigger.getTimeInMillis(), AlarmManager.INTERVAL_DAY);
    }

    /**
     * The first run is one full interval after now. With scheduleNext true it fires after
     * 7,200,000 ms (two hours), otherwise after one day. The GMT calendar does not change the
     * epoch milliseconds.
     */
    public static void setQueryStatusEvent(final Context context, final boolean scheduleNext) {
        long triggerTime;
        long repeatInterval;
        if (scheduleNext) {
            repeatInterval = AlarmManager.INTERVAL_HOUR * 2;
        } else {
            repeatInterval = AlarmManager.INTERVAL_DAY;
        }
        final Calendar now = Calendar.getInstance(DateUtils.getGMTTimeZone());
        triggerTime = now.getTimeInMillis() + repeatInterval;
        setQueryStatusEvent(context, triggerTime, repeatInterval);
    }

    public static void setQueryStatusEvent(final Context context, final long triggerTime, final long repeatInterval) {
        final Intent serviceCommand = new Intent();
        serviceCommand.setAction(STR_INTENT_QUERY_SERVER);
        final ComponentName component = new ComponentName(context,
                QueryStatusService.class);
        serviceCommand.setComponent(component);
        // Request code 0 and the same intent identify the same PendingIntent on every call, so
        // each call replaces the previously set alarm rather than adding another.
        final PendingIntent queryServerpi = PendingIntent.getService(context, 0, serviceCommand,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AppGlobals.logger.debug(ServiceUtils.class, "Set Query: " + triggerTime
                    + " / " + Calendar.getInstance().getTimeInMillis());

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake a sleeping device; they are delivered
        // when it next wakes.
        alarmManager.setRepeating(AlarmManager.RTC, triggerTime,
                repeatInterval, queryServerpi);
    }
}
