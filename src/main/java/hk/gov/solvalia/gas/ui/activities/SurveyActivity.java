/*
 * Shows a survey form inside a WebView and passes the answers on to a captcha screen. onCreate
 * restores title, schema, template, prefill and any filled answers from saved state or the launch
 * bundle. loadForm then builds an HTML page from them and loads it against the app's assets. The
 * page calls setFilledData and proceedNext on the JavaScript thread. proceedNext Base64-encodes
 * the answers into the submission bundle and starts CaptchaActivity for a result, and a successful
 * result finishes the survey. onSaveInstanceState keeps every field plus the scroll offset, so a
 * recreated activity rebuilds the same form.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.list.AppHelper;
import formhtml.FormHtmlBuilder;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.constants.ActivityConstants;
import globals.AppGlobals;
import dialog.DialogManager;
import registration.IntentHelper;
import webform.WebFormBridge;
import websetup.WebViewSetup;

public class SurveyActivity extends GasActionBarActivity implements WebFormBridge.ScrollPositionProvider {

    /**
     * Scripts the built page references; the asset base URL makes them resolve to files under
     * assets.
     */
    private static final String[] JS_FILES = new String[] {"vendor.js", "app.js"};

    private String surveyTitle = null;
    private String schemaData = null;
    private String templateData = null;
    private String prefillData = null;
    // Written by the page's callbacks on the WebView's JavaScript thread.
    private volatile String filledData= null;
    /**
     * Bundle handed on to CaptchaActivity. proceedNext writes into it, so it must have been
     * restored from the launch or saved bundle.
     */
    private Bundle submissionBundle = null;
    /**
     * Restored scroll offset, 0 on a fresh launch; the web setup reads it through
     * getInitialScrollY.
     */
    private int scrollY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey);

        setupToolbar();

        // State must be resolved before loadForm, which reads every restored field.
        resolveState(savedInstanceState);

        loadForm();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = (WebView) findViewById(R.id.survey_webview);
        // Unbinds the WebView after the base class has run its own teardown.
        WebViewSetup.unbindWebView(this, webView);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WebView webView = (WebView) findViewById(R.id.survey_webview);
        // Calls the page's getJsonFormData function each time the activity pauses.
        webView.loadUrl("javascript:getJsonFormData()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the one proceedNext uses. A successful result closes the survey as
        // well.
        if (requestCode == ActivityConstants.ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.survey_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        View backButton = toolbar.findViewById(R.id.survey_back_button);
        backButton.setOnClickListener(new SurveyToolbarBackListener());
    }

    /**
     * Saved state wins over the intent. The launch bundle must use the same keys as
     * onSaveInstanceState, since restoreInstanceState reads both.
     */
    protected void resolveState(Bundle savedInstanceState) {
        Bundle bundle = null;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                bundle = intent.getBundleExtra("hk.gov.solvalia.ra005.SURVEY_BUNDLE");
            }
        }
        this.restoreInstanceState(bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("SURVEY_TITLE", this.surveyTitle);
        outState.putString("SURVEY_PREFILL_DATA", this.prefillData);
        outState.putString("SURVEY_FILLED_DATA", this.filledData);
        outState.putString("SURVEY_SCHEMA", this.schemaData);
        outState.putString("SURVEY_TPLDATA", this.templateData);
        outState.putBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", this.submissionBundle);
        WebView webView = (WebView) findViewById(R.id.survey_webview);
        // The scroll offset is read live from the WebView rather than from scrollY, so it reflects
        // where the user stopped.
        outState.putInt("scrollY", webView.getScrollY());
    }

    /**
     * Decodes any saved state info and updates the current state.
     *
     * @param savedInstanceState
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.surveyTitle = savedInstanceState.getString("SURVEY_TITLE");
            this.prefillData = savedInstanceState.getString("SURVEY_PREFILL_DATA");
            this.filledData = savedInstanceState.getString("SURVEY_FILLED_DATA");
            this.schemaData = savedInstanceState.getString("SURVEY_SCHEMA");
            this.templateData = savedInstanceState.getString("SURVEY_TPLDATA");
            this.submissionBundle = savedInstanceState.getBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE");
            this.scrollY = savedInstanceState.getInt("scrollY");
        }
    }

    @Override
    public int getInitialScrollY() {
        return this.scrollY;
    }

    private void loadForm() {
        // The two callback names match the @JavascriptInterface methods setFilledData and
        // proceedNext in this class.
        String html = FormHtmlBuilder.build(this, this.surveyTitle,
                "app.css", JS_FILES,
                this.schemaData, this.templateData, this.prefillData, this.filledData,
                "window.SurveyActivity.setFilledData", "window.SurveyActivity.proceedNext",
                getString(R.string.survey_form_label), getString(hk.gov.solvalia.ra005.R.string.survey_form_text),
                AppHelper.getFontScale(this));
        WebView webView = (WebView) findViewById(R.id.survey_webview);

        int sdkInt = Build.VERSION.SDK_INT;
        AppGlobals.logger.log(Log.WARN, SurveyActivity.class,
                "WebView setWebContentsDebuggingEnabled will be called: " + sdkInt +
                        " / " + 19, null);
        // Remote debugging of WebView contents is on only when the FLAG_DEBUGGABLE bit is set in
        // the application flags.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // This activity is passed as the scroll position provider, and errors are reported through
        // ErrorDialogCallback.
        WebViewSetup.configure(this, webView, new ErrorDialogCallback(),
                this);

        // The asset base URL lets the page's relative references to app.css and the scripts load
        // from assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    @JavascriptInterface
    public void setFilledData(String data) {
        this.filledData = data;
    }

    /**
     * Example: answers {} are stored as e30= under SURVEY_FILLED_DATA. getBytes() uses the
     * platform default charset, and NO_WRAP keeps the result on one line.
     */
    @JavascriptInterface
    public void proceedNext (String data){
        setFilledData(data);
        this.submissionBundle.putString("SURVEY_FILLED_DATA",
                Base64.encodeToString(this.filledData.getBytes(), Base64.NO_WRAP));
        // The request code matches the check in onActivityResult, which finishes this survey on
        // RESULT_OK.
        startActivityForResult(new Intent(this, CaptchaActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", this.submissionBundle), ActivityConstants.ACTIVITY_REQUEST_CODE);
    }

    private class SurveyToolbarBackListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SurveyActivity.this.onBackPressed();
        }
    }
    class ErrorDialogCallback implements WebFormBridge.ErrorListener {

        @Override
        public void onError(String desc) {
            DialogManager dialogManager = getDialogManager();
            // The alert is skipped when the activity is not active or there is no dialog manager.
            if (SurveyActivity.this.isActive() && dialogManager != null) {

                dialogManager.showAlertResNoItems(0, R.string.survey_load_error, android.R.string.ok,
                        dialogManager.wrapClickListener(null), 0, null,0, null,
                        dialogManager.wrapKeyListener(null), true);
            }
        }
    }
}
