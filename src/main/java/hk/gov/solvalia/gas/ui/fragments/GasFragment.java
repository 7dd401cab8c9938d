/*
 * Base for the app's fragments: on attach, on create and on every resume it runs
 * GasUtils.initEnvironment with the host activity. On each resume it also reports the subclass's
 * screen name to GASApp unless that name is null. When the view is destroyed it unbinds the view
 * through IntentHelper and requests a garbage collection.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import hk.gov.solvalia.gas.core.utils.GasUtils;
import hk.gov.solvalia.gas.ui.app.GASApp;
import registration.IntentHelper;

public abstract class GasFragment extends Fragment {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // initFragment does nothing while no activity is attached.
        initFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the destroyed view through IntentHelper, then requests a garbage collection.
        IntentHelper.unbindView(getView());
        // Release resources
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        initFragment();
        trackScreen(getScreenName());
    }

    protected void initFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            GasUtils.initEnvironment(activity);
        }
    }

    protected abstract String getScreenName();

    private void trackScreen(String screenName) {
        // Null screen names are not tracked.
        if (screenName != null) {
            Activity activity = getActivity();
            if (activity != null) {
                ((GASApp) activity.getApplication()).trackScreen(screenName);
            }
        }
    }

}
