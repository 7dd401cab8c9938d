/*
 * Parses a version-rules JSON document for one app into the latest and minimum supported app
 * versions, market urls, supported OS entries and new-OS warnings. extractOsAppVer is the entry
 * point. It rejects a document whose app name differs from the expected one, fills each map
 * through the two extract helpers, and derives the lowest and highest numeric supported OS keys.
 * The maps start empty and are replaced only when their section parses, so a missing section
 * leaves an empty map rather than null.
 */
package hk.gov.solvalia.ra001.versioncheck;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OS and APP version rules parsed from a jSon input string.
 */
class OsAppVersionInfo {
    static final int VALUE_OS_NOT_YET_INIT = -1;
    static final int VALUE_OS_SUPPORTED = 0;
    static final int VALUE_OS_NEW = 1;
    static final int VALUE_OS_NOT_SUPPORTED = -2;
    static final int VALUE_OS_OBSELETE = -3;

    static final String ROW_ACC_OSAPP_CODE = "osAppCode";
    static final String ROW_ACC_OSAPP_TS = "osAppTs";
    static final String ROW_ACC_DOWNLOAD_TS = "osDownloadTs";

    static final String COL_KEY = "key";
    static final String COL_TAG = "tag";
    static final String COL_VALUE = "value";
    static final String ROW_MIN_OS_TESTED = "minOs";
    static final String ROW_MAX_OS_TESTED = "maxOs";
    static final String ROW_SOURCE_STR = "sourceString";
    static final char VER_LANG_DELIMITER = '|';
    String app = null;
    /**
     * The start values 9999 and 0 are sentinels; if no supported OS key is numeric they stay
     * unchanged, leaving min above max.
     */
    int osMinTestedVer = 9999;
    int osMaxTestedVer = 0;
    String appMinSupportVer = null;
    String appLatestVer = null;
    String sourceString = null;
    HashMap<String, String> supportedOs = null;
    HashMap<String, String> newOsWarningUrl = null;
    HashMap<String, String> appUrl = null;

    OsAppVersionInfo() {
        supportedOs = new HashMap<>();
        newOsWarningUrl = new HashMap<>();
        appUrl = new HashMap<>();
    }

    @Override
    public String toString() {
        return "osMinTestedVer:  " + osMinTestedVer + "\n" +
                "osMaxTestedVer: " + osMaxTestedVer + "\n" +
                "appMinSupportVer: " + appMinSupportVer + "\n" +
                "appLatestVer: " + appLatestVer + "\n" +
                "supportedOs: " + supportedOs.toString() + "\n" +
                "newOsWarningUrl: " + newOsWarningUrl.toString() + "\n" +
                "appUrl: " + appUrl.toString() + "\n" +
                "sourceString: " + sourceString;
    }

    /**
     * run through key of ver[]
     * eg. ver = {"4", "5", "6"}
     */
    private void parseMaxMinTestedOs() {
        final Set<String> keys = supportedOs.keySet();
        // Only integer keys count: keys "4", "5" and "6" give min 4 and max 6, while a key such as
        // "9.0" fails parseInt and is skipped.
        for (final String str : keys.toArray(new String[0])) {
            try {
                final int i = Integer.parseInt(str);
                if (osMaxTestedVer < i) {
                    osMaxTestedVer = i;
                }

                if (osMinTestedVer > i) {
                    osMinTestedVer = i;
                }
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }
    }

    /**
     * Parse the app name, APP versions, market urls, new OS warnings and supported OS versions
     */
    static OsAppVersionInfo extractOsAppVer(final String appCat, final String osAppVer) throws JSONException {
        // Throws JSONException if the text is not a JSON object.
        final JSONObject json = new JSONObject(osAppVer);
        final OsAppVersionInfo va = new OsAppVersionInfo();
        // optString yields an empty string when "app" is missing, so such a document is rejected
        // unless appCat is empty too.
        va.app = json.optString(Constants.JSON_APP);
        if (!appCat.equals(va.app)) {
            throw new JSONException("incorrect json file");
        }

        va.sourceString = osAppVer;

        // Missing version fields become empty strings, not null.
        va.appLatestVer = json.optString(Constants.JSON_LATEST_APP_VER);
        va.appMinSupportVer = json.optString(Constants.JSON_APP_MIN_SUPPORT_VER);

        final HashMap<String, String> appurls = new HashMap<>();
        if (extractMultipleValueAttributes(appurls, json, Constants.JSON_APP_MARKET_URL)) {
            va.appUrl = appurls;
        }

        final HashMap<String, String> newOsWarningUrls = new HashMap<>();
        if (extractNewOsWarning(newOsWarningUrls, json)) {
            va.newOsWarningUrl = newOsWarningUrls;
        }

        final HashMap<String, String> supportedOsMap = new HashMap<>();
        // Min and max are recomputed only when the supported OS section parsed.
        if (extractMultipleValueAttributes(supportedOsMap, json, Constants.JSON_SUPPORTED_OS)) {
            va.supportedOs = supportedOsMap;
            va.parseMaxMinTestedOs();
        }

        return va;
    }

    /**
     * a sub-routine of EXTRACING from jSon file
     */
    static boolean extractMultipleValueAttributes(final HashMap<String, String> keyValues, final JSONObject json,
                                                  final String opt) {
        // Returns true only when the named member is an object with at least one name, since
        // names() is null for an empty one. Values are read with optString, so a nested object or
        // number is stored as its text, and an existing entry with the same key is overwritten.
        final JSONObject jSon = json.optJSONObject(opt);
        if (jSon != null) {
            final JSONArray jsOs = jSon.names();
            if (jsOs != null) {
                final int length = jsOs.length();
                try {
                    // fails early if the first name cannot be read
                    final String testIfError = jsOs.getString(0);
                    for (int i = 0; i < length; i++) {
                        final String key = jsOs.getString(i);
                        keyValues.put(key, jSon.optString(key));
                    }

                    return true;    // success
                } catch (JSONException jsone) {
                    // do nothing
                }
            }
        }

        return false;   // failure
    }

    /**
     * a sub-routine of EXTRACING from jSon file
     * <p>
     * note that warning messages ALSO 2D
     */
    static boolean extractNewOsWarning(HashMap<String, String> keyValues, JSONObject json) {
        // Expects a two-level object: {"10": {"en": "msg"}} becomes the key "10|en" mapped to
        // "msg".
        final JSONObject jSon = json.optJSONObject(Constants.JSON_NEW_OS_WARN);
        if (jSon != null) {
            final JSONArray jsOs = jSon.names();
            if (jsOs != null) {
                final int length = jsOs.length();
                try {
                    final HashMap<String, String> hm = new HashMap<>();
                    for (int i = 0; i < length; i++) {
                        final String verAndLangList = jsOs.getString(i);
                        // A version entry that is not an object is skipped, since optJSONObject
                        // returns null for it.
                        if (extractMultipleValueAttributes(hm, jSon, verAndLangList)) {
                            // copy the keys into an array before iterating
                            final String[] keyArr = hm.keySet().toArray(new String[0]);
                            for (final String lang : keyArr) {
                                keyValues.put(verAndLangList + VER_LANG_DELIMITER + lang, hm.get(lang));
                            }
                        }

                        // hm is emptied after each version so that the languages of one version
                        // are not repeated under the next.
                        hm.clear();
                    }

                    // Returns true once the outer object has any names, even if no version entry
                    // produced a warning.
                    return true;
                } catch (JSONException jsone) {
                    // do nothing
                }
            }
        }

        return false;
    }


}
