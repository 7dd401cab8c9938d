/*
 * Static Android view and intent helpers. unbindView walks a view tree depth-first, detaching
 * backgrounds, images, listeners and adapters and destroying any WebView it meets. launchIntent,
 * sendEmail and dialPhone start activities and fall back to an OK alert through the supplied
 * DialogManager when no activity matches. getMaxQueueSize and isLarge derive sizing values from
 * the processor count and a resource flag.
 */
package registration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import android.app.Activity;

import dialog.DialogManager;
import globals.AppGlobals;
import hk.gov.solvalia.gas.ui.R;

public class IntentHelper {
    private static void unbindViewBackground(View v) {
        if (v.getBackground() != null) {
            // Clearing the callback first stops the drawable from calling back into this view
            // after the background is removed.
            v.getBackground().setCallback(null);
            // setBackground only exists from API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < 16) {
                v.setBackgroundDrawable(null);
            } else {
                v.setBackground(null);
            }
        }
    }

    /**
     * Reached only from the ViewGroup branch of unbindView, which is enough because WebView is a
     * ViewGroup.
     */
    private static void unbindWebView(View v) {
        if (v instanceof WebView) {
            // The view is hidden before it is torn down.
            v.setVisibility(View.GONE);
            WebView webView = (WebView) v;
            webView.stopLoading();
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            // freeMemory is only called below API 19, where it was deprecated.
            if (Build.VERSION.SDK_INT < 19) {
                webView.freeMemory();
            }
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            if (Build.VERSION.SDK_INT >= 11) {
                // Removes the JavaScript interface registered under the full class name of the
                // view's context; the call exists from API 11.
                webView.removeJavascriptInterface(v.getContext().getClass().getName());
            }
            // destroy comes last, after loading has stopped and every client and interface has
            // been detached.
            webView.destroy();
        }
    }

    /**
     * Null is ignored. Children are unbound before their parent is emptied, so each subtree is
     * released even after it has been removed.
     */
    public static void unbindView(View v) {
        if (v != null) {
            unbindViewBackground(v);
            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    unbindView(((ViewGroup) v).getChildAt(i));
                }
                // AdapterView rejects removeAllViews with an exception, so its children are left
                // attached.
                if (!(v instanceof AdapterView)) {
                    ((ViewGroup) v).removeAllViews();
                }
                unbindWebView(v);
            }
            // AdapterView throws if setOnClickListener is called on it, so it gets its item
            // listener cleared instead.
            if (v instanceof AdapterView) {
                ((AdapterView) v).setOnItemClickListener(null);
            } else {
                v.setOnClickListener(null);
            }
            if (v instanceof SeekBar) {
                ((SeekBar) v).setOnSeekBarChangeListener(null);
            }
            if (v instanceof ListView) {
                ListView listView = (ListView) v;
                listView.setAdapter(null);
                listView.setDivider(null);
                listView.setScrollingCacheEnabled(false);
            }
        }
    }

    // Tries the intent, then the backup intent; shows an alert if neither can be launched.
    public static void launchIntent(Context ctx, DialogManager dialogMgr, Intent intent, Intent backupIntent, int titleResId, int messageResId) {
        // A null intent does nothing and shows no alert. The backup is tried only when the first
        // intent finds no activity.
        boolean isProcessed = false;
        if (intent != null) {
            try {
                ctx.startActivity(intent);
                isProcessed = true;
            } catch (ActivityNotFoundException e) {
                try {
                    if (backupIntent != null) {
                        try {
                            ctx.startActivity(backupIntent);
                            isProcessed = true;
                        } catch (ActivityNotFoundException e2) {
                            AppGlobals.logger.log(Log.ERROR, IntentHelper.class, "Unable to launch activity matching intent: " + backupIntent, e2);
                        }
                    }
                } catch (Throwable th) {
                    if (!isProcessed) {
                        dialogMgr.showAlertResNoItems(titleResId, messageResId, android.R.string.ok, dialogMgr.wrapClickListener(null), 0, null, 0, null, dialogMgr.wrapKeyListener(null), true);
                    }
                    throw th;
                }
            }
            // Reached when the backup is null or also finds no activity, in which case that error
            // was logged above.
            if (!isProcessed) {
                dialogMgr.showAlertResNoItems(titleResId, messageResId, android.R.string.ok, dialogMgr.wrapClickListener(null), 0, null, 0, null, dialogMgr.wrapKeyListener(null), true);
            }
        }
    }

    public static void sendEmail(Context ctx, DialogManager dialogMgr, String email, String subject, int labelResId, int msgResId) {
        // The email string is parsed as-is into the data Uri, so it must already carry its scheme,
        // e.g. mailto:.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(email)).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE).putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(labelResId)));
        } catch (ActivityNotFoundException error) {
            AppGlobals.logger.log(Log.ERROR, IntentHelper.class, "no activity found for email:" + email, error);
            // Title 0 and a non-cancelable alert mean the user must press OK.
            dialogMgr.showAlertResNoItems(0, msgResId, android.R.string.ok, dialogMgr.wrapClickListener(null), 0, null, 0, null, dialogMgr.wrapKeyListener(null), false);
        }
    }

    public static void dialPhone(Context ctx, DialogManager dialogMgr, String number, int msgResId) {
        // As with email, the number must already be a full Uri such as tel:…; the chooser below
        // has an empty title.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
        try {
            ctx.startActivity(Intent.createChooser(intent, ""));
        } catch (ActivityNotFoundException error) {
            AppGlobals.logger.log(Log.ERROR, IntentHelper.class, "no activity found for dial:" + number, error);
            dialogMgr.showAlertResNoItems(0, msgResId, android.R.string.ok, dialogMgr.wrapClickListener(null), 0, null, 0, null, dialogMgr.wrapKeyListener(null), false);
        }
    }

    public static int getMaxQueueSize(Context ctx) {
        // For example, 4 processors give (4 + 1) * 5 = 25.
        int count = (Runtime.getRuntime().availableProcessors() + 1) * 5;
        AppGlobals.logger.debug(IntentHelper.class, "MaxQueueSize = " + count);
        return count;
    }

    public static boolean isLarge(Context ctx) {
        // Only the text "true", in any case, gives true; any other resource value gives false.
        return Boolean.parseBoolean(ctx.getResources().getString(R.string.screen_large));
    }

    /**
     * Two-button alert; either button only dismisses it.
     */
    public static void showConfirmDialog(Activity activity, DialogManager dialogMgr, String title, String message, int positiveResId, int negativeResId) {
        dialogMgr.showAlert(title, message, positiveResId, dialogMgr.wrapClickListener(null), 0, null, negativeResId, dialogMgr.wrapClickListener(null), dialogMgr.wrapKeyListener(null), true);
    }
}
