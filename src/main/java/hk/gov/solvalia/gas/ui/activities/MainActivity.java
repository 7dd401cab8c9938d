package hk.gov.solvalia.gas.ui.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.image.loader.BitmapCacheLoader;
import app.list.AppHelper;
import app.list.AppListLoader;
import app.list.QueryAlarmScheduler;
import app.prefs.PrefStore;
import app.screens.AboutFragment;
import app.screens.AppCategoryFragment;
import app.screens.AppListAllScreen;
import app.screens.BaseScreen;
import app.screens.HomeFragment;
import app.screens.HtmlFragment;
import app.screens.LanguageFragment;
import app.screens.NotificationsFragment;
import app.screens.SearchFragment;
import app.screens.SearchScreen;
import app.screens.SurveyListFragment;
import app.screens.TextSizeFragment;
import app.task.CheckTask;
import app.task.RegisterTask;
import dialog.DialogManager;
import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.fragments.DrawerFragment;
import http.HttpResponse;
import http.Logger;
import http.StreamUtils;
import registration.IntentHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's main activity. It hosts the screens that are selected from the
 * navigation drawer.
 */
public class MainActivity extends GasActionBarActivity {

	/**
	 * Key under which fragmentIndex is saved; restoreInstanceState reads it back with -1 as the
	 * default.
	 */
	private static final String STATE_FRAGMENT_OFFSET = "STATE_FRAGMENT_OFFSET";

	private DrawerLayout drawerLayout = null;

	private ActionBarDrawerToggle drawerToggle = null;

	/* Indicates the current fragment offset in the fragment array. */
	private int fragmentIndex = -1;

	private CheckTask loadTask = null;

	private StaticDataTask staticDataTask = null;

	private RegisterTask updateTask = null;

	// Used to measure a period of one minute.
	protected Timer dismissTimer = null;

	protected RefreshReceiver refreshReceiver = null;

	private View drawerHeaderView = null;

	/**
	 * Used below API 33. The receiver is kept in a field so onPause can unregister it; each
	 * onResume registers a new one.
	 */
	private void registerRefreshReceiver() {
		refreshReceiver = new RefreshReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("hk.gov.solvalia.gas.registration.PROCEED");
		registerReceiver(refreshReceiver, intentFilter);
	}


	/**
	 * Context.RECEIVER_NOT_EXPORTED exists from API 33 on, so this overload is only reached on
	 * those versions.
	 */
	private void registerRefreshReceiverWithFlags() {
		refreshReceiver = new RefreshReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("hk.gov.solvalia.gas.registration.PROCEED");
		registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * The index becomes fragmentIndex and is also used as the row in screen_titles, so it must be
	 * within that array.
	 */
	private void replaceFragment(final BaseScreen fragment, final int index,
			final boolean addToStack) {
		final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		if (addToStack) {
			// we can go back
			transaction.addToBackStack("home");
		}
		transaction.commit();
		// Set before updateTitle, which reads fragmentIndex to pick the title.
		this.fragmentIndex = index;
		updateTitle();
	}

	/**
	 * " If we've already created the dismiss timer, clear it so that it stops executing".
	 */
	private void cancelDismissTimer() {
		// Does nothing when no timer exists, so it can be called from onPause, onDestroy and the
		// receiver in any order.
		if (dismissTimer != null) {
			dismissTimer.cancel();

			// by default, Timer does not release cancelled tasks until their
			// scheduled
			// execution times. This will remove the references.
			dismissTimer.purge();
			// A cancelled Timer cannot schedule again, so the field is cleared and
			// startDismissTimer builds a new one.
			dismissTimer = null;
		}
	}

	protected void setupToolbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	/**
	 * Returns the drawer header view. On first use it is inflated and its
	 * height is derived from the drawer width.
	 */
	public View getDrawerHeaderView() {
		// Built once and cached, so later calls return the same view and size even if the screen
		// width changes. Example: 1080 px wide at density 3 gives 1080 - 168 = 912, under the 960
		// cap, so the height is 912 / 2.52 = 361 px. At 2560 px and density 2, the width is capped
		// at 640 and the height is 253 px.
		if (drawerHeaderView == null) {
			drawerHeaderView = View.inflate(this, R.layout.drawer_header, null);
			final DisplayMetrics displaymetrics = getResources()
					.getDisplayMetrics();
			final int screenWidth = displaymetrics.widthPixels;
			int headerWidth = screenWidth
					- (int) (56.0F * displaymetrics.density);
			final int maxDrawerWidth = (int) (displaymetrics.density * 320.0F);
			headerWidth = Math.min(headerWidth, maxDrawerWidth);
			final int headerHeight = (int) (headerWidth / 2.52F);
			ViewGroup.LayoutParams headerParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
			drawerHeaderView.setLayoutParams(headerParams);
		}
		return drawerHeaderView;
	}

	/**
	 * " If the drawer_layout view is not null, and the current timestamp is 0, set the drawer to open. "
	 *
	 *
	 */
	protected void updateDrawerState() {
		if (drawerLayout != null) {
			final SharedPreferences prefs = PrefStore
					.getConfigPreferences(this);
			final long firstLaunchTs = PrefStore.getTimestamp(prefs,
					"firstLaunch");
			// A zero timestamp means it was never stored. Storing the time here means the first
			// branch runs only once, and later resumes take the else branch.
			if (firstLaunchTs == 0) {
				PrefStore.setTimestamp(prefs, "firstLaunch",
						Calendar.getInstance().getTimeInMillis());
				drawerLayout.openDrawer(Gravity.LEFT);
			} else {
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	/**
	 * "Setup the drawer layout, and set the drawer toggle to be a R.string.drawer_open and R.string.drawer_close."
	 *
	 *
	 */
	public void setupDrawer() {
		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Records whether the toggle is new, so the listener is added only once while the icon is
		// refreshed on every call.
		final boolean f = (drawerToggle == null);
		if (f) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					R.string.drawer_open, R.string.drawer_close);
			drawerToggle.setDrawerIndicatorEnabled(false);
		}
		// Re-evaluated on each call, so calling setupDrawer again updates the badge.
		if (AppHelper.hasUnseenSurvey(this)) {
			drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_badge);
		} else {
			drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
		}
		if (f) {
			drawerLayout.addDrawerListener(drawerToggle);
		}
	}

	/**
	 * Restarts this activity, showing the fragment at the given offset.
	 * 
	 * @param offset
	 * @return void
	 */
	public void restartWithFragment(final int offset) {
		// save current fragment state
		this.fragmentIndex = offset;
		// The offset is stored before saving so the new instance receives it. onCreate reads this
		// extra only when savedInstanceState is null and then calls showFragment with it.
		final Bundle state = new Bundle();
		saveFragmentState(state);
		Intent intent = new Intent(this, MainActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("hk.gov.solvalia.gas.extra.state_bundle" , state);
		finish();

		startActivity(intent);
		// disable transition animation
		overridePendingTransition(0, 0);
	}

	/**
	 * Save the current fragment offset in the provided bundle.
	 * 
	 * @param state
	 *            Bundle in which to save fragment offset.
	 * @return void
	 */
	protected void saveFragmentState(final Bundle state) {
        state.putInt(STATE_FRAGMENT_OFFSET, this.fragmentIndex);
	}

	/**
	 * Downloads the information page and shows it on top of the back stack.
	 * 
	 * @return void
	 */
	public void showInfoPage() {
		// Page id 9 is the only id that onDataLoaded puts on the back stack. It is also the title
		// row shown.
		loadStaticData(null,
				hk.gov.solvalia.gas.core.R.string.info_page_url,
				R.string.info_page_path, 9);
	}

	/**
	 * Shows the progress dialog and starts a new check task.
	 * 
	 * @return void
	 */
	public void startLoadTask(final CheckTask.CheckListener checkListener,
			final CheckTask.DoneListener doneListener) {
		// Does nothing while inactive or without a dialog manager. The previous task is cancelled
		// before the field is replaced, so only one check task is referenced at a time.
		if (isActive()) {
			final DialogManager dm = this.dialogManager;
			if (dm != null) {
				dm.showProgressDialogRes(R.string.loading);

				// whenever we start a new task to clear old ones
				cancelLoadTask();

				this.loadTask = new CheckTask(this, checkListener, doneListener);
				this.loadTask.execute();
			}
		}
	}

	/**
	 * Downloads the HTML page and displays it on the screen.
	 * 
	 * @param title
	 * @param dataUrlResId
	 * @param dataPathResId
	 * @param pageId
	 * @return void
	 */
	protected void loadStaticData(final String title, final int dataUrlResId,
			final int dataPathResId, final int pageId) {
		// pageId becomes fragmentIndex once the page loads, so it must be a valid row in
		// screen_titles.
		if (isActive()) {
			final DialogManager dm = this.dialogManager;
			if (dm != null) {
				dm.showProgressDialogRes(R.string.loading);

				// whenever we start a new task to clear old ones
				cancelStaticDataTask();

				this.staticDataTask = new StaticDataTask(title,
						this.getString(dataUrlResId),
						this.getString(dataPathResId), pageId);
				this.staticDataTask.execute();
			}
		}
	}

	/**
	 * "Start a timer that runs the DismissTimerTask after one minute"
	 * 
	 * @return void
	 */
	public void startDismissTimer() {
		// 60000 ms is one minute. DismissTimerTask runs on the Timer's own thread.
		this.dismissTimer = new Timer();
		AppGlobals.logger.debug(MainActivity.class, "Timer created");
		this.dismissTimer.schedule(new DismissTimerTask(),
				60000L);
	}

	/**
	 * "Start an update task with the given push setting and the given
	 * listener"
	 *
	 */
	public void startUpdateTask(final boolean pushSetting,
			final RegisterTask.ResultListener listener) {
		// Only one update task is kept; the push setting is sent as "T" or "F".
		cancelUpdateTask();
		this.updateTask = new RegisterTask(this,
				(pushSetting ? "T" : "F"),
				this.getString(R.string.register_param), listener);

		this.updateTask.execute();
	}

	/**
	 * If the load task is running, cancel it.
	 * 
	 * @return void
	 */
	protected void cancelLoadTask() {
		// The field is cleared so later cancel calls skip it.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * "Cancel the static data task if it's running"
	 * 
	 * @return void
	 */
	protected void cancelStaticDataTask() {
		if (this.staticDataTask != null) {
			this.staticDataTask.cancel(true);
			this.staticDataTask = null;
		}
	}

	/**
	 * "Cancel the update task"
	 * 
	 * @return void
	 */
	protected void cancelUpdateTask() {
		if (this.updateTask != null) {
			this.updateTask.cancel(true);
			this.updateTask = null;
		}
	}

	/**
	 * Navigates to a fragment specified by offset.
	 * 
	 * @param idx
	 *            Offset of fragment to be started.
	 * @return void
	 */
	public void showFragment(final int idx) {
		// Only 0 to 12 are accepted; other values do nothing. screen_titles therefore needs at
		// least 13 entries.
		if ((idx >= 0) && (idx <= 12)) {
			// clear the back stack
			getSupportFragmentManager().popBackStack("home", 1);
			drawerLayout.closeDrawer(Gravity.LEFT);
			if (drawerToggle != null) {
				drawerToggle.syncState();
			}
			BaseScreen fragment = null;
			if (idx == 0) {
				fragment = new HomeFragment();
			} else if (idx == 1) {
				fragment = new AppListAllScreen();
			} else if (idx == 2) {
				fragment = new AppCategoryFragment(Constants.PAGE_IND_NEW);
			} else if (idx == 3) {
				fragment = new AppCategoryFragment(Constants.PAGE_IND_RECOMMEND);
			} else if (idx == 4) {
				fragment = new SearchScreen(Constants.PAGE_IND_SEARCH_CATEGORY);
			} else if (idx == 5) {
				fragment = new SearchFragment();
			} else if (idx == 6) {
				fragment = new SearchScreen(Constants.PAGE_IND_SEARCH_DEPARTMENT);
			} else if (idx == 7) {
				fragment = new LanguageFragment();
			} else if (idx == 11) {
				fragment = new TextSizeFragment();
			} else if (idx == 8) {
				fragment = new NotificationsFragment();
			} else if (idx == 9) {
				fragment = new AboutFragment();
			} else if (idx == 10) {
				// No fragment is created for 10. The page loads asynchronously, and fragmentIndex
				// changes only when it arrives.
				loadStaticData(
						"Notes Screen",
						hk.gov.solvalia.gas.core.R.string.notes_page_url,
						R.string.notes_page_path, 10);
			} else if (idx == 12) {
				// The visit time is recorded before the survey list is shown.
				PrefStore.setTimestamp(PrefStore.getConfigPreferences(this),
						"surveyVisitTime",
						System.currentTimeMillis());
				final DrawerFragment df = (DrawerFragment) getSupportFragmentManager()
						.findFragmentById(R.id.drawer_fragment);
				df.closeDrawer();

				fragment = new SurveyListFragment();
			}
			// Null for index 10, which is shown later by StaticDataTask.
			if (fragment != null) {
				replaceFragment(fragment, idx, false);
			}
		}
	}

	/**
	 * "Update the title bar to reflect the fragment that is currently
	 * displayed"
	 * 
	 * @return void
	 */
	public void updateTitle() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final TextView tv = (TextView) toolbar
				.findViewById(R.id.toolbar_title);
		final String[] titles = getResources().getStringArray(
				R.array.screen_titles);
		// fragmentIndex must not be -1 here. onCreate calls this directly only after a saved index
		// was restored.
		tv.setText(titles[this.fragmentIndex]);
	}

	/**
	 * If the drawer is open, close it. If the back stack contains a fragment,
	 * go back to the previous fragment. If the current fragment is not the home
	 * fragment, show the home fragment.
	 * 
	 * @return void
	 */
	@Override
	public void onBackPressed() {
		// On a non-home screen with an empty back stack, back returns to index 0 instead of
		// leaving the activity.
		if ((this.drawerLayout != null)
				&& this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			this.drawerLayout.closeDrawer(Gravity.LEFT);
		} else if ((this.getSupportFragmentManager().getBackStackEntryCount() == 0)
				&& (this.fragmentIndex != 0)) {
			showFragment(0);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
		// drawerToggle is set by setupDrawer during onCreate before any configuration change can
		// arrive.
		this.drawerToggle.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// State comes from the system on recreation, or from the extra set by restartWithFragment.
		Bundle state = savedInstanceState;
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			if (intent != null) {
				state = intent.getBundleExtra("hk.gov.solvalia.gas.extra.state_bundle");
			}
		}
		this.restoreInstanceState(state);
		this.imageCacheManager = new BitmapCacheLoader(this, AppGlobals.logger,
				IntentHelper.getMaxQueueSize(this), Constants.MAX_BACKOFF_GIVE_UP, Constants.MAX_IMAGE_RETRY,
				Constants.IMAGE_OVERQUEUE_SLEEP_TIME, 7200000L, true, R.drawable.image_placeholder);
		setContentView(R.layout.activity_main);
		setupToolbar();
		setupDrawer();
		// -1 means nothing was restored, so home is shown. An index from the restart intent
		// rebuilds that screen. On system recreation the fragment manager restores the fragments,
		// so only the title is refreshed.
		if (this.fragmentIndex == -1) {
			// show the first fragment
			showFragment(0);
		} else if (savedInstanceState == null) {
			showFragment(this.fragmentIndex);
		} else {
			updateTitle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops all background work, including the timer, so nothing reaches the activity after it
		// is gone.
		cancelLoadTask();
		cancelStaticDataTask();
		cancelUpdateTask();
		cancelDismissTimer();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// rc stays false unless the home item took the inner branch, so every other case goes to
		// the superclass.
		boolean rc = false;
		if (item != null) {
			final int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				if (this.drawerLayout != null) {
					if (!this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						this.drawerLayout.openDrawer(Gravity.LEFT);
						rc = true;
					}
				}
			}
		}
		if (!rc) {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Clearing the field prevents a second unregister
		// of the same receiver.
		cancelUpdateTask();
		cancelDismissTimer();
		if (refreshReceiver != null) {
			this.unregisterReceiver(refreshReceiver);
			this.refreshReceiver = null;
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.drawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		AppGlobals.logger.debug(MainActivity.class, "MainActivity onResume");
		super.onResume();
		updateDrawerState();

		// Chooses the overload by platform version; both register the same action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerRefreshReceiverWithFlags();
		}
		else {
			registerRefreshReceiver();
		}

		// If the last update is more than a day old, cancel the notification
		// and schedule the query again.
		final SharedPreferences prefs = PrefStore
				.getConfigPreferences(MainActivity.this);
		final long ts = PrefStore.getTimestamp(prefs,
				"lastUpdate");
		final long curr = Calendar.getInstance().getTimeInMillis();
		// A never-stored lastUpdate of 0 always passes this test, so the
		// first resume reschedules.
		if ((ts + Constants.MILLISECS_PER_DAY) < curr) {
			((NotificationManager) getSystemService(
					NOTIFICATION_SERVICE))
					.cancel(Constants.BC_WARNING_TOKEN_ID);

			// Scheduled from now, repeating every 24 hours.
			QueryAlarmScheduler.scheduleQueryAlarm(this,
					Calendar.getInstance().getTimeInMillis(),
					Constants.MILLISECS_PER_DAY);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Written before super so the index is part of the saved bundle.
		this.saveFragmentState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores the instance state, using the provided bundle.
	 */
	protected void restoreInstanceState(final Bundle state) {
		if (state != null) {
            // A missing key yields -1, which makes onCreate show home.
            this.fragmentIndex = state.getInt(STATE_FRAGMENT_OFFSET, -1);
		}
	}

	/**
	 * Receives the registration result broadcast and passes it to the
	 * notifications screen.
	 */
	protected class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final Logger logger = AppGlobals.logger;
			logger.debug(RefreshReceiver.class,
					"RefreshReceiver: received intent");
			// Broadcasts arriving while the activity is inactive are ignored.
			if (MainActivity.this.active) {
				final String action = intent.getAction();
				if ("hk.gov.solvalia.gas.registration.PROCEED".equals(action)) {
					final String errcode = intent
							.getStringExtra("error");
					logger.debug(RefreshReceiver.class,
							"RefreshReceiver: received " + action
									+ " : " + errcode);

					// A result has arrived, so the one-minute disable dialog must not appear.
					cancelDismissTimer();

					// get the current fragment
					final BaseScreen fragment = (BaseScreen) getSupportFragmentManager()
							.findFragmentById(R.id.content_frame);
					// errcode may be null when the broadcast carries no "error" extra; it is
					// passed on unchanged.
					if (fragment instanceof NotificationsFragment) {
						((NotificationsFragment) fragment).showError(errcode);
					}
				}
			}
		}
	}

	/**
	 * Downloads a static page and shows it in an {@link HtmlFragment}.
	 */
	protected class StaticDataTask extends AsyncTask<Void, Void, Boolean> {

		private final String dataUrl;
		private final String dataPath;
		private final int pageId;
		private String title;
		private String language = null;
		private float textScale = 1.0f;
		private String content = null;

		/**
		 * Constructor
		 * 
		 * @param title
		 *            the page title
		 * @param dataUrl
		 *            the data url
		 * @param dataPath
		 *            the data path
		 * @param pageId
		 *            the page id
		 */
		public StaticDataTask(final String title, final String dataUrl,
				final String dataPath, final int pageId) {
			this.dataUrl = dataUrl;
			this.dataPath = dataPath;
			this.pageId = pageId;
			this.title = title;
			// Language and text scale are read here on the calling thread, so the background work
			// uses these values even if the settings change.
			final SharedPreferences prefs = PrefStore
					.getConfigPreferences(MainActivity.this);
			this.language = PrefStore.getString(prefs,
					"setting_lang");
			this.textScale = AppHelper.getFontScale(MainActivity.this);
		}

		protected Boolean doInBackground(final Void... params) {
			return fetchStaticData();
		}

		protected Boolean fetchStaticData() {
			Boolean rc = Boolean.FALSE;
			final String queryUrl = AppListLoader.buildDocUrl(this.dataUrl,
					this.language);
			final HttpResponse response = AppHelper.fetchIfModified(
					MainActivity.this, queryUrl, null);
			if (response != null) {
				// FALSE when no response came back; otherwise only a 200 status whose body is read
				// counts as success. The body is still read for other statuses.
				rc = Boolean.valueOf(response.statusCode == 200);
				try {
					final String doc = StreamUtils.readString(
							response.content, AppGlobals.logger);
					this.content = AppListLoader
							.identity(doc, this.dataPath, this.textScale);
				} catch (final IOException e) {
					AppGlobals.logger
							.log(Log.ERROR, StaticDataTask.class,
									"Cannot get static data" + this.dataUrl, e);
					rc = Boolean.FALSE;
				}
			}
			return rc;
		}

		protected void onDataLoaded(final Boolean success) {
			// The result is dropped if the activity is no longer active, including the progress
			// dialog.
			if (MainActivity.this.isActive()) {
				final DialogManager dm = MainActivity.this.dialogManager;
				if (dm != null) {
					dm.dismissProgressDialog();
					if (success.booleanValue()) {
						final HtmlFragment html = new HtmlFragment(this.title, this.content);
						// Only the info page (id 9) is stacked; other pages replace the current
						// screen.
						replaceFragment(html, this.pageId, this.pageId == 9);
					} else {
						dm.showAlertResNoItems(0, R.string.load_error,
								android.R.string.ok,
								dm.wrapClickListener(null), 0,
								null, 0, null,
								MainActivity.this.dialogManager.wrapKeyListener(null), true);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			onDataLoaded(result);
		}
	}

	/**
	 * The task handler for "One minute dismiss timer"
	 */
	protected class DismissTimerTask extends TimerTask {

		@Override
		public void run() {
			// Acts only when the notifications screen is showing at the moment the minute ends.
			AppGlobals.logger.debug(DismissTimerTask.class,
					"Timer dismiss");
			// get the current fragment
			final BaseScreen fragment = (BaseScreen) getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			if (fragment instanceof NotificationsFragment) {
				((NotificationsFragment) fragment).showDisableDialog();
			}
		}
	}

}
