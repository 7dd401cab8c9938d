/*
 * Shows a single page of apps, new or recommended, chosen by pageIndex and read from AppsDbHelper
 * into appLists. The page index is written to the instance state and read back in restoreState, so
 * it survives when the fragment is recreated through the no-argument constructor, which defaults
 * to the new-apps page.
 */
package app.screens;

import android.os.Bundle;

import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;

import app.store.AppsDbHelper;

import java.util.ArrayList;

public class AppCategoryFragment extends AppListAllScreen {
    private int pageIndex = Constants.PAGE_IND_NEW;

    public AppCategoryFragment() {
        super(R.Layouts.appListScreen);
    }

    public AppCategoryFragment(int pageId) {
        this();
        this.pageIndex = pageId;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("STATE_PAGE_INDEX", pageIndex);
    }

    @Override
    protected void loadData() {
        // The old contents are cleared first, so repeated loads replace the list instead of
        // appending to it. The list is created again whenever it is null.
        clearData();

        if (appLists == null) {
            appLists = new ArrayList();
        }

        ArrayList newList = AppsDbHelper.getInstance(getActivity()).getAppInfoList(pageIndex, null);
        appLists.addAll(newList);
    }

    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);

        if (bundle != null) {
            pageIndex = bundle.getInt("STATE_PAGE_INDEX");
        }
    }

    @Override
    protected String getScreenName() {
        // Any page index other than new or recommended has no screen name and returns null.
        if (pageIndex == Constants.PAGE_IND_NEW) {
            return "App List New Screen";
        } else if (pageIndex == Constants.PAGE_IND_RECOMMEND) {
            return "App List Hot Picks Screen";
        }

        return null;
    }
}
