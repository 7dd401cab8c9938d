/*
 * Progress dialog that stores an optional title and message and applies both only in onCreate,
 * which runs on the first show(), so both setters must come first. With a title the window turns
 * black with white title text; without one the window is transparent. The message replaces the
 * layout's text only when it is non-empty.
 */
package hk.gov.solvalia.gas.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import hk.gov.solvalia.gas.ui.R;

/**
 * General progress dialog for show in-between tasks until it is dismissed
 */
public class GasProgressDialog extends Dialog
{
    /**
     * Both stay null until their setters run, and null counts as not set.
     */
    private String mTitle = null, mMessage = null;

    public GasProgressDialog(Context context)
    {
        super(context);
    }

    public void setProgressDialogTitle(String title)
    {
        // Only stored here; the window title is set later in setWindowTitleBackground.
        mTitle = title;
    }

    public void setProgressDialogMessage(String msg)
    {
        mMessage = msg;
    }

    protected void setWindowTitleBackground()
    {
        // if title available, display on top past the window layout, else return transparent
        if (!TextUtils.isEmpty(mTitle))
        {
            this.setTitle(mTitle);
            getWindow().setBackgroundDrawableResource(android.R.color.black);
            getWindow().setTitleColor(getContext().getResources().getColor(android.R.color.white));
        }
        else
        {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setWindowTitleBackground();
        // Centres the dialog window on screen.
        getWindow().setGravity(Gravity.CENTER);

        setContentView(R.layout.progressdialog_layout);

        // A null or empty message leaves whatever text progressdialog_layout already defines.
        if (!TextUtils.isEmpty(mMessage))
        {
            TextView tv = (TextView) findViewById(R.id.loading_message);
            tv.setText(mMessage);
        }
    }
}
