/*
 * Builds the about screen, which shows a version line and a button that opens the info page
 * through MainActivity. The pause, resume and create overrides only pass through to BaseScreen.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import app.list.AppHelper;
import app.prefs.PrefStore;

public class AboutFragment extends BaseScreen {
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The version line is built as the version label, a colon, the device tag that AppHelper
        // formats with the deviceTagFormat string, and the stored fcm_devId preference in
        // parentheses, giving text shaped like "<label>: <tag> (<id>)".
        View view = inflater.inflate(R.Layouts.aboutScreen, viewGroup, false);
        ((TextView)view.findViewById(R.Ids.versionText)).setText(getString(R.Strings.versionLabel) + ": " + AppHelper.buildDeviceTag(getActivity(), getString(R.Strings.deviceTagFormat)) + " (" + PrefStore.getStringSafe(PrefStore.getConfigPrefs(getActivity()), "fcm_devId") + ")");
        ((Button)view.findViewById(R.Ids.infoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment has left its activity, so getActivity may
                // return null. Nothing happens then, or while MainActivity reports itself
                // inactive.
                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity != null && mainActivity.isActive()) {
                    mainActivity.showInfoPage();
                }
            }
        });

        return view;
    }

    @Override
    protected String getScreenName() {
        return "About Screen";
    }
}
