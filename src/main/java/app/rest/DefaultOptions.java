/*
 * Builds and sends device registration, device update and category REST calls to a configured
 * server, and starts push-token registration through a service intent. setServerUrl must run
 * before the REST calls, because every URL is the host plus a path. setSenderId must also run
 * first, because requestToken reads the sender from a static field. A Base64 private key string is
 * decoded and handed to RestUtils.putServer for each PUT. A server status equal to
 * Constants.REST_REREGISTER_REQ is turned into HTTP 200 after a background token refresh starts,
 * so the update methods report it as success.
 */
package app.rest;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.crypto.CryptoUtils;
import app.request.RequestEntry;
import hk.gov.solvalia.ogcms.rm.mnot.Constants;
import http.HttpHelper;
import http.Logger;
import rest.RegistrationJson;

import java.net.HttpURLConnection;
import java.security.Key;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the server host, sender and TLS settings in static fields shared by every caller in the
 * process. All calls go through static methods, and each REST call has one overload that uses
 * create() and one that takes explicit params.
 */
public class DefaultOptions
{
    /**
     * Base URL that every REST path is appended to; it stays empty until setServerUrl is called.
     */
    private static String host = "";
    /**
     * Path appended to host by registerDevice and updateDevice.
     */
    private static String register_url_prefix = "";
    private static String senderEmail = "";
    /**
     * Copied into trustAll of each options object that create() builds.
     */
    private static boolean allowAllHost = false;


    /**
     * Returns a fresh options object on each call, so a caller may change it without affecting
     * others; TLS 1.2 is requested.
     */
    public static HttpHelper.RequestOptions create()
    {
        HttpHelper.RequestOptions params = new HttpHelper.RequestOptions();
        params.trustAll         = allowAllHost;
        params.sslProtocol      = "TLSv1.2";

        return params;
    }

    /**
     * The stored value is sent as the "sender" extra by requestToken.
     */
    public static void setSenderId(String senderEmail)
    {
        DefaultOptions.senderEmail = senderEmail;
        if (senderEmail != null && senderEmail.contains("@"))
        {
            register_url_prefix = "/api/devices/a/";
        }
        else
        {
            register_url_prefix = "/api/devices/g/";
        }
        register_url_prefix = "/api/devices/f/";
    }

    public static void setServerUrl(String host)
    {
        DefaultOptions.host = host;
    }

    public static void setDebugMode(boolean allowAllHost)
    {
        DefaultOptions.allowAllHost = allowAllHost;
    }

    /**
     * register device to OGCMS server.  If suceeded, a map with "device-id" and "timestamp" is returned.
     * If failed, null is returned.
     **/
    public static HashMap<String, String> registerDevice(Logger logger, Context context, String registrationToken,
            String deviceName, String osVersion, String model, String manufacturer
            ) throws RestException
    {
        return registerDevice(logger, create(), context, registrationToken, deviceName, osVersion, model, manufacturer);
    }

    /**
     * register device to OGCMS server.  If suceeded, a map with "device-id" and "timestamp" is returned.
     * If failed, null is returned.
     **/
    public static HashMap<String, String> registerDevice(Logger logger, HttpHelper.RequestOptions params, Context context, String registrationToken,
            String deviceName, String osVersion, String model, String manufacturer
            ) throws RestException
    {
        JSONObject outJson = RegistrationJson.packRegistration(logger, registrationToken, deviceName, osVersion, model, manufacturer);
        // No request is sent when packing fails.
        if (outJson==null) return null;

        String url = host + register_url_prefix;
        JSONObject inJson = RestUtils.postServer(logger, context, url, null, outJson, null);
        if (inJson!=null)
        {
            // The returned map holds whatever the two extract calls return, under the keys
            // device-id and timestamp.
            String deviceId = RegistrationJson.extractDeviceId(logger, inJson);
            String serverTS = RegistrationJson.extractServerTimestamp(logger, inJson);
            logger.debug(DefaultOptions.class, "JsonUtils.extractServerTimestamp(inJson) = " + serverTS);

            HashMap<String, String> map = new HashMap<>();
            map.put("device-id", deviceId);
            map.put("timestamp", serverTS);
            return map;
        }

        return null;
    }

    public static int pollStatus(Logger logger, Context context, String registrationToken, String privateKey) throws RestException
    {
        return pollStatus(logger, create(), context, registrationToken, privateKey);
    }

    public static int pollStatus(Logger logger, HttpHelper.RequestOptions params, Context context, String registrationToken, String privateKey) throws RestException
    {
        // An empty category list is packed. The raw status is returned without the re-registration
        // handling that updateCategories applies.
        List<RequestEntry> checkingCategories = new ArrayList<>();
        JSONObject outJson = RegistrationJson.packUpdateCategories(logger, checkingCategories);

        // A null or undecodable key yields null, which the cast passes through to putServer.
        Key pk = convertStringToKey(logger, privateKey, "private-key");
        String url = host + "/api/categories/";
        return RestUtils.putServer(logger, params, context, url, registrationToken, outJson, (PrivateKey) pk);
    }

    public static boolean updateDevice(Logger logger, Context context,
            String privateKey, String deviceName, String deviceId, String registrationToken
            , String osVersion, String model, String manufacturer, String appVersion, String language, String pushToken
            ) throws RestException
    {
        return updateDevice(logger, create(), context, privateKey, deviceName, deviceId, registrationToken, osVersion, model, manufacturer, appVersion, language, pushToken);
    }

    public static boolean updateDevice(Logger logger, HttpHelper.RequestOptions params, Context context,
            String privateKey, String deviceName, String deviceId, String registrationToken
            , String osVersion, String model, String manufacturer, String appVersion, String language, String pushToken
            ) throws RestException
    {
        JSONObject outJson = RegistrationJson.packUpdateData(logger, deviceName, registrationToken, osVersion, model, manufacturer, appVersion, language, pushToken);
        Key pk = convertStringToKey(logger, privateKey, "private-key");

        String url = host + register_url_prefix;
        // The request targets host + prefix + deviceId.
        int status = RestUtils.putServer(logger, params, context, url + deviceId, deviceId, outJson, (PrivateKey) pk);
        // With a registration token, a re-register status starts a background token refresh and
        // counts as success; without one, it counts as success with no refresh. Any other status
        // must be HTTP 200 for the method to return true.
        if (!TextUtils.isEmpty(registrationToken))
        {
            status = processPutServerReactivation(logger, context, status);
        }
        else
        {
            if (status == Constants.REST_REREGISTER_REQ) status = HttpURLConnection.HTTP_OK;
        }
        return status==HttpURLConnection.HTTP_OK;
    }

    public static boolean updateCategories(Logger logger, Context context, String registrationToken,
            String pk, List<RequestEntry> cats
            ) throws RestException
    {
        return updateCategories(logger, create(), context, registrationToken, pk, cats);
    }

    /**
     * @return true if there is nothing to update or the server accepted the update
     * @throws RestException
     */
    public static boolean updateCategories(Logger logger, HttpHelper.RequestOptions params, Context context, String registrationToken,
            String pk, List<RequestEntry> cats
            ) throws RestException
    {
        // A null list skips the request and reports success; an empty list is still sent.
        if (cats==null) return true;

        JSONObject outJson = RegistrationJson.packUpdateCategories(logger, cats);
        Key key = convertStringToKey(logger, pk, "private-key");

        String url = host + "/api/categories/";
        int status = RestUtils.putServer(logger, params, context, url, registrationToken, outJson, (PrivateKey) key);
        // A re-register status starts refreshRegistration and is reported as 200; any other status
        // passes through unchanged.
        status = processPutServerReactivation(logger, context, status);

        return status==HttpURLConnection.HTTP_OK;
    }

    /**
     * Call the Google c2dm registration method
     * @param context
     */
    public static void requestToken(Logger logger, Context context)
    {
        PendingIntent registrationPending = PendingIntent.getBroadcast(context, 0, new Intent(),  PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Before Honeycomb, the intent is pinned to the gsf package when that package is
        // installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isGoogleGSFAvailable(context))
        {
            intent.setPackage("com.google.android.gsf");
        }
        intent.putExtra("app", registrationPending);

        // The sender stored by setSenderId, or an empty string if it was never called.
        intent.putExtra("sender", senderEmail);
        logger.debug(DefaultOptions.class, "sender = "+senderEmail);
        // From Lollipop on, startService rejects implicit service intents, which is why a
        // component is set. If no service matches, the intent stays implicit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            PackageManager manager = context.getPackageManager();

            // An explicit component is set from the first matching service
            List<ResolveInfo> resolveInfoList = manager.queryIntentServices(intent, 0);
            if (resolveInfoList != null && resolveInfoList.size() > 0)
            {
                ServiceInfo info = resolveInfoList.get(0).serviceInfo;
                intent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));
            }
        }
        // Returns null when no matching service was started.
        ComponentName cn = context.startService(intent);
        logger.debug(DefaultOptions.class, "sendRegisterToGoogle, cn = "+cn);
        if (cn!=null)
        {
            logger.debug(DefaultOptions.class, "sendRegisterToGoogle, cn = "+cn.getPackageName() + " | " + cn.getClassName());
        }
    }

    /**
     * Returns null for a null string or when decodeKey throws, and only logs the exception
     * message. pkType selects public or private decoding in CryptoUtils.decodeKey, which returns
     * null for any other type.
     */
    static Key convertStringToKey(Logger logger, String keyStr, String pkType)
    {
        if (keyStr!=null)
        {
            byte[] keyBuffer = Base64.decode(keyStr, Base64.NO_WRAP);
            try
            {
                return CryptoUtils.decodeKey(pkType, keyBuffer);
            }
            catch (Exception ex)
            {
                logger.debug(DefaultOptions.class, "Exception in getKey: "+ex.getMessage());
            }
        }

        return null;
    }


    //-100: server requires re-registration
    protected static int processPutServerReactivation(Logger logger, Context context, int returnCode)
    {
        // Any other code, including error codes, is returned unchanged.
        if (returnCode == Constants.REST_REREGISTER_REQ)
        {
            refreshRegistration(logger, context);
            return HttpURLConnection.HTTP_OK; //register into server okay
        }

        return returnCode;
    }

    /**
     * Moves requestToken off the calling thread. The result is not returned to the caller.
     */
    public static void refreshRegistration(final Logger logger, final Context context)
    {
        (new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                requestToken(logger, context);

                return null;
            }
        }).execute();
    }

    public static boolean isGoogleGSFAvailable(Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            // NameNotFoundException means the package is not installed, which makes the method
            // return false.
            ApplicationInfo appInfo = pm.getApplicationInfo("com.google.android.gsf", PackageManager.GET_META_DATA);
            if (appInfo != null)
            {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        return false;
    }
}
