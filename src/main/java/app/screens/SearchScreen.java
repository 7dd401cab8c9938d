/*
 * Narrows the all-apps list to the apps matching one selected value. pageIndex decides whether the
 * values are category names or department subtitles. loadSearchItems fills the choices, loadData
 * defaults the selection to the first choice and loads the matches as a flat list, and showData
 * shows the selection in the criteria label. Tapping the label toggles a popup of the choices, and
 * picking one stores it, reloads the list and records an event. pageIndex and searchValue survive
 * through the saved state bundle.
 */
package app.screens;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.app.GASApp;

import dialog.DialogActivity;
import app.store.AppsDbHelper;

import java.util.ArrayList;

public class SearchScreen extends AppListAllScreen {

    // 5 searches by category, 4 by department
    private int pageIndex = Constants.PAGE_IND_SEARCH_CATEGORY;
    /**
     * The current filter value. It stays null until loadData picks a default or the user chooses
     * one.
     */
    private String searchValue = null;
    private String[] searchItems = null;

    private PopupWindow popupWindow = null;

    public SearchScreen() {
        super(R.Layouts.fragmentDropdownSearch);
    }

    public SearchScreen(int i) {
        // Chaining to this() makes sure the dropdown layout is used before pageIndex is set.
        this();
        this.pageIndex = i;
    }

    @Override
    protected String getScreenName() {
        if (this.pageIndex == Constants.PAGE_IND_SEARCH_CATEGORY) {
            return "Search by Category Screen";
        } else if (this.pageIndex == Constants.PAGE_IND_SEARCH_DEPARTMENT) {
            return "Search by Department Screen";
        } else {
            // Null tells BaseScreen not to track any other page index.
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_PAGE_INDEX", pageIndex);
        outState.putString("STATE_SEARCH_VALUE", searchValue);
    }

    /**
     * For any other pageIndex, searchItems is left unchanged, so it stays null on first use.
     */
    private void loadSearchItems() {
        if (pageIndex == Constants.PAGE_IND_SEARCH_CATEGORY) {
            final AppsDbHelper helper = AppsDbHelper.getInstance(getActivity());
            searchItems = helper.getCategoryNames();
        } else if (pageIndex == Constants.PAGE_IND_SEARCH_DEPARTMENT) {
            final AppsDbHelper helper = AppsDbHelper.getInstance(getActivity());
            searchItems = helper.getSubtitles();
        }
    }

    @Override
    protected void loadData() {
        clearData();

        loadSearchItems();

        // Without a selection the first choice is used, so items ["Education", "Health"] give
        // "Education". No selection is made when there are no items.
        if (TextUtils.isEmpty(searchValue)) {
            if(searchItems != null && searchItems.length>0) {
                searchValue = searchItems[0];
            }
        }

        if (appLists == null) {
            appLists = new ArrayList<Object>();
        }

        final AppsDbHelper helper = AppsDbHelper.getInstance(getActivity());
        // Unlike the parent, no heading strings are added here. The list holds only AppInfo rows.
        ArrayList<AppInfo> appInfoList = helper.getAppInfoList(pageIndex, searchValue);
        appLists.addAll(appInfoList);
    }

    @Override
    protected void bindViews(View v) {
        // super registers the row click and retry listeners, which this screen keeps.
        super.bindViews(v);

        v.findViewById(R.Ids.txtSearchCriteria).setOnClickListener(new FilterButtonClickListener());
    }

    @Override
    protected void showData() {
        super.showData();

        View view = getView();
        if (view != null) {
            TextView filterValue = (TextView) view.findViewById(R.Ids.txtSearchCriteria);
            filterValue.setText(searchValue);
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        if (state != null) {
            pageIndex = state.getInt("STATE_PAGE_INDEX");
            // getInt returns 0 and getString returns null when a key is missing.
            searchValue = state.getString("STATE_SEARCH_VALUE");
        }
    }

    /**
     * A null value or the current value is ignored, so choosing the same item again does not
     * reload the list.
     */
    public void setSearchValue(String searchValue) {
        if (searchValue != null && !searchValue.equals(this.searchValue)) {
            this.searchValue = searchValue;
            clearData();
            requestAppList();
        }
    }

    /**
     * Shown only while the view exists and there are choices. The popup is anchored below the
     * criteria label.
     */
    private void showSearchPopup(DialogActivity hostActivity) {
        View rootView = getView();
        if (rootView != null) {
            if (searchItems != null && searchItems.length > 0) {
                View filterView = rootView.findViewById(R.Ids.txtSearchCriteria);
                Activity activity = (Activity) hostActivity;
                View view = View.inflate(activity, R.Layouts.listviewPopup, null);
                ListView itemsView = (ListView) view.findViewById(R.Ids.listviewPopupCriteria);
                // Created as focusable, and given a background drawable, so the popup takes input
                // and can close on an outside touch. The field keeps it so the label can toggle it
                // and onPause can close it.
                popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(filterView);
                itemsView.setAdapter(new ArrayAdapter<String>(
                        activity, R.Layouts.itemPopupCriteria, R.Ids.txtPopupCriteria, searchItems));
                itemsView.setOnItemClickListener(new FilterItemClickListener());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (popupWindow != null) {
            // Dismissed so the popup does not stay on screen while the fragment is paused.
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private class FilterButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DialogActivity hostActivity = (DialogActivity) getActivity();
            if (hostActivity != null && hostActivity.isActive()) {
                // A second tap on the label closes an open popup instead of opening another one.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    showSearchPopup(hostActivity);
                }
            }
        }
    }

    private class FilterItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if (searchItems != null && searchItems.length > 0) {
                // The position is checked against searchItems before it is used as an index.
                if (pos >= 0 && pos < searchItems.length) {
                    setSearchValue(searchItems[pos]);

                    DialogActivity hostActivity = (DialogActivity) getActivity();
                    if (hostActivity != null && hostActivity.isActive()) {
                        // The event label tells category and department searches apart, with the
                        // chosen item as the value.
                        if (pageIndex == Constants.PAGE_IND_SEARCH_CATEGORY) {
                            GASApp app = (GASApp) ((Activity) hostActivity).getApplication();
                            app.trackEvent("User Exp. Category",
                                    "Search by Category Action", searchItems[pos]);
                        } else if (pageIndex == Constants.PAGE_IND_SEARCH_DEPARTMENT) {
                            GASApp app = (GASApp) ((Activity) hostActivity).getApplication();
                            app.trackEvent("User Exp. Category",
                                    "Search by Department Action", searchItems[pos]);
                        }
                    }
                }
            }
            popupWindow.dismiss();
        }
    }
}
