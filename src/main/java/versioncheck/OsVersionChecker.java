/*
 * Static entry point that downloads the app's version JSON, stores it through
 * VersionCheckDatabase, and turns the stored data and the device SDK level into a CheckResult
 * code. init must run before anything else, because every other method uses the static host, and
 * check also relies on the URL and app id that init sets. The codes are: 0 up to date, 4 app below
 * minimum, 5 newer app available, 2 OS unsupported, -255 no stored data, 6 app URL for an unlisted
 * OS, and 1 or 3 for a new-OS warning without or with fetched text. Every code is saved.
 */
package versioncheck;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

import app.context.AppContext;
import http.HttpHelper;

public abstract class OsVersionChecker {
	
	private static String appVersion;
	private static String versionUrl;
	private static String appId;
	private static String contextPath;

	private static HttpHelper.RequestOptions requestSettings;
	
	private static AppContext host = null;
	private static boolean trustAllCerts = false;
	
	static {
		// Runs at class load, before init, so trustAll takes the field's initial false value.
		requestSettings = createSettings();
	}
	
	public static CheckResult check(String serverLang, boolean readOnly) {
		return checkWithUrl(serverLang, readOnly, versionUrl);
	}
	
	public static CheckResult checkWithUrl(String serverLang, boolean readOnly, String vurl) {
		host.getLogger().debug(OsVersionChecker.class, "check");
		CheckResult cr = new CheckResult();
		// The cast requires the AppContext passed to init to also be an Activity.
		VersionCheckDatabase vcd = VersionCheckDatabase.getInstance((Activity)host);
		
		// Refreshes the stored data first, so the lookups below see the newest download. A failed
		// download leaves the previous data in place.
		updateOsAppVersionInfo(vcd, vurl);
		int os_support = vcd.getOsSupport();
		host.getLogger().debug(OsVersionChecker.class, "osSupport = " + os_support);
		String url;
		cr.resultCode = 0;
		
		switch(os_support) {
			// The OS is listed as supported here, so the outcome depends on the app version
			// compared with the stored minimum and latest versions.
			case 0: {
				// An app below the minimum gets code 4 and the app URL, falling back to the
				// wildcard entry. In this branch the check timestamp is not updated.
				if (!vcd.isAppVersionSupported(host, appVersion)) {
					// app version not supported
					cr.resultCode = 4;
					cr.data = vcd.getAppUrl(true);
				} else {
					boolean hasNewAppVer = vcd.isNewAppVersionAvailable(host, appVersion);
					if (hasNewAppVer) {
						// new app version available
						cr.resultCode = 5;
						cr.data = vcd.getAppUrl(true);
					} else {
						cr.resultCode = 0;
					}
					vcd.saveOsAppTs(System.currentTimeMillis());
				}
			}break;
				
			case -2: {
				// OS not supported
				cr.resultCode = 2;
			}break;
				
			case -1: {
				// OS support cannot be determined
				cr.resultCode = -255;
			}break;
				
			// Handles the case where data exists but this SDK has no usable supportos entry. An
			// SDK-specific app URL takes priority over the warning; the wildcard URL is not
			// consulted here.
			default: {
				url = vcd.getAppUrl(false);
				cr.data = url;
				if (!TextUtils.isEmpty(url)) {
					// OS not supported, app url available
					cr.resultCode = 6;
				} else {
					String currentLang = serverLang;
					url = vcd.getNewOsWarningUrl(host, currentLang);
					if (TextUtils.isEmpty(url)) {
						// new OS warning without link
						cr.resultCode = 1;
					} else {
						// data becomes the fetched page text. It is null when the URL cannot be
						// resolved or the fetch fails, yet the code still becomes 3.
						cr.data = fetchNewOsWarningUrl(url);
						host.getLogger().debug(OsVersionChecker.class, "check: NewOsWarning = " + cr.data);
						
						// new OS warning
						cr.resultCode = 3;
						
						// readOnly only suppresses the timestamp update; the result code is still
						// saved below.
						if (!readOnly) {
							vcd.saveOsAppTs(System.currentTimeMillis());
						}
					}
				}
			}break;
		}
		
		// Saved for every outcome, so saveAppVersionInfo can carry it across the next download.
		vcd.saveOsAppCode(cr.resultCode);
		return cr;
	}
	
	/**
	 * Builds options fixed to TLSv1.2, with trustAll copied from trustAllCerts at the moment of
	 * the call.
	 */
	public static HttpHelper.RequestOptions createSettings() {
		HttpHelper.RequestOptions settings = new HttpHelper.RequestOptions();
		settings.trustAll = trustAllCerts;
		settings.sslProtocol = "TLSv1.2";
		return settings;
	}
	
	/**
	 * A URL not starting with http is joined to contextPath with exactly one slash, so "w" and
	 * "/w" both give contextPath + "/w". Without an http contextPath, a relative URL yields null
	 * and nothing is fetched. On success this returns the fetched body, not the URL.
	 */
	private static String fetchNewOsWarningUrl(String url) {
		host.getLogger().debug(OsVersionChecker.class, "getNewOsWarning: url = " + url);
		String urlString = null;
		if (!url.startsWith("http")) {
			if(!TextUtils.isEmpty(contextPath) && contextPath.startsWith("http")){
				if(!url.startsWith("/")){
					url = contextPath+"/"+url;
				}else{
					url = contextPath+url;
				}
				urlString = url;
			}			
		}else{
			urlString = url;
		}
		if (!TextUtils.isEmpty(urlString)) {
			try {
				host.getLogger().debug(OsVersionChecker.class, "getNewOsWarning: contextPath = " + contextPath);
				host.getLogger().debug(OsVersionChecker.class, "getNewOsWarning: WarningUrl = " + urlString);
				urlString = HttpHelper.fetchString((Activity)host, urlString, requestSettings, 
					host.getLogger());
			}catch(IOException ioe) {
				host.getLogger().log(Log.ERROR, OsVersionChecker.class, 
					"getNewOsWarning: Error reading stream", ioe);
				urlString = null;
			}
		}
		
		return urlString;
	}
	
	/**
	 * Returns null when the download fails, the body is null or identical to sourceString, or the
	 * JSON fails parsing or names another app. In each of these cases the caller keeps the stored
	 * data.
	 */
	private static AppVersionInfo fetchAppVersionInfo(String url, String sourceString) {
		AppVersionInfo appVersionInfo = null;
		try {
			String body = HttpHelper.fetchString((Activity)host, url, requestSettings, host.getLogger());
			host.getLogger().debug(OsVersionChecker.class, "getOsAppVersion: " + body);
			if (body != null && !body.equals(sourceString)) {
				try {
					appVersionInfo = AppVersionInfo.parse(appId, body);
				} catch (JSONException e) {
					host.getLogger().log(Log.ERROR, OsVersionChecker.class, 
						"getOsAppVersion: failed to parse Json", e);
				}
			}
		}catch(IOException ioe) {
			host.getLogger().log(Log.ERROR, OsVersionChecker.class, 
				"getOsAppVersion: failed to get Json", ioe);
		}
		return appVersionInfo;
	}
	
	/**
	 * A null reqSetting falls back to default options built at this call.
	 */
	public static void init(AppContext container, String appVer, String ctxPath, 
			String versionUrl, String appId, HttpHelper.RequestOptions reqSetting) {
		OsVersionChecker.host = container;
		OsVersionChecker.appVersion = appVer;
		OsVersionChecker.versionUrl = versionUrl;
		OsVersionChecker.appId = appId;
		OsVersionChecker.contextPath = ctxPath;
		if (reqSetting != null) {
			OsVersionChecker.requestSettings = reqSetting;
		} else {
			OsVersionChecker.requestSettings = createSettings();
		}
	}
	
	/**
	 * Both values are in milliseconds. With no stored timestamp the stored time reads as 0, so any
	 * interval smaller than the current time reports a check as due.
	 */
	public static boolean isUpdateDue(long interval) {
		long now = System.currentTimeMillis();
		VersionCheckDatabase vcd = VersionCheckDatabase.getInstance((Activity)host);
		return (vcd.getOsAppTs() + interval < now);
	}

	/**
	 * Clears every stored row when the last successful download is older than maxLife
	 * milliseconds. If no download time is recorded, it reads as 0 and the table is cleared.
	 */
	public static boolean clearIfExpired(long maxLife) {
		long now = System.currentTimeMillis();
		VersionCheckDatabase vcd = VersionCheckDatabase.getInstance((Activity)host);
		if (vcd.getOsDownloadTs() + maxLife < now) {
			vcd.clearVersionCheck();
			return true;
		}
		return false;
	}

	private static void updateOsAppVersionInfo(VersionCheckDatabase db, String vurl) {
		host.getLogger().debug(OsVersionChecker.class, "updateOsAppVersionInfo: " + vurl);
		// Passing the stored JSON lets an identical download skip parsing and rewriting.
		AppVersionInfo avInfo = fetchAppVersionInfo(vurl, db.getSourceString());
		if (null != avInfo) {
			db.saveAppVersionInfo(avInfo);
		}
	}
}
