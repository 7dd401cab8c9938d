/*
 * Builds the service URLs the app requests by filling [%NAME%] placeholders in URL templates, and
 * loads the settings file that supplies the survey-list template. loadSettings writes the
 * "survey_list" preference that buildSurveyListUrl reads, so that URL stays null until
 * loadSettings has stored a non-empty value. The other builders use fixed templates with style 2,
 * type 0 and device id 3.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.PrefStore;
import app.rest.RestUtils;
import globals.AppGlobals;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiUrls
{
	
	public static String buildSurveyListUrl(Context context, String language)
	{
		SharedPreferences prefs = PrefStore.getConfigPreferences(context);
		String rawUrl = PrefStore.getString(prefs, "survey_list");
		// An absent or empty stored template yields null, which isSurveyAvailable reads as no
		// survey service.
		if (TextUtils.isEmpty(rawUrl)) return null;
		
		return rawUrl.replace("[%LANG%]", language);
	}
	
	public static String buildAppListUrl(Context context, String language)
	{
		
		String rawUrl = "https://apps.service.example/api/apps_list/style/[%STYLE%]/type/[%TYPE%]/device_id/[%DEVICE_ID%]/lang/[%LANG%]/";
		
		if (!TextUtils.isEmpty(rawUrl))
		{
			return rawUrl.replace("[%STYLE%]", "2")
					.replace("[%TYPE%]", "0")
					.replace("[%DEVICE_ID%]", "3")
					.replace("[%LANG%]", language);
		}
		else
		{
			return null;
		}
	}
	
	public static String buildSearchUrl(Context context, String language,
			String keywords)
	{
		String rawUrl = "https://apps.service.example/api/search/style/[%STYLE%]/?keyword=[%KEYWORD%]&device_id=[%DEVICE_ID%]&lang=[%LANG%]/";
		String result = null;
		if (!TextUtils.isEmpty(rawUrl))
		{
			result = rawUrl.replace("[%STYLE%]", "2").replace(
					"[%TYPE%]", "0").replace("[%DEVICE_ID%]",
					"3").replace("[%LANG%]", language);
			if (keywords != null)
			{
				// Uri.encode percent-escapes the keywords so spaces and ampersands stay inside the
				// query value, e.g. "a b&c" becomes "a%20b%26c".
				result = result.replace("[%KEYWORD%]", Uri.encode(keywords));
			}
		}
		return result;
	}
	
	public static String buildAppDetailUrl(Context context, String appId,
			String language)
	{
		String rawUrl = "https://apps.service.example/api/apps_view/style/[%STYLE%]/apps_id/[%APP_ID%]/lang/[%LANG%]/";

		if (!TextUtils.isEmpty(rawUrl))
		{
			return rawUrl.replace("[%STYLE%]", "2").replace(
					"[%TYPE%]", "0").replace("[%APP_ID%]",
					appId).replace("[%LANG%]", language);
		}
		else
		{
			return null;
		}
	}
	
	public static boolean loadSettings(Context context)
	{
		String contents = RestUtils.fetchText(AppGlobals.logger, context, "https://apps.service.example/json/settings.json");
		AppGlobals.logger.debug(ApiUrls.class, "Finish settings getExternalContent");
		if (contents != null)
		{
			try
			{
				JSONObject settings = new JSONObject(contents);
				SharedPreferences prefs = PrefStore.getConfigPreferences(context);
				// optString returns an empty string when the key is absent, which stores an empty
				// template and makes buildSurveyListUrl return null.
				PrefStore.setString(prefs, "survey_list", settings
						.optString("survey_list"));
				return true;
			}
			catch (JSONException e)
			{
				AppGlobals.logger.log(Log.ERROR, ApiUrls.class, "JSONException in loadSettings", e);
			}
		}
		// Reached when the fetch gives no body or the body is not valid JSON; the stored template
		// is then left as it was.
		return false;
	}
	
}
