/*
 * Runs the launch-time version/config check and then the app-list refresh before leaving the
 * splash flow. onCreate initialises OsVersionChecker, and each onResume starts a ConfigFetchTask.
 * Its result either shows a blocking dialog (error, unsupported, market update, or HTML notice) or
 * goes on to AppListUpdateTask. That task routes to the welcome step or the next activity, or
 * shows a load-failure dialog. configTask and appListTask each hold at most one running task,
 * because every start cancels the previous one. The close and back-key listeners, built in
 * onCreateView and cleared in onDestroy, are the exits that several dialogs share.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import globals.AppGlobals;
import app.dialog.CustomAlertDialog;
import app.list.AppHelper;
import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import app.store.AppsDbHelper;
import dialog.DialogManager;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.GasActivity;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;
import versioncheck.CheckResult;
import versioncheck.OsVersionChecker;

public class LaunchFragment extends BaseScreen {
	protected DialogInterface.OnKeyListener backKeyListener = null;
	protected View.OnClickListener closeClickListener = null;

	protected ConfigFetchTask configTask = null;
	protected AppListUpdateTask appListTask = null;
	private AsyncTask pendingTask = null;

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stale after a day, expired after a week. Each call cancels any config fetch still
		// running.
		startConfigFetch(Constants.MILLISECS_PER_DAY, Constants.MILISECS_BETWEEN_PURGE);
	}

	protected void closeScreen() {
		GasActivity dl = (GasActivity) getActivity();
		if (dl != null && dl.isActive()) {
			dl.finish();
		}
	}

	// inserts a default colour style right before the closing head tag
	protected String injectDefaultStyle(String html) {
		int idx = html.indexOf("</head>");
		// idx > 0 skips both a missing tag (-1) and a tag at position 0; e.g.
		// "<html><head></head>" gives idx 12, so the style lands between "<head>" and "</head>".
		if (idx > 0) {
			StringBuilder sb = new StringBuilder(html.substring(0, idx));
			sb.append("<style type=\"text/css\">body {color:black;background-color:white;}</style>");
			sb.append(html.substring(idx));
			html = sb.toString();
		}
		return html;
	}

	protected void routeFromSplash() {
		// The host is cast to SplashActivity here but to GasActivity elsewhere in this class, so
		// both casts must hold for this screen to work.
		SplashActivity dl = (SplashActivity) getActivity();
		if (dl != null && dl.isActive()) {
			long st = PrefStore.getTimestamp(
					PrefStore.getConfigPreferences(dl), "firstLaunch");
			// A zero firstLaunch timestamp is read as a first run: the displayed fragment is
			// swapped and defaults are seeded. Any other value skips straight to the next
			// activity.
			if (st == 0L) {
				dl.updateDisplayedFragment(true);
				PrefStore.initDefaults(dl, getString(R.Strings.appVersionName));
			} else {
				dl.startNextActivity();
			}
		}
	}

	class ConfigFetchTask extends AsyncTask<Void, Void, CheckResult> {
		private long staleAfterMs;
		private long expireAfterMs;
		// Taken on the UI thread: the worker thread still runs after the screen is torn down.
		private final Context appContext = getActivity().getApplicationContext();

		public ConfigFetchTask(long staleAfter, long expireAfter) {
			staleAfterMs = staleAfter;
			expireAfterMs = expireAfter;
		}

		protected CheckResult fetchConfig(Void... arg0) {
			CheckResult cr = null;
			// When no update is due, the check is skipped, and sleeping for the splash time keeps
			// the splash visible. The null result then makes handleConfig go straight to the
			// app-list check.
			if (OsVersionChecker.isUpdateDue(staleAfterMs)) {
				OsVersionChecker.clearIfExpired(expireAfterMs);
				String lang = PrefStore.getString(
						PrefStore.getConfigPreferences(appContext), "setting_lang");
				cr = OsVersionChecker.check(lang, false);
			} else {
				try {
					Thread.sleep(Constants.SPLASH_DISPLAY_TIME);
				} catch (InterruptedException e1) {
				}
			}
			return cr;
		}

		protected void handleConfig(CheckResult cr) {
			GasActivity dl = (GasActivity) getActivity();
			// A cancelled task or a detached or inactive activity drops the result, so a fetch
			// outlived by its screen never opens dialogs.
			if (!isCancelled() && dl != null && dl.isActive()) {
				if (cr != null) {
					AppGlobals.logger.debug(LaunchFragment.class, "onPostExecute"
							+ cr.toString());
					handleConfigResult(cr);
				} else {
					startAppListCheck();
				}
			}
		}

		@Override
		protected CheckResult doInBackground(Void... arg0) {
			return fetchConfig(arg0);
		}

		@Override
		protected void onPostExecute(CheckResult cr) {
			handleConfig(cr);
		}
	}

	private void handleConfigResult(CheckResult cr) {
		GasActivity dl = (GasActivity) getActivity();
		if (dl == null || !dl.isActive()) {
			return;
		}
		int msgId = 0;
		int buttonId = 0;
		View.OnClickListener closefn = null;
		final DialogManager dm = dl.getDialogManager();
		if (dm == null) {
			return;
		}

		// result codes as reported by OsVersionChecker.check
		int res = cr.resultCode;
		// Codes with no case here (anything other than -255 and 0 to 6) show nothing and start no
		// further task, so the screen stays where it is.
		switch (res) {
		case -255:
			msgId = R.Strings.versionCheckErrorMessage;
			buttonId = R.Strings.exitButtonLabel;
			closefn = closeClickListener;
			// The exit label is paired with closeClickListener, and the cancel label gets no
			// listener; the back key closes the screen through backKeyListener.
			dm.showAlertResNoItems(0, msgId, buttonId, closefn, 0, null,
					android.R.string.cancel, null, backKeyListener, false);
			break;
		case 1:
		case 3:
			// Codes 1 and 3 carry HTML in cr.data; an empty payload is treated like code 0 and
			// continues to the app-list check.
			if (!TextUtils.isEmpty(cr.data)) {
				showCssDialog(cr.data);
			} else {
				startAppListCheck();
			}
			break;
		case 0:
			startAppListCheck();
			break;
		case 4:
		case 6:
			showMarketDialog(cr);
			break;
		case 5:
			showMarketDialog(cr);
			break;
		case 2:
			msgId = R.Strings.versionUnsupportedMessage;
			dm.showAlertResNoItems(0, msgId, R.Strings.exitButtonLabel, closeClickListener, 0, null,
					android.R.string.cancel, null, backKeyListener, false);
			break;
		}
	}

	protected void startAppListCheck() {
		// Cancelling first keeps at most one AppListUpdateTask, even when the CSS dialog's OK
		// button and back key both trigger a check.
		cancelAppListCheck();

		GasActivity dl = (GasActivity) getActivity();
		if (dl != null) {
			appListTask = new AppListUpdateTask();
			appListTask.execute();
		}
	}

	private class AppListUpdateTask extends AsyncTask<Void, Void, Boolean> {
		// Taken on the UI thread: the worker thread still runs after the screen is torn down.
		private final Context appContext = getActivity().getApplicationContext();

		protected Boolean updateAppList(Void... arg0) {
			Boolean res = AppHelper.refreshAppListIfNeeded(appContext);
			AppGlobals.logger.debug(AppListUpdateTask.class,
					"App list update = " + String.valueOf(res));
			AppsDbHelper helper = AppsDbHelper.getInstance(appContext);
			// Success is judged by the stored app count, not by the refresh result, so a failed
			// refresh with apps already cached still counts as success.
			return helper.countApps() > 0;
		}

		protected void onAppListUpdated(Boolean result) {
			GasActivity dl = (GasActivity) getActivity();
			if (dl != null && dl.isActive()) {
				DialogManager dm = dl.getDialogManager();
				if (result) {
					routeFromSplash();
				} else {
					// With no apps, queryTs is reset before the failure dialog, whose OK button
					// and back key both close the screen.
					PrefStore.setTimestamp(PrefStore.getConfigPreferences(getActivity()),
							"queryTs", 0L);
					int msgId = R.Strings.loadFailedMessage;
					dm.showAlertResNoItems(0, msgId, android.R.string.ok, closeClickListener, 0,
							null, 0, null, backKeyListener, true);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return updateAppList(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onAppListUpdated(result);
		}

	}

	protected void startConfigFetch(long staleAfter, long expireAfter) {
		// Cancelling with interrupt also wakes a task sleeping in fetchConfig, and handleConfig
		// then ignores its result because isCancelled() is true.
		cancelConfigFetch();
		configTask = new ConfigFetchTask(staleAfter, expireAfter);
		configTask.execute();
	}

	protected void cancelAppListCheck() {
		if (appListTask != null) {
			appListTask.cancel(true);
			appListTask = null;
		}
	}

	protected void cancelConfigFetch() {
		if (configTask != null) {
			configTask.cancel(true);
			configTask = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs in onCreate, so the checker is configured before the first onResume starts a
		// fetch.
		OsVersionChecker.init((GasActivity) getActivity(), getString(R.Strings.appVersionName),
				"https://gas.example", "https://gas.example/version/android.json",
				"GAS0", DefaultOptions.create());
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View o = layoutInflater.inflate(R.Layouts.fragmentLaunch, parent, false);
		backKeyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeScreen();
				}
				// Returning false leaves the key event unconsumed, so the dialog's own back
				// handling still runs after closeScreen.
				return false;
			}
		};

		closeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeScreen();
			}
		};
		return o;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling both tasks before the listeners are nulled keeps late results from reaching
		// dialogs built with null listeners.
		cancelConfigFetch();
		cancelAppListCheck();
		backKeyListener = null;
		closeClickListener = null;
	}

	public void showMarketDialog(CheckResult cr) {
		GasActivity dl = (GasActivity) getActivity();
		if (dl == null || !dl.isActive()) {
			return;
		}

		View.OnClickListener closefn = null;
		View.OnClickListener configfn = null;

		int msgId = 0;
		int buttonId = R.Strings.updateButtonLabel;
		DialogInterface.OnKeyListener keyfn = null;
		DialogManager dm = dl.getDialogManager();
		if (dm == null)
			return;

		// Without a URL in cr.data there is nothing to open, so no dialog is shown and no further
		// step is started.
		if (cr == null || TextUtils.isEmpty(cr.data)) {
			return;
		}
		final CheckResult result = cr;
		final String marketUrl = cr.data;
		AppGlobals.logger.debug(LaunchFragment.class, "marketUrl = " + marketUrl);
		switch (cr.resultCode) {
		// Code 5 is the optional case: the update button opens the URL and closes the screen,
		// while cancel and back both continue to the app-list check.
		case 5:
			configfn = dm.wrapClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startAppListCheck();
				}
			});
			closefn = dm.wrapClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri marketUri = Uri.parse(result.data);
					Intent it = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(it);
					closeScreen();
				}
			});
			keyfn = dm
					.wrapKeyListener(new android.content.DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dlog, int keyCode,
								KeyEvent key) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								startAppListCheck();
							}
							return false;
						}
					});
			msgId = R.Strings.optionalUpdateMessage;
			break;
		case 4:
		case 6:
			// For codes 4 and 6, cancel closes the screen, so the user cannot go on without
			// updating.
			configfn = closeClickListener;
			closefn = dm.wrapClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GasActivity dl = (GasActivity) getActivity();
					if (dl == null || !dl.isActive()) {
						return;
					}
					Uri marketUri = Uri.parse(result.data);
					Intent it = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(it);
					dl.finish();
				}
			});
			keyfn = backKeyListener;
			// The same dialog shows a different message depending on the code: 4 gives
			// updateRequiredMessage and 6 gives upgradeRequiredMessage.
			msgId = (result.resultCode == 4) ? R.Strings.updateRequiredMessage
					: R.Strings.upgradeRequiredMessage;
			break;
		}

		// Codes other than 4, 5 and 6 leave closefn null and msgId 0, so no dialog is shown.
		if (closefn != null && msgId != 0) {
			AppGlobals.logger.debug(LaunchFragment.class, "showMarketDialog msgId = "
					+ msgId);
			dm.showAlertResNoItems(0, msgId, buttonId, closefn, 0, null,
					android.R.string.cancel, configfn, keyfn, false);
		}
	}

	public void showCssDialog(String cssData) {
		GasActivity dl = (GasActivity) getActivity();
		if (dl == null || !dl.isActive()) {
			return;
		}

		// The cast assumes the activity's dialog manager is the app.dialog subtype, which provides
		// showAlertDialog for a custom dialog.
		final app.dialog.DialogManager dm = (app.dialog.DialogManager) dl
				.getDialogManager();
		if (dm == null) {
			return;
		}

		final CustomAlertDialog dialog = new CustomAlertDialog(dl);
		// Because the dialog is not cancelable, leaving it goes through the OK button or the
		// wrapped back-key listener, and each of them starts the app-list check.
		dialog.setCancelable(false);
		cssData = injectDefaultStyle(cssData);
		AppGlobals.logger.debug(LaunchFragment.class, "cssData = " + cssData);
		dialog.setHtmlContent(cssData);
		dialog.setOnKeyListener(dm
				.wrapKeyListener(new android.content.DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dlog, int keyCode,
							KeyEvent key) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							startAppListCheck();
						}
						return false;
					}
				}));
		dialog.setPositiveButtonRes(android.R.string.ok,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						startAppListCheck();
					}
				});
		dm.showAlertDialog(dialog);
	}

}
