/*
 * Search screen that fills the shared app list from a typed keyword. The IME search action
 * captures the text, records a tracking event and calls setKeyword. setKeyword clears the data and
 * asks the superclass for a reload, which leads to loadData. The keyword is saved under
 * STATE_SEARCH_VALUE, restored, and written back into the input field when views are bound.
 */
package app.screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.list.AppListLoader;
import app.store.AppsDbHelper;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.app.GASApp;

import java.util.ArrayList;

public class SearchFragment extends AppListAllScreen {
	private String keyword = null;

	public SearchFragment() {
		super(R.Layouts.fragmentSearch);
	}

	@Override
	protected String getScreenName() {
		return "Search by Keyword Screen";
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("STATE_SEARCH_VALUE", keyword);
	}

	@Override
	protected void loadData() {
		clearData();
		if (appLists == null) {
			appLists = new ArrayList();
		}
		ArrayList apps = null;
		AppsDbHelper helper = AppsDbHelper.getInstance(getActivity());
		// With no keyword, the empty value is passed straight to the database query. Otherwise the
		// keyword is first resolved by AppListLoader into a string that serves as the query
		// filter.
		if (TextUtils.isEmpty(keyword)) {
			apps = helper.getAppInfoList(Constants.PAGE_IND_SEARCH_KEYWORD, keyword);
		} else {
			String urlList = AppListLoader.searchKeyword(getActivity(), keyword);
			// If the lookup returns nothing, apps stays null and the cleared list remains empty.
			if (!TextUtils.isEmpty(urlList)) {
				urlList = urlList.trim();
				apps = helper.getAppInfoList(Constants.PAGE_IND_SEARCH_KEYWORD, urlList);
			}
		}
		if (apps != null) {
			appLists.addAll(apps);
		}
	}

	private class SearchEditorListener implements
			android.widget.TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Masking with 0xFF keeps only the action bits (EditorInfo.IME_MASK_ACTION), so IME
			// option flags in the upper bits don't hide the search action.
			if ((actionId & 0xFF) == EditorInfo.IME_ACTION_SEARCH) {
				View parent = getView();
				if (parent != null) {
					EditText et = (EditText) parent
							.findViewById(R.Ids.searchInput);
					setKeyword(et.getText().toString());
					DialogActivity dl = (DialogActivity) getActivity();
					if (dl != null && dl.isActive()) {
						GASApp app = (GASApp) ((Activity) dl).getApplication();
						app.trackEvent(
								"User Exp. Category",
								"Search by keyword Action",
								et.getText().toString());
					}
					// The action is consumed only when the fragment view exists; otherwise false
					// lets the default editor handling run.
					return true;
				}
			}

			return false;
		}
	}

	@Override
	protected void bindViews(View view) {
		ListView lv = (ListView) view.findViewById(R.Ids.searchResultList);
		lv.setOnItemClickListener(new AppItemClickListener());
		EditText et = (EditText) view.findViewById(R.Ids.searchInput);
		et.setOnEditorActionListener(new SearchEditorListener());
		if (!TextUtils.isEmpty(keyword)) {
			et.setText(keyword);
		}
	}

	@Override
	protected void restoreState(Bundle state) {
		super.restoreState(state);
		if (state != null) {
			keyword = state.getString("STATE_SEARCH_VALUE");
		}
	}

	public void setKeyword(String key) {
		// A null or unchanged keyword is ignored, so pressing search again on the same text
		// doesn't reload.
		if (key != null && !key.equals(keyword)) {
			keyword = key;
			clearData();
			requestAppList();
		}
	}
}
