/*
 * Drives the home screen: two horizontally scrolling rows of apps, one from the new page and one
 * from the recommended page, plus Show All and tab buttons that switch MainActivity to other
 * fragments. listData holds exactly two ArrayList<AppInfo> entries, read back at indices given by
 * integer resources. Each row draws its icons through its own BitmapCacheLoader, created in
 * onCreate and destroyed in onDestroy. Touch listeners let the horizontal rows scroll inside the
 * vertical ScrollView, and each row's horizontal position is saved with the instance state and
 * reapplied after the row is repopulated.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.image.loader.BitmapCacheLoader;
import globals.AppGlobals;
import dialog.DialogManager;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import registration.IntentHelper;
import hk.gov.solvalia.gas.ui.widgets.GasHorizontalScrollView;
import hk.gov.solvalia.gas.ui.widgets.HomeAppsContainer;

import java.util.ArrayList;

/**
 * <p>A fragment representing the Apps home screen of the GAS Android application.</p>
 * <p>It shows a layout with a list for newly added apps and another list for hot picks, along with a tab controller.</p>
 * 
 */
public class HomeAppsFragment extends GasSimpleListFragment {

	/**
	 * Scroll offsets of the horizontal scroll views in the lists of the 2 containers
	 */
	private int newScrollOffset = 0, hotScrollOffset = 0;
	
	public HomeAppsFragment() {
		super(R.layout.fragment_home_apps);
	}
	
	/**
	 * Index 0 serves the new-apps row and index 1 the hot row. The array is null before onCreate
	 * and after onDestroy.
	 */
	private BitmapCacheLoader icms[] = null;
	
	@Override
	public void onDestroy() {
		// The base onDestroy releases the list data and cancels the detail lookup before the
		// loaders are shut down.
		super.onDestroy();
		
		releaseCacheManager();
	}
	
	private void releaseCacheManager() {
		
		if (icms != null) {
			
			for (BitmapCacheLoader icm : icms) {
				
				if (icm != null) {
					
					icm.onDestroy();
				}
			}
			
			// Nulling the array makes a second release a no-op.
			icms = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// super.onCreate runs the overridden restoreInstanceState first, so the layout id and
		// scroll offsets are back before the loaders are built.
		initImageCacheManager();
	}
	
	private void initImageCacheManager() {
		
		icms = new BitmapCacheLoader[2];
		
		FragmentActivity activity = getActivity();
		
		for(int i=0; i<icms.length; i++) {
			
			// The cast requires the host activity to be a DialogActivity. Both loaders get
			// identical settings and the same placeholder icon.
			icms[i] = new BitmapCacheLoader(
					(DialogActivity) activity, 
					AppGlobals.logger, 
					IntentHelper.getMaxQueueSize(activity), 
					Constants.MAX_BACKOFF_GIVE_UP,
					Constants.MAX_IMAGE_RETRY, 
					Constants.IMAGE_OVERQUEUE_SLEEP_TIME, 
					7200000L,
					true, 
					R.drawable.default_app_icon);
		}
	}
	
	@Override
	protected void initViews(View view) {
		
		HomeAppsContainer newContainer = (HomeAppsContainer) view.findViewById(R.id.container_home_apps_new);
		// The tag values passed here are the same integers used as indices into listData and
		// compared in OnShowAllClickListener.
		newContainer.setButtonShowAllOnClickListener(new OnShowAllClickListener(getResources().getInteger(R.integer.home_apps_container_tag_new)));
		
		HomeAppsContainer hotContainer = (HomeAppsContainer) view.findViewById(R.id.container_home_apps_hot);
		hotContainer.setButtonShowAllOnClickListener(new OnShowAllClickListener(getResources().getInteger(R.integer.home_apps_container_tag_hot)));
		
		ScrollView parentScrollView = (ScrollView) view.findViewById(R.id.scroll_home);
		
		GasHorizontalScrollView scrollViewNew = (GasHorizontalScrollView) newContainer.findViewById(R.id.scroll_home_apps);
		initChildScrollView(parentScrollView, scrollViewNew);
		
		GasHorizontalScrollView scrollViewHot = (GasHorizontalScrollView) hotContainer.findViewById(R.id.scroll_home_apps);
		initChildScrollView(parentScrollView, scrollViewHot);
		
		GasHorizontalScrollView tabScrollView = (GasHorizontalScrollView) view.findViewById(R.id.scr_home_apps_tab);
		initChildScrollView(parentScrollView, tabScrollView);
		
		// The tab strip may be missing from the layout; in that case the parent listener resets
		// only the two app rows.
		GasHorizontalScrollView childScrollViews[] = (tabScrollView == null) ? 
					new GasHorizontalScrollView[] {scrollViewNew, scrollViewHot} : 
					new GasHorizontalScrollView[] {scrollViewNew, scrollViewHot, tabScrollView};
		
		parentScrollView.setOnTouchListener(new OnParentScrollViewTouchListener(childScrollViews));
		
		// These numbers are fragment positions handed to MainActivity.showFragment, following on
		// from the Show All targets 2 and 3.
		view.findViewById(R.id.fl_home_apps_category).setOnClickListener(new OnTabButtonClickListener(4));
		view.findViewById(R.id.fl_home_apps_keyword).setOnClickListener(new OnTabButtonClickListener(5));
		view.findViewById(R.id.fl_home_apps_department).setOnClickListener(new OnTabButtonClickListener(6));
		view.findViewById(R.id.fl_home_apps_language).setOnClickListener(new OnTabButtonClickListener(7));
	}

	/**
	 * Skipped unless both views exist. The child keeps a reference to the vertical parent and, on
	 * each touch, stops the parent from taking over the gesture.
	 */
	private void initChildScrollView(ScrollView parentScrollView, GasHorizontalScrollView childScrollView) {
		if (parentScrollView != null && childScrollView != null) {
			childScrollView.setParentScrollView(parentScrollView);
			childScrollView.setOnTouchListener(new OnChildScrollViewTouchListener());
		}
	}

	@Override
	protected boolean isListDataLoaded() {
		
		ArrayList<AppInfo> newApps = null, hotApps = null;
		
		if (listData != null && listData.size() == 2) {
			
			newApps = (ArrayList<AppInfo>) listData.get(getResources().getInteger(R.integer.home_apps_container_tag_new));
			hotApps = (ArrayList<AppInfo>) listData.get(getResources().getInteger(R.integer.home_apps_container_tag_hot));
		}
		
		// True only with exactly two non-null lists and at least one app between them. For
		// example, an empty new list with 3 hot apps counts as loaded, while two empty lists do
		// not, which triggers a reload on resume and the retry alert in refreshViews.
		return listData != null && listData.size() == 2 && newApps != null && hotApps != null && (newApps.size() > 0 || hotApps.size() > 0);
	}
	
	@Override
	protected void getListData() {
		
		// releaseListData always leaves listData null, so the check below always builds a fresh
		// list.
		releaseListData();
		
		if (listData == null) {
			listData = new ArrayList<Object>();
		}
		
		AppsOpenHelper aoh = AppsOpenHelper.getInstance(getActivity());
		
		ArrayList<AppInfo> newApps = aoh.getAppInfoList(Constants.PAGE_IND_NEW, null);
		ArrayList<AppInfo> hotApps = aoh.getAppInfoList(Constants.PAGE_IND_RECOMMEND, null);
		
		// New apps are added first and hot apps second. This order must match the values of
		// home_apps_container_tag_new and home_apps_container_tag_hot that are used to read them
		// back.
		listData.add(newApps);
		listData.add(hotApps);
	}

	@Override
	protected void refreshViews() {
		
		View view = getView();
		
		HomeAppsContainer newContainer = (HomeAppsContainer) view.findViewById(R.id.container_home_apps_new);
		// Both rows are emptied before refilling, so a second refresh does not append duplicates.
		newContainer.clearApps();
		
		HomeAppsContainer hotContainer = (HomeAppsContainer) view.findViewById(R.id.container_home_apps_hot);
		hotContainer.clearApps();
		
		if (listData != null && listData.size() == 2) {
			
			ArrayList<AppInfo> newApps = (ArrayList<AppInfo>) listData.get(getResources().getInteger(R.integer.home_apps_container_tag_new));
			ArrayList<AppInfo> hotApps = (ArrayList<AppInfo>) listData.get(getResources().getInteger(R.integer.home_apps_container_tag_hot));
			
			populateContainer(
					icms[0], 
					newContainer, 
					newApps, 
					newScrollOffset);
			
			populateContainer(
					icms[1], 
					hotContainer, 
					hotApps, 
					hotScrollOffset);
		}
		
		// When neither row has apps, an alert offers Cancel, which only closes it, and Retry,
		// which reloads.
		if (!isListDataLoaded()) {
			
			DialogManager dm = ((DialogActivity) getActivity()).getDialogManager();
			
			dm.showAlertResNoItems(
					0, 
					R.string.server_not_available, 
					android.R.string.cancel, 
					dm.wrapClickListener(null), 
					0, 
					null, 
					R.string.retry, 
					dm.wrapClickListener(new OnRetryButtonClickListener()), 
					dm.wrapKeyListener(null), 
					true);
		}
	}
	
	private void populateContainer(BitmapCacheLoader icm, HomeAppsContainer container, ArrayList<AppInfo> appInfoList, int scrollOffset) {
		
		// A null list leaves the row empty and its saved scroll offset unapplied.
		if (appInfoList != null) {
			
			for(AppInfo app : appInfoList) {
				
				// Each entry gets its own listener, which opens details for the AppInfo found in
				// the clicked view's tag.
				container.addAppView(
						icm, 
						app,
						new OnAppEntryClickedListener()
				);
			}
			
			container.invalidate();
			
			setScrollX(container, scrollOffset);
		}
	}
	
	@Override
	protected void releaseListData() {
		
		if (listData != null) {
			
			int size = listData.size();
			
			for(int i=0; i<size; i++) {
				
				// Every entry is cast to a list, matching the two lists added in getListData.
				ArrayList<AppInfo> appList = (ArrayList<AppInfo>) listData.get(i);
				
				if (appList != null) {
					
					appList.clear();
				}
			}
			
			listData.clear();
			// Setting the list to null makes isListDataLoaded false, so the next
			// triggerAppListLoaderTask call loads again.
			listData = null;
		}
	}
	
	private void setScrollX(HomeAppsContainer container, final int offset) {

		if (container != null) {
			
			final GasHorizontalScrollView scroll = (GasHorizontalScrollView) container.findViewById(R.id.scroll_home_apps);
			
			if (scroll != null) {
				
				// Posted so the scroll runs after the current UI pass, once the freshly added app
				// views give the row its width.
				scroll.post(new Runnable() {
					@Override
					public void run() {
						scroll.scrollTo(offset, 0);
					}
				});
			}
		}
	}
	
	/**
	 * Despite the parameter name, callers pass a container view id. Any missing view yields 0.
	 */
	private int getScrollOffset(int containerTag) {
		
		View view = getView();
		if (view != null) {
			
			HomeAppsContainer container = (HomeAppsContainer) view.findViewById(containerTag);
			
			if (container != null) {
				
				GasHorizontalScrollView scroll = (GasHorizontalScrollView) container.findViewById(R.id.scroll_home_apps);
				
				if (scroll != null) {
					
					return scroll.getScrollX();
				}
			}
		}
		
		return 0;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Live positions are copied into the fields first, so a later refreshViews on this same
		// instance reapplies them too.
		newScrollOffset = getScrollOffset(R.id.container_home_apps_new);
		hotScrollOffset = getScrollOffset(R.id.container_home_apps_hot);
		
		int[] scrollOffsets = new int[2];
		
		scrollOffsets[0] = newScrollOffset;
		scrollOffsets[1] = hotScrollOffset;
		
		// Stored as [new, hot]; restoreInstanceState only accepts an array of exactly this length.
		outState.putIntArray(STATE_SCROLL_OFFSET, scrollOffsets);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		
		super.restoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			
			int[] scrollOffsets = savedInstanceState.getIntArray(STATE_SCROLL_OFFSET);
			
			if (scrollOffsets != null && scrollOffsets.length == 2) {
				
				newScrollOffset = scrollOffsets[0];
				hotScrollOffset = scrollOffsets[1];
			}
		}
	}
	
	@Override
	protected String getScreenName() {
		return "Home Screen";
	}
	
	/**
	 * This {@link android.view.View.OnTouchListener} is used on the nested horizontal scroll views.
	 * It asks the parent not to intercept the touch events, so the parent scroll view
	 * does not take over the horizontal scrolling of the child.
	 * 
	 */
	private class OnChildScrollViewTouchListener implements View.OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if (v != null && v.getParent() != null) {
				// requestDisallowInterceptTouchEvent travels up the parent chain, so the enclosing
				// ScrollView stops intercepting this gesture. Returning false lets the child still
				// handle it.
				v.getParent().requestDisallowInterceptTouchEvent(true);
			}
			
			return false;
		}
	}
	
	/**
	 * This {@link android.view.View.OnTouchListener} is used on the {@link android.widget.ScrollView} that contains 2 list containers and the tab bar. 
	 * It restores the disallow setting of the parents of the child horizontal scroll views to {@code false}.
	 * 
	 */
	private class OnParentScrollViewTouchListener implements View.OnTouchListener {
		
		private GasHorizontalScrollView childScrollViews[] = null;
		
		OnParentScrollViewTouchListener(GasHorizontalScrollView childScrollViews[]) {
			this.childScrollViews = childScrollViews;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Clears the disallow flag that the child listener set, so later vertical drags reach
			// the ScrollView again. Returning false keeps the ScrollView's normal handling.
			// Nothing is reset while the activity is inactive.
			DialogActivity activity = (DialogActivity) getActivity();
			
			if (activity != null && activity.isActive()) {
				
				if (childScrollViews != null && childScrollViews.length > 0) {
					
					for(GasHorizontalScrollView view : childScrollViews) {
						if (view != null && view.getParent() != null) {
							view.getParent().requestDisallowInterceptTouchEvent(false);
						}
					}
				}
			}
			
			return false;
		}
	}
	
	private class OnTabButtonClickListener implements View.OnClickListener {
		
		private int offset = -1;
		
		public OnTabButtonClickListener(int offset) {
			
			this.offset = offset;
		}
		
		@Override
		public void onClick(View v) {
			
			MainActivity activity = (MainActivity) getActivity();
			
			if (activity != null && activity.isActive()) {
				
				activity.showFragment(offset);
			}
		}
	}
	
	/**
	 * Show all apps. containers switch to related fragments.
	 *
	 */
	private class OnShowAllClickListener implements View.OnClickListener {
		
		private int offset = -1;
		
		public OnShowAllClickListener(int offset) {
			
			this.offset = offset;
		}
		
		@Override
		public void onClick(View v) {
			
			MainActivity activity = (MainActivity) getActivity();
			
			if (activity != null && activity.isActive()) {
				
				// The new-apps tag opens fragment 2; every other tag, including hot, opens
				// fragment 3.
				if (offset == getResources().getInteger(R.integer.home_apps_container_tag_new)) {
					
					activity.showFragment(2);
					
				} else {
					
					activity.showFragment(3);
				}
			}
		}
	}
	
	/**
	 * If data is empty / cannot be loaded, a retry will be triggered when clicking on the retry button.
	 *
	 */
	private class OnRetryButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// reset queryTs
			AppConfigData.setTimestamp(AppConfigData.getSharedPreferences(getActivity()), "queryTs", 0L);
			// Dropping the data makes the loaded check fail, so triggerAppListLoaderTask starts a
			// new load at once.
			releaseListData();
			triggerAppListLoaderTask();
		}
	}
}
