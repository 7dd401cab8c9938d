/*
 * Gathers app-wide helpers for device tagging, language and font-scale setup, survey availability,
 * conditional HTTP fetches and timed refresh of the app list. initialize applies the stored
 * language, then the font scale, then sets push defaults in DefaultOptions. Shared state lives in
 * the PrefStore config preferences: "setting_lang" drives the locale, "queryTs" gates list
 * refreshes, and "surveyServerTime" with "surveyVisitTime" decide whether a survey is unseen. The
 * screen-size font ratio is computed once and cached in a static field.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import database.SurveyDatabase;
import hk.gov.solvalia.gas.core.constants.Constants;
import http.DateUtils;
import http.HttpHelper;
import http.HttpResponse;
import globals.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AppHelper
{
	/**
	 * A negative value means the ratio has not been computed yet; computeFontScaleRatio fills it
	 * on first use and reuses it afterwards.
	 */
	public static float fontScaleRatio = -1000;
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm", Locale.US);
	
	/**
	 * Appends the stored FCM device id and a density marker to the OS tag, then always ends with "
	 * T". For example, "Android 10" with id "abc" on an xhigh screen gives "Android 10 (abc x) T";
	 * with no id it gives "Android 10 T" and the marker is not used.
	 */
	public static String buildDeviceTag(Context context, String osTag)
	{
		int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
		// Marker character derived from the screen density bucket
		char densityMarker;
		switch (screenDensity)
		{
			case DisplayMetrics.DENSITY_LOW:
				densityMarker = 'l';
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityMarker = 'm';
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityMarker = 'h';
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityMarker = 'x';
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityMarker = 'e';
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				densityMarker = 'k';
				break;
			default:
				densityMarker = 'u';
				break;
		}
		SharedPreferences prefs = PrefStore.getConfigPreferences(context);
		String deviceId = PrefStore.getString(prefs, "fcm_devId");
		if ((deviceId != null) && (deviceId.length() > 0))
		{
			osTag += " (" + deviceId + " " + densityMarker + ")";
		}
		return osTag + " T";
	}

	public static void initialize(Context context)
	{
		loadSavedLanguage(context);
		applyFontScale(context);
		DefaultOptions.setSenderId("YOUR_SENDER_ID");
		DefaultOptions.setServerUrl("https://push.service.example");
		DefaultOptions.setDebugMode(true);
	}
	
	/**
	 * Compares the time since the last recorded list query with MILLISECS_BETWEEN_QUERY; a stored
	 * timestamp of 0 makes the elapsed time the whole current epoch time.
	 */
	private static Boolean isAppListRefreshRequired(Context context)
	{
		SharedPreferences prefs = PrefStore.getConfigPreferences(context);
		long queryTs = PrefStore.getTimestamp(prefs, "queryTs");
		Calendar timeToday = Calendar.getInstance();
		AppGlobals.logger.debug(AppHelper.class, "isRefreshAppListRequired : " + queryTs + " / " + timeToday.getTimeInMillis());
		
		return ((timeToday.getTimeInMillis() - queryTs) >= Constants.MILLISECS_BETWEEN_QUERY);	
	}
	
	/**
	 * True only when a server survey time is stored, a survey-list URL template exists and the
	 * survey database counts at least one survey for the current "setting_lang" value. The URL is
	 * only tested for emptiness.
	 */
	public static boolean isSurveyAvailable(Context context)
	{
		SharedPreferences prefs = PrefStore.getConfigPreferences(context);
		String surveyServerTime = PrefStore.getString(prefs, "surveyServerTime");
		if (TextUtils.isEmpty(surveyServerTime)) return false;
		
		String surveyUrl = ApiUrls.buildSurveyListUrl(context, AppListLoader.toLangCode(Locale.ENGLISH.toString()));
		if (TextUtils.isEmpty(surveyUrl))
		{
			return false;
		}
		else
		{
			SurveyDatabase surveyDatabase = SurveyDatabase.getInstance(context);
			String currentLang = PrefStore.getString(prefs, "setting_lang");
			int surveyCount = surveyDatabase.countSurveys(currentLang);
			if (surveyCount > 0) return true;
		}
		return false;
	}
	
	public static boolean hasUnseenSurvey(Context context)
	{
		if (isSurveyAvailable(context))
		{
			SharedPreferences prefs = PrefStore.getConfigPreferences(context);
			String surveyServerTime = PrefStore.getString(prefs, "surveyServerTime");
			long lastSurveyShownTime = PrefStore.getTimestamp(prefs,
					"surveyVisitTime");
			Date shownDate = DateUtils.parseHttpDate(surveyServerTime);
			// An unparseable server time counts as unseen; otherwise the survey is unseen when the
			// server time is later than the last recorded visit.
			if (shownDate == null) return true;
			return (shownDate.getTime() > lastSurveyShownTime);
		}
		return false;
	}
	
	/**
	 * Splits at the first underscore into language and country, e.g. "zh_TW" gives Locale("zh",
	 * "TW") and "en" gives Locale("en"); the input must not be null.
	 */
	public static Locale parseLocale(String locale)
	{
		Locale loc = null;
		int len = locale.indexOf("_");
		if (len != -1)
		{
			String lang = locale.substring(0, len);
			String ctry = locale.substring(len+1);
			loc = new Locale(lang, ctry);
		}
		else
		{			
			loc = new Locale(locale);
		}
		return loc;
	}
	
	/**
	 * Each value is quoted and escaped by DatabaseUtils.sqlEscapeString before joining, e.g. ","
	 * with {"a", "b'c"} gives 'a','b''c'. Null input gives null and an empty array gives an empty
	 * string.
	 */
	public static String joinSqlEscaped(String delimiter, String[] args)
	{
		if (args != null)
		{
			List<String> list = new ArrayList<String>();
			for (String arg: args)
			{
				list.add(DatabaseUtils.sqlEscapeString(arg));
			}
			return TextUtils.join(delimiter, list);
		}
		return null;
	}
	
	/**
	 * Only the exact strings "zh_CN" and "zh_TW" map to "sc" and "tc"; anything else, including
	 * null or plain "zh", gives "en".
	 */
	public static String toLangCode(String locale)
	{
		if (Locale.SIMPLIFIED_CHINESE.toString().equals(locale))
		{
			return "sc";
		}
		else if (Locale.TRADITIONAL_CHINESE.toString().equals(locale))
		{
			return "tc";
		}
		else
		{
			return "en";
		}
	}
	
	/**
	 * Non-Chinese languages give "en", Chinese with country CN gives "zh_CN", and Chinese with any
	 * other country, including none, gives "zh_TW".
	 */
	public static String currentLocaleString()
	{
		boolean tw = false;
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage();
		if ("zh".equals(lang))
		{
			String country = loc.getCountry();
			tw = !("CN".equals(country));
		}
		else
		{
			return Locale.ENGLISH.toString();
		}
		return tw ? Locale.TRADITIONAL_CHINESE.toString() : Locale.SIMPLIFIED_CHINESE.toString();
	}
	
	public static void applyFontScale(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		configuration.fontScale = getFontScale(context);
		context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Returns null without a request when the URL is null. A non-empty lastModified is sent as an
	 * If-Modified-Since header, letting the server answer 304 Not Modified when nothing changed;
	 * otherwise no extra headers are passed.
	 */
	public static HttpResponse fetchIfModified(Context context, String url, String lastModified)
	{
		HttpResponse response = null;
		if (url != null)
		{
			Map<String, List<String>> reqProperties = null;
			if (!TextUtils.isEmpty(lastModified))
			{
				AppGlobals.logger.debug(AppHelper.class, "Add last modified header: " + lastModified);
				reqProperties = new HashMap<String, List<String>>();
				List<String> lastModifiedList = new ArrayList<String>();
				lastModifiedList.add(lastModified);
				reqProperties.put("If-Modified-Since", lastModifiedList);
			}
			response = HttpHelper.doGet(context, url, DefaultOptions
					.create(), reqProperties, AppGlobals.logger);
		}
		return response;
	}
	
	
	public static float getFontScale(Context context)
	{
		SharedPreferences prefs = PrefStore.getConfigPreferences(context);
		int fontSize = PrefStore.getFontSize(prefs);
		
		float scale = computeFontScaleRatio(context);
		// Maps the stored font size linearly with a 0.7 offset, e.g. size 50 with ratio 0.6 gives
		// 50 × 0.6 / 100 + 0.7 = 1.0.
		float result = (float) (fontSize * scale / 100.0 + 0.7f);
		return result;
	}
	
	private static float computeFontScaleRatio(Context context)
	{
		if (fontScaleRatio < 0)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float widthInch = metrics.widthPixels / metrics.xdpi;
			float heightInch = metrics.heightPixels / metrics.ydpi;
			
			// Compares the screen in inches with a 2.6 × 4.4 inch baseline: if either side is at
			// or below it the ratio stays 0.6, otherwise it scales, e.g. 5.2 × 8.8 inches gives
			// min(2, 2) × 0.6 = 1.2.
			double layoutSize = Math.min(widthInch / 2.6, heightInch / 4.4);
			if (layoutSize > 1)
			{
				fontScaleRatio = (float) (0.6f * layoutSize);
			}
			else
			{
				fontScaleRatio = 0.6f;
			}
			AppGlobals.logger.debug(AppHelper.class, "Font scale ratio: " + widthInch + " x " + heightInch + ": " + fontScaleRatio);
		}
		return fontScaleRatio;
	}
	
	public static void loadSavedLanguage(Context context)
	{
		SharedPreferences prefs = PrefStore.getConfigPreferences(context);

		String currentLang = PrefStore.getString(prefs, "setting_lang");
		if (currentLang == null)
		{
			// With no saved language, PrefStore writes its default first and the value is read
			// back, so setAppLanguage receives the stored default.
			PrefStore.setDefaultLang(prefs);
			currentLang = PrefStore.getString(prefs, "setting_lang");
		}
		AppHelper.setAppLanguage(context, currentLang);
	}
	
	/**
	 * Returns true only when a refresh was due and AppListLoader.loadAppList succeeded. Success
	 * records the current time in "queryTs", postponing the next refresh by
	 * MILLISECS_BETWEEN_QUERY. A failure while no survey is available resets it to 0. An exception
	 * from loadAppList is logged and returns false with the timestamp unchanged.
	 */
	public static boolean refreshAppListIfNeeded(Context context)
	{
		boolean result = false;
		boolean refreshRequested = isAppListRefreshRequired(context);
		if (refreshRequested)
		{
			try
			{
				result = AppListLoader.loadAppList(context);
				if (result)
				{
					PrefStore.setTimestamp(PrefStore.getConfigPreferences(context),
							"queryTs", Calendar.getInstance().getTimeInMillis());
				}
				else if (!AppHelper.isSurveyAvailable(context))
				{
					PrefStore.setTimestamp(PrefStore.getConfigPreferences(context),
							"queryTs", 0);
				}
			}
			catch (Exception e)
			{
				AppGlobals.logger.log(Log.DEBUG, AppHelper.class,
						"AppListLoaderTask to get msg list", e);
			}
		}
		return result;
	}
	
	/**
	 * Applies the locale to the JVM default, the application context, an activity's base context,
	 * the given context and the system resources, so each of these resolves with the chosen
	 * language.
	 */
	public static void setAppLanguage(Context context, String language)
	{
		Locale loc = parseLocale(language);
		Locale.setDefault(loc);
		AppHelper.updateContextLocale(context.getApplicationContext(), loc);
		if (context instanceof Activity)
		{
			Activity act = (Activity)context;
			AppHelper.updateContextLocale(act.getBaseContext(), loc);
		}
		AppHelper.updateContextLocale(context, loc);
		
		Configuration config = Resources.getSystem().getConfiguration();
		config.locale = loc;
		Resources.getSystem().updateConfiguration(config, Resources
				.getSystem().getDisplayMetrics());
	}
	
	protected static void updateContextLocale(Context context, Locale locale)
	{
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context
				.getResources().getDisplayMetrics());
	}
}
