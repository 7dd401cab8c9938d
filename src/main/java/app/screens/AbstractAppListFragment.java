/*
 * Holds the shared logic for screens that list apps and open an app's detail page. Subclasses pass
 * a layout id to the constructor, bind their views, and fill, test, clear and show the raw
 * appLists list. On resume, when hasData is false, MainActivity's load task is started with two
 * callbacks: ReloadCallback calls loadData, and LoadCompleteCallback calls showData and dismisses
 * the progress dialog. A click on a view whose tag is an AppInfo runs AppDetailLoaderTask in the
 * background. If loading succeeds and yields an app URL, DetailActivity opens; otherwise a
 * load-failed alert is shown.
 */
package app.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.DetailActivity;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import globals.AppGlobals;
import dialog.DialogManager;
import app.list.AppListLoader;
import app.task.CheckTask;

import java.util.ArrayList;

public abstract class AbstractAppListFragment extends BaseScreen {
    /**
     * Set by the constructor and also written to and read back from the instance state, so a
     * fragment recreated through the no-argument constructor still inflates the right layout.
     */
    private int layoutResId = 0;
    /**
     * Raw list whose contents each subclass defines; HomeFragment, for example, stores two nested
     * lists in it.
     */
    protected ArrayList appLists;
    /**
     * Holds at most one detail load at a time: loadAppDetail cancels any earlier task before it
     * starts a new one, and onDestroy cancels whatever is left.
     */
    protected AppDetailLoaderTask loadTask = null;
    /**
     * Any negative value means the unit has not been computed yet; because the field is static,
     * the first instance to ask computes it for every instance.
     */
    private static int cachedHeightUnit = -1000;

    protected class AppDetailLoaderTask extends AsyncTask {
        protected AppInfo appInfo = null;

        public AppDetailLoaderTask(AppInfo appInfo) {
            // The task works on a new AppInfo built from the argument rather than on the object
            // stored as the clicked view's tag.
            this.appInfo = new AppInfo(appInfo);
        }

        protected Boolean loadDetail(Void... arg0) {
            return AppListLoader.loadAppDetails(getActivity(), appInfo);
        }

        protected void handleDetailResult(Boolean result) {
            AppGlobals.logger.debug(AbstractAppListFragment.class, "AppDetailLoaderTask: " + String.valueOf(result) + ", " + String.valueOf(appInfo));
            MainActivity mainActivity = (MainActivity) getActivity();
            // The background load can finish after the activity has gone or become inactive, so
            // the result is dropped in that case.
            if (mainActivity != null && mainActivity.isActive()) {
                DialogManager dmgr = mainActivity.getDialogManager();
                if (dmgr != null) {
                    dmgr.dismissProgressDialog();
                    // Success alone is not enough to open the detail screen: appUrl must also be
                    // non-empty after loading. Otherwise the same failure alert is shown.
                    if (result && !TextUtils.isEmpty(appInfo.appUrl)) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("STATE_APP_INFO", appInfo);
                        Intent i = new Intent(mainActivity, DetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("hk.gov.solvalia.gas.extra.state_bundle", bundle);
                        startActivity(i);
                    } else {
                        dmgr.showAlertResNoItems(0, R.Strings.loadFailedMessage, android.R.string.ok, dmgr.wrapClickListener(null), 0, null, 0, null, dmgr.wrapKeyListener(null), true);
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            // The cast holds because loadAppDetail always calls execute with a Void array.
            return loadDetail((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDetailResult((Boolean) result);
        }
    }

    class ReloadCallback implements CheckTask.CheckListener {
        @Override
        public void onChecked() {
            AbstractAppListFragment.this.loadData();
        }
    }

    class LoadCompleteCallback implements CheckTask.DoneListener {
        @Override
        public void onDone() {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null && mainActivity.isActive()) {
                AbstractAppListFragment.this.showData();
                DialogManager dmgr = mainActivity.getDialogManager();
                if (dmgr != null) {
                    dmgr.dismissProgressDialog();
                }
            }
        }
    }

    public AbstractAppListFragment() {
    }

    public AbstractAppListFragment(int layoutId) {
        layoutResId = layoutId;
    }

    protected abstract void bindViews(View view);

    protected abstract void loadData();

    protected abstract boolean hasData();

    protected abstract void clearData();

    protected abstract void showData();

    @Override
    public void onResume() {
        super.onResume();
        requestAppList();
    }

    protected void requestAppList() {
        // An empty or cleared list triggers a load. A screen that already has data keeps it when
        // it resumes.
        if (!hasData() && getActivity() != null) {
            ((MainActivity) getActivity()).startLoadTask(new ReloadCallback(), new LoadCompleteCallback());
        }
    }

    public class AppClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Views with no tag are ignored, so only views that carry an AppInfo open details.
            AppInfo tag = (AppInfo) v.getTag();
            if (tag != null) {
                loadAppDetail(tag);
            }
        }
    }

    protected void loadAppDetail(AppInfo appInfo) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && mainActivity.isActive()) {
            DialogManager dmgr = mainActivity.getDialogManager();
            if (dmgr != null) {
                dmgr.showProgressDialogRes(R.Strings.loadingMessage);
                cancelLoadTask();
                loadTask = new AppDetailLoaderTask(appInfo);
                loadTask.execute(new Void[0]);
            }
        }
    }

    protected void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    // One tenth of the screen height, computed once and shared by all instances.
    protected int getHeightUnit() {
        // For example, a display that is 1920 pixels high gives a unit of 192. The value is never
        // recomputed afterwards.
        if (cachedHeightUnit < 0) {
            cachedHeightUnit = (int)((float)getResources().getDisplayMetrics().heightPixels / 10.0f);
        }

        return cachedHeightUnit;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_LAYOUT_RES_ID", layoutResId);
    }

    protected void restoreState(Bundle bundle) {
        if (bundle != null) {
            // A restored value replaces the one given to the constructor.
            layoutResId = bundle.getInt("STATE_LAYOUT_RES_ID");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        restoreState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(layoutResId, viewGroup, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Data is dropped before the pending detail task is cancelled, so a task cannot outlive
        // the fragment.
        clearData();
        cancelLoadTask();
    }
}
