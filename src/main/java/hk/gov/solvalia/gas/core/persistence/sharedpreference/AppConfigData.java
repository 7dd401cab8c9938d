/*
 * Stores and reads the app's settings in one private SharedPreferences file named "GAS-SP-CFG",
 * reached through getSharedPreferences or getSetting. Most update methods hand their editor to
 * commitConfigData, which stamps "lastUpdate" with the current time before committing, while the
 * plain setters commit without it. The "status" string is moved by methods here: updateDevId sets
 * "R", updateToken turns "W" into "DRS" and "R" or "TUF" into "TUF", and unregAccount resets it to
 * "U". unregAccount also generates a fresh key pair whose Base64 halves getKey later reads back.
 */
package hk.gov.solvalia.gas.core.persistence.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import hk.gov.solvalia.gas.core.KeyPairCrypto;
import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.utils.GasUtils;
import http.Logger;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class AppConfigData {
	public static void clearData(SharedPreferences sp) {
		// Removes every key, including status, token and both keys; commit writes synchronously.
		sp.edit().clear().commit();
	}

	/**
	 * Locks on the AppConfigData class, so concurrent setData and setTimestamp calls are
	 * serialised; reads take no lock.
	 */
	public synchronized static void setData(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static SharedPreferences getSetting(Context c) {
		return c.getSharedPreferences("GAS-SP-CFG", Context.MODE_PRIVATE);
	}

	public synchronized static void setTimestamp(SharedPreferences sp, String key, long value) {
		boolean ret = sp.edit().putLong(key, value).commit();
		AppGlobals.logger.debug(AppConfigData.class, "setTimestamp[" + key + "] = " + value + " ret = " + ret);
	}

	public static void removeSetting(Context context, String key) {
		getSetting(context).edit().remove(key).commit();
	}
	
	public static String getData(SharedPreferences sp, String key) {
		return sp.getString(key, null);
	}

	public static long getTimestamp(SharedPreferences sp, String key) {
		// Returns 0 when the key has never been set, the same value callers write to reset a
		// timestamp.
		long l = sp.getLong(key, 0);
		AppGlobals.logger.debug(AppConfigData.class, "getTimestamp[" + key + "] = " + l);
		return l;
	}

	/**
	 * Same file and mode as getSetting, so both return views of one store.
	 */
	public static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences("GAS-SP-CFG", Context.MODE_PRIVATE);
	}

	public static void initConfigData(Context context, String appVer) {
		SharedPreferences sp = getSharedPreferences(context);
		// Runs only when neither status nor appRefId exists, so an existing store keeps its
		// values; appVer is written only here in this class.
		if ((sp.getString("status", null) == null) && (sp.getString("appRefId", null) == null)) {
			// initLang commits its own edit, writing setting_lang and lastUpdate before the second
			// commit adds the remaining defaults.
			initLang(sp);
			sp.edit()
				.putString("appRefId", "GAS0001")
				.putString("osVer", android.os.Build.VERSION.RELEASE)
				.putString("appVer", appVer)
				.putInt("setting_font_size", 50)
				.commit();
		}
	}

	public static void initLang(SharedPreferences sp) {
		updateLang(sp, GasUtils.getDefaultLang());
	}

	private static void commitConfigData(SharedPreferences.Editor editor) {
		// The caller's pending changes and the new lastUpdate stamp land in a single commit.
		editor.putLong("lastUpdate", Calendar.getInstance().getTimeInMillis())
				.commit();
	}

	public static void unregAccount(Context context) {
		AppGlobals.logger.log(android.util.Log.INFO, AppConfigData.class, "unregAccount", null);
		SharedPreferences sp = getSharedPreferences(context);
		// Android applies clear() before the puts in the same editor, so only the values read here
		// and restored below survive; token, fcm_devId, font size and timestamps are dropped.
		String lang = AppConfigData.getData(sp, "setting_lang");
		String android_cat = AppConfigData.getData(sp, "setting_android_cat");
		String surveyList = AppConfigData.getData(sp, "survey_list");
		SharedPreferences.Editor editor = sp.edit()
			.clear()
			.putString("setting_lang", lang)
			.putString("status", "U")
			.putString("appRefId", "GAS0001")
			.putString("osVer", android.os.Build.VERSION.RELEASE)
			.putString("survey_list", surveyList);
		// The Android category is kept only when it was "F"; any other value, such as "T", is
		// dropped, so isReceiving then returns false.
		if("F".equals(android_cat))
			editor.putString("setting_android_cat", android_cat);
		// The new key pair joins the same editor, so clearing, restoring and storing keys happen
		// in one commit; if generation fails, the store is committed without any keys.
		genKey(editor);
		editor.commit();
	}

	public static void updateLastUpdateTS(SharedPreferences sp) {
		commitConfigData(sp.edit());
	}

	public static void updateAppRefId(Context context) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
			editor.putString("appRefId", "GAS0001")
			.putString("osVer", android.os.Build.VERSION.RELEASE);
		commitConfigData(editor);
	}

	public static void updateStatus(SharedPreferences sp, String status) {
		commitConfigData(sp.edit().putString("status", status));
	}

	/**
	 * Accepts a token only in status "W", "R" or "TUF": "W" becomes "DRS", the other two become
	 * "TUF". Any other status, including null, stores nothing and returns false.
	 */
	public static boolean updateToken(SharedPreferences sp, String token) {
		AppGlobals.logger.log(android.util.Log.INFO, AppConfigData.class, "updateToken", null);
		String status = getData(sp, "status");
		if ("W".equals(status)) {
			commitConfigData(sp.edit().putString("status", "DRS").putString("token", token));

			return true;
		} else if ("R".equals(status) || "TUF".equals(status)) {
			commitConfigData(sp.edit().putString("status", "TUF").putString("token", token));
			return true;
		}
		
		return false;
	}
	
	public static int getTokenRetries(SharedPreferences sp) {
		return sp.getInt("gcmRetries", 0);
	}

	public static void updateTokenRetries(SharedPreferences sp, int retries) {
		// Counts above 10000 drop back to 100, e.g. 10001 is stored as 100 while 10000 is kept;
		// negative values are stored unchanged.
		if (retries > 10000) {
			retries = 100;
		}
		
		sp.edit().putInt("gcmRetries", retries).commit();
	}

	public static void updateAndroidCategory(SharedPreferences sp,
			String value) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("setting_android_cat", value);
		commitConfigData(editor);
	}

	public static void updateDevId(SharedPreferences sp, String newId) {
		// Storing a new device id always sets status to "R", a status updateToken accepts.
		commitConfigData(sp.edit().putString("fcm_devId", newId).putString("status", "R"));
	}

	public static void updateLang(SharedPreferences sp, String lang) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("setting_lang", lang);
		AppGlobals.logger.debug(AppConfigData.class, "updateLang = " + lang);
		Log.d("TEST", "LANG=" + lang);
		commitConfigData(editor);
	}
	
	public static void setFontSizeScale(SharedPreferences sp, int scale) {
		scale = trimFontSize(scale);
		sp.edit().putInt("setting_font_size", scale).commit();
	}
	
	public static int getFontSizeScale(SharedPreferences sp) {
		// Clamped on read as well, so a value stored out of range still yields 0..100.
		return trimFontSize(sp.getInt("setting_font_size", 50));
	}
	
	public static void setCollectStat(SharedPreferences sp, int i){
		sp.edit().putInt("setting_collect_stat", i).commit();
	}
	
	public static int getCollectStat(SharedPreferences sp){
		// Defaults to Constants.COLLECT_STAT_AGREE when no choice has been stored.
		return sp.getInt("setting_collect_stat", Constants.COLLECT_STAT_AGREE);
	}

	public static boolean isReceiving(SharedPreferences sp) {
		String fcmId = getData(sp, "fcm_devId");
		String category = getData(sp, "setting_android_cat");
		// Needs both a non-empty device id and category "T"; null and "" count as empty.
		return (!TextUtils.isEmpty(fcmId) && "T".equals(category));
	}
	
	/**
	 * Both keys come from one generated pair and are stored as Base64 without line breaks,
	 * matching the NO_WRAP decode in getKey. Any exception is logged and the editor is returned
	 * without key entries.
	 */
	private static SharedPreferences.Editor genKey(SharedPreferences.Editor editor) {
		try {
			KeyPair keyPair = KeyPairCrypto.genKeyPair();
			PublicKey pubKey = keyPair.getPublic();
			PrivateKey prvKey = keyPair.getPrivate();
			byte[] pubKeyBytes = KeyPairCrypto.keyToBytes(pubKey);
			byte[] prvKeyBytes = KeyPairCrypto.keyToBytes(prvKey);
			String encodedPubKey = Base64.encodeToString(pubKeyBytes, Base64.NO_WRAP);
			String encodedPrvKey = Base64.encodeToString(prvKeyBytes, Base64.NO_WRAP);
			editor.putString("public-key", encodedPubKey).putString("private-key", encodedPrvKey);
		} catch (Exception e) {
			AppGlobals.logger.debug(AppConfigData.class, "Exception in updateKey: " + e.getMessage());
		}
		return editor;
	}
	
	public static Key getKey(SharedPreferences sp, String algorithm) {
		Key key = null;
		// The algorithm argument serves both as the preference key and as the algorithm handed to
		// bytesToKey. A missing entry or a failed conversion returns null.
		String encodedKey = sp.getString(algorithm, null);
		if (null != encodedKey) {
			byte[] keyBytes = Base64.decode(encodedKey, Base64.NO_WRAP);
			try {
				key = KeyPairCrypto.bytesToKey(algorithm, keyBytes);
			} catch (Exception e) {
				AppGlobals.logger.debug(AppConfigData.class, "Exception in getKey: " + e.getMessage());
			}
		}
		AppGlobals.logger.debug(AppConfigData.class, "Key is " + (null == key ? "" : "not") + " null");
		return key;
	}
	
	public static void printConfigData(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		
		Logger logger = AppGlobals.logger;
	    logger.debug(AppConfigData.class,"Time :" + Calendar.getInstance().getTimeInMillis() );
	    
	    Map<String, ?> all = sp.getAll();
	    Set<String>keys = all.keySet();
		for (String key : keys.toArray(new String[0])) {
			// secret values are masked so they never reach the log
			boolean secret = "private-key".equals(key) || "token".equals(key);
			logger.debug(AppConfigData.class,key + ":"
					+ (secret ? "***" : all.get(key)));
		}
	}
	
	public static String getConfigData(SharedPreferences sp, String key) {
		try {
			// Non-string values make getString throw ClassCastException; the fallback turns them
			// into text, e.g. a stored int 50 becomes "50", and a missing key gives null.
			return sp.getString(key, null);
		} catch (ClassCastException cce) {
			Map<String, ?> all = sp.getAll();
			return (null != all.get(key) ? "" + all.get(key) : null);
		}
	}
	
	/**
	 * Clamps to 0..100: -5 becomes 0, 150 becomes 100, 50 stays 50.
	 */
	private static int trimFontSize(int size) {
		if (size < 0) {
			size = 0;
		} else if (size > 100) {
			size = 100;
		}
		return size;
	}
}
