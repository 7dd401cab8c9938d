/*
 * Turns the app list of the parent fragment into a keyword search. A search action on the text
 * field stores the typed criterion, clears the list and starts the loader again. The loader calls
 * getListData, which with an empty criterion asks the database helper for list 3 with that
 * criterion unchanged. Otherwise it first converts the keyword into a query string with QueryUtils
 * and passes that string trimmed. The criterion is kept in the saved-state bundle and written back
 * into the field when views are built.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.utils.QueryUtils;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.app.GASApp;

import java.util.ArrayList;

public class TextSearchFragment extends AllAppsFragment {
    /**
     * Single source for both the field's text and the query; stays null until a search is made or
     * a saved state supplies one.
     */
    private String criterion;

    public TextSearchFragment() {
        super(R.layout.fragment_keyword_search);
        this.criterion = null;
    }

    @Override // hk.gov.solvalia.gas.ui.fragments.AllAppsFragment
    protected void initViews(View v) {
        ListView lvAppList = (ListView) v.findViewById(R.id.lst_list_apps);
        lvAppList.setOnItemClickListener(new AllAppsFragment.AppsListOnItemClickListener());
        EditText edtSearchCriteria = (EditText) v.findViewById(R.id.edt_search_criteria);
        edtSearchCriteria.setOnEditorActionListener(new OnEditorActionListener());
        // Refills the field from a kept criterion so the shown text matches the list that loads
        // for it.
        if (!TextUtils.isEmpty(this.criterion)) {
            edtSearchCriteria.setText(this.criterion);
        }
    }

    public void updateSearchValue(String criterion) {
        // Null or unchanged text is ignored, so searching "abc" twice starts the loader only once;
        // old data is released before reloading.
        if (criterion != null && !criterion.equals(this.criterion)) {
            this.criterion = criterion;
            releaseListData();
            triggerAppListLoaderTask();
        }
    }

    @Override // hk.gov.solvalia.gas.ui.fragments.AllAppsFragment
    protected void getListData() {
        releaseListData();
        // Creates the list on demand so the addAll below always has a target.
        if (this.listData == null) {
            this.listData = new ArrayList();
        }
        ArrayList<AppInfo> dataList = null;
        AppsOpenHelper helper = AppsOpenHelper.getInstance(getActivity());
        if (TextUtils.isEmpty(this.criterion)) {
            dataList = helper.getAppInfoList(3, this.criterion);
        } else {
            String queryURL = QueryUtils.submitKeywordSearch(getActivity(), this.criterion);
            // An empty converted query leaves dataList null, so the list stays empty.
            if (!TextUtils.isEmpty(queryURL)) {
                dataList = helper.getAppInfoList(3, queryURL.trim());
            }
        }
        if (dataList != null) {
            this.listData.addAll(dataList);
        }
    }

    @Override // hk.gov.solvalia.gas.ui.fragments.AllAppsFragment, android.app.Fragment
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the read in restoreInstanceState.
        outState.putString("STATE_SEARCH_VALUE", this.criterion);
    }

    @Override // hk.gov.solvalia.gas.ui.fragments.AllAppsFragment
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // A null bundle leaves the current criterion as it is.
        if (savedInstanceState != null) {
            this.criterion = savedInstanceState.getString("STATE_SEARCH_VALUE");
        }
    }

    private class OnEditorActionListener implements TextView.OnEditorActionListener {
        OnEditorActionListener() {
        }

        @Override // android.widget.TextView.OnEditorActionListener
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            View view;
            // 3 is the "search" IME action
            if ((actionId & 0xff) == 3 && (view = TextSearchFragment.this.getView()) != null) {
                EditText edtSearchCriteria = (EditText) view.findViewById(R.id.edt_search_criteria);
                TextSearchFragment.this.updateSearchValue(edtSearchCriteria.getText().toString());
                DialogActivity activity = (DialogActivity) TextSearchFragment.this.getActivity();
                // The event is consumed either way; it is tracked only while the activity is
                // active.
                if (activity != null && activity.isActive()) {
                    ((GASApp) ((Activity) activity).getApplication()).trackEvent("User Exp. Category", "Search by keyword Action", edtSearchCriteria.getText().toString());
                    return true;
                }
                return true;
            }
            // Other actions fall through to the field's default handling.
            return false;
        }
    }

    @Override // hk.gov.solvalia.gas.ui.fragments.AllAppsFragment
    protected String getScreenName() {
        return "Search by Keyword Screen";
    }
}
