/*
 * Runs the app's version check from static state set by init. It downloads the version policy JSON
 * and stores it through the shared OsAppVersionOpenHelper when it has changed. It then sorts the
 * device and app into a VersionCheckResult. init must come first, and parent must be an Activity
 * because every database and HTTP call casts it; release clears parent and closes the database, so
 * init is needed again afterwards. isCheckRequired and purgeObsoleteData compare stored timestamps
 * with an interval so callers can decide when to call check.
 */
package hk.gov.solvalia.ra001.versioncheck;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import app.context.AppContext;
import hk.gov.solvalia.httputils.HttpUtils;

import java.io.IOException;

import org.json.JSONException;

public class VersionCheck {

    private static AppContext parent = null;
    private static String appVersion;
    private static String jsonUrl;
    private static String appId;
    /**
     * Defaults are built at class load; init replaces them.
     */
    private static HttpUtils.ConnectionParams connectionParams= getConnectionParams();
    private static boolean allowAllHost = false;
    private static String contextPath;                  // used to resolve os restriction warning url


    public static void init(AppContext parent, String appVersion, String servicesHost, String urlJson, String appId) {
            init(parent, appVersion, servicesHost, urlJson, appId, null);
    }
    
    /**
     * A null connParams is replaced by getConnectionParams defaults, and servicesHost becomes the
     * base for relative warning URLs in getNewOsWarning.
     */
    public static void init(AppContext parent, String appVersion, String servicesHost, String urlJson, String appId, HttpUtils.ConnectionParams connParams) {
        VersionCheck.parent = parent;
        VersionCheck.appVersion = appVersion;
        VersionCheck.jsonUrl = urlJson;
        VersionCheck.appId = appId;
        VersionCheck.contextPath = servicesHost;
        VersionCheck.connectionParams= connParams;
        
        if (connParams == null){
        	VersionCheck.connectionParams= VersionCheck.getConnectionParams();
        }
    }

    
    /**
     * Returns a new object each call, with TLSv1.2 and the current allowAllHost flag.
     */
    public static HttpUtils.ConnectionParams getConnectionParams(){
        HttpUtils.ConnectionParams connectionParams = new HttpUtils.ConnectionParams();
        connectionParams.allowAllHost = VersionCheck.allowAllHost;
        connectionParams.sslProtocol= "TLSv1.2";
        
        return connectionParams;
    }


    
    /**
     * Replaces the stored check time and result code, which isCheckRequired and getAppVersionInfo
     * then read.
     */
    public static void overwriteCheckTimeResultCode(long timestamp, int resultCode){
        OsAppVersionOpenHelper info= OsAppVersionOpenHelper.getInstance((Activity) parent);

        info.writeCheckTimestamp(timestamp);
        info.writeCheckResultCode(resultCode);
    }
    





    /**
     * Calls made after this need init again, since parent is null and every method dereferences
     * it.
     */
    public static void release() {
        parent = null;
        connectionParams= null;
        OsAppVersionOpenHelper.release();
    }

    
    
    
    /**
     * Returns true when the stored check time plus interval is before now. Example: stored 1000,
     * interval 500, now 1600 gives true. With no stored time (0), it is true for any interval
     * below the current epoch milliseconds.
     */
    public static boolean isCheckRequired(long interval){
        long current= System.currentTimeMillis();
        OsAppVersionOpenHelper info= OsAppVersionOpenHelper.getInstance((Activity) parent);
        return (info.getCheckTimestamp()+interval < current);
    }
    
    
    /**
     * Deletes all stored policy rows when the last download is older than interval and returns
     * whether it did. Afterwards isOsVersionSuppported reports -1 until a download succeeds.
     */
    public static boolean purgeObsoleteData(long interval){
        boolean res= false;
        
        long current= System.currentTimeMillis();
        
        OsAppVersionOpenHelper info= OsAppVersionOpenHelper.getInstance((Activity) parent);
        if (info.getDownloadTimestamp()+interval < current){
            info.purgeInfo();
            res= true;
        }
        
        return res;
    }
    

    
    public static VersionCheckResult check(String lang, boolean skipTimeStamp){
    	return check(lang, skipTimeStamp, jsonUrl);
    }
    

    /**
     * Always tries a download first; if it fails or the content is unchanged, the stored policy is
     * used. The check time is saved when the app is supported, with or without an optional update.
     * It is also saved when an OS-not-tested warning was found and skipTimeStamp is false. The
     * result code is saved for every outcome.
     */
    public static VersionCheckResult check(String lang, boolean skipTimeStamp, String url) {
        parent.getLogger().debug(VersionCheck.class, "check");

        VersionCheckResult res = new VersionCheckResult();
        OsAppVersionOpenHelper info= OsAppVersionOpenHelper.getInstance((Activity) parent);

        updateOsAppVersionInfo(info, url);

        int osSupport= info.isOsVersionSuppported();


        parent.getLogger().debug(VersionCheck.class, "osSupport = " + osSupport);

        res.resultCode = VersionCheckResult.VERSIONCHECK_PASS_CHECK;




        switch (osSupport) {
            case -1:            // unknown
                res.resultCode = VersionCheckResult.VERSIONCHECK_REQUIRE_NETWORK;
                break;

            case -2:            // not supported
                res.resultCode = VersionCheckResult.VERSIONCHECK_OS_NOT_SUPPORTED;
                break;

            case 0:             // supported
                // A mandatory update uses the OS-specific market URL or the "*" fallback and does
                // not refresh the check time.
                if (!info.isAppVersionSupported(parent, VersionCheck.appVersion)) {
                    res.resultCode = VersionCheckResult.VERSIONCHECK_MANDATORY_UPDATE;
                    res.data = info.getMarketUrl(true);
                } else {
                    if (info.isNewAppVersionAvailable(parent, VersionCheck.appVersion)) {
                        res.resultCode = VersionCheckResult.VERSIONCHECK_OPTIONAL_UPDATE;
                        res.data = info.getMarketUrl(true);
                    } else {
                        res.resultCode = VersionCheckResult.VERSIONCHECK_PASS_CHECK;
                    }

                    // store ts
                    info.writeCheckTimestamp(System.currentTimeMillis());
                }

                break;

            // Not tested: an OS-specific appurl row (no "*" fallback here) means another app
            // serves this OS. Otherwise the new-OS warning is looked up, and no warning URL gives
            // OS_UNKNOWN.
            case 1:     // not tested
            default:
                res.data= info.getMarketUrl(false);

                if (!TextUtils.isEmpty(res.data)){
                    res.resultCode = VersionCheckResult.VERSIONCHECK_OTHER_APP;
                }else {
                    String warningUrl = info.getNewOsWarningUrl(parent, lang);

                    if (TextUtils.isEmpty(warningUrl)) {
                        res.resultCode = VersionCheckResult.VERSIONCHECK_OS_UNKNOWN;
                    } else {
                        // res.data is null when the URL cannot be resolved or the fetch fails, yet
                        // the code is still OS_NOT_TESTED.
                        res.data = getNewOsWarning(warningUrl);

                        parent.getLogger().debug(VersionCheck.class, "check: NewOsWarning = "+res.data);

                        res.resultCode = VersionCheckResult.VERSIONCHECK_OS_NOT_TESTED;

                        // store ts
                        if (!skipTimeStamp) {
                            info.writeCheckTimestamp(System.currentTimeMillis());
                        }
                    }
                }

                    break;

        }




        info.writeCheckResultCode(res.resultCode);





        return res;
    }







    /**
     * Builds a readable dump of the check time, result code and stored policy, and also logs it.
     */
    public static String getAppVersionInfo(){
        OsAppVersionOpenHelper info= OsAppVersionOpenHelper.getInstance((Activity) parent);

        OsAppVersionInfo ver= info.readInfo();

        StringBuffer buff= new StringBuffer();

        buff.append("ts = "+info.getCheckTimestamp());
        buff.append("\nresult = "+info.getCheckResultCode());

        if (ver != null) {
            buff.append("\ninfo = " + ver.toString());
        }

        parent.getLogger().debug(VersionCheck.class, "printAppVersionInfo: "+buff.toString());

        return buff.toString();
    }










    

    
    /**
     * Returns null when the fetch fails, the JSON does not parse, or the text equals the stored
     * osAppVersion, so unchanged content is never rewritten.
     */
    private static OsAppVersionInfo getOsAppVersion(String urlJson, String osAppVersion) {
        OsAppVersionInfo result = null;

        try {
            String s = HttpUtils.getContent((Activity) parent, urlJson, connectionParams, parent.getLogger());
            // to check json
            parent.getLogger().debug(VersionCheck.class, "getOsAppVersion: " + s);

            if (s != null && !s.equals(osAppVersion)) {
                try {
                    result = OsAppVersionInfo.extractOsAppVer(appId, s);
                } catch (JSONException e) {
                    parent.getLogger().log(Log.ERROR, VersionCheck.class, "getOsAppVersion: failed to parse Json", e);
                }
            }
        } catch (IOException e) {
            parent.getLogger().log(Log.ERROR, VersionCheck.class, "getOsAppVersion: failed to get Json", e);
        }

        return result;
    }
    
    
    
    
    


    /**
     * Stored data is replaced only when a changed, parsed policy arrived.
     */
    private static void updateOsAppVersionInfo(OsAppVersionOpenHelper info, String url) {
        parent.getLogger().debug(VersionCheck.class, "updateOsAppVersionInfo: " + url);

        String sInfo= info.readSourceString();
        OsAppVersionInfo newOsAppVer = getOsAppVersion(url, sInfo);

        if (newOsAppVer != null) {
            info.writeInfo(newOsAppVer);
        }
    }


    



    /**
     * A relative URL is joined to contextPath, e.g. "warn.html" becomes contextPath +
     * "/warn.html", while "/warn.html" is appended as is. Without an http contextPath no request
     * is made and null is returned, as also happens on IOException.
     */
    private static String getNewOsWarning(String resolvedUrl){
        String res = null;

        parent.getLogger().debug(VersionCheck.class, "getNewOsWarning: url = "+resolvedUrl);


        if (!resolvedUrl.startsWith("http")) {
            if (!TextUtils.isEmpty(contextPath) && contextPath.startsWith("http")) {
                if (!resolvedUrl.startsWith("/")) {
                    resolvedUrl = contextPath + "/" + resolvedUrl;
                } else {
                    resolvedUrl = contextPath + resolvedUrl;
                }
            } else {
                resolvedUrl = null;
            }
        }

        if (!TextUtils.isEmpty(resolvedUrl)) {
			try {
				parent.getLogger().debug(VersionCheck.class, "getNewOsWarning: contextPath = "+contextPath);
				parent.getLogger().debug(VersionCheck.class, "getNewOsWarning: WarningUrl = "+resolvedUrl);

				res = HttpUtils.getContent((Activity) parent, resolvedUrl, connectionParams, parent.getLogger());
			} catch (IOException e) {
				parent.getLogger().log(Log.ERROR, VersionCheck.class, "getNewOsWarning: Error reading stream", e);
			}

        }


        return res;
    }
    

    
    
    
}
