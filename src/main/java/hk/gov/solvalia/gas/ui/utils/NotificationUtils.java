/*
 * Builds and posts the app's status notifications: token out-of-sync warnings that reopen an
 * activity, clock error warnings that open the system date settings, a debug report carrying an
 * exception's stack trace, and status or push messages that open a given activity. Each notify
 * method uses the app name string as the channel id, gets NotificationManager from the passed
 * context, and posts under ids from Constants or fixed numbers. Some posts also carry the
 * "BC_WARN" tag, so the matching cancel methods can clear them. Only the string token-warning
 * overload and the sparse status method create the channel, and only on API 26 and later.
 */
package hk.gov.solvalia.gas.ui.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;
import push.PushMessage;

/**
 * Has no fields, so calls share nothing but the system's notification state.
 */
public class NotificationUtils {
	@SuppressWarnings("deprecation")
	public static void notifyTokenOutsync(Context c) {
		// The error_token string serves as both ticker and title, with the warning icon.
		NotificationUtils.notifyTokenOutsync(c, R.drawable.ic_warn
				, c.getString(R.string.error_token)
				, c.getString(R.string.error_token)
				, c.getString(R.string.error_token_text));
	} 
	
	@SuppressWarnings("deprecation")
	public static void notifyTokenOutsync(Context c, int icon, String tickerText, String title, String content) {
		Intent notificationIntent = new Intent();
		
		// ACTION_MAIN with CATEGORY_LAUNCHER matches the way the launcher starts the splash
		// screen.
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Marks the launch as coming from this warning for whatever code reads BC_SOURCE.
		notificationIntent.putExtra("BC_SOURCE", "OUTSYNC");
		ComponentName cn = new ComponentName(c, SplashActivity.class);
		// With SINGLE_TOP and CLEAR_TOP, if SplashActivity is already in the task, the activities
		// above it are finished and the existing instance gets this intent through onNewIntent
		// instead of being recreated.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setComponent(cn);
		
		// The request code BC_WARNING_TOKEN_ID keeps this PendingIntent apart from those built
		// with code 0. FLAG_UPDATE_CURRENT replaces the extras of a matching one, and a mutability
		// flag is required from API 31.
		PendingIntent contentIntent = PendingIntent.getActivity(c, Constants.BC_WARNING_TOKEN_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// The app name doubles as the channel id, so it matches the channel created below.
		String channelId = c.getString(R.string.app_name);
		
		// setShowWhen(false) hides the stored timestamp, and setAutoCancel removes the
		// notification when it is tapped.
		Notification n = Build.VERSION.SDK_INT >= 26
				? new NotificationCompat.Builder(c, channelId)					
					.setContentIntent(contentIntent)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(icon)
					.setTicker(tickerText)
					.setWhen(System.currentTimeMillis())
					.setShowWhen(false)
					.setAutoCancel(true) 
					.build()
				: new NotificationCompat.Builder(c, channelId)					
					.setContentIntent(contentIntent)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(icon)
					.setTicker(tickerText)
					.setWhen(System.currentTimeMillis())
					.setShowWhen(false)
					.setAutoCancel(true)
					.build();
		
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Creating a channel whose id already exists only updates its name and description, so
		// repeating this on every warning keeps the user's channel settings.
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_DESCRIPTION = c.getString(R.string.app_name);
			NotificationChannel mChannel = new NotificationChannel(channelId, CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableVibration(true);
			// The values alternate wait and vibrate times in milliseconds: wait 100, vibrate 200,
			// wait 300, and so on, 2800 ms in all.
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mChannel.setShowBadge(true);
			mChannel.setDescription(channelId);
			notificationManager.createNotificationChannel(mChannel);
		}
		
		// The "BC_WARN" tag plus BC_WARNING_TOKEN_ID is the same pair cancelTokenOutsync removes,
		// and a repeat post with that pair replaces the shown one.
		notificationManager.notify("BC_WARN", Constants.BC_WARNING_TOKEN_ID, n);		
	}
	
	@SuppressWarnings("deprecation")
	public static void notifyTokenOutsync(Context c, int id, int tickerText, int content, Class<?> dstAct) {
		// The ticker resource also supplies the title, and id is the small icon resource, not the
		// notification id.
		String sTickerText = c.getString(tickerText);
		String sTitle = c.getString(tickerText);
		String sContent = c.getString(content);
		
		ComponentName cn = new ComponentName(c, dstAct);
		
		//
		// set the intent used to start the activity
		//				
		Intent notificationIntent = new Intent();
		
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// With SINGLE_TOP alone, dstAct is reused only when it is already on top, and activities
		// above a deeper instance stay.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setComponent(cn);
		
		// Request code 0 means PendingIntents built elsewhere from an equal intent (same action,
		// category and component) resolve to this same one.
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String channelId = c.getString(R.string.app_name);
		
	    // setShowWhen(true) shows the post time, unlike the string overload.
	    Notification n = Build.VERSION.SDK_INT >= 26
			? new NotificationCompat.Builder(c, channelId)						
					.setAutoCancel(true) 
					.setWhen(System.currentTimeMillis()) 
					.setShowWhen(true)
					.setContentIntent(contentIntent)
					.setSmallIcon(id)
					.setTicker(sTickerText) 
					.setContentTitle(sTitle) 
					.setContentText(sContent)
					.build()
			: new NotificationCompat.Builder(c, channelId)						
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setShowWhen(true)
					.setContentIntent(contentIntent)
					.setSmallIcon(id)
					.setTicker(sTickerText)
					.setContentTitle(sTitle)
					.setContentText(sContent)
					.build();
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Posted without a tag, so it replaces, and is replaced by, other untagged posts with
		// BC_WARNING_TOKEN_ID.
		notificationManager.notify(Constants.BC_WARNING_TOKEN_ID, n);				
	}
	
	@SuppressWarnings("deprecation")
	public static void notifyTimeError(Context c) {
		// Title and ticker both come from error_time, and tapping opens the system date and time
		// settings.
		String tickerText = c.getString(R.string.error_time);
		String title = c.getString(R.string.error_time);
		String content = c.getString(R.string.error_time_text);
		
		Intent notificationIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
		
		// Request code BC_WARNING_TIME_ID keeps this PendingIntent separate from the code-0 date
		// settings intent in the overload below.
		PendingIntent contentIntent = PendingIntent.getActivity(c, Constants.BC_WARNING_TIME_ID, notificationIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String channelId = c.getString(R.string.app_name);
		
		Notification n =  Build.VERSION.SDK_INT >= 26
				? new NotificationCompat.Builder(c, channelId)						
						.setContentIntent(contentIntent)
						.setContentTitle(title)
						.setContentText(content)
						.setSmallIcon(R.drawable.ic_time)
						.setTicker(tickerText)
						.setWhen(System.currentTimeMillis())
						.setShowWhen(false)
						.setAutoCancel(true)
						.build()
				: new NotificationCompat.Builder(c, channelId)						
						.setContentIntent(contentIntent)
						.setContentTitle(title)
						.setContentText(content)
						.setSmallIcon(R.drawable.ic_time)
						.setTicker(tickerText)
						.setWhen(System.currentTimeMillis())
						.setShowWhen(false)
						.setAutoCancel(true) 
						.build();
		
		
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		// The "BC_WARN" tag and BC_WARNING_TIME_ID pair up with cancelTimeError.
		notificationManager.notify("BC_WARN", Constants.BC_WARNING_TIME_ID, n);
	}
	
	@SuppressWarnings("deprecation")
	public static void notifyTimeError(Context c, int id, int tickerText, int content) {
		// As in the resource-id token overload, the ticker resource is reused as the title and id
		// names the icon.
		String sTickerText = c.getString(tickerText);
		String sTitle = c.getString(tickerText);
		String sContent = c.getString(content);
		
		Intent notificationIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
		
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String channelId = c.getString(R.string.app_name);
		
	    Notification n = Build.VERSION.SDK_INT >= 26
			? new NotificationCompat.Builder(c, channelId)						
					.setAutoCancel(true) 
					.setWhen(System.currentTimeMillis()) 
					.setShowWhen(true)
					.setContentIntent(contentIntent)
					.setSmallIcon(id)
					.setTicker(sTickerText) 
					.setContentTitle(sTitle) 
					.setContentText(sContent)
					.build()
			: new NotificationCompat.Builder(c, channelId)						
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setShowWhen(true)
					.setContentIntent(contentIntent)
					.setSmallIcon(id)
					.setTicker(sTickerText)
					.setContentTitle(sTitle)
					.setContentText(sContent)
					.build();
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Posted untagged under BC_WARNING_TIME_ID.
		notificationManager.notify(Constants.BC_WARNING_TIME_ID, n);				
	}	
		
	/**
	 * Clears only the tagged token warning.
	 */
	public static void cancelTokenOutsync(Context c) {
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel("BC_WARN", Constants.BC_WARNING_TOKEN_ID);
	}
	
	@SuppressWarnings("deprecation")
	public static void notifyUncaughtException(Context c, Throwable e, int id, int tickerText, int title) {
        // The full stack trace is both the text shared by the send intent and the notification
        // body.
        String info = Log.getStackTraceString(e);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, info);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"a@b.com"});
        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal ACTION_SEND
        // text/plain intent is returned as is, extras included.
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE);		
		
		String channelId = c.getString(R.string.app_name);
		
		String title1 = "Debug exception";
		
	    Notification n = Build.VERSION.SDK_INT >= 26
			    ? new NotificationCompat.Builder(c, channelId)						
						.setAutoCancel(true) 
						.setWhen(System.currentTimeMillis()) 
						.setShowWhen(true)
						.setContentIntent(contentIntent)
						.setSmallIcon(id)
						.setTicker(title1) 
						.setContentTitle(title1) 
						.setContentText(info)
						.build()
				: new NotificationCompat.Builder(c, channelId)						
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis())
						.setShowWhen(true)
						.setContentIntent(contentIntent)
						.setSmallIcon(id)
						.setTicker(title1)
						.setContentTitle(title1)
						.setContentText(info)
						.build();
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);		
	    
		// A fixed id, so each new exception report replaces the previous one.
		final int NOTIFICATION_ID_DEBUG_EXCEPTION = 8100;
		notificationManager.notify(NOTIFICATION_ID_DEBUG_EXCEPTION, n);		

	}
	
	/**
	 * Clears only the tagged time warning.
	 */
	public static void cancelTimeError(Context c) {
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel("BC_WARN", Constants.BC_WARNING_TIME_ID);
	}
	
	@SuppressWarnings("deprecation")
	public static void notifyStatus(Context c, int id, String tickerText, String title, Class<?> dstAct) {
		// Logs both texts at INFO through the app logger.
		AppGlobals.logger.log(Log.INFO, NotificationUtils.class, "notifyStatus " + tickerText + " | " + title, null);
		
		ComponentName cn = new ComponentName(c, dstAct);
		
		//
		// set the intent used to start the activity
		//				
		Intent notificationIntent = new Intent();
		
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// The "subject" extra carries the title text to dstAct.
		notificationIntent.putExtra("subject", title);
		// CLEAR_TOP without SINGLE_TOP: a standard-mode dstAct already in the task is finished
		// along with everything above it, then started again with this intent.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setComponent(cn);
		
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String channelId = c.getString(R.string.app_name);
		
	    // The tickerText argument becomes the content title, while title serves as both ticker and
	    // body text.
	    Notification n = Build.VERSION.SDK_INT >= 26
			    ? new NotificationCompat.Builder(c, channelId)						
						.setAutoCancel(true) 
						.setWhen(System.currentTimeMillis()) 
						.setShowWhen(true)
						.setContentIntent(contentIntent)
						.setSmallIcon(id)
						.setTicker(title) 
						.setContentTitle(tickerText) 
						.setContentText(title)
						.build()
				: new NotificationCompat.Builder(c, channelId)						
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis())
						.setShowWhen(true)
						.setContentIntent(contentIntent)
						.setSmallIcon(id)
						.setTicker(title)
						.setContentTitle(tickerText)
						.setContentText(title)
						.build();
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);		
	    
		// BC_NOTI_ID is also used by notifySparseStatus, so each post replaces the other's.
		notificationManager.notify(Constants.BC_NOTI_ID, n);		
	}
	
	@SuppressWarnings("deprecation")
	private static void notifySparseStatus(Context c, PushMessage updObj) {
		//
		// set the intent used to start the activity
		//				
		Intent notificationIntent = new Intent();
		
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Only the push message's subject reaches MainActivity, under the "subject" extra.
		notificationIntent.putExtra("subject", updObj.subject);
		
		ComponentName cn = new ComponentName(c, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setComponent(cn);
		
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String appName = c.getString(R.string.app_name);		
		
		//
		// set normal notification
		// 
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c, appName);
		// The app name is the title, and the subject is both ticker and body.
		builder.setAutoCancel(true) 
				.setWhen(System.currentTimeMillis()) 
				.setShowWhen(true)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_new)
				.setTicker(updObj.subject) 
				.setContentTitle(appName) 
				.setContentText(updObj.subject);
	    Notification n = builder.build();
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);		
	    
		// The first post goes under BC_NOTI_ID, built before any vibration is set on the builder.
		notificationManager.notify(Constants.BC_NOTI_ID, n);
		
		//
		// set heads-up notification
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Get a reference to NotificationManager object
		    NotificationManager notificationMgr =
		            c.getSystemService(NotificationManager.class);

			// The channel's id and name are both the app name, matching the builder's channel id.
			String CHANNEL_DESCRIPTION = c.getString(R.string.app_name);

			// Create the notification channel
			NotificationChannel notificationChannel =
			        new NotificationChannel(appName, CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
			Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			
			// This is set after n was built, so only the build posted as 8000 carries it, and on
			// API 26 and later the channel's own pattern governs.
			builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			
			notificationChannel.setDescription(appName);
			notificationChannel.setShowBadge(true);
			notificationMgr.createNotificationChannel(notificationChannel);
			
			// A second copy goes under the fixed id 8000 once the high-importance channel exists,
			// which lets it show as a heads-up.
			notificationMgr.notify(8000, builder.build());
		}				
	}
}
