/*
 * Keeps the app's settings in the private preference file "GAS-SP-CFG" through static helpers,
 * each of which opens an editor and commits synchronously. initConfigData seeds the language,
 * reference id, OS and app versions and font size on first launch. updateToken moves "status" from
 * "W" to "DRS", or from "R" or "TUF" to "TUF". updateDevId sets "R", and unregAccount wipes the
 * file back to status "U" with a fresh key pair. Most update helpers also stamp "lastUpdate" with
 * the current time.
 */
package hk.gov.solvalia.ogcms.rm.mnot.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import app.crypto.CryptoUtils;

import hk.gov.solvalia.ogcms.rm.mnot.Constants;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Collect application config data
 */
public class AppConfigData {
    /**
     * Removes every key, including language, status and the key pair, and commit blocks until the
     * file is written.
     */
    public static void clearData(SharedPreferences settings) {
        settings.edit()
                .clear()
                .commit();
    }


    //<editor-fold desc="Common info CRUD">
    /**
     * Add a tuple (store pair-wised key/data) into SharePreference
     */
    synchronized public static void setData(SharedPreferences settings,
                                            String key, String value) {
        // Stored with commit, so the value is on disk before the call returns; a null value
        // removes the key, as putString allows.
        settings.edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Opens the same file as getSharedPreferences, so either returns a handle the other helpers
     * accept.
     */
    public static SharedPreferences getSetting(Context context) {
        return context.getSharedPreferences("GAS-SP-CFG",
                Context.MODE_PRIVATE);
    }

    /**
     * Add a tuple (store pair-wised key/timestamp) into SharePreference
     */
    synchronized public static void setTimestamp(SharedPreferences settings,
                                                 String key, long value) {
        settings.edit()
                .putLong(key, value)
                .commit();
    }

    static public void removeSetting(Context context, String key) {
        getSetting(context).edit()
                .remove(key)
                .commit();
    }

    /**
     * Returns null when the key is absent, and throws ClassCastException if the key holds a
     * non-string; getConfigData handles that case.
     */
    public static String getData(SharedPreferences settings, String key) {
        return settings.getString(key, null);
    }

    /**
     * Returns 0 when the key has never been set.
     */
    public static long getTimestamp(SharedPreferences settings, String key) {
        return settings.getLong(key, 0);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("GAS-SP-CFG",
                Context.MODE_PRIVATE);
    }
    //</editor-fold>


    /**
     * Init SharedPreference during first launch of the application
     * putString allow null value
     */
    public static void initConfigData(Context context, String appVer) {
        final SharedPreferences settings = getSharedPreferences(context);
        String tsDRS = settings.getString("status", null);
        String ts = settings.getString("appRefId", null);
        // First launch means neither status nor appRefId exists; unregAccount writes both, so
        // after an unregistration this block does not run again.
        if (tsDRS == null && ts == null) {   // first launch
            // initLang commits on its own, with a lastUpdate stamp, before the editor below is
            // opened.
            initLang(settings);

            Editor editor = settings.edit()
                    .putString("appRefId", "GAS0001")
                    .putString("osVer", Build.VERSION.RELEASE)
                    .putString("appVer", appVer);

            // The default font scale of 50 is the middle of the 0 to 100 range that trimFontSize
            // keeps.
            editor.putInt("setting_font_size", 50)
                    .commit();
        }
    }

    public static String getDefaultLang() {
        final Locale loc = Locale.getDefault();
        // Chinese with country CN gives Locale.SIMPLIFIED_CHINESE (zh_CN). Any other Chinese
        // locale, such as zh_HK, gives TRADITIONAL_CHINESE (zh_TW), and every other language gives
        // "en".
        return "zh".equals(loc.getLanguage()) ? ("CN".equals(loc.getCountry())
                ? Locale.SIMPLIFIED_CHINESE.toString()
                : Locale.TRADITIONAL_CHINESE.toString()) : Locale.ENGLISH.toString();
    }


    /**
     * Init default language
     */
    public static void initLang(SharedPreferences settings) {

        updateLang(settings, getDefaultLang());

    }

    //<editor-fold desc="register / unregister push notification ...">
    private static void commitConfigData(Editor editor) {
        // Shared by the update helpers, so each commit also records lastUpdate as epoch
        // milliseconds.
        editor.putLong("lastUpdate", Calendar.getInstance().getTimeInMillis())
                .commit();
    }

    /**
     * Clear the config data on unregistration, keeping language, survey list
     * and a disabled Android category, and generate a new key pair
     */
    public static void unregAccount(Context context) {
        final SharedPreferences settings = getSharedPreferences(context);

        // These three values are read before clear() so they can be written back in the same
        // commit.
        final String lang = getData(settings, "setting_lang");
        final String androidCat = getData(settings, "setting_android_cat");
        final String surveyList = getData(settings, "survey_list");

        // Android applies clear() before the puts in the same editor, so the restored entries
        // survive; if the language or survey list was absent, putString with null leaves that key
        // removed.
        final Editor editor = settings.edit()
                .clear()
                .putString("setting_lang", lang)
                .putString("status", "U")
                .putString("appRefId", "GAS0001")
                .putString("osVer", Build.VERSION.RELEASE)
                .putString("survey_list", surveyList);

        // Only a disabled category "F" is kept. Any other value, such as "T", is dropped, and
        // since fcm_devId is also cleared, isReceiving then returns false.
        if ("F".equals(androidCat)) {    // put back the original setting
            editor.putString("setting_android_cat", androidCat);
        }

        // The new key pair goes into the same editor, so the wipe, the restored values and the
        // keys land in one commit, without a lastUpdate stamp.
        genKey(editor).commit();
    }

    /**
     * Update last update timestamp
     */
    public static void updateLastUpdateTS(SharedPreferences settings) {
        commitConfigData(settings.edit());
    }

    /**
     * Update device app reference id
     */
    public static void updateAppRefId(Context context) {
        // Rewrites the fixed reference id and the current OS release, then stamps lastUpdate.
        final Editor editor = getSharedPreferences(context).edit()
                .putString("appRefId", "GAS0001")
                .putString("osVer", Build.VERSION.RELEASE);

        commitConfigData(editor);
    }

    //</editor-fold>

    public static void updateStatus(SharedPreferences settings,
                                    String sta) {
        commitConfigData(settings.edit()
                .putString("status", sta));
    }

    /**
     * Stores the token and returns true only from status W (moving to DRS) or from R or TUF
     * (moving to TUF); any other status, including null, leaves token and status untouched and
     * returns false.
     */
    public static boolean updateToken(SharedPreferences settings, String token) {
        final String status = getData(settings, "status");
        if ("W".equals(status)) {     // First time update token
            commitConfigData(settings.edit()
                    .putString("status", "DRS")
                    .putString("token", token));
            return true;
        } else if ("R".equals(status)
                || "TUF".equals(status)) {    // Not first time update token
            commitConfigData(settings.edit()
                    .putString("status", "TUF")
                    .putString("token", token));
            return true;
        }

        return false;
    }

    public static int getTokenRetries(SharedPreferences settings) {
        return settings.getInt("gcmRetries", 0);
    }

    public static void updateTokenRetries(SharedPreferences settings, int retries) {
        // A count above 10000 is stored as 100, so 10001 becomes 100 while 10000 is kept.
        if (retries > 10000) {  // cap large retry counts
            retries = 100;
        }

        settings.edit().putInt("gcmRetries", retries).commit();
    }

    /**
     * Update Android category
     */
    public static void updateAndroidCategory(SharedPreferences settings, String appCat) {
        final Editor editor = settings.edit().putString("setting_android_cat", appCat);
        commitConfigData(editor);
    }

    /**
     * Storing a device id sets status R, after which updateToken moves it to TUF.
     */
    public static void updateDevId(SharedPreferences settings, String afterDevId) {
        commitConfigData(settings.edit()
                .putString("fcm_devId", afterDevId)
                .putString("status", "R"));
    }

    /**
     * Update Lang setting
     */
    public static void updateLang(SharedPreferences settings, String lang) {
        commitConfigData(settings.edit()
                .putString("setting_lang", lang));
    }

    public static void setFontSizeScale(SharedPreferences settings, int scale) {
        // The value is clamped before storing, so 150 is saved as 100 and -5 as 0.
        settings.edit()
                .putInt("setting_font_size", trimFontSize(scale))
                .commit();
    }

    public static int getFontSizeScale(SharedPreferences settings) {
        // Clamped again on read, and defaults to 50 when unset.
        return trimFontSize(settings.getInt("setting_font_size", 50));
    }

    public static void setCollectStat(SharedPreferences settings,
                                      int iValue) {
        settings.edit()
                .putInt("setting_collect_stat", iValue)
                .commit();
    }

    public static int getCollectStat(SharedPreferences settings) {
        // Defaults to agree when never set.
        return settings.getInt("setting_collect_stat", Constants.COLLECT_STAT_AGREE);
    }

    public static boolean isReceiving(SharedPreferences settings) {
        final String afterDevId = getData(settings, "fcm_devId");
        final String appCat = getData(settings, "setting_android_cat");
        // True only when a non-empty device id exists and the category is exactly "T"; an unset
        // category or "F" gives false.
        return !TextUtils.isEmpty(afterDevId) && "T".equals(appCat);
    }

    /**
     * Generate a key pair and put both keys into the editor
     */
    private static Editor genKey(Editor editor) {
        try {
            // Both keys are Base64-encoded without line breaks and stored under "public-key" and
            // "private-key".
            final KeyPair keyPair = CryptoUtils.generateKeyPair();
            final PublicKey publicKey = keyPair.getPublic();
            final PrivateKey privateKey = keyPair.getPrivate();

            final byte[] pubEnc = CryptoUtils.encodeKey(publicKey);
            final byte[] priEnc = CryptoUtils.encodeKey(privateKey);

            final String publicKeyString = Base64.encodeToString(pubEnc, Base64.NO_WRAP);
            final String privateKeyString = Base64.encodeToString(priEnc, Base64.NO_WRAP);

            editor = editor.putString("public-key", publicKeyString)
                    .putString("private-key", privateKeyString);

        } catch (Exception e) {
        }

        return editor;
    }

    public static Key getKey(SharedPreferences settings, String algorithm) {
        // The argument is both the preference key and the name passed to CryptoUtils.decodeKey;
        // the method returns null if the entry is absent or decoding throws.
        final String badgerKey = settings.getString(algorithm, null);
        if (badgerKey != null) {
            final byte[] bytes = Base64.decode(badgerKey, Base64.NO_WRAP);
            try {
                return CryptoUtils.decodeKey(algorithm, bytes);
            } catch (Exception e) {
                // DO NOTHING
            }
        }

        return null;
    }


    public static void printConfigData(Context context) {
        final SharedPreferences settings = getSharedPreferences(context);
        final Set<String> dataSet = settings.getAll().keySet();
        for (final String str : dataSet.toArray(new String[0])) {
        }
    }

    public static String getConfigData(SharedPreferences settings,
                                       String key) {
        try {
            return settings.getString(key, null);
        } catch (ClassCastException cce) {
            // stored value is not a string, return its text form
            final Map<String, ?> map = settings.getAll();
            // A non-string value, such as the int under setting_font_size, is returned as its
            // text, so 50 gives "50"; an absent key gives null.
            return null != map.get(key) ? ("" + map.get(key)) : null;
        }
    }

    private static int trimFontSize(int size) {
        // Clamps to 0..100 inclusive.
        if (size < 0) {
            size = 0;
        } else if (size > 100) {
            size = 100;
        }

        return size;
    }
}
