/*
 * Refreshes the app list on a background thread for a DialogActivity, then notifies two optional
 * listeners: one on the worker thread right after the work, one on the UI thread in onPostExecute.
 * After the update it resets the stored "queryTs" timestamp to 0 when the departments or
 * categories read from the database are null or empty.
 */
package hk.gov.solvalia.gas.core.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.core.utils.GasUtils;

public class AppListLoaderTask extends AsyncTask<Void, Void, Boolean> {

	public static interface IAppListLoaderTaskPostDoInBackgroundListener {
		public void onDoInBackgroundComplete();
	}
	
	public static interface IAppListLoaderTaskOnPostExecuteListener {
		public void onPostExecute();
	}

	/**
	 * Set at the start of doInBackground so onCancelled knows whether the worker may still be
	 * using parent.
	 */
	private boolean isStarted = false;
	
	private IAppListLoaderTaskPostDoInBackgroundListener postDoInBackgroundListener = null;
	private IAppListLoaderTaskOnPostExecuteListener onPostExecuteListener = null;
	private DialogActivity parent = null;
	public AppListLoaderTask(DialogActivity atv, IAppListLoaderTaskPostDoInBackgroundListener task1Listener,  IAppListLoaderTaskOnPostExecuteListener task2Listener) {
		super();
		postDoInBackgroundListener = task1Listener;
		onPostExecuteListener = task2Listener;
		parent = atv;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		isStarted = true;
		
		Boolean ret = GasUtils.updateAppList((Activity) parent);
		
		AppsOpenHelper helper = AppsOpenHelper.getInstance((Activity) parent);
		String[] depts = helper.getDepartments();
		String[] cats = helper.getCategories();
		if ((null == depts)||(0 == depts.length)||(null == cats)||(0 == cats.length)) {
	    	AppConfigData.setTimestamp(AppConfigData.getSharedPreferences((Activity) parent), "queryTs", 0);
		}
		
		// Dropped after its last use so the running task holds no reference to the activity.
		parent = null;
		
		if (null != postDoInBackgroundListener) {
			// Called on the background thread, before onPostExecute runs.
			postDoInBackgroundListener.onDoInBackgroundComplete();
		}
		
		return ret;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The Boolean result from updateAppList is not passed on to the listener.
		if (null != onPostExecuteListener) {
			onPostExecuteListener.onPostExecute();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (!isStarted) {
			parent = null;
		}
	}
}
