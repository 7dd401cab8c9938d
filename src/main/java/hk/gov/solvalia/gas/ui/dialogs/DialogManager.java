package hk.gov.solvalia.gas.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;

import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.utils.AndroidUtils;
import hk.gov.solvalia.gas.ui.R;

/**
 * General dialog helper for displaying different kinds of alert dialogs and alert dialogs with progress
 */
public class DialogManager
{
    /**
     * The manager tracks at most one progress dialog (pd) and one alert dialog (mDialog). Showing
     * a new one dismisses the old one first, so a dialog that is no longer tracked is never left
     * on screen.
     */
    protected Dialog pd = null;
    protected Dialog mDialog = null;
    protected Handler mHandler = null;
    protected DialogActivity mParent = null;

    public DialogManager(DialogActivity parent)
    {
        mParent = parent;
        // Bound to the main looper, so every posted show runs on the UI thread whichever thread
        // called.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only one dialog is re-shown. An alert that is showing takes precedence, and the progress
     * dialog is handled only when no alert is showing.
     */
    public void resume()
    {
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.cancel();
            mDialog.show();
        }
        else if (pd != null && pd.isShowing())
        {
            pd.cancel();
            pd.show();
        }
    }

    /**
     * Dismisses first, then drops pending posts so a show queued before close never runs
     * afterwards. Once mParent is null, the show methods that check it return early.
     */
    public void close()
    {
        dismissProgressDialog();
        dismissDialog();
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mParent = null;
    }

    /**
     * Returns null when the parent is gone or inactive; callers pass that on as a missing title or
     * message. The cast requires the DialogActivity to be a Context.
     */
    protected String getString(int id)
    {
        return (mParent != null && mParent.isActive() ? ((Context) mParent).getString(id) : null );
    }

    public boolean isProgressDialogDisplayed()
    {
        return (pd != null && pd.isShowing());
    }

    /**
     * The id is resolved on the calling thread; an inactive parent gives a null message, and the
     * dialog then keeps its layout text.
     */
    public synchronized void showProgressDialog(int msgId)
    {
        showProgressDialog(getString(msgId));
    }

    /**
     * The parent is checked here and again inside the posted runnable. It can become inactive or
     * be closed between posting and running.
     */
    public synchronized void showProgressDialog(final String msg)
    {
        if (mParent == null || !mParent.isActive())
            return;

        mParent.getLogger().debug(DialogManager.class, "ShowPD called:" + pd);

        if (mHandler != null)
        {
            mHandler.post(new Runnable() // run on UI thread
            {
                public void run()
                {
                    // The old dialog is dismissed before the new one is built, so two progress
                    // dialogs never overlap.
                    dismissProgressDialog();
                    if (mParent == null || !mParent.isActive())
                        return;

                    GasProgressDialog dialog = new GasProgressDialog((Context) mParent);
                    // Not cancelable, so back cannot remove it; only dismissProgressDialog or
                    // close can.
                    dialog.setCancelable(false);
                    dialog.setProgressDialogMessage(msg);

                    mParent.getLogger().debug(DialogManager.class, "PD =" + pd);
                    pd = dialog;
                    pd.show();
                }
            });
        }
    }

    /**
     * Always clears the reference, even if the dialog was already hidden. dismiss is only called
     * while it is showing.
     */
    public void dismissProgressDialog()
    {
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
        }

        pd = null;
    }

    public void dismissDialog()
    {
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }

        mDialog = null;
    }

    /**
     * Two-button form: the neutral slot gets id 0 and a null listener, so no neutral button is
     * shown.
     */
    public void showAlertDialog(
        int titleId,
        int msgId,
        final int positiveButtonStringId, final OnClickListener positiveListener,
        final int negativeButtonStringId, final OnClickListener negativeListener,
        OnKeyListener keyListener, boolean abortPressedDefaultValue
    )
    {
        showAlertDialog(
            titleId, msgId,
            positiveButtonStringId, positiveListener,
            0, null,
            negativeButtonStringId, negativeListener,
            keyListener, abortPressedDefaultValue
        );
    }

    public void showAlertDialog(
        String title, String msg,
        final int positiveButtonStringId, final OnClickListener positiveListener,
        final int negativeButtonStringId, final OnClickListener negativeListener,
        OnKeyListener keyListener, boolean abortPressedDefaultValue
    )
    {
        showAlertDialog(
            title, msg,
            positiveButtonStringId, positiveListener,
            0, null,
            negativeButtonStringId, negativeListener,
            keyListener, abortPressedDefaultValue
        );
    }

    /**
     * Display an alert dialog with three choices
     *
     * @param titleId                   Dialog title id
     * @param msgId                     Dialog message id
     * @param positiveButtonStringId    *Button one string id
     * @param positiveListener          *Button one click listener
     * @param neutralButtonStringId     Button two string id
     * @param neutralListener           Button two click listener
     * @param negativeButtonStringId    Button three string id
     * @param negativeListener          Button three click listener
     * @param keyListener               Key listener
     * @param abortPressedDefaultValue  *Option default value if back button is pressed
     */
    public void showAlertDialog(
        int titleId, int msgId,
        final int positiveButtonStringId, final OnClickListener positiveListener,
        final int neutralButtonStringId, final OnClickListener neutralListener,
        final int negativeButtonStringId, final OnClickListener negativeListener,
        OnKeyListener keyListener, boolean abortPressedDefaultValue
    )
    {
        // Null items and a null item listener mean no list is shown.
        showAlertDialog(
            titleId, msgId,
            positiveButtonStringId, positiveListener,
            neutralButtonStringId, neutralListener,
            negativeButtonStringId, negativeListener,
            keyListener,
            null, null, abortPressedDefaultValue
        );
    }

    public void showAlertDialog(
        String title, String msg,
        final int positiveButtonStringId, final OnClickListener positiveListener,
        final int neutralButtonStringId, final OnClickListener neutralListener,
        final int negativeButtonStringId, final OnClickListener negativeListener,
        OnKeyListener keyListener, boolean abortPressedDefaultValue
    )
    {
        // With no list, the selected position is 0.
        showAlertDialog(
            title, msg,
            positiveButtonStringId, positiveListener,
            neutralButtonStringId, neutralListener,
            negativeButtonStringId, negativeListener,
            keyListener, null,
            null, 0, abortPressedDefaultValue
        );
    }

    /**
     * Display an alert dialog with three choices and/or a list of choices to select
     *
     * @param titleId                   Dialog title id
     * @param msgId                     Dialog message id
     * @param positiveButtonStringId    *Button one string id
     * @param positiveListener          *Button one click listener
     * @param neutralButtonStringId     Button two string id
     * @param neutralListener           Button two click listener
     * @param negativeButtonStringId    Button three string id
     * @param negativeListener          Button three click listener
     * @param keyListener               Key listener
     * @param listItems                 List of choices to select
     * @param listener                  Listener for item on click event
     * @param abortPressedDefaultValue  *Option default value if back button is pressed
     */
    public void showAlertDialog(
        int titleId, int msgId,
        final int positiveButtonStringId, final OnClickListener positiveListener,
        final int neutralButtonStringId, final OnClickListener neutralListener,
        final int negativeButtonStringId, final OnClickListener negativeListener,
        OnKeyListener keyListener, String[] listItems,
        final AdapterView.OnItemClickListener listener, boolean abortPressedDefaultValue
    )
    {
        // An id of 0 means no title or message; it becomes null and that part of the dialog is
        // left out.
        String title = (titleId != 0 ? getString(titleId) : null);
        String msg = (msgId != 0 ? getString(msgId) : null);

        showAlertDialog(
            title, msg,
            positiveButtonStringId, positiveListener,
            neutralButtonStringId, neutralListener,
            negativeButtonStringId, negativeListener,
            keyListener, listItems,
            listener, 0, abortPressedDefaultValue
        );
    }

    /**
     * A button is added only when its listener is non-null, and its string id is resolved only
     * then. The list is shown only when the item listener is non-null; items without a listener
     * are ignored. abortPressedDfValue sets whether back cancels the dialog.
     */
    public void showAlertDialog(
        final String title,
        final String msg,
        final int positiveButtonStringId,
        final OnClickListener positiveListener,
        final int neutralButtonStringId,
        final OnClickListener neutralListener,
        final int negativeButtonStringId,
        final OnClickListener negativeListener,
        final OnKeyListener keyListener,
        final String[] listItems,
        final AdapterView.OnItemClickListener listener,
        final int selectItemPosition,
        final boolean abortPressedDfValue)
    {
        if (mParent == null || !mParent.isActive())
            return;

        mHandler.post(new Runnable() // run on UI thread
        {
            public void run() {
                // The parent may have gone inactive between post and run.
                if (mParent == null || !mParent.isActive())
                    return;
                // The previous alert is dismissed before mDialog is replaced; otherwise it would
                // stay on screen with nothing left to close it.
                dismissDialog();

                // mDialog is assigned before show, so the wrapper listeners' dismissDialog reaches
                // this dialog.
                mDialog = new GasAlertDialog((Context) mParent);
                GasAlertDialog dialog = (GasAlertDialog) mDialog;

                dialog.setCancelable(abortPressedDfValue);

                if (!TextUtils.isEmpty(title)) {
                    dialog.setDialogTitle(title);
                }

                if (!TextUtils.isEmpty(msg)) {
                    dialog.setDialogMessage(msg);
                }

                if (positiveListener != null) {
                    dialog.setPositiveButton(positiveButtonStringId, positiveListener);
                }

                if (neutralListener != null) {
                    dialog.setNeutralButton(neutralButtonStringId, neutralListener);
                }

                if (negativeListener != null) {
                    dialog.setNegativeButton(negativeButtonStringId, negativeListener);
                }

                if (keyListener != null) {
                    dialog.setOnKeyListener(keyListener);
                }

                if (listener != null) {
                    dialog.setItems(listItems, listener, selectItemPosition);
                }

                mDialog.show();
            }
        });
    }

    /**
     * Display an alert dialog with a title and a view
     *
     * @param title                     Dialog title
     * @param view                      Dialog view content
     * @param positiveButtonStringId    *Button one string id
     * @param positiveListener          *Button one click listener
     * @param neutralButtonStringId     Button two string id
     * @param neutralListener           Button two click listener
     * @param negativeButtonStringId    Button three string id
     * @param negativeListener          Button three click listener
     * @param keyListener               Key listener
     * @param abortPressedDefaultValue  *Option default value if back button is pressed
     */
    public void showAlertDialog(
        final String title, final View view,
        final int positiveButtonStringId, final OnClickListener positiveListener,
        final int neutralButtonStringId, final OnClickListener neutralListener,
        final int negativeButtonStringId, final OnClickListener negativeListener,
        OnKeyListener keyListener, boolean abortPressedDefaultValue
    )
    {
        // An id of 0 or below gives a null label. The button still appears if its listener is set,
        // only without text.
        String positiveButtonString =
            positiveButtonStringId > 0? getString(positiveButtonStringId) : null;
        String neutralButtonString =
            neutralButtonStringId > 0? getString(neutralButtonStringId) : null;
        String negativeButtonString =
            negativeButtonStringId > 0? getString(negativeButtonStringId) : null;

        showAlertDialog(
            title, view, positiveButtonString, positiveListener, neutralButtonString, neutralListener,
            negativeButtonString, negativeListener, keyListener, abortPressedDefaultValue
        );
    }

    /**
     * Display an alert dialog with a title and a view
     *
     * @param title                     Dialog title
     * @param view                      Dialog view content
     * @param positiveButtonString      *Button one string
     * @param positiveListener          *Button one click listener
     * @param neutralButtonString       Button two string
     * @param neutralListener           Button two click listener
     * @param negativeButtonString      Button three string
     * @param negativeListener          Button three click listener
     * @param keyListener               Key listener
     * @param abortPressedDefaultValue  *Option default value if back button is pressed
     */
    public void showAlertDialog(
        final String title, final View view,
        final String positiveButtonString, final OnClickListener positiveListener,
        final String neutralButtonString, final OnClickListener neutralListener,
        final String negativeButtonString, final OnClickListener negativeListener,
        final OnKeyListener keyListener, final boolean abortPressedDefaultValue
    )
    {
        if (mHandler == null)
            return;
        mHandler.post(new Runnable() // run on UI thread
        {
            public void run()
            {
                DialogManager.this.dismissDialog();
                DialogManager.this.mDialog = new GasAlertDialog((Context) DialogManager.this.mParent);
                GasAlertDialog localGasAlertDialog = (GasAlertDialog)DialogManager.this.mDialog;
                localGasAlertDialog.setCancelable(abortPressedDefaultValue);

                if (!TextUtils.isEmpty(title))
                {
                    localGasAlertDialog.setDialogTitle(title);
                }
                else
                {
                    // With no title the title bar is removed. This has to happen before show,
                    // because show runs onCreate, which sets the content view.
                    localGasAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }

                if (positiveListener != null)
                {
                    localGasAlertDialog.setPositiveButton(
                        positiveButtonString, positiveListener);
                }

                if (neutralListener != null)
                {
                    localGasAlertDialog.setNeutralButton(
                        neutralButtonString, neutralListener);
                }

                if (negativeListener != null)
                {
                    localGasAlertDialog.setNegativeButton(
                        negativeButtonString, negativeListener);
                }

                if (keyListener != null)
                {
                    localGasAlertDialog.setOnKeyListener(keyListener);
                }

                DialogManager.this.mDialog.show();
            }
        });
    }

    /**
     * Any Dialog can be passed in. It becomes the tracked dialog, so dismissDialog and close will
     * dismiss it later.
     */
    public void showAlertDialog(final Dialog dialog)
    {
        if (mHandler == null)
            return;
        mHandler.post(new Runnable()
        { // run on UI thread
            public void run()
            {
                dismissDialog();

                mDialog = dialog;
                mDialog.show();
            }
        });
    }

    /**
     * Not cancelable (false). The user leaves only through the settings or abort buttons or a key
     * handled by the key listener; each of these dismisses the dialog first.
     */
    public void showTimeErrorDialog(OnClickListener cancelListener, OnKeyListener cancelKeyListener)
    {
        // the settings button opens the system date settings
        PlainCancelDialogInterfaceOnClickListener time = new PlainCancelDialogInterfaceOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AndroidUtils.openSetting((Context) mParent, android.provider.Settings.ACTION_DATE_SETTINGS);
                }
            }
        );
        // A null cancelListener is allowed; abort then only dismisses.
        PlainCancelDialogInterfaceOnClickListener abort = new PlainCancelDialogInterfaceOnClickListener(cancelListener);
        PlainCancelDialogOnKeyListener retryListener = new PlainCancelDialogOnKeyListener(cancelKeyListener);

        showAlertDialog(
            0, R.string.error_time_text,
            R.string.settings, time, 0, null, R.string.abort,
            abort, retryListener, false
        );
    }

    public OnKeyListener createPlainCancelDialogOnKeyListener(OnKeyListener keyListener)
    {
        return new PlainCancelDialogOnKeyListener(keyListener);
    }

    public OnClickListener createPlainCancelDialogInterfaceOnClickListener(OnClickListener onClickListener)
    {
        return new PlainCancelDialogInterfaceOnClickListener(onClickListener);
    }

    /**
     * Dismisses the tracked alert before delegating, so the wrapped listener may show a new dialog
     * without it being dismissed at once.
     */
    public class PlainCancelDialogInterfaceOnClickListener implements OnClickListener
    {
        protected OnClickListener mOnClickListener = null;

        public PlainCancelDialogInterfaceOnClickListener(OnClickListener onClickListener)
        {
            mOnClickListener = onClickListener;
        }

        public void onClick(View view)
        {
            dismissDialog();
            if (mOnClickListener != null)
                mOnClickListener.onClick(view);
        }
    }

    public class PlainCancelDialogOnKeyListener implements OnKeyListener
    {
        protected OnKeyListener mKeyListener = null;

        public PlainCancelDialogOnKeyListener(OnKeyListener listener)
        {
            mKeyListener = listener;
        }

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
        {
            // Only back dismisses the dialog, but every key is passed on to the wrapped listener.
            if (keyCode == KeyEvent.KEYCODE_BACK)
                dismissDialog();
            if (mKeyListener != null)
                mKeyListener.onKey(dialogInterface, keyCode, keyEvent);
            // Always false, whatever the wrapped listener returns. The key is never consumed here,
            // so the dialog's own handling still runs.
            return false;
        }
    }
}
