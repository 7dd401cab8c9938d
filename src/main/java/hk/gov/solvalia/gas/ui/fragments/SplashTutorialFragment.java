/*
 * Shows the tutorial layout and, when its proceed button is tapped, asks the hosting
 * SplashActivity to start the next activity.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;

/**
 * Show the splash tutorial and proceed to the next activity on request
 *
 */
public class SplashTutorialFragment extends GasFragment {
	
	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view;
		view = inflater.inflate(R.layout.fragment_splash_tutorial, container, false);
		
		final View v = view.findViewById(R.id.splash_tutorial_btn_proceed);
		// The layout must contain the proceed button, because its view is used here without a null
		// check.
		v.setOnClickListener(new BtnProceedOnClickListener());
		
		return view;
	}
	
	/**
	 * Proceeds only while the host is attached and active, so a tap during teardown does nothing.
	 */
	class BtnProceedOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final SplashActivity activity = (SplashActivity) getActivity();
			
			if (activity!= null) {
				
				if (activity.isActive()) {
					
					activity.startNextActivity();
				}
			}
		}
	}
}
