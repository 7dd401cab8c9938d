package hk.gov.solvalia.gas.core.interfaces;

import android.content.DialogInterface;
import android.view.View;

/**
 * Each showAlertDialog pairs every label int with the click listener that follows it. isCancelable
 * and the key listener cover dismissal that does not go through those buttons.
 */
public interface IDialogManager {

    void showAlertDialog(String title, String message,
                         int naText, View.OnClickListener naOnClickListener,
                         int paText, View.OnClickListener paOnClickListener,
                         int raText, View.OnClickListener rnOnClickListener,
                         DialogInterface.OnKeyListener onKeyListener, boolean isCancelable);

    /**
     * Same as the String overload, but the title and message are passed as ints.
     */
    void showAlertDialog(int title, int message,
                         int naText, View.OnClickListener naOnClickListener,
                         int paText, View.OnClickListener paOnClickListener,
                         int raText, View.OnClickListener rnOnClickListener,
                         DialogInterface.OnKeyListener onKeyListener, boolean isCancelable);

    void showTimeErrorDialog(View.OnClickListener realTimeClickListener,
                             DialogInterface.OnKeyListener onKeyListener);

    View.OnClickListener createPlainCancelDialogInterfaceOnClickListener(
            final View.OnClickListener callback);

    DialogInterface.OnKeyListener createPlainCancelDialogOnKeyListener(
            final DialogInterface.OnKeyListener callback);

    void showProgressDialog(int messageResourceId);

    void dismissProgressDialog();

    void close();
}
