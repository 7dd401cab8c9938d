/*
 * Reuses the parent's list display but fills it only with apps that match one chosen category or
 * department, with pageIndex deciding which criteria and which query are used. getListData loads
 * the criteria names and defaults the selection to the first of them. Tapping the criteria text
 * toggles a popup of those names, and picking one stores it, reloads the list, sends an analytics
 * event and closes the popup. The page index and selected value are saved alongside the parent's
 * scroll state.
 */
package hk.gov.solvalia.gas.ui.fragments;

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

import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.app.GASApp;

import java.util.ArrayList;

public class DropDownSearchFragment extends AllAppsFragment {

    // Page index 5: search by category, 4: search by department
    private int pageIndex = Constants.PAGE_IND_SEARCH_CATEGORY;
    /**
     * The criterion shown in the search field and passed to the query; it stays null until chosen,
     * restored, or defaulted to the first pool entry in getListData.
     */
    private String selectedValue = null;
    /**
     * Names loaded by refreshCriteria; the popup lists them, and a tapped row's position indexes
     * into this array.
     */
    private String[] criteriaPool = null;
    private PopupWindow popupWindow = null;

    public DropDownSearchFragment() {
        super(R.layout.fragment_dropdown_search);
    }

    public DropDownSearchFragment(int pageIndex) {
        // this() sets the layout before pageIndex is overwritten.
        this();
        this.pageIndex = pageIndex;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed on destroy so the popup window does not stay showing after the fragment is
        // gone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    protected void initViews(View parentView) {
        super.initViews(parentView);
        parentView.findViewById(R.id.txt_search_criteria).setOnClickListener(new CriteriaOnClickListener());
    }

    public void updateSearchValue(String criteria) {
        // Null or an unchanged value is ignored, so picking the current criterion does not reload
        // the list.
        if (criteria != null && !criteria.equals(selectedValue)) {
            selectedValue = criteria;

            releaseListData();
            triggerAppListLoaderTask();
        }
    }

    private void refreshCriteria() {
        // Any other pageIndex leaves criteriaPool as it was.
        if (pageIndex == Constants.PAGE_IND_SEARCH_CATEGORY) {
            criteriaPool = AppsOpenHelper.getInstance(getActivity()).getCategories();
        } else if (pageIndex == Constants.PAGE_IND_SEARCH_DEPARTMENT) {
            criteriaPool = AppsOpenHelper.getInstance(getActivity()).getDepartments();
        }
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();

        View view = getView();
        if (view != null) {
            TextView criteriaText = (TextView) view.findViewById(R.id.txt_search_criteria);
            // Runs after the base refresh, so the field shows the value that getListData may have
            // just defaulted.
            criteriaText.setText(selectedValue);
        }
    }

    @Override
    protected void getListData() {
        releaseListData();

        refreshCriteria();

        // Defaults to the first criterion when none is set; with an empty pool the value stays
        // empty and is passed to the query as it is.
        if (TextUtils.isEmpty(selectedValue)) {
            if (criteriaPool != null && criteriaPool.length > 0) {
                selectedValue = criteriaPool[0];
            }
        }

        if (listData == null) {
            listData = new ArrayList<>();
        }

        // Unlike the parent, no category header strings are inserted, so the list holds only
        // AppInfo items.
        ArrayList<AppInfo> appsList = AppsOpenHelper.getInstance(getActivity()).getAppInfoList(pageIndex, selectedValue);
        listData.addAll(appsList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_PAGE_INDEX, pageIndex);
        outState.putString(STATE_SEARCH_VALUE, selectedValue);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Bundle values replace the page index given to the constructor; getInt yields 0 when
            // the key is missing.
            pageIndex = savedInstanceState.getInt(STATE_PAGE_INDEX);
            selectedValue = savedInstanceState.getString(STATE_SEARCH_VALUE);
        }
    }

    private void showPopupWindow(DialogActivity activity) {
        View view = getView();
        if (view != null) {
            // Nothing is shown when there are no criteria; otherwise a new popup replaces
            // popupWindow each time, the true argument makes it focusable, and it drops down below
            // the criteria text.
            if (criteriaPool != null && criteriaPool.length > 0) {
                final View anchorView = view.findViewById(R.id.txt_search_criteria);
                final Activity act = (Activity) activity;
                final View layout = View.inflate(act, R.layout.listview_popup, null);
                ListView listView = (ListView) layout.findViewById(R.id.listview_popup_criteria);
                popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(anchorView);
                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(act, R.layout.item_popup_criteria, R.id.txt_popup_criteria, criteriaPool);
                listView.setAdapter(listAdapter);
                listView.setOnItemClickListener(new CriteriaListOnItemClickListener());
            }
        }
    }

    @Override
    protected String getScreenName() {
        if (pageIndex == Constants.PAGE_IND_SEARCH_CATEGORY) {
            return "Search by Category Screen";
        } else if (pageIndex == Constants.PAGE_IND_SEARCH_DEPARTMENT) {
            return "Search by Department Screen";
        } else {
            // Null tells GasFragment to skip screen tracking.
            return null;
        }
    }

    /**
     * Search Criteria on Click Listener
     */
    private class CriteriaOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DialogActivity activity = (DialogActivity) getActivity();
            if (activity != null && activity.isActive()) {
                // The criteria text toggles: a showing popup is dismissed, otherwise a new one is
                // built.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    showPopupWindow(activity);
                }
            }
        }
    }

    private class CriteriaListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (criteriaPool != null && criteriaPool.length > 0) {
                // The position is checked against the pool's bounds before use; the search value
                // updates first, then the matching analytics event is sent with the chosen name.
                if (position >= 0 && position < criteriaPool.length) {
                    updateSearchValue(criteriaPool[position]);
                    DialogActivity activity = (DialogActivity) getActivity();
                    if (activity != null && activity.isActive()) {
                        if (pageIndex == Constants.PAGE_IND_SEARCH_CATEGORY) {
                            ((GASApp) ((Activity) activity).getApplication()).trackEvent("User Exp. Category", "Search by Category Action", criteriaPool[position]);
                        } else if (pageIndex == Constants.PAGE_IND_SEARCH_DEPARTMENT) {
                            ((GASApp) ((Activity) activity).getApplication()).trackEvent("User Exp. Category", "Search by Department Action", criteriaPool[position]);
                        }
                    }
                }
            }

            // Dismissal runs whether or not the position was valid.
            popupWindow.dismiss();
        }
    }
}
