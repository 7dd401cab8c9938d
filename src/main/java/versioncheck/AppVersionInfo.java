/*
 * Holds one app's version-check description parsed from a JSON document: the app name, the latest
 * and minimum supported app versions, maps of supported OS levels, app URLs and new-OS warning
 * URLs, and the raw JSON text. parse checks that the JSON names the expected app and fills the
 * fields. It also derives the tested OS range from the numeric keys of the supported-OS map. A
 * section that is absent or unreadable leaves its map empty rather than null.
 */
package versioncheck;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppVersionInfo {
	String appName = null;
	/**
	 * The bounds start inverted, so the first numeric OS key sets both of them. With no numeric
	 * keys they stay at 9999 and 0.
	 */
	int minTestedOs = 9999;
	int maxTestedOs = 0;
	String minSupportAppVer = null;
	String latestAppVer = null;
	String sourceString = null;
	HashMap supportedOs = null;
	HashMap newOsWarnings = null;
	HashMap appUrls = null;
	
	AppVersionInfo() {
		supportedOs = new HashMap();
		newOsWarnings = new HashMap();
		appUrls = new HashMap();
	}
	
	/**
	 * Copies every key of the named sub-object into map, storing each key with its value as a
	 * string, and returns true. Returns false when the sub-object is missing, has no keys, or a
	 * key cannot be read.
	 */
	static boolean readStringMap(HashMap map, JSONObject json, String name) {
		boolean got = false;
		JSONObject namedObject = json.optJSONObject(name);
		if (null != namedObject) {
			JSONArray nameArray = namedObject.names();
			if (!(null == nameArray)) {
				int count = nameArray.length();
				try {
					nameArray.getString(0);
					String k, v;
					for (int i = 0; i < count; i++) {
						k = nameArray.getString(i);
						v = namedObject.optString(k);
						map.put(k, v);
					}
					got = true;
				}catch(JSONException e){}
			}
		}
		return got;
	}
	
	/**
	 * Flattens a two-level object of version, then language, then URL into single keys joined by
	 * CONN_STRING. For example, {"10":{"en":"a"}} gives "10|en" -> "a". A version whose value is
	 * not an object, or has no keys, adds nothing.
	 */
	static boolean readNewOsWarnings(HashMap map, JSONObject json) {
		boolean got = false;
		JSONObject warnings = json.optJSONObject(VersionCheckDatabase.TAG_newOsWarning);
		if (null != warnings) {
			JSONArray nameArray = warnings.names();
			if (!(null == nameArray)) {
				int count = nameArray.length();
				try {
					String appVer;
					HashMap langUrls = new HashMap();
					for (int i = 0; i < count; i++) {
						appVer = nameArray.getString(i);
						if (readStringMap(langUrls, warnings, appVer)) {
							String langs[] = (String[])langUrls.keySet().toArray(new String[0]);
							for (String lang : langs) {
								map.put(appVer + VersionCheckDatabase.CONN_STRING + lang, (String)langUrls.get(lang));
							}
						}
						// Resets the shared scratch map so one version's languages do not carry
						// over into the next.
						langUrls.clear();
					}
					got = true;
				}catch(JSONException e){}
			}
		}
		return got;
	}
	
	static AppVersionInfo parse(String appName, String json) throws JSONException {
		JSONObject jobj = new JSONObject(json);
		AppVersionInfo avInfo = new AppVersionInfo();
		avInfo.appName = jobj.optString(VersionCheckDatabase.TAG_appName);
		// A JSON for a different app is reported as a parse failure. A missing name reads as an
		// empty string and fails too, unless appName is itself empty.
		if (!appName.equals(avInfo.appName)) throw new JSONException("incorrect json file");
		avInfo.sourceString = json;
		avInfo.latestAppVer = jobj.optString(VersionCheckDatabase.TAG_latestAppVer);
		avInfo.minSupportAppVer = jobj.optString(VersionCheckDatabase.TAG_minSupportAppVer);
		
		// Each section gets a fresh map and replaces the constructor's empty map only when reading
		// succeeded.
		HashMap map =  new HashMap();
		if (readStringMap(map, jobj, VersionCheckDatabase.TAG_appUrl)) {
			avInfo.appUrls = map;
		}
		map =  new HashMap();
		if (readNewOsWarnings(map, jobj)) {
			avInfo.newOsWarnings = map;
		}
		map =  new HashMap();
		if (readStringMap(map, jobj, VersionCheckDatabase.TAG_supportOs)) {
			avInfo.supportedOs = map;
			avInfo.updateOsRange();
		}
		return avInfo;
	}
	
	/**
	 * Keys that are not integers, such as the wildcard, are skipped. For example, keys 21, 28 and
	 * * give min 21 and max 28.
	 */
	private void updateOsRange() {
		int os;
		String[] oss = (String[])supportedOs.keySet().toArray(new String[0]);
		for (String os1 : oss) {
			try {
				os = Integer.parseInt(os1);
				if (maxTestedOs < os) {
					maxTestedOs = os;
				}
				if (minTestedOs > os) {
					minTestedOs = os;
				}
			}catch(NumberFormatException e){}
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("osMinTestedVer:  ").append(minTestedOs).append("\n");
		sb.append("osMaxTestedVer: ").append(maxTestedOs).append("\n");
		sb.append("appMinSupportVer: ").append(minSupportAppVer).append("\n");
		sb.append("appLatestVer: ").append(latestAppVer).append("\n");
		sb.append("supportedOs: ").append(supportedOs.toString()).append("\n");
		sb.append("newOsWarningUrl: ").append(newOsWarnings.toString()).append("\n");
		sb.append("appUrl: ").append(appUrls.toString()).append("\n");
		sb.append("sourceString: ").append(sourceString);
		
		return sb.toString();
	}
}
