/*
 * Receives push registration and push message broadcasts, boot completion and package replacement,
 * and hands each to the registration code. onReceive skips a null intent, initializes AppHelper,
 * logs the action and calls dispatchIntent. dispatchIntent is static and synchronized, so two
 * calls never run its body at the same time; it branches on the action, and actions it does not
 * match are ignored.
 */
package hk.gov.solvalia.gas.ui.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import hk.gov.solvalia.gas.ui.R;

import app.prefs.PrefStore;
import app.list.AppHelper;
import registration.RegistrationHandler;
import registration.RegistrationStatus;
import http.Logger;
import globals.AppGlobals;

public class C2DMReceiver extends BroadcastReceiver {
    private static synchronized void dispatchIntent(C2DMReceiver rcvr, Context context, Intent intent) {
        String action = intent.getAction();

        SharedPreferences prefs = PrefStore.getConfigPreferences(context);
        // Read before branching; only the boot and package-replaced branches pass it to
        // restoreAppStatus.
        String token = PrefStore.getString(prefs, "status");

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            RegistrationHandler.onRegistrationReceived(context, intent);
            // A result code only has meaning for an ordered broadcast, hence the check before
            // setting it.
            if (rcvr.isOrderedBroadcast()) {
                rcvr.setResultCode(Activity.RESULT_OK);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            AppGlobals.logger.debug(RegistrationStatus.class, "C2DM Message received");
            RegistrationStatus.handleDeviceMessage(context, intent);
            if (rcvr.isOrderedBroadcast()) {
                rcvr.setResultCode(Activity.RESULT_OK);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger logger = AppGlobals.logger;
            // data is the action string again, so this log line repeats the boot action.
            String data = intent.getAction();
            logger.log(Log.INFO, RegistrationStatus.class, "Intent android.intent.action.BOOT_COMPLETED received: " + data, null);
            RegistrationStatus.restoreAppStatus(context, token);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Logger logger = AppGlobals.logger;
            String data = intent.getDataString();
            logger.log(Log.INFO, RegistrationStatus.class, "Intent android.intent.action.PACKAGE_REPLACED : " + data + "|", null);
            // PACKAGE_REPLACED is delivered for any package; only a data string ending in this
            // app's package name, as in "package:" followed by that name, is handled.
            if (intent.getDataString().endsWith(context.getPackageName())) {
                logger.log(Log.INFO, RegistrationStatus.class, "Intent android.intent.action.PACKAGE_REPLACED received", null);
                String newVer = context.getString(R.string.app_version);

                // The version string read from resources now belongs to the newly installed build
                // and is stored as appVer.
                PrefStore.setString(prefs, "appVer", newVer);

                // After an update the stored query timestamp is reset to 0 before the app status
                // is restored.
                PrefStore.setTimestamp(PrefStore.getConfigPreferences(context), "queryTs", 0L);

                RegistrationStatus.restoreAppStatus(context, token);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is dropped without initializing anything.
        if (intent != null) {
            C2DMReceiver receiver = this;
            String data = intent.getAction();
            AppHelper.initialize(context);
            AppGlobals.logger.debug(C2DMReceiver.class, " : onReceive:" + data);
            C2DMReceiver.dispatchIntent(receiver, context, intent);
        }
    }
}
