/*
 * Builds server request URLs by substituting placeholder tokens in fixed templates, and downloads
 * a settings JSON whose "survey_list" entry is saved in preferences. getSurveyUrl uses that saved
 * entry as its template, so it returns null until loadSurveySettings has stored a non-empty value.
 */
package hk.gov.solvalia.gas.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.ogcms.rm.mnot.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Returns false when the download gives null or the body is not valid JSON. It returns true
	 * even if "survey_list" is absent, because optString then stores an empty string, which later
	 * makes getSurveyUrl return null.
	 */
	public static boolean loadSurveySettings(final Context appContext) {
        final String queryResp = RestClient.getExternalContent(AppGlobals.logger,
                appContext, "https://apps.example/json/settings.json");
        AppGlobals.logger.debug(JSONUtils.class, "Finish settings getExternalContent");
        if (queryResp != null){
            try {
                final JSONObject jsonResp = new JSONObject(queryResp);
                final SharedPreferences prefs = AppConfigData.getSharedPreferences(appContext);
                AppConfigData.setData(prefs, "survey_list",
                        jsonResp.optString("survey_list"));
                return true;
            } catch (JSONException exp) {
                AppGlobals.logger.log(Log.ERROR, JSONUtils.class,
                        "JSONException in loadSettings", exp);
            }
        }
        return false;
    }

    /**
     * Style, type and device id are fixed at 2, 0 and 3. For example, lang "en" gives
     * ".../style/2/type/0/device_id/3/lang/en/". lang must not be null, since String.replace
     * rejects a null replacement.
     */
    public static String getListQueryUrl(final Context context, final String lang){
	    String appListUrl = null;
        String serverUrl = "https://apps.example/api/apps_list/style/[%STYLE%]/type/[%TYPE%]/device_id/[%DEVICE_ID%]/lang/[%LANG%]/";
        if (!TextUtils.isEmpty(serverUrl)){
            appListUrl = serverUrl.replace("[%STYLE%]", "2")
                                      .replace("[%TYPE%]", "0")
                                      .replace("[%DEVICE_ID%]", "3")
                                      .replace("[%LANG%]", lang);
        }
        return appListUrl;
    }

    /**
     * appId and lang are inserted as given, without URL encoding, and neither may be null.
     */
    public static String getAppQueryUrl(final Context context, final String appId, final String lang){
        String appQueryUrl = null;
        String serverUrl = "https://apps.example/api/apps_view/style/[%STYLE%]/apps_id/[%APP_ID%]/lang/[%LANG%]/";
        if (!TextUtils.isEmpty(serverUrl)){
            appQueryUrl = serverUrl.replace("[%STYLE%]", "2")
                                       .replace("[%TYPE%]", "0")
                                       .replace("[%APP_ID%]", appId)
                                       .replace("[%LANG%]", lang);
        }
        return appQueryUrl;
    }

    /**
     * The keyword is percent-encoded with Uri.encode, so "tax form" becomes "tax%20form". When
     * keyword is null, the [%KEYWORD%] token is left in the returned string.
     */
    public static String getSearchUrl(final Context context, final String lang, final String keyword){
        String searchUrl = null;
        final String serverUrl = "https://apps.example/api/search/style/[%STYLE%]/?keyword=[%KEYWORD%]&device_id=[%DEVICE_ID%]&lang=[%LANG%]/";
        if (!TextUtils.isEmpty(serverUrl)){
            searchUrl = serverUrl.replace("[%STYLE%]", "2")
                                       .replace("[%TYPE%]", "0")
                                       .replace("[%DEVICE_ID%]", "3")
                                       .replace("[%LANG%]", lang);
            if (keyword != null){
                String queryStr = keyword;
                queryStr = Uri.encode(queryStr);
                searchUrl = searchUrl.replace("[%KEYWORD%]", queryStr);
            }
        }
        return searchUrl;
    }

	/**
	 * Fills only the [%LANG%] token of the stored template; a missing or empty template gives
	 * null.
	 */
	public static String getSurveyUrl(final Context context, final String lang){
		String surveyUrl = null;
		final SharedPreferences prefs = AppConfigData.getSharedPreferences(context);
		final String serverUrl = AppConfigData.getData(prefs, "survey_list");
		if (!TextUtils.isEmpty(serverUrl)){
			surveyUrl = serverUrl.replace("[%LANG%]", lang);
		}
		return surveyUrl;
	}
}
