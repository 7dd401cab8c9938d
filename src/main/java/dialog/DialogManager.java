/*
 * Declares the dialog operations an activity exposes: alerts with up to three buttons, given as
 * strings or resource ids, a date-settings alert, listener wrappers, a progress dialog and close.
 */
package dialog;

import android.content.DialogInterface;
import android.view.View;

/**
 * Each showAlert pairs every label int with the click listener that follows it. isCancelable
 * and the key listener cover dismissal that does not go through those buttons.
 */
public interface DialogManager {

    void showAlert(String title, String message,
                         int positiveButton, View.OnClickListener handlePositive,
                         int neutralButton, View.OnClickListener handleNeutral,
                         int negativeButton, View.OnClickListener handleNegative,
                         DialogInterface.OnKeyListener onKeyListener, boolean isCancelable);

    /**
     * Takes string resource ids for title and message; IntentHelper passes 0 as the title, and
     * passes 0 with a null listener for each unused button.
     */
    void showAlertResNoItems(int title, int message,
                         int positiveButton, View.OnClickListener handlePositive,
                         int neutralButton, View.OnClickListener handleNeutral,
                         int negativeButton, View.OnClickListener handleNegative,
                         DialogInterface.OnKeyListener onKeyListener, boolean isCancelable);

    void showDateSettingsAlert(View.OnClickListener realTimeClickListener,
                             DialogInterface.OnKeyListener onKeyListener);

    /**
     * IntentHelper wraps null here and in wrapKeyListener to get listeners for buttons that only
     * dismiss the alert.
     */
    View.OnClickListener wrapClickListener(
            final View.OnClickListener callback);

    DialogInterface.OnKeyListener wrapKeyListener(
            final DialogInterface.OnKeyListener callback);

    void showProgressDialogRes(int messageResourceId);

    void dismissProgressDialog();

    void close();
}
