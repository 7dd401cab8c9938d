/*
 * Lists the apps of one page as a flat list of AppInfo read from AppsOpenHelper. The page is new
 * by default or the one passed to the constructor, and the page index is kept across recreation
 * through the instance state.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.os.Bundle;

import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.ui.R;

import java.util.ArrayList;

/**
 * <p>A fragment listing the new or hot pick apps of the GAS Android application.</p>
 * <p>It shows a list of apps with their meta data such as title / icon / description.</p>
 * 
 */
public class NewOrHotPickAppsFragment extends AllAppsFragment {

	private int pageIndex = Constants.PAGE_IND_NEW;
	public NewOrHotPickAppsFragment() {
		super(R.layout.fragment_list_apps);
	}
	
	public NewOrHotPickAppsFragment(int pageIndex) {
		// Goes through the no-arg constructor so the layout is set before the page index.
		this();
		this.pageIndex = pageIndex;
	}
	
	
	@Override
	protected void getListData() {
		
		releaseListData();
		
		if (listData == null) {
			listData = new ArrayList<Object>();
		}
		
		ArrayList<AppInfo> appInfoList = AppsOpenHelper.getInstance(getActivity()).getAppInfoList(pageIndex, null);
		
		// The entries are stored directly, unlike the home screen's two nested lists.
		listData.addAll(appInfoList);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("STATE_PAGE_INDEX", pageIndex);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		
		super.restoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Needed because the framework rebuilds the fragment through the no-arg constructor,
			// which resets the page to new.
			pageIndex = savedInstanceState.getInt("STATE_PAGE_INDEX");
		}
	
	}
	
	@Override
	protected String getScreenName() {
		if (pageIndex == Constants.PAGE_IND_NEW) {
			return "App List New Screen";
		} else if (pageIndex == Constants.PAGE_IND_RECOMMEND) {
			return "App List Hot Picks Screen";
		}
		// Pages other than new and recommended get no screen name.
		return null;
	}

}
