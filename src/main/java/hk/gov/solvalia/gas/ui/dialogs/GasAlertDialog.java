/*
 * Alert dialog whose setters only store the title, message, up to three buttons, a selectable list
 * and HTML content; onCreate later builds the view from that stored state. Dialog.onCreate runs on
 * the first show(), so every setter must be called before show(); values set afterwards are not
 * applied. The one exception is the title, which is also pushed to the window at once. Each part
 * is shown only when its data is present and is hidden with GONE otherwise, so an unused button,
 * list, message or web view takes no space.
 */
package hk.gov.solvalia.gas.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import globals.AppGlobals;
import hk.gov.solvalia.gas.ui.R;

/**
 * General alert dialog for displaying various alert and selection options to user.
 */
public class GasAlertDialog extends Dialog
{
    /**
     * Each listener decides whether its button is visible and is counted by getButtonCounts; null
     * means the button is hidden.
     */
    protected View.OnClickListener  mPositiveListener = null,
                                    mNeutralListener  = null,
                                    mNegativeListener = null;

    /**
     * Labels are used only when the matching listener is non-null.
     */
    protected String mPositiveResString,
                     mNegativeResString,
                     mNeutralResString;

    protected AdapterView.OnItemClickListener mItemClickListener = null;
    /**
     * Passed to ListView.setSelection; the default 0 selects the first row.
     */
    protected int mSelectedItemPosition = 0;
    /**
     * Null hides the list, even when an item listener has been set.
     */
    protected String[] mItemArray = null;
    protected String mTitle = null, mMessage = null;
    /**
     * HTML body; null or empty hides the web view.
     */
    protected String mWebContent = null;

    public GasAlertDialog(Context context)
    {
        super(context, R.style.DialogTheme);
    }

    public void setDialogTitle(String title)
    {
        mTitle = title;
        // Also stored in mTitle, because setWindowTitleBackground checks that field.
        this.setTitle(mTitle);
    }

    public void setDialogMessage(String msg)
    {
        mMessage = msg;
    }

    public void setDialogWebContent(String content)
    {
        mWebContent = content;
    }

    /**
     * Resolves the string id through the context at call time; an id with no string resource
     * throws Resources.NotFoundException.
     */
    public void setPositiveButton(int stringId, View.OnClickListener listener)
    {
        setPositiveButton(getContext().getString(stringId), listener);
    }

    public void setPositiveButton(String s, View.OnClickListener listener)
    {
        mPositiveResString = s;
        mPositiveListener = listener;
    }

    public void setNeutralButton(int stringId, View.OnClickListener listener)
    {
        setNeutralButton(getContext().getString(stringId), listener);
    }

    public void setNeutralButton(String s, View.OnClickListener listener)
    {
        mNeutralResString = s;
        mNeutralListener = listener;
    }

    public void setNegativeButton(int stringId, View.OnClickListener listener)
    {
        setNegativeButton(getContext().getString(stringId), listener);
    }

    public void setNegativeButton(String s, View.OnClickListener listener)
    {
        mNegativeResString = s;
        mNegativeListener = listener;
    }

    /**
     * The three values are kept together and applied in initListView.
     */
    public void setItems(String[] items, AdapterView.OnItemClickListener listener, int selectedItemPosition)
    {
        mItemClickListener = listener;
        mItemArray = items;
        mSelectedItemPosition = selectedItemPosition;
    }

    protected void setWindowTitleBackground()
    {
        // if title available, display on top past the window layout, else return transparent
        if (!TextUtils.isEmpty(mTitle))
        {
            getWindow().setBackgroundDrawableResource(android.R.color.black);
            getWindow().setTitleColor(getContext().getResources().getColor(android.R.color.white));
        }
        else
        {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * The window background is set before the layout is inflated; the button, text, list and web
     * setup all need the views that setContentView creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setWindowTitleBackground();
        setContentView(R.layout.dialog_layout);

        // Counts the non-null listeners. For example, positive plus negative gives 2, so each
        // initButton call receives true; positive alone gives 1 and passes false.
        int buttonCount = getButtonCounts();
        initButton(mPositiveListener, R.id.alert_positive_button, mPositiveResString, buttonCount > 1);
        initButton(mNeutralListener, R.id.alert_neutral_button, mNeutralResString, buttonCount > 1);
        initButton(mNegativeListener, R.id.alert_negative_button, mNegativeResString, buttonCount > 1);

        initTextView();
        initListView();
        initWebView();
    }

    protected int getButtonCounts()
    {
        View.OnClickListener[] btnlist = { mPositiveListener, mNeutralListener, mNegativeListener };

        int count = 0;
        for (View.OnClickListener l : btnlist)
        {
            if (l != null) count++;
        }

        return count;
    }

    protected void initButton(View.OnClickListener listener, int viewId, String name, boolean hasMoreThanOneButton)
    {
        // Looks the button up in dialog_layout, so this must run after setContentView.
        Button b = (Button) findViewById(viewId);

        if (listener != null)
        {
            b.setText(name);
            // setAllCaps exists only from API 14, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                b.setAllCaps(true);

            b.setOnClickListener(listener);
            b.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) b.getLayoutParams();
            b.setLayoutParams(layout);
        }
        else
        {
            // GONE rather than INVISIBLE, so a hidden button leaves no gap in the row.
            b.setVisibility(View.GONE);
        }
    }

    protected void initTextView()
    {
        TextView tv = (TextView) findViewById(R.id.alert_message);

        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the message.
        if (!TextUtils.isEmpty(mMessage))
        {
            tv.setText(mMessage);
            tv.setVisibility(View.VISIBLE);
        }
        else
        {
            tv.setVisibility(View.GONE);
        }
    }

    protected void initListView()
    {
        ListView lv = (ListView) findViewById(R.id.alert_list);

        // An empty array still shows the list view, just with no rows.
        if (mItemArray != null)
        {
            lv.setAdapter(new ArrayAdapter<String>(
                getContext(), R.layout.dialog_list_detail, R.id.alert_list_item_text, mItemArray));

            // The item listener may be null, in which case rows do nothing when tapped.
            lv.setOnItemClickListener(mItemClickListener);
            lv.setVisibility(View.VISIBLE);
            // Scrolls the list so that the stored position is visible.
            lv.setSelection(mSelectedItemPosition);
        }
        else
        {
            lv.setVisibility(View.GONE);
        }
    }

    protected void initWebView()
    {
        WebView webview = (WebView) findViewById(R.id.alert_web_view);

        if (!TextUtils.isEmpty(mWebContent))
        {
            // Turns off wide viewport and zoom and zooms out to fit, so the content fits the
            // dialog width without zoom controls.
            WebSettings setting = webview.getSettings();
            setting.setUseWideViewPort(false);
            setting.setLoadWithOverviewMode(true);
            setting.setDefaultTextEncodingName("UTF-8");
            setting.setBuiltInZoomControls(false);
            setting.setSupportZoom(false);

            // load body content
            AppGlobals.logger.debug(GasAlertDialog.class, "cssData = " + mWebContent);
            // The base URL is used for any relative links in the content; the null history URL
            // means nothing custom is kept for navigation history.
            webview.loadDataWithBaseURL("https://gas.example",
                                        mWebContent, "text/html", "UTF-8", null);
            webview.setVisibility(View.VISIBLE);
        }
        else
        {
            webview.setVisibility(View.GONE);
        }
    }
}
