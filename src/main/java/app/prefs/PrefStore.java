/*
 * Provides static helpers for one private SharedPreferences file named "GAS-SP-CFG", which the
 * tasks use to hold device id, status, token, language, category, key pair and timestamps. Most
 * writers commit synchronously at once. Several build an editor and pass it to stampLastUpdate,
 * which adds a "lastUpdate" time and does the commit, so those edits are only saved through that
 * helper. The "status" value moves between codes: setDevId sets "R", updateToken advances "W" or
 * "R", and clearAccount resets to "U" with a fresh key pair.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import globals.AppGlobals;
import app.crypto.CryptoUtils;
import app.list.AppHelper;
import hk.gov.solvalia.gas.core.constants.Constants;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public abstract class PrefStore {

    public static void setGcmRetries(SharedPreferences prefs, int gcmRetries) {
        // Only counts above 10000 are reset, and they become 100: 10001 is stored as 100, while
        // 10000 is stored unchanged.
        if(gcmRetries > 10000) gcmRetries = 100;
        // commit() writes synchronously and returns a success flag, which is discarded here.
        prefs.edit().putInt("gcmRetries", gcmRetries).commit();
    }

    public static int getGcmRetries(SharedPreferences prefs) {
        return prefs.getInt("gcmRetries", 0);
    }

    public static long getTimestamp(SharedPreferences prefs, String key) {
        // An absent key reads as 0, so callers can treat 0 as "never set".
        long v =  prefs.getLong(key, 0L);
        AppGlobals.logger.debug(PrefStore.class, "getTimestamp["+key+"] = "+v);
        return v;
    }

    public static synchronized void setTimestamp(SharedPreferences prefs, String key, long value) {
        boolean ret = prefs.edit().putLong(key, value).commit();
        AppGlobals.logger.debug(PrefStore.class, "setTimestamp["+key+"] = "+value+" ret = "+ret);

    }

    public static synchronized void setString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public static SharedPreferences getConfigPreferences(Context context) {
        // Every helper in this class uses this same file name, so all keys share one namespace.
        return context.getSharedPreferences("GAS-SP-CFG", Context.MODE_PRIVATE);
    }

    public static void logAllPrefs(Context context) {
        SharedPreferences prefs = getConfigPreferences(context);
        long l = Calendar.getInstance().getTimeInMillis();
        AppGlobals.logger.debug(PrefStore.class, "Time :"+l);
        String[] keys;
        Map<String,?> map = prefs.getAll();
        Set<String> keySet = map.keySet();
        // The keys are copied into an array first, and each value is then looked up in the same
        // map snapshot.
        keys = keySet.toArray(new String[0]);
        for(String key : keys) {
            // never write key material or the token to the log
            String shown = ("private-key".equals(key) || "token".equals(key))
                    ? "***" : String.valueOf(map.get(key));
            AppGlobals.logger.debug(PrefStore.class, key + ":"+shown);
        }

    }

    /**
     * Opens the same file as getConfigPreferences; the two methods are interchangeable.
     */
    public static SharedPreferences getConfigPrefs(Context context) {
        return context.getSharedPreferences("GAS-SP-CFG", Context.MODE_PRIVATE);
    }

    public static String getString(SharedPreferences prefs, String k) {
        return prefs.getString(k, null);
    }

    /**
     * getString throws ClassCastException when the stored value is not a String. The fallback
     * reads the raw value from getAll and converts it by concatenation, so a stored int 5 becomes
     * "5". An absent key still gives null.
     */
    public static String getStringSafe(SharedPreferences prefs, String k) {
        String v = null;
        try {
            v = prefs.getString(k, null);
        } catch(ClassCastException e) {
            Map<String,?> map = prefs.getAll();
            Object t = map.get(k);
            if(t != null)
                v = t+"";
        }
        return v;
    }

    /**
     * The stored text is Base64 (NO_WRAP) and is decoded by CryptoUtils using the preference name
     * as the key type hint. A decoding failure is logged and yields null, as does a missing key.
     */
    public static Key getKey(SharedPreferences prefs, String k) {
        Key key = null;
        String encoded = prefs.getString(k, null);
        if(encoded != null) {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            try {
                key = CryptoUtils.decodeKey(k, bytes);
            } catch(Exception x) {
                AppGlobals.logger.debug(PrefStore.class, "Exception in getKey: "+x.getMessage());
            }
        }
        AppGlobals.logger.debug(PrefStore.class, "Key is "+(key == null ? "" : "not")+" null");
        return key;
    }

    public static int getFontSize(SharedPreferences prefs) {
        // The default of 50 applies when the key is unset, and any stored value is clamped: 150
        // reads as 100, and -5 reads as 0.
        return clampFontSize(prefs.getInt("setting_font_size", 50));
    }

    public static void setFontSize(SharedPreferences prefs, int fontSize) {
        prefs.edit().putInt("setting_font_size", clampFontSize(fontSize)).commit();
    }

    public static int getCollectStat(SharedPreferences prefs) {
        // Falls back to Constants.COLLECT_STAT_AGREE when the setting has never been written.
        return prefs.getInt("setting_collect_stat", Constants.COLLECT_STAT_AGREE);
    }

    private static int clampFontSize(int fontSize) {
        if (fontSize < 0) fontSize = 0;
        if (fontSize > 100) fontSize = 100;
        return fontSize;
    }

    public static void initDefaults(Context context, String versionName) {
        SharedPreferences prefs = getConfigPreferences(context);
        // Seeds values only on a fresh store, meaning neither "status" nor "appRefId" is present;
        // once clearAccount has run, "status" exists and this block is skipped.
        if(prefs.getString("status", null) == null
                && prefs.getString("appRefId", null) == null) {
            // setDefaultLang commits on its own, so the language is saved in a separate commit
            // before the values below.
            setDefaultLang(prefs);
            prefs.edit()
                    .putString("appRefId", "GAS0001")
                    .putString("osVer", Build.VERSION.RELEASE)
                    .putString("appVer", versionName)
                    .putInt("setting_font_size", 50)
                    .commit();
        }
    }

    public static void setDefaultLang(SharedPreferences prefs) {
        String code = AppHelper.currentLocaleString();
        setLang(prefs, code);
    }

    public static void setLang(SharedPreferences prefs, String lang) {
        // This edit is not committed here; stampLastUpdate commits it together with "lastUpdate".
        SharedPreferences.Editor e = prefs.edit().putString("setting_lang", lang);
        AppGlobals.logger.debug(PrefStore.class, "updateLang = "+lang);
        Log.d("TEST", "LANG="+lang);
        stampLastUpdate(e);
    }

    /**
     * Counts as registered only when a non-empty device id exists and the stored category is
     * exactly "T".
     */
    public static boolean isRegistered(SharedPreferences prefs) {
        String devId = getString(prefs, "fcm_devId");
        String cat = getString(prefs, "setting_android_cat");
        return (!TextUtils.isEmpty(devId) && "T".equals(cat));
    }

    /**
     * Puts a new key pair, Base64 encoded, onto the caller's editor without committing. If
     * generation or encoding throws, the editor is returned with no key entries added.
     */
    private static SharedPreferences.Editor updateKey(SharedPreferences.Editor prefsEdit) {
        SharedPreferences.Editor e = prefsEdit;
        try {
            KeyPair pair = CryptoUtils.generateKeyPair();
            PublicKey pk = pair.getPublic();
            PrivateKey sk = pair.getPrivate();
            byte[] pkb = CryptoUtils.encodeKey(pk);
            byte[] skb = CryptoUtils.encodeKey(sk);
            String pks = Base64.encodeToString(pkb, Base64.NO_WRAP);
            String sks = Base64.encodeToString(skb, Base64.NO_WRAP);
            e.putString("public-key", pks)
                    .putString("private-key", sks);
        } catch(Exception x) {
            AppGlobals.logger.debug(PrefStore.class, "Exception in updateKey: "+x.getMessage());
        }
        return e;
    }

    public static void clearAccount(Context context) {
        AppGlobals.logger.log(Log.INFO, PrefStore.class, "unregAccount", null);
        SharedPreferences prefs = getConfigPreferences(context);
        String appRefId = "GAS0001";
        // These values are read before the clear so they can be written back.
        String lang = getString(prefs, "setting_lang");
        String cat = getString(prefs, "setting_android_cat");
        String slist = getString(prefs, "survey_list");
        // Android applies an editor's clear() before its puts at commit time, so the values
        // re-added here survive the wipe.
        SharedPreferences.Editor e = prefs.edit().clear()
                .putString("setting_lang", lang)
                .putString("status", "U")
                .putString("appRefId", appRefId)
                .putString("osVer", Build.VERSION.RELEASE)
                .putString("survey_list", slist);
        // Only the "F" category is kept; "T" is dropped, so isRegistered returns false after an
        // account is cleared.
        if("F".equals(cat)) {
            e.putString("setting_android_cat", cat);
        }
        // regenerate the key pair
        updateKey(e);
        // One commit saves the wipe, the kept values and the new keys together.
        e.commit();
    }

    public static void resetAppRef(Context context) {
        SharedPreferences prefs = getConfigPreferences(context);
        SharedPreferences.Editor e = prefs.edit()
                .putString("appRefId", "GAS0001")
                .putString("osVer", Build.VERSION.RELEASE);
        stampLastUpdate(e);
    }


    public static void setDevId(SharedPreferences prefs, String devId) {
        // Storing a device id also sets status "R", which lets a later updateToken store a token.
        SharedPreferences.Editor e =  prefs.edit().putString("fcm_devId", devId)
                .putString("status", "R");
        stampLastUpdate(e);
    }

    public static void stampUpdate(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        stampLastUpdate(e);
    }

    private static void stampLastUpdate(SharedPreferences.Editor e) {
        // This is the commit point for every caller that hands in an editor; without it their
        // changes would be lost.
        e.putLong("lastUpdate", Calendar.getInstance().getTimeInMillis()).commit();
    }

    public static void setStatus(SharedPreferences prefs, String status) {
        SharedPreferences.Editor e = prefs.edit().putString("status", status);
        stampLastUpdate(e);
    }

    // stores a new token and moves the status on; returns false if the status allows no update
    public static boolean updateToken(SharedPreferences prefs, String token) {

        AppGlobals.logger.log(Log.INFO, PrefStore.class, "updateToken", null);
        // Transitions: "W" goes to "DRS", while "R" or "TUF" goes to "TUF". For example, a store
        // with status "R" ends with status "TUF" and the new token.
        String status = PrefStore.getString(prefs, "status");
        SharedPreferences.Editor e;
        if("W".equals(status)) {
            e = prefs.edit().putString("status", "DRS");
        }
        else if("R".equals(status) || "TUF".equals(status)) {
            e = prefs.edit().putString("status", "TUF");
        } else {
            // other states: the token is not stored
            return false;
        }
        // The token, the new status and "lastUpdate" are saved in a single commit.
        stampLastUpdate(e.putString("token", token));
        return true;
    }

}
