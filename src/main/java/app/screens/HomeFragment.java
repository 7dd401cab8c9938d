/*
 * Builds the home screen: two horizontal rows of apps, new and recommended, inside a vertical
 * scroll view, plus "show all" and page buttons that switch fragments through MainActivity.
 * loadData puts the new list at position 0 of appLists and the recommended list at position 1.
 * hasData and showData then look them up through resource indices, so the two must agree. Each row
 * has its own image loader, created in onCreate and destroyed in onDestroy. The horizontal scroll
 * offsets are saved in the instance state, restored in restoreState, and applied again after each
 * row is filled. When both lists are empty, an alert offers a retry that resets the stored query
 * timestamp and requests the list again.
 */
package app.screens;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.widgets.GasHorizontalScrollView;
import hk.gov.solvalia.gas.ui.widgets.HomeAppsContainer;

import globals.AppGlobals;
import dialog.DialogActivity;
import dialog.DialogManager;
import app.image.loader.BitmapCacheLoader;
import app.prefs.PrefStore;
import app.store.AppsDbHelper;
import registration.IntentHelper;

import java.util.ArrayList;

public class HomeFragment extends AbstractAppListFragment {
    /**
     * Horizontal offsets of the two rows. They are restored from the instance state and applied by
     * showData whenever the rows are filled.
     */
    private int firstScrollX = 0;
    private int secondScrollX = 0;
    /**
     * One loader per row: index 0 serves the first container and index 1 the second. The array is
     * null before onCreate and after onDestroy.
     */
    private BitmapCacheLoader[] loaders = null;

    public HomeFragment() {
        super(R.Layouts.homeScreen);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Offsets are read from the live scroll views when state is saved. If the view or a
        // scroller is gone, getScrollOffset gives 0 and the stored field is overwritten with it.
        firstScrollX = getScrollOffset(R.Ids.firstAppsContainer);
        secondScrollX = getScrollOffset(R.Ids.secondAppsContainer);
        int[] offsets = new int[2];

        offsets[0] = firstScrollX;
        offsets[1] = secondScrollX;
        bundle.putIntArray("STATE_SCROLL_OFFSET", offsets);
    }

    private int getScrollOffset(int containerId) {
        int ofs = 0;

        View scrollTarget = getView();

        if (scrollTarget != null) {
            HomeAppsContainer container = (HomeAppsContainer)scrollTarget.findViewById(containerId);

            if (container != null) {
                GasHorizontalScrollView scrollView = (GasHorizontalScrollView)container.findViewById(R.Ids.horizontalScrollView);

                if (scrollView != null) {
                    ofs = scrollView.getScrollX();
                }
            }
        }

        return ofs;
    }

    @Override
    protected void loadData() {
        clearData();

        if (appLists == null) {
            appLists = new ArrayList();
        }

        AppsDbHelper dbHelper = AppsDbHelper.getInstance(getActivity());
        ArrayList newList = dbHelper.getAppInfoList(Constants.PAGE_IND_NEW, null);
        ArrayList hotList = dbHelper.getAppInfoList(Constants.PAGE_IND_RECOMMEND, null);
        // The order of these two adds sets the positions: new apps at 0 and recommended at 1. The
        // resource indices newAppsListIndex and hotPicksListIndex must match them.
        appLists.add(newList);
        appLists.add(hotList);
    }

    @Override
    protected void bindViews(View view) {
        HomeAppsContainer container1 = (HomeAppsContainer)view.findViewById(R.Ids.firstAppsContainer);
        // Each "show all" listener stores its list index. TabClickListener turns that index into a
        // fragment number when clicked.
        container1.setButtonShowAllOnClickListener(new TabClickListener(getResources().getInteger(R.Integers.newAppsListIndex)));

        HomeAppsContainer container2 = (HomeAppsContainer)view.findViewById(R.Ids.secondAppsContainer);
        container2.setButtonShowAllOnClickListener(new TabClickListener(getResources().getInteger(R.Integers.hotPicksListIndex)));

        ScrollView parentScrollView = (ScrollView)view.findViewById(R.Ids.homeScrollView);
        GasHorizontalScrollView scrollView1 = (GasHorizontalScrollView)container1.findViewById(R.Ids.horizontalScrollView);
        bindScrollView(parentScrollView, scrollView1);
        GasHorizontalScrollView scrollView2 = (GasHorizontalScrollView)container2.findViewById(R.Ids.horizontalScrollView);
        bindScrollView(parentScrollView, scrollView2);
        // This scroller may be absent from the layout. bindScrollView skips nulls, and the array
        // built below leaves it out in that case.
        GasHorizontalScrollView scrollView3 = (GasHorizontalScrollView)view.findViewById(R.Ids.extraScrollView);
        bindScrollView(parentScrollView, scrollView3);

        // Touching the outer scroll view gives it back control over all horizontal scrollers.
        GasHorizontalScrollView[] scrollViews = scrollView3 != null ? (new GasHorizontalScrollView[]{scrollView1, scrollView2, scrollView3}) : (new GasHorizontalScrollView[]{scrollView1, scrollView2});
        parentScrollView.setOnTouchListener(new ScrollTouchListener(scrollViews));

        // These numbers are passed unchanged to MainActivity.showFragment.
        view.findViewById(R.Ids.pageFourButton).setOnClickListener(new NavClickListener(4));
        view.findViewById(R.Ids.pageFiveButton).setOnClickListener(new NavClickListener(5));
        view.findViewById(R.Ids.pageSixButton).setOnClickListener(new NavClickListener(6));
        view.findViewById(R.Ids.pageSevenButton).setOnClickListener(new NavClickListener(7));
    }

    @Override
    protected boolean hasData() {
        ArrayList newList = null;
        ArrayList hotList = null;

        // The size check keeps the two get calls within range. If it fails, both lists stay null
        // and hasData returns false.
        if (appLists != null && appLists.size() == 2) {
            newList = (ArrayList)appLists.get(getResources().getInteger(R.Integers.newAppsListIndex));
            hotList = (ArrayList)appLists.get(getResources().getInteger(R.Integers.hotPicksListIndex));
        }

        // Data counts as present when both lists exist and at least one has items. For example, 0
        // new apps and 3 recommended gives true, while 0 and 0 gives false, which makes onResume
        // reload and makes showData show the failure alert.
        return appLists != null && appLists.size() == 2 && newList != null && hotList != null && (newList.size() > 0 || hotList.size() > 0);
    }

    @Override
    protected void showData() {
        View view = getView();
        HomeAppsContainer container1 = (HomeAppsContainer)view.findViewById(R.Ids.firstAppsContainer);
        // Both rows are emptied first, so calling showData again does not add duplicate app views.
        container1.clearApps();
        HomeAppsContainer container2 = (HomeAppsContainer)view.findViewById(R.Ids.secondAppsContainer);
        container2.clearApps();

        if (appLists != null && appLists.size() == 2) {
            ArrayList newList = (ArrayList)appLists.get(getResources().getInteger(R.Integers.newAppsListIndex));
            ArrayList hotList = (ArrayList)appLists.get(getResources().getInteger(R.Integers.hotPicksListIndex));
            // Each row is filled with its own loader and its own saved offset.
            bindAppList(loaders[0], container1, newList, firstScrollX);
            bindAppList(loaders[1], container2, hotList, secondScrollX);
        }

        // After the rows are filled, an empty result shows an alert whose retry button runs
        // ClearCacheListener.
        if (!hasData()) {
            DialogManager dmgr = ((DialogActivity)getActivity()).getDialogManager();

            dmgr.showAlertResNoItems(0, R.Strings.loadFailedMessage, android.R.string.cancel, dmgr.wrapClickListener(null), 0, null, R.Strings.retryLabel, dmgr.wrapClickListener(new ClearCacheListener()), dmgr.wrapKeyListener(null), true);
        }
    }

    @Override
    protected void clearData() {
        // Each inner list is emptied, then the outer list is emptied and set to null. hasData then
        // returns false, so the next requestAppList starts a load.
        if (appLists != null) {
            int i = 0;
            for (int size = appLists.size(); i < size; i++) {
                ArrayList a = (ArrayList)appLists.get(i);

                if (a != null) {
                    a.clear();
                }
            }

            appLists.clear();
            appLists = null;
        }
    }

    private void bindScrollView(ScrollView parentScrollView, GasHorizontalScrollView horizontalScrollView) {
        // A null parent or scroller is skipped, which lets optional scrollers such as
        // extraScrollView be missing.
        if (parentScrollView != null && horizontalScrollView != null) {
            horizontalScrollView.setParentScrollView(parentScrollView);
            horizontalScrollView.setOnTouchListener(new InterceptTouchListener());
        }
    }

    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);

        if (bundle != null) {
            int[] ofs = bundle.getIntArray("STATE_SCROLL_OFFSET");

            // Saved offsets are used only when exactly two values are present. Otherwise the
            // current values stay.
            if (ofs != null && ofs.length == 2) {
                firstScrollX = ofs[0];
                secondScrollX = ofs[1];
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls restoreState, so saved scroll offsets are in place before the rows
        // are first shown.
        super.onCreate(savedInstanceState);

        // Loaders are created here and released in onDestroy.
        createLoaders();
    }

    @Override
    public void onDestroy() {
        // The superclass clears the data and cancels any detail task before the image loaders are
        // destroyed.
        super.onDestroy();
        releaseLoaders();
    }

    private void createLoaders() {
        // Two loaders are created, one for each row that showData fills. All of them take the same
        // queue, retry and placeholder-icon settings.
        loaders = new BitmapCacheLoader[2];
        FragmentActivity activity = getActivity();

        for (int i = 0; i < loaders.length; i++) {
            loaders[i] = new BitmapCacheLoader((DialogActivity)activity, AppGlobals.logger, IntentHelper.getMaxQueueSize(activity), Constants.MAX_BACKOFF_GIVE_UP, Constants.MAX_IMAGE_RETRY, Constants.IMAGE_OVERQUEUE_SLEEP_TIME, 7200000L, true, R.Drawables.defaultAppIcon);
        }
    }

    private void bindAppList(BitmapCacheLoader loader, HomeAppsContainer container, ArrayList appList, int offset) {
        if (appList != null) {
            for (Object o : appList) {
                AppInfo appInfo = (AppInfo) o;
                // Each app view gets a new AppClickListener, which opens details from the view's
                // AppInfo tag and ignores views that have none.
                container.addAppView(loader, appInfo, new AppClickListener());
            }

            container.invalidate();
            // The offset is applied through restoreScrollOffset once the row has been filled and
            // invalidated.
            restoreScrollOffset(container, offset);
        }
    }

    private void releaseLoaders() {
        if (loaders != null) {
            for (BitmapCacheLoader loader : loaders) {
                if (loader != null) {
                    loader.onDestroy();
                }
            }

            // Setting the array to null makes a second release call do nothing.
            loaders = null;
        }
    }

    private void restoreScrollOffset(HomeAppsContainer container, final int scrollX) {
        if (container != null) {
            final GasHorizontalScrollView scrollView = (GasHorizontalScrollView)container.findViewById(R.Ids.horizontalScrollView);

            if (scrollView != null) {
                // The scroll is posted to the view's queue instead of run at once, so it takes
                // effect after the newly added children have been handled.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
    }

    // Keeps the parent from stealing touches while a horizontal scroller is dragged.
    private class InterceptTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // The disallow request travels up through every ancestor, including the outer
            // ScrollView. Returning false leaves the event to the horizontal scroller itself.
            if (v != null && v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }

            return false;
        }
    }

    /**
     * Lets the outer ScrollView intercept again when it is touched, undoing any request from
     * InterceptTouchListener. Returning false leaves vertical scrolling unaffected.
     */
    private class ScrollTouchListener implements View.OnTouchListener {
        private GasHorizontalScrollView[] scrollViews = null;

        ScrollTouchListener(GasHorizontalScrollView[] views) {
            scrollViews = views;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DialogActivity activity = (DialogActivity) getActivity();

            if (activity != null && activity.isActive()) {
                if (scrollViews != null && scrollViews.length > 0) {
                    for (GasHorizontalScrollView view : scrollViews) {
                        // Clearing the flag on each scroller's parent passes the change up the
                        // same chain that InterceptTouchListener set.
                        if (view != null && view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
            }

            return false;
        }
    }

    private class TabClickListener implements View.OnClickListener {
        private int index = 0;

        public TabClickListener(int idx) {
            index = idx;
        }

        @Override
        public void onClick(View v) {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null && mainActivity.isActive()) {
                // The new-apps index opens fragment 2. Any other index, which here is the
                // recommended list, opens fragment 3.
                mainActivity.showFragment(index == getResources().getInteger(R.Integers.newAppsListIndex) ? 2 : 3);
            }
        }
    }

    private class NavClickListener implements View.OnClickListener {
        private int index = 0;

        public NavClickListener(int action) {
            index = action;
        }

        @Override
        public void onClick(View v) {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null && mainActivity.isActive()) {
                mainActivity.showFragment(index);
            }
        }
    }

    private class ClearCacheListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The stored queryTs timestamp is set to zero before the lists are dropped. With
            // appLists then null, hasData is false and requestAppList starts the load task again.
            PrefStore.setTimestamp(PrefStore.getConfigPreferences(getActivity()), "queryTs", 0L);
            clearData();
            requestAppList();
        }
    }

    @Override
    protected String getScreenName() {
        return "Home Screen";
    }
}
