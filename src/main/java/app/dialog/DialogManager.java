/*
 * Drives one alert and one progress dialog for an activity host, creating and showing them only on
 * the main thread through a handler bound to the main looper. The show methods resolve resource
 * ids to strings, then post a runnable that dismisses the current dialog of that kind and installs
 * a new one. At most one alert and one progress dialog are tracked at a time. The wrapper
 * listeners dismiss the tracked alert before delegating. close() must be the last call: it
 * dismisses both dialogs, drops queued runnables and releases the host, after which show calls do
 * nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.OnItemClickListener;

import app.list.ActivityLauncher;
import hk.gov.solvalia.gas.ui.R;
import dialog.DialogActivity;

/**
 * Dialog manager for {@link DialogActivity} hosts.
 *
 * <p>Shows and dismisses progress and alert dialogs on the main thread, resolves
 * string resources against the host, shows a date-settings alert, and provides a
 * pair of wrapper listeners that dismiss the alert before delegating.
 */
public class DialogManager implements dialog.DialogManager {

	/**
	 * Set to null by close(); methods that create dialogs test it and isActive() first.
	 */
	protected DialogActivity host;
	protected Dialog progressDialog = null;
	/**
	 * The alert currently tracked; dismissAlertDialog clears it, so the wrapper listeners always
	 * act on the latest one.
	 */
	protected Dialog alertDialog = null;
	protected Handler handler = null;

	public DialogManager(DialogActivity host) {
		this.host = host;
		// Bound to the main looper, so posted runnables create and show dialogs on the UI thread
		// whichever thread makes the call.
		this.handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void showAlert(
		String title,
		String message, 
		int positiveButton, 
		OnClickListener handlePositive, 
		int neutralButton, 
		OnClickListener handleNeutral, 
		int negativeButton, 
		OnClickListener handleNegative, 
		OnKeyListener handleKey,
		boolean dismissableOutside) 
	{
		// Title and message arrive as strings and skip resource lookup; no list items are passed
		// and the selection is 0.
		showAlertInternal(title, message, positiveButton, handlePositive, neutralButton, handleNeutral, negativeButton, handleNegative, handleKey, null, null, 0, dismissableOutside);
	}

	@Override
	public void showDateSettingsAlert(OnClickListener handleNegative, OnKeyListener handleKey) {
		// Dismiss the alert, then open the system date settings.
		OnClickListener handlePositive = new ClickListenerWrapper(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.startAction((Context) host, Settings.ACTION_DATE_SETTINGS);
			}
		});
		// Wrapping a null negative listener still gives a visible button that only dismisses,
		// since the wrapper itself is non-null and checks its delegate.
		handleNegative = new ClickListenerWrapper(handleNegative);
		handleKey = new KeyListenerWrapper(handleKey);
		
		// Title 0 means no title, so the window is transparent. Neutral id 0 with a null listener
		// leaves that button hidden. false makes the alert non-cancelable, so Back is handled only
		// by the key wrapper.
		showAlertResNoItems(
			0, 
			R.string.date_settings_message,
			R.string.date_settings_positive,
			handlePositive,
			0,
			null,
			R.string.date_settings_negative,
			handleNegative, 
			handleKey, 
			false);
	}

	@Override
	public synchronized void showProgressDialogRes(int message) {
		showProgressDialog(getStringResource(message));
	}

	@Override
	public void close() {
		// Dialogs are dismissed while the handler still exists, then pending show runnables are
		// removed so none runs after the host is released.
		dismissProgressDialog();
		dismissAlertDialog();
		if (null != handler) {
			// A null token removes every pending callback and message on this handler.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		host = null;
	}

	@Override
	public OnClickListener wrapClickListener(OnClickListener src) {
		return new ClickListenerWrapper(src);
	}

	@Override
	public void showAlertResNoItems(
			int title,
			int message, 
			int positiveButton, 
			OnClickListener handlePositive, 
			int neutralButton, 
			OnClickListener handleNeutral, 
			int negativeButton, 
			OnClickListener handleNegative, 
			OnKeyListener handleKey,
			boolean dismissableOutside) 
	{
		showAlertResIds(title, message, positiveButton, handlePositive, neutralButton, handleNeutral, negativeButton, handleNegative, handleKey, null, null, dismissableOutside);
	}

	@Override
	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when not showing, so a dismissed or never-shown dialog is not reused.
		progressDialog = null;
	}

	@Override
	public OnKeyListener wrapKeyListener(OnKeyListener src) {
		return new KeyListenerWrapper(src);
	}

	/**
	 * Dismiss the currently visible alert dialog.
	 */
    public void dismissAlertDialog() {
        // A second call finds the field null and returns without effect.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = null;
    }

    /**
     * Wrapper that dismisses the alert before delegating.
     */
    public class ClickListenerWrapper implements OnClickListener {
        protected OnClickListener delegate = null;
        
        public ClickListenerWrapper(OnClickListener delegate) {
            this.delegate = delegate;
        }
        
        @Override
        public void onClick(View view) {
            // The tracked alert is closed before the delegate runs, and a null delegate makes the
            // click only a dismissal.
            dismissAlertDialog();
            if (delegate != null)
                delegate.onClick(view);
        }
    }

    /**
     * Key listener that dismisses the alert on Back key.
     */
    public class KeyListenerWrapper implements OnKeyListener {
        protected OnKeyListener delegate = null;
        
        public KeyListenerWrapper(OnKeyListener delegate) {
            this.delegate = delegate;
        }
        
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The key action is not checked, so Back reaches this on both down and up; the second
            // dismiss finds no tracked alert.
            if (keyCode == KeyEvent.KEYCODE_BACK)
                dismissAlertDialog();
            if (null != delegate) {
                delegate.onKey(dialog, keyCode, event);
            }
            // Always false, so the delegate's return value is ignored and the dialog still applies
            // its own key handling.
            return false;
        }
    } 

    /**
     * Resolve a string resource against the host context, or null if the
     * host has been detached.
     */
	protected String getStringResource(int res) {
		String ret = null;
		// Returns null for a missing or inactive host; callers then pass a null title or message,
		// which showAlertInternal treats as absent.
		if (null != host && host.isActive()) {
			ret = ((Context)host).getString(res);
		}
		return ret;
	}

	public void showAlertResIds(
			int title,
			int message, 
			int positiveButton, 
			OnClickListener handlePositive, 
			int neutralButton, 
			OnClickListener handleNeutral, 
			int negativeButton, 
			OnClickListener handleNegative, 
			OnKeyListener handleKey,
			String[] items, 
			OnItemClickListener itemListener, 
			boolean dismissableOutside) 
	{
		// Resource id 0 means no text, so no lookup is made.
		String titleStr = 0 == title ? null : getStringResource(title);
		String messageStr = 0 == message ? null : getStringResource(message); 
		showAlertInternal(titleStr, messageStr, positiveButton, handlePositive, neutralButton, handleNeutral, negativeButton, handleNegative, handleKey, items, itemListener, 0, dismissableOutside);
	}

	public void showAlertDialog(final Dialog alertToShow) {
		// Ignored after close, like the other show methods.
		if (null == handler) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Replaces any alert already tracked; the caller's dialog becomes the one the
				// wrappers dismiss.
				dismissAlertDialog();
				alertDialog = alertToShow;
				alertDialog.show();
			}
		});
	}

	public void showAlertInternal(
			final String title, 
			final String message, 
			final int positiveButton,
			final OnClickListener handlePositive, 
			final int neutralButton,
			final OnClickListener handleNeutral, 
			final int negativeButton, 
			final OnClickListener handleNegative,
			final OnKeyListener handleKey, 
			final String[] items, 
			final OnItemClickListener itemListener, 
			final int selected, 
			final boolean dismissableOutside) 
	{
		// Nothing is posted for a missing or inactive host, so the call is dropped without notice.
		if (null != this.host && this.host.isActive()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismissAlertDialog();
					alertDialog = new CustomAlertDialog((Context) host);
					CustomAlertDialog d = (CustomAlertDialog) alertDialog;
					// false blocks cancellation by both Back and outside touches.
					d.setCancelable(dismissableOutside);
					if (!TextUtils.isEmpty(title)) {
						d.setTitleText(title);
					}
					if (!TextUtils.isEmpty(message)) {
						d.setMessage(message);
					}
					// Each button is added only with a listener; its id is then resolved through
					// getString, so it must name a string resource.
					if (handlePositive != null) {
						d.setPositiveButtonRes(positiveButton, handlePositive);
					}
					if (handleNeutral != null) {
						d.setNeutralButtonRes(neutralButton, handleNeutral);
					}
					if (handleNegative != null) {
						d.setNegativeButtonRes(negativeButton, handleNegative);
					}
					if (handleKey != null) {
						d.setOnKeyListener(handleKey);
					}
					// Items are attached only with a listener; an item array with a null listener
					// is dropped and no list appears.
					if (null != itemListener) {
						d.setItems(items, itemListener, selected);
					}
					alertDialog.show();
				}
			});
		}
	}

	public synchronized void showProgressDialog(final String message) {
		if (null != host && host.isActive()) {
			host.getLogger().debug(DialogManager.class, "ShowPD called:" + progressDialog);
			if (null != handler) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Replaces any progress dialog already tracked.
						dismissProgressDialog();
						// Checked again because the host may have become inactive between posting
						// and running.
						if (null != host && host.isActive()) {
							LoadingDialog pd = new LoadingDialog((Context) host);
							// Not cancelable, so it stays until dismissProgressDialog or close().
							pd.setCancelable(false);
							pd.setMessage(message);
							host.getLogger().debug(DialogManager.class, "PD =" + progressDialog);
							progressDialog = pd;
							progressDialog.show();
						}
					}
				});
			}
		}
	}
}
