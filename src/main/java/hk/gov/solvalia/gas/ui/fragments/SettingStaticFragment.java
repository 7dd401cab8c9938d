/*
 * Shows an HTML string in a WebView whose text zoom follows the system font scale, and hands every
 * link tap to another app instead of navigating inside the view. The content and screen name are
 * given to the constructor. Because a recreated fragment is built with the no-argument
 * constructor, both values must come back from the saved state bundle.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import globals.AppGlobals;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.ui.R;
import registration.IntentHelper;

public class SettingStaticFragment extends GasFragment {
	private static final String STATE_STATIC_DATA = "STATE_STATIC_DATA";

	/**
	 * HTML shown in the WebView; null until it is set by the constructor or restored from saved
	 * state.
	 */
	private String data;
	private String screenName;
	
	public SettingStaticFragment() {
		super();
		
		this.data = null;
		this.screenName = null;
	}
	
	/**
	 * Data and the screen name are written to the saved state and restored in onCreate.
	 */
	public SettingStaticFragment(String screenName, String data) {
		this();
		
		this.data = data;
		this.screenName = screenName;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        restoreInstanceState(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting_static_web, container, false);
		WebView webview = (WebView)rootView.findViewById(R.id.webView);
		webview.setWebViewClient(new StaticWebViewClient());
		
		final WebSettings settings = webview.getSettings();
		float fontScale = getActivity().getResources().getConfiguration().fontScale;
		
		// On API 14 and later the zoom is fontScale times 100, so a scale of 1.15 gives 115
		// percent; older versions pick a coarse TextSize step.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)	settings.setTextZoom((int) (fontScale * 100));
		else if(fontScale < 0.95)																									settings.setTextSize(WebSettings.TextSize.SMALLER);
		else if(fontScale > 1.1)																									settings.setTextSize(WebSettings.TextSize.LARGER);
		else if(fontScale > 1.3)																									settings.setTextSize(WebSettings.TextSize.LARGEST);
		else																																settings.setTextSize(WebSettings.TextSize.NORMAL);
		
		// Relative links and resources in the HTML resolve against this base URL.
		webview.loadDataWithBaseURL("https://content.example/docs/common/", data, "text/html", "UTF-8", null);
        
		return rootView;
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_STATIC_DATA, this.data);
		outState.putString("STATE_SCREEN_NAME", this.screenName);
		
        super.onSaveInstanceState(outState);
    }
    
    private void restoreInstanceState(Bundle savedInstanceState) {
    	if (null != savedInstanceState) {
    		this.data = savedInstanceState.getString(STATE_STATIC_DATA);
    		this.screenName = savedInstanceState.getString("STATE_SCREEN_NAME");
    	}
    }

	@Override
	protected String getScreenName() {
		return this.screenName;
	}
	
	private class StaticWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
		
			DialogActivity activity = (DialogActivity) SettingStaticFragment.this.getActivity();
			
			if (null != activity && activity.isActive()) {
				if (null != activity.getDialogManager()) {
					if ("tel".equals(scheme)) {
						IntentHelper.dialPhone((Activity) activity, activity.getDialogManager(), url, R.string.error_no_application_found);
					}else if ("mailto".equals(scheme)) {
						IntentHelper.sendEmail((Activity) activity, activity.getDialogManager(), url, "", R.string.send_with, R.string.error_no_email_application_found);
					}else {
						// Links other than tel and mailto are opened with an ACTION_VIEW intent
						// carrying the link's Uri.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						
						IntentHelper.launchIntent((Activity) activity, activity.getDialogManager(), intent, null, R.string.send_with, R.string.error_no_application_found);
					}
				}
			}
			
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The error is logged, then the default WebViewClient handling decides what happens.
			AppGlobals.logger.log(Log.WARN, StaticWebViewClient.class, "onReceivedSslError:" + handler + " : " + error, null);
			super.onReceivedSslError(view, handler, error);
		}
	}
}
