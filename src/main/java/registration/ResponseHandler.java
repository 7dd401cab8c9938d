/*
 * Turns the status code of a server reply into UI for a DialogActivity. 200 clears the time and
 * token warning notifications. Other codes show a dialog through the activity's DialogManager: the
 * date settings alert for 403 and a generic server-not-available alert otherwise. A 401 also
 * clears the account and sets category F before that alert.
 */
package registration;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.prefs.PrefStore;
import globals.AppGlobals;
import dialog.DialogActivity;
import dialog.DialogManager;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;

import java.net.HttpURLConnection;

public abstract class ResponseHandler {
    public static void handleResponse(DialogActivity dialogActivity, int statusCode)
    {
        AppGlobals.logger.logHttpStatus(Log.INFO, ResponseHandler.class, statusCode, null);
        if (statusCode == HttpURLConnection.HTTP_OK)
        {
            // dialogActivity must also be an Activity; otherwise this cast throws
            // ClassCastException.
            NotificationManager nm = (NotificationManager) ((Activity) dialogActivity)
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(Constants.BC_WARNING_TIME_ID);
            nm.cancel(Constants.BC_WARNING_TOKEN_ID);
        }
        else
        {
            DialogManager dialogManager = dialogActivity.getDialogManager();
            // Without a dialog manager a failure is only logged.
            if (dialogManager != null)
            {
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    dialogManager.showDateSettingsAlert(null, null);
                }
                else
                {
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    {
                        // The account is cleared before the alert, so dismissing the alert cannot
                        // leave the old account in place.
                        Activity context = (Activity) dialogActivity;
                        PrefStore.clearAccount(context);
                        SharedPreferences p = PrefStore.getConfigPreferences(context);
                        PrefStore.setString(p, "setting_android_cat", "F");
                    }
                    dialogManager
                            .showAlertResNoItems(0,
                                    R.Strings.serverSettingNotAvailable,
                                    android.R.string.ok,
                                    dialogManager.wrapClickListener(null), 0, null, 0, null, dialogManager
                                            .wrapKeyListener(null), true);
                }
            }
        }
    }

}
