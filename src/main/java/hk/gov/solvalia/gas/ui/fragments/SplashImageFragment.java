/*
 * Shows the splash layout while a background version check decides whether the app may go on, then
 * loads the app list and hands control to the hosting SplashActivity. onResume starts a
 * VersionCheckTask. Its result goes through processCheckResult; a null result, meaning no check
 * was due, skips that step and continues directly. Continuing runs onVersionCheckResultOK, which
 * starts a DataLoaderTask; a positive stored entry count then reaches onUpdateAppListComplete.
 * Dialogs along the way either continue, open the market address or finish the activity. Each task
 * field holds at most one running task of its kind, cancelled before it is replaced and again in
 * onDestroy.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import globals.AppGlobals;
import dialog.DialogManager;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.core.utils.GasUtils;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.GasActivity;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;
import hk.gov.solvalia.gas.ui.dialogs.GasAlertDialog;
import hk.gov.solvalia.httputils.HttpUtils;
import hk.gov.solvalia.ra001.versioncheck.VersionCheck;
import hk.gov.solvalia.ra001.versioncheck.VersionCheckResult;

/**
 * Run the VersionCheck in background and show the splash image
 *
 */
public class SplashImageFragment extends GasFragment {
	
	/**
	 * The running version check, kept so a later startTask or onDestroy can cancel it; null when
	 * none is running.
	 */
	protected VersionCheckTask versionCheckTask = null;
	/**
	 * The running app list loader; onVersionCheckResultOK and onDestroy cancel it before replacing
	 * or dropping it.
	 */
	protected DataLoaderTask dataLoaderTask = null;
	private AsyncTask<Void, Void, Void> registrationTask = null;
	
	/**
	 * Shared by the exit-only dialogs: the back key finishes the activity. It is set in
	 * onCreateView and cleared in onDestroy, so it is non-null only between those two calls.
	 */
	protected DialogInterface.OnKeyListener dismissDialogFinishActivityOnKeyListener = null;
	/**
	 * Click counterpart of the key listener, used as the exit button of those dialogs.
	 */
	protected View.OnClickListener dismissDialogFinishActivityOnClickListener = null;

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view;
		view = inflater.inflate(R.layout.fragment_splash_image, container, false);
		
		this.dismissDialogFinishActivityOnKeyListener = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				// Back finishes the activity. Returning false leaves the key event unconsumed in
				// every case, so the dialog still gets its normal back handling.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					
					SplashImageFragment.this.finishActivity();
					break;

				default:
					
					break;
				}
				
				return false;
			}
		};

		this.dismissDialogFinishActivityOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SplashImageFragment.this.finishActivity();
			}
		};
		
		return view;
	}
	
	/**
	 * Finishes the host only while it reports itself active, so a callback arriving after the
	 * activity has gone does nothing.
	 */
	protected void finishActivity() {
		
		final GasActivity activity = ((GasActivity) getActivity());
		
		if (activity != null) {
			
			if (activity.isActive()) {
				
				activity.finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Configures the version checker with the app's version string; this must happen before
		// onResume starts the first check.
		VersionCheck.init(((GasActivity) getActivity()), getString(R.string.version_num), 
					"https://ogcga.one.gov.hk",
					"https://ogcga.one.gov.hk/version/android.json", 
					"GAS0",
					new HttpUtils.ConnectionParams());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// check at most once a day, purge data older than a week
		this.startTask(Constants.MILLISECS_PER_DAY, Constants.MILISECS_BETWEEN_PURGE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling here means a task that finishes later never reaches onPostExecute, because
		// AsyncTask calls onCancelled instead.
		this.stopTask();
		this.stopDataTask();
		
		this.dismissDialogFinishActivityOnKeyListener = null;
		this.dismissDialogFinishActivityOnClickListener = null;
	}
	
	/**
	 * Inserts a style block forcing black text on white just before the first closing head tag.
	 * Example: in "<html><head></head>" the tag is found at 12, so the style lands between
	 * "<head>" and "</head>". A missing tag (-1), or one at position 0, leaves the text unchanged.
	 */
	protected String injectCss(String data) {
		String unformatedContent = data;
		
		int index = unformatedContent.indexOf("</head>");
		if (index > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(unformatedContent.substring(0, index));
			sb.append("<style type=\"text/css\">body {color:black;background-color:white;}</style>");
			sb.append(unformatedContent.substring(index));
			
			unformatedContent = sb.toString();
		}
		
		return unformatedContent;
	}
	
	/**
	 * Called whenever the app may proceed: after a passed check, when no check was due, or when
	 * the user continues past an optional update or an OS notice. Any loader still running is
	 * cancelled first, so only one DataLoaderTask exists at a time. No loader starts once the
	 * fragment is detached.
	 */
	protected void onVersionCheckResultOK() {
		
		this.stopDataTask();
		
		final GasActivity act = (GasActivity) getActivity();
		if (act != null) {
			this.dataLoaderTask = new DataLoaderTask();
			this.dataLoaderTask.execute();
		}
	}

	/**
	 * Reached when the loader finds at least one stored app entry. A firstLaunch timestamp of 0
	 * makes the activity switch its displayed fragment and initialise the stored config with the
	 * current version. Any other value goes straight to the next activity.
	 */
	protected void onUpdateAppListComplete() {
		
		final SplashActivity activity = (SplashActivity) getActivity();
		
		if (activity!= null) {
			
			if (activity.isActive()) {
				
				final SharedPreferences sharedPref =
						AppConfigData.getSharedPreferences(activity);
		
				final long firstRun = AppConfigData.getTimestamp(sharedPref, "firstLaunch");
				
				if (firstRun == 0L) {
					
					activity.updateDisplayedFragment(true);
					AppConfigData.initConfigData(activity, getString(R.string.version_num));
				}
				else {
					
					activity.startNextActivity();
				}
			}
		}
	}

	protected void startTask(long checkInterval, long purgeInterval) {
		
		// Replaces the task rather than stacking another one: onResume runs after every pause, so
		// an earlier check is cancelled before the new one starts.
		this.stopTask();
		
		this.versionCheckTask = new VersionCheckTask(checkInterval, purgeInterval);
		this.versionCheckTask.execute();
	}
	
	protected void stopTask() {
		
		if (this.versionCheckTask != null) {
			this.versionCheckTask.cancel(true);
			this.versionCheckTask = null;
		}
	}

	protected void stopDataTask() {
		
		if (this.dataLoaderTask != null) {
			this.dataLoaderTask.cancel(true);
			this.dataLoaderTask = null;
		}
	}

	/**
	 * Runs the version check off the main thread and hands either a result or null back to the
	 * fragment.
	 */
	class VersionCheckTask extends AsyncTask<Void, Void, VersionCheckResult> {
		
		private long checkInterval = 0L;
		private long purgeInterval = 0L;
		
		public VersionCheckTask(long checkInterval, long purgeInterval) {
			this.checkInterval = checkInterval;
			this.purgeInterval = purgeInterval;
		}

		@Override
		protected VersionCheckResult doInBackground(Void... params) {
			
			VersionCheckResult cr = null;
			
			// When no check is due, the task sleeps for the splash display time and returns null,
			// which onPostExecute treats as a pass. Cancelling interrupts the sleep; the exception
			// is swallowed because the result is then discarded anyway.
			if (VersionCheck.isCheckRequired(this.checkInterval)) {

				VersionCheck.purgeObsoleteData(this.purgeInterval);
				
				final SharedPreferences sharedPref =
						AppConfigData.getSharedPreferences(SplashImageFragment.this.getActivity());
				
				final String lang = AppConfigData.getData(sharedPref, "setting_lang");
				cr = VersionCheck.check(lang, false);
			}
			else {
				
				try {
					Thread.sleep(Constants.SPLASH_DISPLAY_TIME);
				}
				catch (InterruptedException ie) {
					// ignore
				}
			}
			
			return cr;
		}
		
		@Override
		protected void onPostExecute(VersionCheckResult result) {
			
			final GasActivity activity = ((GasActivity) SplashImageFragment.this.getActivity());
			
			// Results are dropped after cancellation or once the activity is gone or inactive, so
			// no dialog is opened on a finished window.
			if (!isCancelled() && (activity != null)) {
				
				if (activity.isActive()) {
					
					if (result != null) {
						
						AppGlobals.logger.debug(SplashImageFragment.class, "onPostExecute" + result.toString());
						
						processCheckResult(result);
					}
					else {
						
						SplashImageFragment.this.onVersionCheckResultOK();
					}
				}
			}
		}
	}

	/**
	 * Maps a check result to the next step. Without the activity's DialogManager it does nothing,
	 * and the splash stays.
	 */
	private void processCheckResult(VersionCheckResult result) {
		final GasActivity activity = ((GasActivity) this.getActivity());
		
		if (activity != null) {
			if (activity.isActive()) {
				final DialogManager dm = activity.getDialogManager();
				if (dm != null) {
					// A pass continues. Updates and another app offer the market link. An
					// unsupported OS or no network allow only exiting. An unknown or untested OS
					// shows the HTML in result.data, or continues when it is empty. Any other code
					// shows nothing, so the splash stays put.
					switch (result.resultCode) {
						case VersionCheckResult.VERSIONCHECK_PASS_CHECK: {
							
							onVersionCheckResultOK();
							break;
						}
						case VersionCheckResult.VERSIONCHECK_MANDATORY_UPDATE:
						case VersionCheckResult.VERSIONCHECK_OPTIONAL_UPDATE:
						case VersionCheckResult.VERSIONCHECK_OTHER_APP:
						{
							showMarketDialog(result);
							break;
						}
						case VersionCheckResult.VERSIONCHECK_OS_NOT_SUPPORTED: {
							dm.showAlertResNoItems(
									0,
									R.string.os_not_supported,
									R.string.exit,
									dismissDialogFinishActivityOnClickListener,
									0,
									null,
									android.R.string.cancel,
									null,
									dismissDialogFinishActivityOnKeyListener,
									false);
							break;
						}
						case VersionCheckResult.VERSIONCHECK_OS_UNKNOWN:
						case VersionCheckResult.VERSIONCHECK_OS_NOT_TESTED:
						{
							if (result != null && !TextUtils.isEmpty(result.data)) {
								showNewOsDialog(result.data);
							}
							else
							{
								onVersionCheckResultOK();
							}
							break;
						}
						case VersionCheckResult.VERSIONCHECK_REQUIRE_NETWORK: {
							dm.showAlertResNoItems(
									0,
									R.string.os_app_not_reachable,
									R.string.exit,
									dismissDialogFinishActivityOnClickListener,
									0,
									null,
									android.R.string.cancel,
									null,
									dismissDialogFinishActivityOnKeyListener,
									false);
							break;
						}
						default: {
							break;
						}
					}// switch (result.resultCode)
				}
			}
		}
	}

	/**
	 * Shows the HTML notice for an unknown or untested OS in a dialog that cannot be cancelled,
	 * after styling it with injectCss. Both ways out, the OK button and the back key, lead to
	 * onVersionCheckResultOK, so startup resumes either way.
	 */
	public void showNewOsDialog(String data) {
		final GasActivity ac = ((GasActivity) this.getActivity());
		
		if (ac != null) {
			
			if (ac.isActive()) {
				
				final app.dialog.DialogManager dm = (app.dialog.DialogManager) ((GasActivity) this.getActivity()).getDialogManager();
				if (dm != null) {
					final GasAlertDialog dialog = new GasAlertDialog(ac);
					dialog.setCancelable(false);
					
					final String cssData = injectCss(data);
					AppGlobals.logger.debug(SplashImageFragment.class, "cssData = " + cssData);

					dialog.setDialogWebContent(cssData);
	
					DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							
							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								SplashImageFragment.this.onVersionCheckResultOK();
								break;
		
							default:
								
								break;
							}
							
							return false;
						}
					};
					
					dialog.setOnKeyListener(dm.wrapKeyListener(keyListener));
					
					
					dialog.setPositiveButton(
								android.R.string.ok, 
								new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										
										dialog.cancel();
										onVersionCheckResultOK();
									}
								});

					dm.showAlertDialog(dialog);
				}
			}
		}
	}

	/**
	 * Shows the dialog only when result.data holds a non-empty market address; with empty data
	 * nothing appears and the splash stays. The result code picks the message, and whether cancel
	 * and back continue startup or exit.
	 */
	public void showMarketDialog(final VersionCheckResult result) {
		final GasActivity ac = ((GasActivity) this.getActivity());
		
		if (ac != null) {
			
			if (ac.isActive()) {
				
				final DialogManager dm = ac.getDialogManager();
				if (dm != null && result != null && !TextUtils.isEmpty(result.data)) {
					
					AppGlobals.logger.debug(SplashImageFragment.class, "marketUrl = " + result.data);
					
					// The positive button always offers the market; only the message and the
					// cancel and back actions vary by result code.
					final int positiveLabelId = R.string.app_to_market;
					int msgId = 0;
					View.OnClickListener marketListener = null;
					View.OnClickListener cancelListener = null;
					DialogInterface.OnKeyListener keyListener = null;
					
					switch (result.resultCode) {
						case VersionCheckResult.VERSIONCHECK_OPTIONAL_UPDATE: {
							// optional update: the user may continue with the current version
							cancelListener = dm.wrapClickListener(
									new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											SplashImageFragment.this.onVersionCheckResultOK();
										}
									});
							
							marketListener = dm.wrapClickListener(
									new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											// Opens the market address from result.data, then
											// finishes the splash instead of continuing startup.
											final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.data));
											SplashImageFragment.this.startActivity(i);
											SplashImageFragment.this.finishActivity();
										}
									});
							
							keyListener = dm.wrapKeyListener(
									new DialogInterface.OnKeyListener() {
										
										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
											
											switch (keyCode) {
											case KeyEvent.KEYCODE_BACK:
												SplashImageFragment.this.onVersionCheckResultOK();
												break;
						
											default:
												
												break;
											}
											
											return false;
										}
									});
							
							msgId = R.string.app_new_version_available;
							break;
						}
						case VersionCheckResult.VERSIONCHECK_MANDATORY_UPDATE:
						case VersionCheckResult.VERSIONCHECK_OTHER_APP:
						{
							// mandatory update: cancelling closes the app
							cancelListener = dismissDialogFinishActivityOnClickListener;
							
							marketListener = dm.wrapClickListener(
									new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											final GasActivity activity = (GasActivity) SplashImageFragment.this.getActivity();
											
											if (activity != null) {
												
												if (activity.isActive()) {
													
													final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.data));
													SplashImageFragment.this.startActivity(i);
													activity.finish();
												}
											}
										}
									});
							
							keyListener = dismissDialogFinishActivityOnKeyListener;
							
							// Mandatory update and other-app share the same exit-only actions and
							// differ only in this message.
							msgId = (result.resultCode == VersionCheckResult.VERSIONCHECK_MANDATORY_UPDATE) ? R.string.app_not_supported : R.string.app_changes_required;
							break;
						}
						default: {
							break;
						}
					}
					
					// Only the three handled codes set both a listener and a message. Any other
					// code arrives here with neither, and no dialog is shown.
					if (marketListener != null && msgId != 0) {
						
						AppGlobals.logger.debug(SplashImageFragment.class, "showMarketDialog msgId = " + msgId);
						
						dm.showAlertResNoItems(
								0,
								msgId,
								positiveLabelId,
								marketListener,
								0,
								null,
								android.R.string.cancel,
								cancelListener,
								keyListener,
								false);
					}
				}
			}
		}
	}

	/**
	 * Refreshes the stored app list in the background and reports whether the database then holds
	 * any app entries. The update's own return value is only logged; the decision rests on the
	 * entry count, so entries stored earlier still let startup continue whatever the update
	 * returned.
	 */
	private class DataLoaderTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			final Boolean isAppListUpdated = GasUtils.updateAppList(getActivity());
			AppGlobals.logger.debug(DataLoaderTask.class, "App list update = " + isAppListUpdated);
			
			final AppsOpenHelper db = AppsOpenHelper.getInstance(getActivity());
			
			return db.countAppInfo() > 0;
		}
		
		@Override
		protected void onPostExecute(final Boolean isEntryCountPositive) {

			final GasActivity activity = ((GasActivity) getActivity());
			
			if (activity != null) {
				
				if (activity.isActive()) {
					
					final DialogManager dialogManager = activity.getDialogManager();

					if (isEntryCountPositive.booleanValue()) {
						
						SplashImageFragment.this.onUpdateAppListComplete();
					}
					else {
						
	
						// With no entries the app cannot proceed. The stored queryTs timestamp is
						// reset to 0 before the alert, and its OK button and back key both finish
						// the activity.
						final SharedPreferences sharedPref =
								AppConfigData.getSharedPreferences(getActivity());
						
						AppConfigData.setTimestamp(sharedPref, "queryTs", 0L);
						
						dialogManager.showAlertResNoItems(
								0, 
								R.string.server_not_available, 
								android.R.string.ok,
								SplashImageFragment.this.dismissDialogFinishActivityOnClickListener, 
								0, 
								null, 
								0, 
								null,
								SplashImageFragment.this.dismissDialogFinishActivityOnKeyListener,
								true);
					}
				}
			}
		}
	}	
	
}
