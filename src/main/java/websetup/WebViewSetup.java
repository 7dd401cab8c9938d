/*
 * Prepares a WebView for in-app forms and later tears it down. configure turns on JavaScript,
 * disables caching and zooming, exposes the context object to page scripts under its class's
 * simple name, and installs a WebFormBridge for links and scroll restore. unbindWebView undoes
 * this in reverse and then destroys the view, so the view must not be used after it.
 */
package websetup;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import util.Logger;
import webform.WebFormBridge;

public class WebViewSetup {
	public static void configure(Context context, 
			WebView webView,
			WebFormBridge.ErrorListener launchActivityErrorListener, 
			WebFormBridge.ScrollPositionProvider scrollRecorder) {
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Cache Mode
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Web Settings
		WebSettings webSettings = webView.getSettings(); 
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setUseWideViewPort(false); // 支援內容重新佈局（默认为false。）
		webSettings.setLoadWithOverviewMode(false); // 将图片调整到适合當前屏幕（默認为false）
		webSettings.setBuiltInZoomControls(false); // 缩放操作
		webSettings.setSupportZoom(false); // 支援缩放设置（默認为true）
		if (Build.VERSION.SDK_INT >= 11) {
			webSettings.setDisplayZoomControls(false);
		}
		// JS Background
		Logger.v(context.getClass().getSimpleName());
		// The script-visible name is the context class's simple name, the same name unbindWebView
		// uses to remove it, so both calls must receive the same kind of context.
		webView.addJavascriptInterface(context, context.getClass().getSimpleName());
		// Web View Client
		webView.setWebViewClient(new WebFormBridge(launchActivityErrorListener, scrollRecorder));
		// Web Chrome Client
		webView.setWebChromeClient(new WebChromeClient());
	}
	
	/**
	 * Stops loading and clears cache, form data and history before detaching the clients, and
	 * destroy comes last because the view is unusable afterwards.
	 */
	public static void unbindWebView(Context context, WebView webView) {
		webView.setVisibility(View.GONE);
		// Release
		webView.stopLoading();
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);	
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		// freeMemory is called only below API level 19, and the interface removal only from API
		// level 11.
		if (Build.VERSION.SDK_INT < 19) {
			webView.freeMemory();
		}
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		if (Build.VERSION.SDK_INT >= 11) {
			webView.removeJavascriptInterface(context.getClass().getSimpleName());
		}
		webView.destroy();
	}
}
