package app.screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import globals.AppGlobals;
import dialog.DialogActivity;
import dialog.DialogManager;
import hk.gov.solvalia.gas.ui.R;
import registration.IntentHelper;

/**
 * This Fragment renders static HTML data
 */
public class HtmlFragment extends BaseScreen {
    
    /**
     * Keeps every link tap inside the app's own handling and logs SSL errors.
     */
    private class HtmlWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
            
            // log SSL errors and leave them to the default handling
            AppGlobals.logger.log(Log.WARN, this.getClass(),
                "onReceivedSslError:" + handler + " : " + error, null);
                // The default WebViewClient handling cancels the load, so pages with SSL errors
                // are not shown.
                super.onReceivedSslError(view, handler, error);
            }

            /**
             * Returning true for every URL means the WebView never navigates away from the static
             * HTML. When the activity or dialog manager is missing, the tap is simply ignored.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                
                // get activity and DialogManager
                DialogActivity act = (DialogActivity)HtmlFragment.this.getActivity();

                if (act != null && act.isActive()) {
                    DialogManager dmgr = act.getDialogManager();
                    if (dmgr != null) {

                        String scheme = uri.getScheme();
                        // scheme 'tel' => initiate phone call
                        if ("tel".equals(scheme)) {
                            IntentHelper.dialPhone((Activity) act,
                                dmgr, url, R.string.appNotFound);
                        } else if ("mailto".equals(scheme)) {
                            IntentHelper.sendEmail((Activity) act,
                                dmgr, url, "", R.string.openWith, R.string.emailClientNotFound);
                        } else {
                            // hand other links to a matching app
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            IntentHelper.launchIntent((Activity) act,
                                dmgr, intent, null, R.string.openWith, R.string.appNotFound);
                        }
                    }
                }
                // return true i.e.Android won't handle the URL
                return true;
            }
    }

    private String htmlData = null;
    private String screenTitle = null;

    /**
     * restore the HTML data from the state bundle
     * 
     * @param savedInstanceState
     */
    private void restoreData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The HTML and the screen title are kept across recreation.
            this.htmlData = savedInstanceState.getString("STATE_STATIC_DATA"); 
            this.screenTitle = savedInstanceState.getString("STATE_SCREEN_NAME");

        }
    }


    /** 
     * Method to get name of the screen
     * 
     * @return name of the screen
     */
    @Override
    protected String getScreenName() {
        // Null when the fragment was built with the no-argument constructor, which includes
        // recreation by the system.
        return this.screenTitle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("STATE_STATIC_DATA", this.htmlData);
        outState.putString("STATE_SCREEN_NAME", this.screenTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.restoreData(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // root view
        View view = inflater.inflate(R.layout.html, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new HtmlWebViewClient());
        // Follows the system font scale. A scale of 1.5 gives a zoom of 150, and 1.0 gives 100.
        // The cast truncates any fraction.
        float fontScale = getActivity().getResources().getConfiguration().fontScale;
        int fontSize = (int) (100 * fontScale);
        webView.getSettings().setTextZoom(fontSize);
        // Relative links and resources in the HTML resolve against this base URL.
        webView.loadDataWithBaseURL(
            "https://content.example/docs/common/", this.htmlData, "text/html", "UTF-8", null);
        return view;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public HtmlFragment() {
        
    }
    
    /**
     * Constructor for this screen to be created with the given
     * screen title and HTML data
     * 
     * @param title The title that will appear at the top of the screen
     * @param htmlData The html text of the screen
     */
    public HtmlFragment(String title, String htmlData) {
        
        this();
        this.htmlData = htmlData;
        this.screenTitle = title;
    }

}
