package webform;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.Logger;

/**
 * Customized webView client to handle events.
 */
public class WebFormBridge extends WebViewClient {

    /**
     * The listener when an error occurred in launching activity.
     */
    private ErrorListener listener = null;

    /**
     * Provides the vertical scroll position to restore once a page is loaded.
     */
    private ScrollPositionProvider scrollRecorder = null;


    /**
     * Constructor of WebFormBridge.
     * @param listener - the listener when an error occurred in launching activity.
     * @param scrollRecorder - provides the scroll position to restore after a page is loaded.
     */
    public WebFormBridge(ErrorListener listener, ScrollPositionProvider scrollRecorder) {

        this.listener = listener;
        this.scrollRecorder = scrollRecorder;
    }

    /**
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
     *      java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (scrollRecorder != null) {
            view.scrollTo(0, scrollRecorder.getInitialScrollY());
        }
    }

    /**
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
     *      java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Logger.v("shouldOverrideUrlLoading url = " + url);

        if (!TextUtils.isEmpty(url)) {

            // a url without a scheme, such as "www.example.com", gets http; other schemes such
            // as mailto or tel are left for their own handlers
            if (!url.startsWith("http") && Uri.parse(url).getScheme() == null)


                url = "http://" + url;


            try {
                // if url is available, then use VIEW action to
                // jump the link
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                view.getContext().startActivity(intent);
            } catch (Exception e) {

                if (listener != null)
                    listener.onError(url);
            }

        }

        return true;
    }


    public interface ScrollPositionProvider {
        int getInitialScrollY();
    }

    /**
     * The <code>ErrorListener</code> interface defines callback
     * method to be invoked when an error occurred in launching activity.
     */
    public interface ErrorListener {

        /**
         * Called when an error occurred in launching activity.
         * @param url - the url of the activity to be launched.
         */
        public void onError(String url);
    }

}
