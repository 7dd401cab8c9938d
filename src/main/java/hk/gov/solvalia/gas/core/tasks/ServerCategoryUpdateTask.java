/*
 * Changes the device's Android category on the server in the background and reports the outcome to
 * a callback. For value "T" it first re-registers the device with updateDevice, then sends the
 * category through subscribePlatformCategory, which saves it locally only on success. The outcome
 * becomes an HTTP-style status and optional message that onPostExecute hands to the callback
 * together with the requested value.
 */
package hk.gov.solvalia.gas.core.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.core.utils.GasUtils;
import app.rest.DefaultOptions;
import app.rest.RestException;
import app.request.RequestEntry;

import java.util.ArrayList;

public class ServerCategoryUpdateTask  extends AsyncTask<Void, Void, Void> {
	public static interface OnPostExecuteCallback {
		void onPostExecute(String value, int status, String errorMsg);
	}
	
	private String value = null;
	private String versionString = null;
    /**
     * Stays 200 unless doInBackground sets a failure code; errorMsg stays null unless a
     * RestException occurs.
     */
    private int    status    = 200;
    private String errorMsg = null;
	private Context context = null;
	private OnPostExecuteCallback callBack = null;
	
	public ServerCategoryUpdateTask(Context c, String value, String versionString, OnPostExecuteCallback listener) {
		this.context = c;
		this.value = value;
		this.callBack = listener;
		this.versionString = versionString;
	}
	
	/**
	 * Sends a single "GAS0002" category carrying the given value. The local "setting_android_cat"
	 * is saved only when the server accepts it. RestException reaches the caller.
	 */
	public static boolean subscribePlatformCategory(Context context, String devId, String value) throws RestException {
		SharedPreferences sp = AppConfigData.getSharedPreferences(context);
		ArrayList<RequestEntry> cats = new ArrayList<RequestEntry>();
        RequestEntry catAndroid = new RequestEntry();
        catAndroid.key = "GAS0002";
        catAndroid.value = value;
        cats.add(catAndroid);
        boolean ret = DefaultOptions.updateCategories(AppGlobals.logger, context, devId, AppConfigData.getData(sp, "private-key"), cats);
        if (ret) {
        	AppConfigData.setData(sp, "setting_android_cat", value);
        }
        return ret;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			boolean subscribed = true;
			SharedPreferences sp = AppConfigData.getSharedPreferences(context);
			// Only "T" triggers a device update; any other value goes straight to the category
			// call with subscribed still true.
			if ("T".equals(value)) {
				subscribed = DefaultOptions.updateDevice(AppGlobals.logger, context, AppConfigData.getData(sp, "private-key"), "GAS0001", AppConfigData.getData(sp, "fcm_devId"), null, GasUtils.mapLocaleLangToServerString(AppConfigData.getData(sp, "setting_lang")), null, null, null, "f", versionString);
			}
		
			// A failed device update skips the category call, so the local category stays
			// unchanged and status becomes 503.
			if (subscribed) {
				subscribed = subscribePlatformCategory(context, AppConfigData.getData(sp, "fcm_devId"), value);
			}
	        
	        // Result is 200 when every call succeeds and 503 when one returns false. A
	        // RestException supplies its own HTTP status and message instead.
	        status = (subscribed ? 200 : 503);
		} catch (RestException rce) {
			AppGlobals.logger.log(android.util.Log.ERROR, ServerCategoryUpdateTask.class, "Rest Exception: " + rce.statusCode, rce);
			status = rce.statusCode;
			errorMsg = rce.getMessage();
		} finally {
		    // Cleared whether or not the calls succeed, so the finished task keeps no reference to
		    // the Context.
		    context = null;
			}
        
        return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (null != callBack) {
			// Runs on the UI thread after doInBackground and passes the requested value along, so
			// the caller can tell which change the status belongs to.
			callBack.onPostExecute(value, status, errorMsg);
		}
	}

}
