/*
 * Shows a notification on/off checkbox whose initial state comes from the stored receiving flag. A
 * user toggle with no stored FCM device id either starts a token task with a dismiss timer
 * (turning on) or writes "F" to "setting_android_cat" (turning off). With a device id, the toggle
 * starts the activity's update task, whose result returns through ServeyCategoryCallBack.
 * handleTimerElapsed and handleBroadcast close the progress dialog and, on failure, set the box
 * back to off. updateCheckBox changes the box without firing the listener.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import dialog.DialogManager;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import app.task.RegisterTask;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import hk.gov.solvalia.gas.ui.utils.GCMRegistrationIntentHandler;
import hk.gov.solvalia.gas.ui.utils.OgcmsClientResponseHandler;

public class SettingNotificationFragment extends GasFragment {
	private CheckBoxOnCheckedChangeListener listener;	
	
	public SettingNotificationFragment() {
		super();
		
		this.listener = null;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created before onCreateView so that both the checkbox and updateCheckBox attach the same
        // instance.
        listener = new CheckBoxOnCheckedChangeListener();
    }
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup  container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_notification, container, false);
        
        final boolean status = AppConfigData.isReceiving(AppConfigData.getSharedPreferences(getActivity()));
        updateCheckBox(rootView, status);
        final CheckBox checkBox = (CheckBox)rootView.findViewById(R.id.notifyToggle);
        checkBox.setOnCheckedChangeListener(listener);
        
        TextView settingName = (TextView)rootView.findViewById(R.id.lblNotifyDesc);
        // Tapping the description label toggles the box, which fires the listener just like a tap
        // on the box itself.
        settingName.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            } });
        return rootView;
    }

	
	/**
	 * Posted to the view's queue so the change runs after the current event. The listener is
	 * detached around setChecked, so a change made in code does not start another request or
	 * tracking event.
	 */
	private void updateCheckBox(View rootView, boolean status) {
		final CheckBox checkBox = (CheckBox)rootView.findViewById(R.id.notifyToggle);
		checkBox.post(new Runnable() {
 			@Override
 			public void run() {
 				checkBox.setOnCheckedChangeListener(null);
 				checkBox.setChecked(status);
 				checkBox.setOnCheckedChangeListener(listener);
 			}
 		});
	}
	
	@Override
    public void onResume() {
		super.onResume();
    }
	
	@Override
    public void onPause() {
		super.onPause();
    }
	
	private class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			MainActivity activity = (MainActivity)getActivity();
			
			if (null != activity && activity.isActive()) {
				if (TextUtils.isEmpty(AppConfigData.getData(AppConfigData.getSharedPreferences(getActivity()), "fcm_devId"))) {
					// With no device id, turning on starts a registration-side task with a timer;
					// turning off only stores "F" and contacts no server.
					if (isChecked) {
						DialogManager dialogManager = activity.getDialogManager();

						if (null != dialogManager) {
							dialogManager.showProgressDialogRes(R.string.loading);
							activity.startDismissTimer();
							(new GCMRegistrationIntentHandler.ProcessTokenUnregisterTask(activity)).execute();
						}
					}
					else {
						final SharedPreferences sharedPref = AppConfigData.getSharedPreferences(activity);
						AppConfigData.setData(sharedPref, "setting_android_cat", "F");
					}
				}else {
					DialogManager dialogManager = activity.getDialogManager();
					if (null != dialogManager) {
						dialogManager.showProgressDialogRes(R.string.loading);
						activity.startUpdateTask(isChecked, new ServeyCategoryCallBack());
					}
				}

				// Tracked for every toggle while the activity is active, before the outcome of any
				// request is known.
				final String userAction = isChecked ? "Turn on Notification" : "Turn off Notification";
				
				((GASApp) activity.getApplication()).trackEvent("User Exp. Category", "Notification Action", userAction);
			}
		}
	}

	private class ServeyCategoryCallBack implements RegisterTask.ResultListener {
		@Override
		public void onResult(String category, int status, String errMsg) {
			MainActivity activity = (MainActivity)getActivity();
			
			if (null != activity && activity.isActive()) {
				DialogManager dialogManager = activity.getDialogManager();
				if (null != dialogManager) {
					dialogManager.dismissProgressDialog();
				}
				
				// Only failures touch the box. A "T" category sets it unchecked and any other
				// value, including null, sets it checked.
				if (status != 200) {
					View rootView = getView();
					if (null != rootView) {
						updateCheckBox(rootView, !"T".equals(category));
					}
					
					OgcmsClientResponseHandler.handleOgcmsClientResponse(activity, status);
				}
			}
		}

	}
	
	/**
	 * Called when the dismiss timer runs out: closes the progress dialog, sets the box to off and
	 * shows a server-not-available alert, but only if a dialog manager exists.
	 */
	public void handleTimerElapsed() {
		MainActivity gasActivity = (MainActivity)getActivity();
		if (null != gasActivity && gasActivity.isActive()) {
			DialogManager dialogManager = gasActivity.getDialogManager();
			
			if (null != dialogManager) {
				dialogManager.dismissProgressDialog();
				
				View rootView = getView();
				if (null != rootView) {
					updateCheckBox(rootView, false);
				}
				
				dialogManager.showAlertResNoItems(0, R.string.server_not_available, android.R.string.ok, dialogManager.wrapClickListener(null), 0, null, 0, null, dialogManager.wrapKeyListener(null), true);
			}
		}
	}
	
	/**
	 * A non-empty statusMsg is treated as a failure that sets the box to off and shows the
	 * message; a null or empty message only closes the dialog.
	 */
	public void handleBroadcast(String statusMsg) {
		MainActivity activity = (MainActivity) getActivity();
        DialogManager dialogManager = activity.getDialogManager();
        
        if (null != dialogManager) {
        	dialogManager.dismissProgressDialog();
        }
        
        if (!TextUtils.isEmpty(statusMsg)) {
        	View rootView = getView();
			if (null != rootView) {
				updateCheckBox(rootView, false);
			}
			
			if (null != dialogManager)
				dialogManager.showAlert(null, statusMsg, android.R.string.ok, dialogManager.wrapClickListener(null), 0, null, 0, null, dialogManager.wrapKeyListener(null), false);
        }
	}

	@Override
	protected String getScreenName() {
		return "Notifications Screen";
	}
}
