/*
 * Builds and posts registration notifications, each kind under one fixed id, so a new post
 * replaces the previous one of that kind. showStatusNotification opens the given activity with the
 * message as the subject extra. showDateErrorNotification opens the system date settings, and
 * showErrorNotification opens the given activity. cancelWarningNotification removes the kind that
 * showErrorNotification posts. All three use a channel whose id is the app name string, and each
 * dismisses itself when tapped.
 */
package registration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;

public abstract class RegistrationNotifier
{
	public static void cancelWarningNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the 8003 registration error posted by showErrorNotification.
		nm.cancel(Constants.BC_WARNING_TOKEN_ID);
	}

	/**
	 * Posts under BC_NOTI_ID, so only the latest status message is visible at a time.
	 * FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing instance of activityClass when
	 * it is launched.
	 */
	public static void showStatusNotification(Context context, int drawableId, String title, String msg, Class activityClass)
	{
		AppGlobals.logger.log(Log.INFO, RegistrationNotifier.class, "notifyStatus " + title + " | "+ msg, null );
		Intent resultIntent = new Intent();
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resultIntent.putExtra("subject", msg);
		ComponentName cn = new ComponentName(context, activityClass);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		resultIntent.setComponent(cn);
		// A mutability flag such as FLAG_IMMUTABLE is required for PendingIntents created by apps
		// targeting Android 12 or later.
		PendingIntent pendingResult = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

		// From Android 8 on, a notification only appears if a channel with this id has been
		// created.
		String notificationChannelId = context.getString(R.Strings.appName);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);


		builder.setAutoCancel(true).
				setWhen(System.currentTimeMillis()).
				setShowWhen(true).
				setContentIntent(pendingResult).
				setSmallIcon(drawableId).
				setTicker(msg).
				setContentTitle(title).
				setContentText(msg);
		Notification notification = builder.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(Constants.BC_NOTI_ID, notification);
	}

	/**
	 * The ticker and the content title both come from titleId; textId supplies the body.
	 */
	public static void showDateErrorNotification(Context context,  int drawableId, int titleId, int textId) {
		String title = context.getString(titleId);
		String text1 = context.getString(titleId);
		String text2 = context.getString(textId);
		// Opens the system date and time settings; the callers post this notice for HTTP 403
		// replies.
		Intent resultIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
		PendingIntent pendingResult = PendingIntent.getActivity(
				context, 0,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String notificationChannelId = context.getString(R.Strings.appName);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);

		builder.setAutoCancel(true).
				setWhen(System.currentTimeMillis()).
				setShowWhen(true).
				setContentIntent(pendingResult).
				setSmallIcon(drawableId).
				setTicker(title).
				setContentTitle(text1).
				setContentText(text2);
		Notification notification = builder.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(Constants.BC_WARNING_TIME_ID, notification);
	}

	public static void showErrorNotification(Context context, int drawableId, int titleId, int textId, Class activityClass) {
		String title = context.getString(titleId);
		String text1 = context.getString(titleId);
		String text2 = context.getString(textId);
		ComponentName cn = new ComponentName(context, activityClass);
		Intent resultIntent = new Intent();
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// SINGLE_TOP reuses the activity if it is already on top instead of starting another
		// instance.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.setComponent(cn);
		PendingIntent pendingResult = PendingIntent.getActivity(
				context, 0,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String notificationChannelId = context.getString(R.Strings.appName);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);

		builder.setAutoCancel(true).
				setWhen(System.currentTimeMillis()).
				setShowWhen(true).
				setContentIntent(pendingResult).
				setSmallIcon(drawableId).
				setTicker(title).
				setContentTitle(text1).
				setContentText(text2);

		Notification notification = builder.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same id is cancelled by cancelWarningNotification, handleRegistration,
		// TokenUpdateTask and ResponseHandler.
		nm.notify(Constants.BC_WARNING_TOKEN_ID, notification);
	}
}
