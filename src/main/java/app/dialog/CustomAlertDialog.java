/*
 * Builds a themed alert dialog whose parts switch on only when their data was stored beforehand.
 * The setters just record button labels and listeners, the message, list items and HTML, and
 * nothing is drawn until show() runs onCreate. onCreate styles the window by title, inflates the
 * layout, then runs each setup method, which makes its view visible when its data is present and
 * GONE otherwise. The fields are read only there, so every setter must be called before the first
 * show. Later changes do not reach the views, except that setTitleText also sets the window title
 * at once.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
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
 * Custom alert dialog used by {@link DialogManager}.
 *
 * <p>Shows or hides the positive, neutral and negative buttons, the message,
 * the item list and the HTML content depending on what has been set via
 * {@code setPositiveButton}/{@code setNeutralButton}/{@code setNegativeButton}/
 * {@code setMessage}/{@code setItems}/{@code setTitleText}/{@code setHtmlContent}.
 * HTML content is loaded into a {@link WebView}.
 */
public class CustomAlertDialog extends Dialog {

	/**
	 * Label for the positive button; it is used only when positiveListener is non-null.
	 */
	protected String positiveText;

	protected String neutralText;

	protected String negativeText;

	/**
	 * A non-null listener is what makes the positive button appear; a label alone does not.
	 */
	protected View.OnClickListener positiveListener = null;

	protected View.OnClickListener neutralListener = null;

	protected View.OnClickListener negativeListener = null;

	protected AdapterView.OnItemClickListener itemClickListener = null;

	/**
	 * Row the list scrolls to when shown; 0 keeps the first item at the top.
	 */
	protected int selectedIndex = 0;

	protected String[] items = null;

	protected String titleText = null;

	protected String messageText = null;

	protected String htmlContent = null;

	public CustomAlertDialog(Context context) {
		// Applies the app's alert theme instead of the default dialog theme.
		super(context, R.style.AlertDialogTheme);
	}

	/**
	 * Count how many of the three listeners (positive/neutral/negative) are wired.
	 */
	protected int countButtons() {
		// Only null checks count: with positive and negative listeners set and neutral null, the
		// loop returns 2.
		int c = 0;
		final View.OnClickListener src[] = { positiveListener, neutralListener, negativeListener };
		for (int i = 0; i < 3; i++) {
			if (null != src[i]) {
				c++;
			}
		}
		return c;
	}

	/** Wire click listener / label / visibility for a positive/neutral/negative button. */
	protected void setupButton(View.OnClickListener h, int res, String msg, boolean hasMultiButtons) {
		Button btn = (Button) findViewById(res);
		// A null listener hides the button whatever its label, so setting text without a listener
		// shows nothing.
		if (null != h) {
			btn.setText(msg);
			btn.setAllCaps(true);
			btn.setOnClickListener(h);
			btn.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btn.getLayoutParams();
			btn.setLayoutParams(layout);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	protected void setupList() {
		ListView list = (ListView) findViewById(R.id.alert_list);
		if (null != items) {
			// Each string is drawn in the list-item layout's text view; the listener may be null,
			// in which case taps do nothing.
			list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.alert_list_item, R.id.alert_list_item_text, items));
			list.setOnItemClickListener(itemClickListener);
			list.setVisibility(View.VISIBLE);
			// Runs after the adapter is set so the row exists; for example selIndex 3 scrolls so
			// the fourth item is at the top.
			list.setSelection(selectedIndex);
		} else {
			list.setVisibility(View.GONE);
		}
	}

	protected void setupMessage() {
		TextView messageLabel = (TextView) findViewById(R.id.alert_message);
		int visibility;
		// isEmpty treats both null and the empty string as no message, so the label is hidden in
		// either case.
		if (!TextUtils.isEmpty(messageText)) {
			messageLabel.setText(messageText);
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		messageLabel.setVisibility(visibility);
	}

	protected void setupWebContent() {
		WebView webView = (WebView) findViewById(R.id.alert_web_view);
		if (!TextUtils.isEmpty(htmlContent)) {
			// Fits the page to the dialog width and turns zoom off, so the HTML is shown as static
			// content.
			WebSettings webSettings = webView.getSettings();
			webSettings.setUseWideViewPort(false);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setDefaultTextEncodingName("UTF-8");
			webSettings.setBuiltInZoomControls(false);
			webSettings.setSupportZoom(false);
		    
		    AppGlobals.logger.debug(CustomAlertDialog.class, "cssData = " + htmlContent);
		    // Loads the HTML string directly as UTF-8 text/html; the base URL gives relative
		    // references in it a root to resolve against.
		    webView.loadDataWithBaseURL("https://app.example", htmlContent, "text/html", "UTF-8", null);
		    webView.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.GONE);
		}
	}

	public void setMessage(String message) {
		this.messageText = message;
	}

	public void setTitleText(String title) {
		this.titleText = title;
		// Also sets the window title immediately; titleText itself is read later by
		// applyWindowStyle in onCreate.
		setTitle(title);
	}
	
	public void setHtmlContent(String html) {
		this.htmlContent = html;
	}

	public void setItems(String[] items, android.widget.AdapterView.OnItemClickListener listener, int selIndex) {
		this.itemClickListener = listener;
		this.items = items;
		this.selectedIndex = selIndex;
	}

	public void setNegativeButtonRes(int res, View.OnClickListener h) {
		setNegativeButton(getContext().getString(res), h);
	}

	public void setNegativeButton(String msg, View.OnClickListener h) {
		this.negativeText = msg;
		this.negativeListener = h;
	}

	public void setNeutralButtonRes(int res, View.OnClickListener h) {
		setNeutralButton(getContext().getString(res), h);
	}

	public void setNeutralButton(String msg, View.OnClickListener h) {
		this.neutralText = msg;
		this.neutralListener = h;
	}

	public void setPositiveButtonRes(int res, View.OnClickListener h) {
		setPositiveButton(getContext().getString(res), h);
	}

	public void setPositiveButton(String msg, View.OnClickListener h) {
		this.positiveText = msg;
		this.positiveListener = h;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the window background and title colour are fixed before
		// the layout is inflated.
		applyWindowStyle();
		setContentView(R.layout.alert_dialog);

		boolean hasMultiButtons = countButtons() > 1;
		setupButton(positiveListener, R.id.alert_positive_button, positiveText, hasMultiButtons);
		setupButton(neutralListener, R.id.alert_neutral_button, neutralText, hasMultiButtons);
		setupButton(negativeListener, R.id.alert_negative_button, negativeText, hasMultiButtons);
		// Message, list and web view are independent, so any combination of them may be visible at
		// once.
		setupMessage();
		setupList();
		setupWebContent();
	}

	protected void applyWindowStyle() {
		// With a title the window gets an opaque black background and white title text; without
		// one it is transparent, so only the layout's own background shows.
		if (!TextUtils.isEmpty(titleText)) {
			getWindow().setBackgroundDrawableResource(android.R.color.black);
			getWindow().setTitleColor(getContext().getResources().getColor(android.R.color.white));
		} else {
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
	}
}
