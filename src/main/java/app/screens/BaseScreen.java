/*
 * Base Fragment for the app's screens. It calls AppHelper.initialize on attach, create and resume,
 * so helper state follows whichever activity currently hosts the fragment. On resume it records
 * the subclass's screen name with GASApp, and a null name skips tracking. On view destruction it
 * unbinds the view through IntentHelper and requests garbage collection.
 */
package app.screens;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import hk.gov.solvalia.gas.ui.app.GASApp;

import registration.IntentHelper;
import app.list.AppHelper;

public abstract class BaseScreen extends Fragment {

	protected abstract String getScreenName();

    private void trackScreenView(String screenName) {
		if (screenName != null) {
			Activity activity = getActivity();
			if (activity != null) {
				GASApp app = (GASApp) activity.getApplication();
				app.trackScreen(screenName);
			}
		}
	}
	
	/**
	 * Skipped when the fragment has no activity.
	 */
	protected void refreshActivityState(){
		FragmentActivity activity = getActivity();
		if(activity != null){
			AppHelper.initialize(activity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshActivityState();
		trackScreenView(getScreenName());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		refreshActivityState();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshActivityState();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    public void onDestroyView(){
		super.onDestroyView();
		// getView is still readable right after super.onDestroyView here, so the old hierarchy can
		// be unbound.
		IntentHelper.unbindView(getView());
		System.gc();
	}
	
}
