/*
 * Shows a checkbox for turning notifications on or off and keeps it in step with the result of the
 * server update. Toggling goes through NotificationToggleListener. With a stored device id the
 * activity's update task runs and reports back to NotificationResultCallback. Without one, a
 * checked box starts a device status check and an unchecked box only stores "F" locally. Failures
 * flip the checkbox back through setCheckedSilently, which detaches toggleListener while setting
 * the state so the change is not taken as a new toggle; showError and showDisableDialog also turn
 * the box off this way before showing an alert.
 */
package app.screens;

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
import app.prefs.PrefStore;
import app.task.RegisterTask;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import registration.RegistrationHandler;
import registration.ResponseHandler;

/**
 * Fragment that shows the notifications options Enable or disable.
 */
public class NotificationsFragment extends BaseScreen {

    /**
     * Fires for taps on the box and on the description label, but not for changes made through
     * setCheckedSilently.
     */
    private class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(final CompoundButton checkbox, boolean checked) {
            MainActivity act = (MainActivity)
                NotificationsFragment.this.getActivity();
            
            if (act == null || !act.isActive()) {
                return;
            }

            SharedPreferences prefs = PrefStore.getConfigPreferences(
                NotificationsFragment.this.getActivity());

            final String devId = PrefStore.getString(prefs, "fcm_devId");
            // The branch depends on whether a device id was stored; an empty or missing id counts
            // as none.
            if (!TextUtils.isEmpty(devId)) {
                // fcm device ID found
                DialogManager dialogManager = act.getDialogManager();
                if (dialogManager != null) {
                    dialogManager.showProgressDialogRes(R.string.loading);
                    boolean state = checked;
                    // The wanted state goes to the activity's update task, and its result comes
                    // back through NotificationResultCallback.
                    act.startUpdateTask(
                        state, new NotificationResultCallback());                
                }
                
            } else if (checked){
                // fcm device ID not found : try to re-register
                DialogManager dialogManager =
                    act.getDialogManager();
                
                if (dialogManager != null) {
                    dialogManager.showProgressDialogRes(R.string.loading);
                    // The activity's dismiss timer is started alongside the status task, while the
                    // update path relies on the callback to dismiss the dialog.
                    act.startDismissTimer();
                    RegistrationHandler.DeviceStatusTask task =
                        new RegistrationHandler.DeviceStatusTask(act);
                    task.execute();
                }
            }  else {
                // Turning off without a device id makes no server call; only the stored category
                // is set to "F".
                PrefStore.setString(prefs,
                    "setting_android_cat", "F");
            }
            
            ((GASApp) act.getApplication()).trackEvent("User Exp. Category", "Notification Action", 
                    checked ? "Turn on Notification" : "Turn off Notification");
        }
    }

    private class NotificationResultCallback implements RegisterTask.ResultListener {

        NotificationResultCallback() {
        }

        @Override
        public void onResult(String state, int errorCode, String message) {
            MainActivity act = (MainActivity)
                NotificationsFragment.this.getActivity();
            if (act == null || !act.isActive()) {
                return;
            }
            DialogManager dialogManager = act.getDialogManager();
            if (dialogManager != null) {
                dialogManager.dismissProgressDialog();
            }
            // Only non-200 results need handling, since on success the checkbox already shows the
            // chosen state. The switch is set opposite to the reported state: "T" turns it off and
            // any other value turns it on.
            if (errorCode != 200) {
                View view = NotificationsFragment.this.getView();
                if (view != null) {
                    // change the switch state
                    if ("T".equals(state)) {
                        NotificationsFragment.this.setCheckedSilently(view, false);
                    } else {
                        NotificationsFragment.this.setCheckedSilently(view, true);
                    }
                }
                ResponseHandler.handleResponse(act, errorCode);
            }
        }

    }

    /**
     * The change is posted to the checkbox's message queue, so it happens after the current call
     * returns. Inside the runnable the listener is removed before setChecked and restored after
     * it; otherwise the programmatic change would start another update.
     */
    private void setCheckedSilently(View view, boolean checked) {

        final CheckBox checkbox = (CheckBox)
            view.findViewById(R.id.notifyToggle);
        checkbox.post(new Runnable() {

            @Override
            public void run() {
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(checked);
                checkbox.setOnCheckedChangeListener(toggleListener);
            }

        });

    }

    /**
     * Created in onCreate, before onCreateView first attaches it.
     */
    private NotificationToggleListener toggleListener = null;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getScreenName() {
        return "Notifications Screen";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The progress dialog is always dismissed, but the box is turned off and the alert shown only
     * for a non-empty message.
     */
    public void showError(String message) {

        MainActivity act = (MainActivity)getActivity();
        DialogManager dmgr = act.getDialogManager();
        if (dmgr != null) {
            dmgr.dismissProgressDialog();
        }

        if (!TextUtils.isEmpty(message)) {
            View view = this.getView();
            if (view != null) {
                this.setCheckedSilently(view, false);
            }
            if (dmgr != null) {
                dmgr.showAlert(null, message,
                    android.R.string.ok, dmgr.wrapClickListener(null),
                    0, null, 0, null,
                    dmgr.wrapKeyListener(null), false);
            }
        }
    }
    
    /**
     * Dismisses any progress dialog, unchecks the box silently and shows the disable message, all
     * only while the activity is active.
     */
    public void showDisableDialog() {
        
        // show the dialog
        MainActivity act = (MainActivity)getActivity();
        if (act != null && act.isActive()) {
            DialogManager dmgr = act.getDialogManager();
            if (dmgr != null) {

                dmgr.dismissProgressDialog();

                View view = this.getView();
                if (view != null) {
                    this.setCheckedSilently(view, false);
                }
                dmgr.showAlertResNoItems(0, R.string.dialogNotificationsDisableMessage,
                    android.R.string.ok, dmgr.wrapClickListener(null),
                    0, null, 0, null,
                    dmgr.wrapKeyListener(null), true);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.toggleListener = new NotificationToggleListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        // get the root view
        View view = inflater.inflate(
            R.layout.notificationsScreen, container, false);
        // refresh the switch state
        SharedPreferences prefs = PrefStore.getConfigPreferences(getActivity());
        // The starting state is the registration flag. setCheckedSilently posts its work, so the
        // listener set below is already attached when the post runs, and the runnable reattaches
        // the same toggleListener.
        this.setCheckedSilently(view, PrefStore.isRegistered(prefs));
        final CheckBox checkbox = (CheckBox)view.findViewById(R.id.notifyToggle);
        checkbox.setOnCheckedChangeListener(this.toggleListener);
        
        final TextView txtViewDesc = (TextView) view.findViewById(R.id.lblNotifyDesc);
        txtViewDesc.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This goes through setChecked with the listener attached, so a tap on the label
                // acts exactly like a tap on the box.
                checkbox.setChecked(!checkbox.isChecked());
            }
        });

        return view;
    }

}
