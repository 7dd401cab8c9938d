/*
 * Shows a seek bar for the stored font size scale. The initial value comes from saved state, or
 * from preferences when none was saved, with -1 marking "not yet known". Releasing the bar saves
 * the value and restarts the main activity. onPause copies the current progress so the saved state
 * keeps the position even when the bar was never released.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

public class SettingTextSizeFragment extends GasFragment {
	private static final String STATE_SEEKBAR_VALUE = "STATE_SEEKBAR_VALUE";
	
	/**
	 * -1 means no value yet; initSeekBar then loads it from preferences.
	 */
	private int seekBarValue;
	
	public SettingTextSizeFragment() {
		super();
		
		this.seekBarValue = -1;
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        restoreInstanceState(savedInstanceState); 
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup  container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_textsize, container, false);
        
        initSeekBar(rootView);
        
        return rootView;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	View rootView = getView();
    	if (null != rootView) {
    		SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.fontSizeBar);
    		// Captured here so onSaveInstanceState, which runs after onPause, saves the position
    		// the user left.
    		seekBarValue = seekBar.getProgress();
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(STATE_SEEKBAR_VALUE, seekBarValue);
    }
    
    private void initSeekBar(View rootView) {
    	SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.fontSizeBar);
    	if (seekBarValue < 0) {
    		seekBarValue = AppConfigData.getFontSizeScale(AppConfigData.getSharedPreferences(getActivity()));
    	}
    	seekBar.setProgress(seekBarValue);
    	seekBar.setOnSeekBarChangeListener(new OnTextScaleChangeListener());
    }
    
    private void restoreInstanceState(Bundle savedInstanceState) {
    	if(null != savedInstanceState) {
    		// A bundle without the key gives -1, which makes initSeekBar fall back to the stored
    		// preference.
    		seekBarValue = savedInstanceState.getInt(STATE_SEEKBAR_VALUE, -1);
    	}
    }
    
    private class OnTextScaleChangeListener implements SeekBar.OnSeekBarChangeListener {
    	@Override
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		View rootView = getView();
    		if (null != rootView) {
    			SeekBar tmpSeekBar = (SeekBar) rootView.findViewById(R.id.fontSizeBar);
    			seekBarValue = tmpSeekBar.getProgress();
    			AppConfigData.setFontSizeScale(AppConfigData.getSharedPreferences(rootView.getContext()), seekBarValue);
    		}
    		
    		restartActivity();
    	}
    	
    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	}
    	
    	@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
    }
    
    private void restartActivity() {
    	MainActivity activity = (MainActivity)getActivity();
		
		if (null != activity && activity.isActive()) {
			activity.restartWithFragment(11);
		}
    }
    
	@Override
	protected String getScreenName() {
		return "Text Size Screen";
	}
}
