/*
 * Shows a list of three languages, highlights the one stored under "setting_lang", and applies a
 * newly tapped language. When notifications are being received, the new language is first sent to
 * the server in a background task; otherwise local query state is cleared directly. In both paths
 * the language is then stored and the main activity restarted. The list row index and the
 * LANG_VALUES index always match, and getLanguagePosition maps a stored value back to its row. The
 * updateServerTask field holds at most one server update, which is cancelled when a new one starts
 * or the fragment is destroyed.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import globals.AppGlobals;
import dialog.DialogManager;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.core.utils.GasUtils;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import hk.gov.solvalia.gas.ui.utils.OgcmsClientResponseHandler;
import app.rest.DefaultOptions;
import app.rest.RestException;

import java.util.Locale;

public class SettingLanguageFragment extends GasFragment {
	/**
	 * List row i maps to LANG_VALUES[i] ("en", "zh_TW", "zh_CN"), so R.array.languages must
	 * list the languages in this same order.
	 */
	private static final String[] LANG_VALUES = new String[] { Locale.ENGLISH.toString(), Locale.TRADITIONAL_CHINESE.toString(), Locale.SIMPLIFIED_CHINESE.toString()};
	
	/**
	 * The in-flight server update, or null; set in onLanguageChange and cleared by
	 * stopUpdateServerTask.
	 */
	private ServerLanguageUpdateTask updateServerTask;
	/**
	 * Created once in initLanguageList and attached again on every refresh, so each rebuilt list
	 * shares the same listener.
	 */
	private LanguageListOnItemClickListener listListener;
	
	public SettingLanguageFragment() {
		super();
		
		this.updateServerTask = null;
		this.listListener = null;
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        restoreInstanceState(savedInstanceState); 
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup  container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_language, container, false);
        
        initLanguageList(rootView);
        
        return rootView;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Cancelling here means onPostExecute does not run for a fragment that is gone, because a
    	// cancelled AsyncTask calls onCancelled instead.
    	this.stopUpdateServerTask();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    private void initLanguageList(View rootView) {
    	this.listListener = new LanguageListOnItemClickListener();
    	
    	refreshLanguageList(rootView);
    }
    
    /**
     * Builds a new adapter each time and does nothing when rootView is null. It is also called
     * after a failed server update, which moves the highlight back to the stored language.
     */
    void refreshLanguageList(View rootView) {
    	if(null != rootView) {
    		ListView lstLanguageSetting = (ListView)rootView.findViewById(R.id.list);
    		String[] langStrings = getActivity().getResources().getStringArray(R.array.languages);
    		lstLanguageSetting.setAdapter(null);
    		lstLanguageSetting.setOnItemClickListener(null);
    		
    		LanguageListAdapter listAdapt = new LanguageListAdapter(getActivity(), R.layout.item_list_setting_language, R.id.text, langStrings);
    		// The highlight comes from the stored preference, not from the last tap, so it only
    		// moves once a language has been saved. A missing or unknown value highlights row 0.
    		listAdapt.setSelectedPosition(SettingLanguageFragment.getLanguagePosition(AppConfigData.getData(AppConfigData.getSharedPreferences(getActivity()), "setting_lang")));
    		lstLanguageSetting.setAdapter(listAdapt);
    		
    		lstLanguageSetting.setOnItemClickListener(this.listListener);
    		lstLanguageSetting.invalidate();
    	}
    }
    
    private void restoreInstanceState(Bundle savedInstanceState) {
    }
    
    /**
     * Linear search that returns the matching index, or 0 for null or any value not in
     * LANG_VALUES. For example, "zh_CN" gives 2 and "fr" gives 0.
     */
    private static int getLanguagePosition(String language) {
    	for (int i = 0; i < SettingLanguageFragment.LANG_VALUES.length; ++ i) {
    		if (SettingLanguageFragment.LANG_VALUES[i].equals(language)) {
    			return i;
    		}
    	}
    	
		return 0;
    }
    
    private class LanguageListOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MainActivity activity = (MainActivity)getActivity();
			
			if (null != activity && activity.isActive()) {
				// Header rows shift the list positions; with one header view, tapping position 2
				// gives index 1, which is zh_TW.
				int selectedIndex = position - ((ListView)parent).getHeaderViewsCount();
				
	    		// Taps on header rows give a negative index and are ignored here.
	    		if (selectedIndex >= 0 && selectedIndex < parent.getCount()) {
	    			String language = SettingLanguageFragment.LANG_VALUES[selectedIndex];
	    			String userAction = null;
	    			
	    			// Each LANG_VALUES entry matches exactly one of these branches, so userAction
	    			// is always set before tracking.
	    			if (Locale.ENGLISH.toString().equals(language)) {
	    				userAction = "Change Language to English";
	    			}else if (Locale.TRADITIONAL_CHINESE.toString().equals(language)) {
	    				userAction = "Change Language to Traditional Chinese";
	    			}else if (Locale.SIMPLIFIED_CHINESE.toString().equals(language)) {
	    				userAction = "Change Language to Simplified Chinese";
	    			}
	    			
	    			((GASApp) activity.getApplication()).trackEvent("User Exp. Category", "Language Action", userAction);
	    			String oldLanguage = AppConfigData.getData(AppConfigData.getSharedPreferences(getActivity()), "setting_lang");
	    			// A tap on the language already stored does nothing, and so does any tap while
	    			// no language is stored, because oldLanguage is null.
	    			if(null != oldLanguage && !oldLanguage.equals(language))	onLanguageChange(language);
	    		}
	    	}
		}
    }

    /**
     * Paints the row at selectedPosition with a dark blue background and white text, and every
     * other row white with black text.
     */
    private class LanguageListAdapter extends ArrayAdapter<String> {
    	private int selectedPosition;
    	
    	public LanguageListAdapter(Context context, int layout, int textViewResourceId, String[] data) {
			super(context, layout, textViewResourceId, data);
			this.selectedPosition = 0;
		}
    	
    	public void setSelectedPosition(int position) {
    		this.selectedPosition = position;
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= 0 && position < getCount()) {
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				View row = convertView;
				if (convertView == null) {
					row = inflater.inflate(R.layout.item_list_setting_language, parent, false);
				}
				TextView txtLanguage = (TextView)row.findViewById(R.id.text);
				txtLanguage.setText(getItem(position));
				// Both colours are set on every call because convertView may be a recycled row
				// that was highlighted before.
				if (position == this.selectedPosition) {
					txtLanguage.setBackgroundColor(getResources().getColor(R.color.blue_dark_alpha, getActivity().getTheme()));
					txtLanguage.setTextColor(getResources().getColor(android.R.color.white, getActivity().getTheme()));
				} else {
					txtLanguage.setBackgroundColor(getResources().getColor(android.R.color.white, getActivity().getTheme()));
					txtLanguage.setTextColor(getResources().getColor(android.R.color.black, getActivity().getTheme()));
				}
				
				return row;
			}
			
			// Positions outside the data fall back to ArrayAdapter's default row.
			return super.getView(position, convertView, parent);
		}
    }
    
    /**
     * Does nothing when no task is held; otherwise it interrupts the task and drops the reference.
     */
    private void stopUpdateServerTask() {
    	if (null != this.updateServerTask) {
    		this.updateServerTask.cancel(true);
    		this.updateServerTask = null;
    	}
    }
    
    /**
     * Sends the requested language to the server. The result is applied in onPostExecute using
     * value; errorMsg keeps a RestException message for the debug log.
     */
    private class ServerLanguageUpdateTask extends AsyncTask<String, Void, Boolean> {
    	private String value;
    	private int status;
    	private String errorMsg;
    	
    	public ServerLanguageUpdateTask() {
			super();
			
			this.value = null;
			// Status stays 200 unless a RestException replaces it. A generic failure therefore
			// returns false with status 200.
			this.status = 200;
			this.errorMsg = null;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			MainActivity activity = (MainActivity) SettingLanguageFragment.this.getActivity();
			boolean update = false;
			
			try {
				this.value = params[0];
				final SharedPreferences sharedPref = AppConfigData.getSharedPreferences(activity);
				// The locale string, such as "zh_TW", is converted by GasUtils to the server's
				// form; the key and device id are read from preferences.
				update = DefaultOptions.updateDevice(AppGlobals.logger, activity, AppConfigData.getData(sharedPref, "private-key"), "GAS0001", AppConfigData.getData(sharedPref, "fcm_devId"), null, GasUtils.mapLocaleLangToServerString(this.value), null, null, null, "f", SettingLanguageFragment.this.getString(R.string.version_num));

	            // On success the "queryTs" timestamp is reset to 0 and the local database
	            // truncated, the same clearing that onLanguageChange does when notifications are
	            // off.
	            if (update) {
	                AppConfigData.setTimestamp(sharedPref, "queryTs", 0);
		            AppsOpenHelper.getInstance(activity).truncate();
	            }
			}catch (RestException e) {
				AppGlobals.logger.log(Log.ERROR, ServerLanguageUpdateTask.class, "Rest Exception: " + e.statusCode, e);
				this.status = e.statusCode;
				this.errorMsg = e.getMessage();
			}catch (Exception e) {
				AppGlobals.logger.log(Log.ERROR, ServerLanguageUpdateTask.class, "Failed to update locale to server", e);
			}
			
			return update;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			AppGlobals.logger.debug(ServerLanguageUpdateTask.class, "ServerLanguageUpdateTask.onPostExecute [" + this.value + "] = " + result + " : " + this.errorMsg);
			DialogActivity gasActivity = (DialogActivity) SettingLanguageFragment.this.getActivity();
			
			if (null != gasActivity && gasActivity.isActive()) {
				DialogManager dialogManager = gasActivity.getDialogManager();
				
				if (null != dialogManager) {
					dialogManager.dismissProgressDialog();
				}
			}
			
			// Success stores the language and restarts. Failure leaves the preference unchanged
			// and rebuilds the list so the highlight returns to the old row.
			if (result) {
				SettingLanguageFragment.this.postUpdateServerTask(this.value);
			}else {
				SettingLanguageFragment.this.refreshLanguageList(SettingLanguageFragment.this.getView());
			}
			
			// Runs for every outcome; a failure that is not a RestException still reports status
			// 200.
			OgcmsClientResponseHandler.handleOgcmsClientResponse(gasActivity, this.status);
		}
    }
    
    /**
     * Entry point for a changed language. With notifications on, the server must accept the change
     * before it is applied, and the progress dialog shown here is closed in onPostExecute. With
     * notifications off, the change is applied at once.
     */
    void onLanguageChange(String language) {
    	DialogActivity gasActivity = (DialogActivity) getActivity();
    	if (null != gasActivity && gasActivity.isActive()) {
    		SharedPreferences sharedPref = AppConfigData.getSharedPreferences((Activity) gasActivity);
    		if (AppConfigData.isReceiving(sharedPref)) {
    			gasActivity.getDialogManager().showProgressDialogRes(R.string.loading);
    			// Any earlier update is cancelled first, so only the latest tapped language can be
    			// applied.
    			this.stopUpdateServerTask();
        		this.updateServerTask = new ServerLanguageUpdateTask();
        		this.updateServerTask.execute(language);
        	}else {
        		AppConfigData.setTimestamp(sharedPref, "queryTs", 0);
	            AppsOpenHelper.getInstance((Context) gasActivity).truncate();
        		this.postUpdateServerTask(language);
        	}
    	}
    }

    /**
     * The language is saved before the restart, so the restarted activity already finds the new
     * value in preferences.
     */
    void postUpdateServerTask(String language) {
    	AppConfigData.updateLang(AppConfigData.getSharedPreferences(getActivity()), language);
    	this.restartActivity();
    }
    
    private void restartActivity() {
    	MainActivity activity = (MainActivity)getActivity();
		
		// If the activity is inactive, the language stays saved but no restart takes place.
		if (null != activity && activity.isActive()) {
			activity.restartWithFragment(7);
		}
    }

	@Override
	protected String getScreenName() {
		return "Language Screen";
	}
}
