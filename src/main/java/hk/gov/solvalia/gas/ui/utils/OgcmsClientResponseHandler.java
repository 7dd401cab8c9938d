/*
 * Turns the HTTP status of a server call into UI follow-up. A 200 cancels the untagged clock and
 * token warning ids, and a 403 shows the date settings alert. A 401 unregisters the account, sets
 * the "setting_android_cat" preference to "F", then shows the server-not-available alert, which is
 * all any other code gets. gasAct is cast to Activity, so it must be one.
 */
package hk.gov.solvalia.gas.ui.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;

import globals.AppGlobals;
import dialog.DialogManager;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.ui.R;

public class OgcmsClientResponseHandler {
	public static void handleOgcmsClientResponse(DialogActivity gasAct, int httpCode){
		AppGlobals.logger.logHttpStatus(Log.INFO, OgcmsClientResponseHandler.class, httpCode, null);
		
		if (httpCode == HttpURLConnection.HTTP_OK) {
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) (((Activity)gasAct).getSystemService(Context.NOTIFICATION_SERVICE));
			// time error and token out-of-sync notification ids
			notificationManager.cancel(Constants.BC_WARNING_TIME_ID);
			notificationManager.cancel(Constants.BC_WARNING_TOKEN_ID);
		} else {
			DialogManager dm = gasAct.getDialogManager();
			// Without a dialog manager, a non-200 code is only logged, and the 401 account reset
			// is skipped too.
			if (dm != null) {
				if (httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
					dm.showDateSettingsAlert(null, null);
				} else {
					// Only a 401 resets the account before the shared alert below.
					if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						AppConfigData.unregAccount(((Activity)gasAct));
						AppConfigData.setData(AppConfigData.getSharedPreferences((Activity)gasAct), "setting_android_cat", "F");
					}
					
					dm.showAlertResNoItems(0, R.string.server_setting_not_available, android.R.string.ok,
		                   dm.wrapClickListener(null), 
		                   0, null,
		                   0, null,
		                   dm.wrapKeyListener(null), 
		                   true);					
				}
			}
		}		
	}
}
