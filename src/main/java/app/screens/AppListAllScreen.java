/*
 * Lists every app from AppsDbHelper in one ListView, grouped under category-name headings.
 * loadData builds a flat list of String headings and AppInfo rows, and showData hands it to a new
 * AppListAdapter. Scroll position and offset are captured on save, read back in restoreState and
 * reapplied in showData. Tapping a row opens that app's details, and the retry button on the empty
 * view resets the query timestamp and requests the list again.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;

import dialog.DialogActivity;

import app.store.AppsDbHelper;
import app.prefs.PrefStore;
import adapters.AppListAdapter;

import java.util.ArrayList;

public class AppListAllScreen extends AbstractAppListFragment {

    /**
     * The index of the first visible row and its top offset in pixels, which is negative when that
     * row is partly scrolled off.
     */
    protected int scrollPosition = 0;
    protected int scrollOffset = 0;

    public AppListAllScreen() {
        this(R.Layouts.fragmentListApps);
    }

    public AppListAllScreen(int layout) {
        super(layout);
    }

    @Override
    protected String getScreenName() {
        return "App List All Screen";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = getView();
        // If there is no view or list, the last known values are saved unchanged, for example ones
        // restored earlier.
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.Ids.lstListApps);
            if (listView != null) {
                scrollPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                scrollOffset = (v == null) ? 0 : v.getTop();
            }
        }
        outState.putInt("STATE_SCROLL_POSITION", scrollPosition);
        outState.putInt("STATE_SCROLL_OFFSET", scrollOffset);
    }

    @Override
    protected void loadData() {
        // clearData nulls appLists, so the list is always rebuilt from scratch below.
        clearData();

        if (appLists == null) {
            appLists = new ArrayList<Object>();
        }

        final AppsDbHelper helper = AppsDbHelper.getInstance(getActivity());
        final ArrayList<ArrayList<AppInfo>> groups = helper.getAppInfoGroups();
        // Null groups and null entries are skipped. For each group, the first non-null app's
        // categoryName is added once as a heading before the apps, so a group [A(cat "Travel"), B]
        // gives "Travel", A, B. A group with no non-null entries adds nothing.
        for (ArrayList<AppInfo> group : groups) {
            if (group != null) {
                boolean flag = false;
                for (AppInfo ai : group) {
                    if (ai != null) {
                        if (!flag) {
                            appLists.add(ai.categoryName);
                            flag = true;
                        }
                        appLists.add(ai);
                    }
                }
            }
        }
    }

    @Override
    protected void bindViews(View v) {

        ListView listView = (ListView) v.findViewById(R.Ids.lstListApps);
        listView.setOnItemClickListener(new AppItemClickListener());

        View button = v.findViewById(R.Ids.btnEmptyListRetry);
        button.setOnClickListener(new ResetQueryClickListener());
    }

    @Override
    protected boolean hasData() {
        // An empty list counts as no data, the same as null.
        return appLists != null && appLists.size() > 0;
    }

    @Override
    protected void showData() {
        View view = getView();
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.Ids.lstListApps);

            ListAdapter adapter = listView.getAdapter();
            // The old adapter is released and detached before a new one is set, so it is not left
            // in use.
            if (adapter != null && adapter instanceof AppListAdapter) {
                AppListAdapter appAdapter = (AppListAdapter) adapter;
                appAdapter.release();
                listView.setAdapter(null);
            }

            listView.setAdapter(new AppListAdapter((DialogActivity) getActivity(),
                    R.Layouts.itemListApp, appLists, getHeightUnit()));
            listView.setEmptyView(view.findViewById(R.Ids.containerEmptyList));
            listView.invalidate();
            // Reapplies the saved scroll position after the new adapter is set. The default is
            // 0,0, which is the top.
            listView.setSelectionFromTop(scrollPosition, scrollOffset);
        }
    }

    @Override
    protected void clearData() {
        if (appLists != null) {
            appLists.clear();
            // Setting the list to null as well as clearing it makes hasData false until loadData
            // runs again.
            appLists = null;
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        if (state != null) {
            // getInt returns 0 for a missing key, so an old bundle restores to the top.
            scrollPosition = state.getInt("STATE_SCROLL_POSITION");
            scrollOffset = state.getInt("STATE_SCROLL_OFFSET");
        }
    }

    protected class ResetQueryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Resetting "queryTs" to 0 in the config preferences comes before the reload request.
            PrefStore.setTimestamp(PrefStore.getConfigPreferences(getActivity()), "queryTs", 0L);
            clearData();
            requestAppList();
        }
    }

    protected class AppItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The row's tag is read instead of its position, so heading rows, whose tag is not an
            // AppInfo, are ignored.
            Object obj = view.getTag();
            if (obj instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) obj;
                loadAppDetail(appInfo);
            }
        }
    }
}
