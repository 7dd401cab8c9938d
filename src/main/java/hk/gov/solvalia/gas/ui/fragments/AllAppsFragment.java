/*
 * Shows every app as one flat list in which each category's name appears as a header string ahead
 * of that category's apps, filled from the database's grouped app lists and displayed through an
 * AppListAdapter. The inherited loading flow calls getListData to build listData and refreshViews
 * to attach a new adapter, which also reapplies the scroll position saved in onSaveInstanceState
 * and read back in restoreInstanceState. The retry button zeroes the stored "queryTs" timestamp,
 * drops the list and starts loading again. Tapping a row whose tag is an AppInfo starts loading
 * that app's details.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.ui.R;
import adapters.AppListAdapter;

import java.util.ArrayList;

public class AllAppsFragment extends GasSimpleListFragment {

    /**
     * Keys that DropDownSearchFragment uses to save its page index and search value; the scroll
     * state here uses its own literal keys.
     */
    protected static final String STATE_PAGE_INDEX = "STATE_PAGE_INDEX";
    protected static final String STATE_SEARCH_VALUE = "STATE_SEARCH_VALUE";

    /**
     * Pixel offset of the first visible row's top and that row's adapter position; both are
     * captured on save and applied by refreshViews through setSelectionFromTop.
     */
    protected int scrollOffset = 0;
    protected int scrollPosition = 0;

    public AllAppsFragment() {
        super(R.layout.fragment_list_apps);
    }

    public AllAppsFragment(int resourceId) {
        super(resourceId);
    }

    @Override
    protected boolean isListDataLoaded() {
        // An empty list counts as not loaded, so a database with no apps reports false every time.
        return listData != null && listData.size() > 0;
    }

    @Override
    protected void getListData() {
        // releaseListData sets listData to null, so the list below is always created fresh rather
        // than appended to.
        releaseListData();

        if (listData == null) {
            listData = new ArrayList<>();
        }

        // Ensure category will be included in app list
        for (ArrayList<AppInfo> list : AppsOpenHelper.getInstance(getActivity()).getAppInfoListForTree()) {
            if (list != null) {
                // Each group gets one header string, the categoryName of its first non-null entry;
                // e.g. a group [A in "Health", null, B] yields "Health", A, B, while an empty or
                // all-null group adds nothing.
                boolean categoryAdded = false;
                for (AppInfo appInfo : list) {
                    if (appInfo != null) {
                        if (!categoryAdded) {
                            listData.add(appInfo.categoryName);
                            categoryAdded = true;
                        }
                        listData.add(appInfo);
                    }
                }
            }
        }

    }

    @Override
    protected void initViews(View parentView) {
        ListView listView = (ListView) parentView.findViewById(R.id.lst_list_apps);
        listView.setOnItemClickListener(new AppsListOnItemClickListener());

        parentView.findViewById(R.id.btn_empty_list_retry).setOnClickListener(new RetryButtonOnClickListener());
    }

    @Override
    protected void refreshViews() {
        View view = getView();
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.lst_list_apps);
            ListAdapter listAdapter = listView.getAdapter();
            // The old adapter is released and detached before a new one is built over the current
            // listData.
            if (listAdapter != null && listAdapter instanceof AppListAdapter) {
                ((AppListAdapter) listAdapter).release();
                listView.setAdapter(null);
            }
            listAdapter = new AppListAdapter((DialogActivity) getActivity(), R.layout.item_list_app, listData, getAppIconSize());
            listView.setAdapter(listAdapter);

            // Set view to empty view container
            listView.setEmptyView(view.findViewById(R.id.container_empty_list));
            listView.invalidate();

            // Restores the saved scroll; with both values at their default of 0 the list shows its
            // top.
            listView.setSelectionFromTop(scrollPosition, scrollOffset);
        }
    }

    @Override
    protected void releaseListData() {
        if (listData != null) {
            listData.clear();
            listData = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View view = getView();
        // The fields are refreshed only while a view exists; otherwise the values last held, such
        // as restored ones, are written back unchanged.
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.lst_list_apps);
            if (listView != null) {
                scrollPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                // The first child's top is its offset within the list, negative when the row is
                // partly scrolled above the top; with no child the offset is 0.
                scrollOffset = (v == null) ? 0 : v.getTop();
            }
        }

        outState.putInt("STATE_SCROLL_POSITION", scrollPosition);
        outState.putInt("STATE_SCROLL_OFFSET", scrollOffset);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so a bundle without scroll entries puts the list
            // back at the top.
            scrollPosition = savedInstanceState.getInt("STATE_SCROLL_POSITION");
            scrollOffset = savedInstanceState.getInt("STATE_SCROLL_OFFSET");
        }
    }

    @Override
    protected String getScreenName() {
        return "App List All Screen";
    }

    /**
     * App List Retry Button on Click Listener
     */
    protected class RetryButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Zeroes the stored "queryTs" timestamp, then drops the current list and starts the
            // loader again.
            AppConfigData.setTimestamp(AppConfigData.getSharedPreferences(getActivity()), "queryTs", 0L);
            releaseListData();
            triggerAppListLoaderTask();
        }
    }

    protected class AppsListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only rows whose view tag is an AppInfo open details; taps on any other row are
            // ignored.
            Object tag = view.getTag();
            if (tag instanceof AppInfo) {
                startAppDetailLoaderTask((AppInfo) tag);
            }
        }
    }
}
