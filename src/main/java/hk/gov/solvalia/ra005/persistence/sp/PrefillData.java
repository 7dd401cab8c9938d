/*
 * Keeps string values in the app-private SharedPreferences file "prefilldata", reopened through
 * the given Context on each call, so the class holds no state of its own. setPrefillData writes
 * one key and getAllPrefillData returns every stored entry. The PINFO_ constants offer key names,
 * but any key string is accepted.
 */
package hk.gov.solvalia.ra005.persistence.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PrefillData {
	public static final String PINFO_NAME = "name";
	public static final String PINFO_TITLE = "title";
	public static final String PINFO_AGE = "age";
	public static final String PINFO_GENDER = "gender";
	public static final String PINFO_EMAIL = "email";
	// Preferences
	private static final String SP_PREFILLDATA_TAG = "prefilldata";

	/**
	 * Get PREFILL DATA share preference file
	 * @return SharedPreferences
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SP_PREFILLDATA_TAG, Context.MODE_PRIVATE);
	}
	
	/**
	 * Load all PREFILL DATA
	 * @return Map
	 */
	public static Map<String, ?> getAllPrefillData(Context context) {
		return getPreferences(context).getAll();
	}
	
	/**
	 * Save a PREFILL DATA
	 */
	public static void setPrefillData(Context context, String key, String value) {
		// commit() writes synchronously before it returns.
		getPreferences(context).edit().putString(key, value).commit();
	}
}
