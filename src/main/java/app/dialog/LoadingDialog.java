/*
 * Shows a centred loading dialog whose message is applied once in onCreate, so setMessage must be
 * called before the first show. The window style depends on whether a title is set.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import hk.gov.solvalia.gas.ui.R;

/**
 * Centered loading dialog with an optional message label.
 */
public class LoadingDialog extends Dialog {

    private String title = null;
    private String message = null;

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * With no title the window background is transparent, leaving only the layout visible; a title
     * gets a black background and white title text.
     */
    protected void applyTitleStyle() {
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
            getWindow().setBackgroundDrawableResource(android.R.color.black);
            getWindow().setTitleColor(getContext().getResources().getColor(android.R.color.white));
        } else {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTitleStyle();
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.loading_dialog);
        // A null or empty message leaves the label with whatever text the layout defines.
        if (!TextUtils.isEmpty(message)) {
            TextView messageLabel = (TextView) findViewById(R.id.loading_message);
            messageLabel.setText(message);
        }
    }
}
