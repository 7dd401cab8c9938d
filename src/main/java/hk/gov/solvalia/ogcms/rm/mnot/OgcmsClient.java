package hk.gov.solvalia.ogcms.rm.mnot;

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

import hk.gov.solvalia.httputils.DateUtils;
import hk.gov.solvalia.httputils.HttpUtils;
import hk.gov.solvalia.httputils.Logger;
import hk.gov.solvalia.ogcms.rm.mnot.model.Category;
import hk.gov.solvalia.ogcms.rm.mnot.model.Message;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the server host, sender and TLS settings in static fields shared by every caller in the
 * process. All calls go through static methods, and each REST call has one overload that uses
 * getConnectionParams() and one that takes explicit params.
 */
public class OgcmsClient
{
    /**
     * Empty until setHost is called, so every URL built before then is only a path such as
     * "/api/categories/".
     */
    private static String host = "";
    private static String register_url_prefix = "";
    public static final String SINCE = "?since=";
    private static final String QUERY_MSG_TS = "?start=";
    private static final String QUERY_LANG = "lang=";
    private static String senderEmail = "";
    private static boolean allowAllHost = false;


    /**
     * Builds a new params object on each call, so a later setAllowAllHost only affects params
     * built after it.
     */
    public static HttpUtils.ConnectionParams getConnectionParams()
    {
        HttpUtils.ConnectionParams params = new HttpUtils.ConnectionParams();
        params.allowAllHost     = allowAllHost;
        params.sslProtocol      = "TLSv1.2";

        return params;
    }

    /**
     * The stored value is sent as the "sender" extra by sendRegisterToGoogle.
     */
    public static void setSenderEmail(String senderEmail)
    {
        OgcmsClient.senderEmail = senderEmail;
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

    public static void setHost(String host)
    {
        OgcmsClient.host = host;
    }

    public static void setAllowAllHost(boolean allowAllHost)
    {
        OgcmsClient.allowAllHost = allowAllHost;
    }

    /**
     * register device to OGCMS server.  If suceeded, a map with "device-id" and "timestamp" is returned.
     * If failed, null is returned.
     **/
    public static HashMap<String, String> registerDevice(Logger logger, Context context, String registrationToken,
            String deviceName, String osVersion, String model, String manufacturer
            ) throws RestCallException
    {
        return registerDevice(logger, getConnectionParams(), context, registrationToken, deviceName, osVersion, model, manufacturer);
    }

    /**
     * register device to OGCMS server.  If suceeded, a map with "device-id" and "timestamp" is returned.
     * If failed, null is returned.
     **/
    public static HashMap<String, String> registerDevice(Logger logger, HttpUtils.ConnectionParams params, Context context, String registrationToken,
            String deviceName, String osVersion, String model, String manufacturer
            ) throws RestCallException
    {
        // A null payload means packing failed, and it is reported the same way as a failed server
        // call.
        JSONObject outJson = JsonUtils.packRegistration(logger, registrationToken, deviceName, osVersion, model, manufacturer);
        if (outJson==null) return null;

        String url = host + register_url_prefix;
        JSONObject inJson = RestClient.postServer(logger, context, url, null, outJson, null);
        if (inJson!=null)
        {
            String deviceId = JsonUtils.extractDeviceId(logger, inJson);
            String serverTS = JsonUtils.extractServerTimestamp(logger, inJson);
            logger.debug(OgcmsClient.class, "JsonUtils.extractServerTimestamp(inJson) = " + serverTS);

            HashMap<String, String> map = new HashMap<>();
            map.put("device-id", deviceId);
            map.put("timestamp", serverTS);
            return map;
        }

        return null;
    }

    public static int pollServerForStatus(Logger logger, Context context, String registrationToken, String privateKey) throws RestCallException
    {
        return pollServerForStatus(logger, getConnectionParams(), context, registrationToken, privateKey);
    }

    /**
     * Sends an empty category list to the categories endpoint and returns the raw status from
     * putServer.
     */
    public static int pollServerForStatus(Logger logger, HttpUtils.ConnectionParams params, Context context, String registrationToken, String privateKey) throws RestCallException
    {
        List<Category> checkingCategories = new ArrayList<>();
        JSONObject outJson = JsonUtils.packUpdateCategories(logger, checkingCategories);

        Key pk = convertStringToKey(logger, privateKey, "private-key");
        String url = host + "/api/categories/";
        return RestClient.putServer(logger, params, context, url, registrationToken, outJson, (PrivateKey) pk);
    }

    public static boolean updateServerDevice(Logger logger, Context context,
            String privateKey, String deviceName, String deviceId, String registrationToken
            , String osVersion, String model, String manufacturer, String appVersion, String language, String pushToken
            ) throws RestCallException
    {
        return updateServerDevice(logger, getConnectionParams(), context, privateKey, deviceName, deviceId, registrationToken, osVersion, model, manufacturer, appVersion, language, pushToken);
    }

    public static boolean updateServerDevice(Logger logger, HttpUtils.ConnectionParams params, Context context,
            String privateKey, String deviceName, String deviceId, String registrationToken
            , String osVersion, String model, String manufacturer, String appVersion, String language, String pushToken
            ) throws RestCallException
    {
        JSONObject outJson = JsonUtils.packUpdateData(logger, deviceName, registrationToken, osVersion, model, manufacturer, appVersion, language, pushToken);
        Key pk = convertStringToKey(logger, privateKey, "private-key");

        String url = host + register_url_prefix;
        // The device URL is the register prefix plus deviceId, for example "/api/devices/f/" +
        // "42". deviceId is passed in the slot where the other calls pass the registration token.
        int status = RestClient.putServer(logger, params, context, url + deviceId, deviceId, outJson, (PrivateKey) pk);
        // -100 means the server requires re-registration. With a registration token it triggers
        // Google registration and counts as success. Without one it counts as success with no
        // re-registration.
        if (!TextUtils.isEmpty(registrationToken))
        {
            status = processPutServerReactivation(logger, context, status);
        }
        else
        {
            if (status == -100) status = HttpURLConnection.HTTP_OK;
        }
        return status==HttpURLConnection.HTTP_OK;
    }

    public static boolean updateCategories(Logger logger, Context context, String registrationToken,
            String pk, List<hk.gov.solvalia.ogcms.rm.mnot.model.Category> cats
            ) throws RestCallException
    {
        return updateCategories(logger, getConnectionParams(), context, registrationToken, pk, cats);
    }

    /**
     * @return true if there is nothing to update or the server accepted the update
     * @throws RestCallException
     */
    public static boolean updateCategories(Logger logger, HttpUtils.ConnectionParams params, Context context, String registrationToken,
            String pk, List<hk.gov.solvalia.ogcms.rm.mnot.model.Category> cats
            ) throws RestCallException
    {
        // A null list is treated as nothing to update, so no request is made. An empty list is
        // still sent.
        if (cats==null) return true;

        JSONObject outJson = JsonUtils.packUpdateCategories(logger, cats);
        Key key = convertStringToKey(logger, pk, "private-key");

        String url = host + "/api/categories/";
        int status = RestClient.putServer(logger, params, context, url, registrationToken, outJson, (PrivateKey) key);
        // A -100 status starts re-registration in the background and is reported as success before
        // that finishes.
        status = processPutServerReactivation(logger, context, status);

        return status==HttpURLConnection.HTTP_OK;
    }

    /**
     * @param lastUpdateTimestamp null in parameter means the first time msgs should be fetched from server.
     */
    public static Object[] getMessageDelta(Logger logger, Context context, String registrationToken,
            String privateKey, String lang, String lastUpdateTimestamp
            ) throws RestCallException, JSONException, MalformedURLException, URISyntaxException
    {
        return getMessageDelta(logger, getConnectionParams(), context, registrationToken, privateKey, lang, lastUpdateTimestamp);
    }

    /**
     * @param lastUpdateTimestamp null in parameter means the first time msgs should be fetched from server.
     */
    public static Object[] getMessageDelta(Logger logger, HttpUtils.ConnectionParams params, Context context, String registrationToken,
            String privateKey, String lang, String lastUpdateTimestamp
            ) throws RestCallException, JSONException, MalformedURLException, URISyntaxException
    {
        Key pk = convertStringToKey(logger, privateKey, "private-key");

        String url;
        // With no timestamp the URL is "/api/messages/?lang=en". With one it is
        // "/api/messages/?start=<ts>&lang=en".
        if (lastUpdateTimestamp==null)
        {
            url = host + "/api/messages/?" + QUERY_LANG + lang;
        }
        else
        {
            url = host + "/api/messages/" + QUERY_MSG_TS + lastUpdateTimestamp + "&" + QUERY_LANG + lang;
        }

        HashMap<String, String> returnStr = RestClient.getServer(logger, params, context, url, registrationToken, (PrivateKey) pk);
        Object[] msgs = null;
        if (returnStr!=null)
        {
            // If extraction throws, the exception propagates and the reactivation check on the
            // next line is not reached.
            msgs = JsonUtils.extractMessages(returnStr.get("results"), lang);
            processGetServerReactivation(logger, context, returnStr);
        }
        // Null when the GET returned no map.
        return msgs;
    }

    public static Message getMessage(Logger logger, Context context, String registrationToken,
            String privateKey, String lang, String messageId
            ) throws RestCallException
    {
        return getMessage(logger, getConnectionParams(), context, registrationToken, privateKey, lang, messageId);
    }

    public static Message getMessage(Logger logger, HttpUtils.ConnectionParams params, Context context, String registrationToken,
            String privateKey, String lang, String messageId
            ) throws RestCallException
    {
        Key pk = convertStringToKey(logger, privateKey, "private-key");
        String url = host + "/api/messages/" + messageId + "?" + QUERY_LANG + lang;
        HashMap<String, String> map = RestClient.getServer(logger, params, context, url, registrationToken, (PrivateKey) pk);
        if (map!=null)
        {
            String returnStr = map.get("results");
            // The reactivation check runs before parsing, so it still happens when the body is
            // missing or cannot be parsed.
            processGetServerReactivation(logger, context, map);
            if (returnStr!=null)
            {
                try
                {
                    Message msg = JsonUtils.extractMsgDetail(returnStr, messageId, lang);
                    return msg;
                }
                catch (JSONException ex)
                {
                    //convert message detail from JSON to internal message object failed - corrupted message from server; ignore.
                }
            }
        }

        return null;
    }

    public static List<Category> getCategories(Logger logger, Context context, String registrationToken,
            String privateKey, String lang, Date lastProcessed
            ) throws RestCallException
    {
        return getCategories(logger, getConnectionParams(), context, registrationToken, privateKey, lang, lastProcessed);
    }

    public static List<Category> getCategories(Logger logger, HttpUtils.ConnectionParams params, Context context, String registrationToken,
            String privateKey, String lang, Date lastProcessed
            ) throws RestCallException
    {
        List<Category> cats = null;
        try
        {
            // getTimeInMillis is epoch-based, so the GMT zone does not change the elapsed-time
            // result.
            Calendar cal = Calendar.getInstance(DateUtils.getGMTTimeZone());

            String url;
            Key pk = convertStringToKey(logger, privateKey, "private-key");
            if (lastProcessed!=null)
            {
               // Integer division truncates. A lastProcessed 90.9 s ago gives since=90, and a
               // future lastProcessed gives a negative value.
               long secondsElapsed = (cal.getTimeInMillis() - lastProcessed.getTime()) / 1000;
               url = host + "/api/categories/" + SINCE + secondsElapsed + "&" + QUERY_LANG + lang;
            }
            else
            {
                url = host + "/api/categories/?" + QUERY_LANG + lang;
            }

            HashMap<String, String> map = RestClient.getServer(logger, params, context, url, registrationToken, (PrivateKey) pk);
            if (map!=null)
            {
                String str = map.get("results");
                processGetServerReactivation(logger, context, map);
                // An empty or missing body leaves cats null, which is also what a JSON parse
                // failure returns.
                if (!TextUtils.isEmpty(str))
                {
                    cats = JsonUtils.extractCategories(str);
                }
            }
        }
        catch (JSONException ex)
        {
            logger.log(Log.ERROR, OgcmsClient.class, "Failed to get categories from server", ex);
        }
        return cats;
    }

    /**
     * Call the Google c2dm registration method
     * @param context
     */
    public static void sendRegisterToGoogle(Logger logger, Context context)
    {
        // The PendingIntent over an empty Intent is passed as the "app" extra to identify this
        // application to the registration service.
        PendingIntent registrationPending = PendingIntent.getBroadcast(context, 0, new Intent(),  0);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The registration intent is pinned to the GSF package only before Honeycomb, and only
        // when that package is installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isGoogleGSFAvailable(context))
        {
            intent.setPackage("com.google.android.gsf");
        }
        intent.putExtra("app", registrationPending);

        intent.putExtra("sender", senderEmail);
        logger.debug(OgcmsClient.class, "sender = "+senderEmail);
        // From Lollipop, startService rejects implicit service intents. If no service resolves,
        // the intent is left implicit.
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
        // Null when no matching service was found, which is logged but not reported to the caller.
        ComponentName cn = context.startService(intent);
        logger.debug(OgcmsClient.class, "sendRegisterToGoogle, cn = "+cn);
        if (cn!=null)
        {
            logger.debug(OgcmsClient.class, "sendRegisterToGoogle, cn = "+cn.getPackageName() + " | " + cn.getClassName());
        }
    }

    /**
     * Returns null for a null string or when bytesToKey fails. The failure is only logged at debug
     * level, and callers pass the null key on as a PrivateKey.
     */
    static Key convertStringToKey(Logger logger, String keyStr, String pkType)
    {
        if (keyStr!=null)
        {
            byte[] keyBuffer = Base64.decode(keyStr, Base64.NO_WRAP);
            try
            {
                return KeyPairCrypto.bytesToKey(pkType, keyBuffer);
            }
            catch (Exception ex)
            {
                logger.debug(OgcmsClient.class, "Exception in getKey: "+ex.getMessage());
            }
        }

        return null;
    }


    //-100: server requires re-registration
    protected static int processPutServerReactivation(Logger logger, Context context, int returnCode)
    {
        // The reported success means only that re-registration has been started. The AsyncTask
        // runs it later.
        if (returnCode==-100)
        {
            executeAsyncTaskToRegisterGoogle(logger, context);
            return HttpURLConnection.HTTP_OK; //register into server okay
        }

        return returnCode;
    }

    protected static void processGetServerReactivation(Logger logger, Context context, HashMap<String, String> serverCallMap)
    {
        // Only the exact header value "1" triggers re-registration. A missing header reads as null
        // and is ignored.
        String reactiveStr = serverCallMap.get("X-MNOT-Reactivated");
        if ("1".equals(reactiveStr))
        {
            logger.log(Log.INFO, OgcmsClient.class, "getMessageDelta: Reactivation required", null);
            executeAsyncTaskToRegisterGoogle(logger, context);
        }
    }

    /**
     * Moves sendRegisterToGoogle off the calling thread. The result is not returned to the caller.
     */
    public static void executeAsyncTaskToRegisterGoogle(final Logger logger, final Context context)
    {
        (new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                sendRegisterToGoogle(logger, context);

                return null;
            }
        }).execute();
    }

    public static boolean isGoogleGSFAvailable(Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            // A missing package surfaces as NameNotFoundException, which maps to false.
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
