/*
 * Builds the navigation drawer from static resource tables and keeps a survey entry in step with a
 * survey list loaded from the server. populateDrawer clears the container, adds the activity's
 * header view, inflates the fixed entries and, when a survey is available, one survey entry; each
 * clickable row asks MainActivity to show the page with its index. onResume starts a background
 * SurveySyncTask once the stored next-sync time has passed. The task refreshes the survey database
 * and preferences off the main thread, then dismisses the progress dialog and rebuilds the drawer
 * through closeDrawer. A running task is cancelled before a new one starts and when the fragment
 * is destroyed.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import java.util.ArrayList;

import app.prefs.PrefStore;
import app.screens.BaseScreen;
import app.list.AppHelper;
import app.list.AppListLoader;
import registration.IntentHelper;
import globals.AppGlobals;
import dialog.DialogActivity;
import dialog.DialogManager;
import database.SurveyDatabase;
import app.survey.SurveyUtils;
import http.DateUtils;

public class DrawerFragment extends BaseScreen {
    /**
     * At most one sync task is referenced here; cancelSurveySync cancels it and sets this back to
     * null.
     */
    private AsyncTask surveyTask = null;

    // each entry: layout, icon, label, page index (-1 for a filler without icon or click)
    private static final int[][] drawerItems = {
        { R.layout.drawer_item_last, R.drawable.ic_drawer_page_0, R.string.drawer_page_0, 0 },

        // filler
        { R.layout.drawer_section_header, 0, R.string.drawer_header_first, -1 },

        { R.layout.drawer_item, R.drawable.ic_drawer_page_1, R.string.drawer_page_1, 1 },
        { R.layout.drawer_item, R.drawable.ic_drawer_page_2, R.string.drawer_page_2, 2 },
        { R.layout.drawer_item_last, R.drawable.ic_drawer_page_3, R.string.drawer_page_3, 3 },

        // filler
        { R.layout.drawer_section_header, 0, R.string.drawer_header_second, -1 },

        { R.layout.drawer_item, R.drawable.ic_drawer_page_4, R.string.drawer_page_4, 4 },
        { R.layout.drawer_item, R.drawable.ic_drawer_page_5, R.string.drawer_page_5, 5 },
        { R.layout.drawer_item_last, R.drawable.ic_drawer_page_6, R.string.drawer_page_6, 6 },

        // filler
        { R.layout.drawer_section_header, 0, R.string.drawer_header_third, -1 },

        { R.layout.drawer_item, R.drawable.ic_drawer_page_7, R.string.drawer_page_7, 7 },
        { R.layout.drawer_item, R.drawable.ic_drawer_page_11, R.string.drawer_page_11, 11 },
        { R.layout.drawer_item, R.drawable.ic_drawer_page_9, R.string.drawer_page_9, 9 },
        { R.layout.drawer_item, R.drawable.ic_drawer_page_10, R.string.drawer_page_10, 10 },
    };

    /**
     * The two survey tables differ only in the label; populateDrawer picks one of them.
     */
    private static final int surveyItems[][] = {
        { R.layout.drawer_item, R.drawable.ic_drawer_page_12, R.string.drawer_page_12, 12 },
    };

    private static final int unseenSurveyItems[][] = {
        { R.layout.drawer_item, R.drawable.ic_drawer_page_12, R.string.drawer_page_12_alt, 12 },
    };

    private static final int footerItems[][] = {
        { R.layout.drawer_footer_item, R.drawable.ic_drawer_page_12, R.string.drawer_page_12_alt, 12 },
    };

    /**
     * The cast assumes the host activity is a MainActivity. Because populateDrawer removes all
     * views first, a header added on an earlier rebuild is detached before this adds it again.
     */
    private void addHeaderView(View parent) {
        MainActivity mainActivity = (MainActivity) getActivity();
        View header = mainActivity.getDrawerHeaderView();
        if (header != null) {
            ViewGroup drawerContainer = (ViewGroup) parent.findViewById(R.id.drawer_container);
            drawerContainer.addView(header);
        }
    }

    /**
     * A null parent adds nothing. Rows are appended after whatever the container already holds, so
     * calling order sets their position.
     */
    private void populateMenu(View parent, LayoutInflater inflater, int menuList[][], boolean showDialog) {
        if (parent != null) {
            ViewGroup drawerContainer = (ViewGroup) parent.findViewById(R.id.drawer_container);
            for (int menuItem[]: menuList) {
                int layoutId = menuItem[0];
                // Inflating with attachToRoot false still applies the container's layout params;
                // addView then attaches the row explicitly.
                View button = inflater.inflate(layoutId, drawerContainer, false);
                drawerContainer.addView(button);

                TextView textView = (TextView) button.findViewById(R.id.drawer_item_text);
                textView.setText(menuItem[2]);

                // Filler rows get no icon and no click listener, so section headers do not respond
                // to taps.
                if (menuItem[3] != -1) { // not filler
                    ImageView imageView = (ImageView) button.findViewById(R.id.drawer_item_icon);
                    imageView.setImageResource(menuItem[1]);
                    // With showDialog true every clickable row opens the confirm dialog instead of
                    // navigating; both calls in populateDrawer pass false.
                    if (showDialog) {
                        button.setOnClickListener(new DialogClickListener());
                    } else { // show menu
                        button.setOnClickListener(new MenuClickListener(menuItem[3]));
                    }
                }

            }
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getActivity();
        SharedPreferences prefs = PrefStore.getConfigPreferences(context);
        // SurveySyncTask writes this time: two hours ahead after an empty response, or
        // DateUtils.nextDayBoundaryMillis() after a check of the list.
        long time2next = PrefStore.getTimestamp(prefs, "surveyNextTime");

        long currentTime = System.currentTimeMillis();

        // sync surveys once the next sync time has passed
        if (currentTime > time2next) {
            // While the stored time stays in the past, every resume starts a new sync, and
            // startSurveySync cancels any task still running.
            startSurveySync();
        }
    }

    /**
     * Rebuilds the drawer contents, then has the activity set up the drawer again; when the
     * fragment has no view only setupDrawer runs.
     */
    public void closeDrawer() {
        MainActivity mainActivity = (MainActivity) getActivity();
        View view = getView();
        if (view != null) {
            populateDrawer(view, getLayoutInflater());
        }
        mainActivity.setupDrawer();
    }

    /**
     * Rebuilds the header and the menu. The survey entry is added while a survey is open in the
     * current language, with the "new" label until the surveys have been visited.
     */
    private void populateDrawer(View view, LayoutInflater inflater) {
        ((ViewGroup) view.findViewById(R.id.drawer_container)).removeAllViews();
        // The header is added first so it stays at the top, above the fixed entries and the survey
        // entry.
        addHeaderView(view);
        populateMenu(view, inflater, drawerItems, false);
        if (AppHelper.isSurveyAvailable(getActivity())) {
            populateMenu(view, inflater, AppHelper.hasUnseenSurvey(getActivity()) ? unseenSurveyItems : surveyItems, false);
        }
    }

    /**
     * Does nothing unless the host is active and has a dialog manager; the progress dialog shown
     * here is dismissed later in showSyncResult.
     */
    public void startSurveySync() {
        DialogActivity dialogActivity = (DialogActivity) getActivity();
        if (dialogActivity != null && dialogActivity.isActive()) {
            DialogManager dialogManager = dialogActivity.getDialogManager();
            if (dialogManager != null) {
                dialogManager.showProgressDialogRes(R.string.loading_message);
                // Cancelling first keeps a single task alive; a cancelled AsyncTask skips
                // onPostExecute, so only the newest task rebuilds the drawer.
                cancelSurveySync();
                surveyTask = new SurveySyncTask();
                surveyTask.execute(new Void[0]);
            }
        }
    }

    protected void cancelSurveySync() {
        if (surveyTask != null) {
            // cancel(true) may interrupt the background thread; database writes already made are
            // kept.
            surveyTask.cancel(true);
            surveyTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppGlobals.logger.debug(DrawerFragment.class, "onCreateView");
        // The fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);

        populateDrawer(view, inflater);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onPostExecute from running against an activity that this fragment
        // has left.
        cancelSurveySync();
    }

    private class SurveySyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the background thread. Example: stored "A" and server returns "A": no reload,
         * only the next time moves. Server returns "B" with 3 rows: clear, insert 3, store "B",
         * set the next time. Server returns "B" with 0 rows: return early, leaving the stored
         * time, database and next-sync time unchanged, so the next resume syncs again.
         */
        protected Void syncSurveys(Void... data) {
            FragmentActivity parentActivity = getActivity();

            SharedPreferences prefs = PrefStore.getConfigPreferences(parentActivity);
            // Server time of the last list applied, used to detect whether the list changed.
            String currTime = PrefStore.getString(prefs, "surveyServerTime");

            ArrayList<SurveyUtils.SurveyItem> surveyList = new ArrayList<SurveyUtils.SurveyItem>();
            String serverTime = AppListLoader.loadSurveyList(parentActivity, surveyList);
            if (TextUtils.isEmpty(serverTime)) { // no survey list returned: clear the stored surveys
                PrefStore.setString(prefs, "surveyServerTime", null);
                // 7200000 ms is two hours, so an empty response is retried on the first resume
                // after that.
                long nextTime = System.currentTimeMillis() + 7200000L;
                PrefStore.setTimestamp(prefs, "surveyNextTime", nextTime);
                SurveyDatabase.getInstance(parentActivity).clearAll();
            } else {
                if (!serverTime.equals(currTime)) { // survey list has changed
                    int sz = surveyList.size();
                    if (sz > 0) {
                        // Clearing first makes the database hold only the new list.
                        SurveyDatabase.getInstance(parentActivity).clearAll();

                        long count = 0;
                        for (SurveyUtils.SurveyItem row : surveyList) {
                            long result = SurveyDatabase.getInstance(parentActivity).insert(row);
                            AppGlobals.logger.debug(SurveySyncTask.class, "insert result = " + result);
                            // count increments for every row whatever insert returns, so it always
                            // ends equal to sz; per-row results only go to the debug log.
                            count++;
                        }
                        AppGlobals.logger.debug(SurveySyncTask.class, "rows inserted = " + count);
                        // Stored only after every row is inserted, so a sync stopped earlier keeps
                        // the old server time and the next sync reloads the list.
                        PrefStore.setString(prefs, "surveyServerTime", serverTime);
                    } else {
                        return null;
                    }
                }

                // set next refresh time
                long nextTime = DateUtils.nextDayBoundaryMillis();
                PrefStore.setTimestamp(prefs, "surveyNextTime", nextTime);
            }

            return null;
        }

        protected void showSyncResult(Void result) {
            // Runs on the main thread; if the activity is gone or inactive, nothing here runs and
            // the progress dialog is not dismissed by this task.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null && mainActivity.isActive()) {
                DialogManager dialogManager = mainActivity.getDialogManager();
                if (dialogManager != null) {
                    dialogManager.dismissProgressDialog();

                    closeDrawer();
                    mainActivity.setupDrawer();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... data) {
            return syncSurveys(data);
        }

        @Override
        protected void onPostExecute(Void result) {
            showSyncResult(result);
        }
    }

    /**
     * Shows a confirm dialog with a title from the core module's resources and the survey label as
     * text; rows get this listener only when populateMenu receives showDialog true.
     */
    private class DialogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DialogActivity dialogActivity = (DialogActivity) DrawerFragment.this.getActivity();
            if (dialogActivity != null && dialogActivity.isActive()) {
                DialogManager dialogManager = dialogActivity.getDialogManager();
                if (dialogManager != null) {
                    Activity activity = (Activity) dialogActivity;

                    AppHelper.initialize(activity);
                    IntentHelper.showConfirmDialog(activity, dialogManager,
                            DrawerFragment.this.getString(hk.gov.solvalia.gas.core.R.string.drawer_dialog_title),
                            DrawerFragment.this.getString(R.string.drawer_page_12), R.string.dialog_positive, R.string.dialog_negative);
                }
            }
        }
    }

    private class MenuClickListener implements View.OnClickListener {
        /**
         * Page index taken from the fourth column of the row's table entry.
         */
        private int fragmentIndex;

        public MenuClickListener(int fragmentIndex) {
            this.fragmentIndex = fragmentIndex;
        }

        @Override
        public void onClick(View view) {
            MainActivity mainActivity = (MainActivity) DrawerFragment.this.getActivity();
            // Taps are ignored once the activity is gone or inactive.
            if (mainActivity != null && mainActivity.isActive()) {
                mainActivity.showFragment(fragmentIndex);
            }
        }
    }

}
