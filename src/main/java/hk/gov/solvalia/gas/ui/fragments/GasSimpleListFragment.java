/*
 * Base for list fragments that inflate a layout chosen at construction, load their list on resume
 * while it is empty, and open a detail screen for a tapped app. When isListDataLoaded is false on
 * resume, it hands MainActivity two listeners: one fills listData through getListData, the other
 * redraws through refreshViews and closes the progress dialog. Tapping an entry shows a progress
 * dialog and runs an AppDetailLoaderTask, whose result either starts DetailActivity or shows a
 * server-unavailable alert. Subclasses supply the view setup and the four data hooks.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import globals.AppGlobals;
import dialog.DialogManager;
import hk.gov.solvalia.gas.core.models.AppInfo;
import app.task.CheckTask;
import hk.gov.solvalia.gas.core.utils.QueryUtils;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.DetailActivity;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import java.util.ArrayList;

public abstract class GasSimpleListFragment extends GasFragment {


	private static final String STATE_LAYOUT_RES_ID = "STATE_LAYOUT_RES_ID";

	protected static final String STATE_SCROLL_OFFSET = "STATE_SCROLL_OFFSET";
	protected static final String STATE_SCROLL_POSITION = "STATE_SCROLL_POSITION";
	protected ArrayList<Object> listData = null;

	protected AppDetailLoaderTask appDetailLoaderTask = null;
	private int layoutResId = 0;
	/**
	 * A negative value means not yet measured. getAppIconSize fills it once, and because it is
	 * static, every instance then shares that first value.
	 */
	private static int appIconSize = -1000;

	public GasSimpleListFragment() {
		super();
	}

	public GasSimpleListFragment(int layoutResId) {
		super();
		this.layoutResId = layoutResId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so a fragment rebuilt by the framework through the no-arg
		// constructor gets its layout id back instead of inflating id 0.
		restoreInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutResId, container, false);
		initViews(view);
		return view;
	}

	protected abstract void initViews(View view);

	@Override
	public void onResume() {
		super.onResume();
		// Fires on every resume, but triggerAppListLoaderTask skips the load while data is
		// present.
		triggerAppListLoaderTask();
	}

	protected void triggerAppListLoaderTask() {
		// check if we have data
		if (!isListDataLoaded()) {

			// A detached fragment has no activity, so the load is skipped until a later resume.
			// The host is cast to MainActivity, so only that activity can host these fragments.
			if (getActivity() != null) {

				((MainActivity) getActivity()).startLoadTask(
						new PostQueryListener(), new PostExecuteListener());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_LAYOUT_RES_ID, layoutResId);
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {

			layoutResId = savedInstanceState.getInt(STATE_LAYOUT_RES_ID);
		}
	}

	/**
	 * Check if the list data has populated / loaded
	 * 
	 * @return true if the list data has populated / loaded
	 */
	protected abstract boolean isListDataLoaded();

	/**
	 * Loading list data from data source
	 */
	protected abstract void getListData();

	/**
	 * Refresh all views
	 */
	protected abstract void refreshViews();

	/**
	 * Release list data
	 */
	protected abstract void releaseListData();

	@Override
	public void onDestroy() {
		super.onDestroy();

		releaseListData();
		// Cancels any pending detail lookup so its result is not delivered to a destroyed
		// fragment.
		stopAppDetailLoaderTask();
	}

	/**
	 * Querying the extra meta data of an app
	 * 
	 */
	protected class AppDetailLoaderTask extends AsyncTask<Void, Void, Boolean> {

		protected AppInfo appInfo = null;

		public AppDetailLoaderTask(AppInfo info) {
			// The background lookup fills a new AppInfo built from the clicked one, not the
			// instance the caller passed in.
			appInfo = new AppInfo(info);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return QueryUtils.loadAppDetail(getActivity(), appInfo);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AppGlobals.logger.debug(GasSimpleListFragment.class, "AppDetailLoaderTask: " + result + ", " + appInfo);
			MainActivity activity = (MainActivity) getActivity();

			// The result is dropped when the activity is gone or no longer active.
			if (activity != null && activity.isActive()) {

				DialogManager dm = activity.getDialogManager();

				if (dm != null) {

					dm.dismissProgressDialog();

					// Needs both a successful lookup and a non-empty appUrl; if either fails, the
					// alert is shown instead. The loaded AppInfo travels to DetailActivity inside
					// a bundle under STATE_APP_INFO.
					if (result && !TextUtils.isEmpty(appInfo.appUrl)) {
						Bundle state = new Bundle();
						state.putParcelable("STATE_APP_INFO", appInfo);
						startActivity(new Intent(activity, DetailActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtra("hk.gov.solvalia.gas.extra.state_bundle", state));

					} else {
						dm.showAlertResNoItems(0,
								R.string.server_not_available, android.R.string.ok,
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

	/**
	 * Button.OnClickListener that starts async task to fetch extra meta data
	 * about app
	 * 
	 */
	public class OnAppEntryClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Expects the clicked view's tag to be an AppInfo; a view with no tag does nothing.
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				startAppDetailLoaderTask(app);
			}
		}
	}

	protected void startAppDetailLoaderTask(AppInfo app) {

		MainActivity activity = (MainActivity) getActivity();

		if (activity != null && activity.isActive()) {

			DialogManager dm = activity.getDialogManager();

			if (dm != null) {

				// The progress dialog is shown before any running lookup is cancelled, and the new
				// task's onPostExecute dismisses it. Only one lookup is kept at a time.
				dm.showProgressDialogRes(R.string.loading);
				stopAppDetailLoaderTask();
				appDetailLoaderTask = new AppDetailLoaderTask(app);
				appDetailLoaderTask.execute();
			}
		}
	}

	protected void stopAppDetailLoaderTask() {

		if (appDetailLoaderTask != null) {

			// cancel(true) may interrupt the background thread and stops onPostExecute from
			// running for that task.
			appDetailLoaderTask.cancel(true);
			appDetailLoaderTask = null;
		}
	}

	protected int getAppIconSize() {
		if (appIconSize < 0) {

			DisplayMetrics dm = getResources().getDisplayMetrics();

			// One tenth of the screen height, truncated: a 1920-pixel-tall display gives 192.
			appIconSize = (int) (((float) dm.heightPixels) / 10);
		}

		return appIconSize;
	}

	class PostExecuteListener implements
			CheckTask.DoneListener {

		@Override
		public void onDone() {

			MainActivity activity = (MainActivity) getActivity();

			if (activity != null && activity.isActive()) {

				// Redraws only while the activity is still active.
				refreshViews();

				DialogManager dm = activity.getDialogManager();
				if (dm != null) {
					dm.dismissProgressDialog();
				}
			}
		}
	}

	class PostQueryListener implements CheckTask.CheckListener {

		@Override
		public void onChecked() {
			getListData();
		}
	}
}
