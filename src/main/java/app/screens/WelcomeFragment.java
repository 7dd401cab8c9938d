/*
 * Shows the welcome layout during the splash flow, and its next button hands control to the splash
 * activity's next step.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;

public class WelcomeFragment extends BaseScreen {

	@Override
	protected String getScreenName() {
		return null;
	}

	class NextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SplashActivity dl = (SplashActivity) getActivity();
			// A detached or inactive activity ignores the tap, so a late click after teardown
			// doesn't start the next activity.
			if (dl != null && dl.isActive()) {
				dl.startNextActivity();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View o = layoutInflater.inflate(R.Layouts.fragmentWelcome, parent, false);
		o.findViewById(R.Ids.nextButton).setOnClickListener(new NextClickListener());
		return o;
	}

}
