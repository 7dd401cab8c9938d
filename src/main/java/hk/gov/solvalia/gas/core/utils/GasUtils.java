/*
 * Shared helpers for the app's language, text size, dates, server requests and survey checks, most
 * of them reading or writing settings through AppConfigData. The "setting_lang" value drives both
 * the locale applied to every resource configuration and the date formats. Font scale comes from
 * the screen's physical size, computed once and cached in a static field, plus the user's size
 * setting. The app list refresh is throttled by the "queryTs" timestamp, and the survey checks
 * gate whether that timestamp is reset. initEnvironment applies the locale and then the font
 * scale.
 */
package hk.gov.solvalia.gas.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.httputils.DateUtils;
import hk.gov.solvalia.httputils.HttpUtils;
import hk.gov.solvalia.httputils.Response;
import app.rest.DefaultOptions;
import database.SurveyDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GasUtils {

    /**
     * Floor added to every computed font scale, so even a user size setting of 0 yields 0.7.
     */
    public static final float MIN_TEXT_SCALE = 0.7F;
    /**
     * A negative value means the screen ratio has not been computed yet; getFontScaleRatio
     * replaces it on first use and keeps it for the life of the process.
     */
    public static float SELECTED_SCALE_RATIO = -1000F;

    public static final String DISPLAY_FULL_DATE_FORMAT = "dd/MM/yyyy";
    public static final String DISPLAY_TIME_FORMAT = "HH:mm";
    public static final SimpleDateFormat displayTimeFormat = new SimpleDateFormat(
            DISPLAY_TIME_FORMAT, Locale.US);

    public static final int EN_OFFSET = 0;
    public static final int TC_OFFSET = 1;
    public static final int SC_OFFSET = 2;

    /**
     * Compares against full locale strings, so "zh_CN" gives "sc" and "zh_TW" gives "tc". Anything
     * else, including "zh_HK" or null, falls back to "en".
     */
    public static String mapLocaleLangToServerString(final String langValue){
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(langValue)){
            return "sc";
        } else if (Locale.TRADITIONAL_CHINESE.toString().equals(langValue)){
            return "tc";
        } else {
            return "en";
        }
    }

    public static SimpleDateFormat apiDateFormatToLocalizedForm(final String langValue){
        return apiDateFormatToLocalizedForm(langValue, DISPLAY_FULL_DATE_FORMAT);
    }

    /**
     * langValue must not be null, since contains is called on it. Any value containing "zh" uses
     * the generic Chinese locale; otherwise the whole string becomes the language, so "en" gives
     * Locale("en").
     */
    public static SimpleDateFormat apiDateFormatToLocalizedForm(final String langValue, final String fmt){
        Locale l;
        if (langValue.contains(Locale.CHINESE.toString())){
            l = Locale.CHINESE;
        } else {
            l = new Locale(langValue);
        }
        return new SimpleDateFormat(fmt, l);
    }

    /**
     * Parses an HTTP-style GMT timestamp and renders it as dd/MM/yyyy in the saved app language
     * followed by HH:mm. Both output formats use the device's default time zone. Returns null when
     * the input does not match.
     */
    public static String rfc1123ToLocalizedForm(final Context context, final String ds){
        String dsFormat = null;
        final SharedPreferences prefs = AppConfigData.getSharedPreferences(context);
        final String langCode = AppConfigData.getData(prefs, "setting_lang");
        try {
            final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            fmt.setTimeZone(DateUtils.getGMTTimeZone());
            final Date d = fmt.parse(ds);
            final SimpleDateFormat titleFormat = GasUtils.apiDateFormatToLocalizedForm(langCode);
            dsFormat = titleFormat.format(d) + " " + GasUtils.displayTimeFormat.format(d);
        } catch (ParseException e) {
            AppGlobals.logger.log(Log.ERROR, GasUtils.class, "Parse error " + ds
                    + " " + "EEE, dd MMM yyyy HH:mm:ss 'GMT'", e);
        }
        return dsFormat;
    }

    /**
     * Maps the device locale onto one of three supported values: zh with country CN gives "zh_CN",
     * zh with any other country gives "zh_TW", and every other language gives "en".
     */
    public static String getDefaultLang(){
        final Locale defaultLocale = Locale.getDefault();
        String lang;
        if ("zh".equals(defaultLocale.getLanguage())){
            if ("CN".equals(defaultLocale.getCountry())){
                lang = Locale.SIMPLIFIED_CHINESE.toString();
            } else {
                lang = Locale.TRADITIONAL_CHINESE.toString();
            }
        } else {
            // Use English as default lang if user lang is not in
            // support list
            lang = Locale.ENGLISH.toString();
        }
        return lang;
    }

    /**
     * Splits only at the first underscore, so "zh_TW" gives language zh and country TW, while a
     * string with no underscore such as "en" becomes a language-only locale.
     */
    public static Locale localeFromString(final String localeString) {
        final Locale l;
        final int seperatorIndex = localeString.indexOf("_");
        if (seperatorIndex != -1){
            final String language = localeString.substring(0, seperatorIndex);
            final String country = localeString.substring(seperatorIndex + 1);
            l = new Locale(language, country);
        } else {
            l = new Locale(localeString);
        }
        return l;
    }

    /**
     * Converts pixels to physical inches on each axis and divides by 2.6 in wide and 4.4 in high,
     * then takes the smaller factor. For example, 1080 px at 420 dpi is about 2.57 in, giving
     * 0.99, so the ratio is 0.6. A tablet at 1600x2560 px and 213 dpi gives 2.89 and 2.73, so the
     * ratio is 2.73 × 0.6 ≈ 1.64.
     */
    private static float getFontScaleRatio(final Context context){
        if (SELECTED_SCALE_RATIO < 0){
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final float deviceWidth = metrics.widthPixels;
            final float physicalWidth = metrics.xdpi;
            final float deviceHeight = metrics.heightPixels;
            final float physicalHeight = metrics.ydpi;

            final double widthScale = (deviceWidth / physicalWidth) / 2.6;
            final double heightScale = (deviceHeight / physicalHeight) / 4.4;

            final double scaleRatio = Math.min(widthScale, heightScale);
            // A ratio of 1 or less is clamped to 0.6, so small screens never scale text below this
            // base.
            if (scaleRatio <= 1){
                SELECTED_SCALE_RATIO = 0.6F;
            } else {
                SELECTED_SCALE_RATIO = (float) (scaleRatio * 0.6f);
            }
            AppGlobals.logger.debug(GasUtils.class, "Font scale ratio: "
                    + (deviceWidth / physicalWidth) + " x " + (deviceHeight / physicalHeight)
                    + ": " + SELECTED_SCALE_RATIO);
        }
        return SELECTED_SCALE_RATIO;
    }

    /**
     * Scales the screen ratio by the user's percentage setting and adds the floor. With a ratio of
     * 0.6 and a setting of 50, the result is 0.6 × 50 / 100 + 0.7 = 1.0.
     */
    public static float getFontScale(final Context context){
        final SharedPreferences prefs = AppConfigData.getSharedPreferences(context);
        final int fontSizeScale = AppConfigData.getFontSizeScale(prefs);
        final float fontScale = (float) (getFontScaleRatio(context) * fontSizeScale / 100.0 + MIN_TEXT_SCALE);
        return fontScale;
    }

    public static void overrideFontScale(final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Writes into the resources' own Configuration object, then pushes it back with
        // updateConfiguration so later resource lookups use the new scale.
        configuration.fontScale = getFontScale(context);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        context.getResources().updateConfiguration(configuration, dm);
    }

    /**
     * Set language on Activity created
     *
     * @param context activity
     */
    public static void overrideLocale(final Context context) {
        final SharedPreferences sp = AppConfigData.getSharedPreferences(context);
        String lang = AppConfigData.getData(sp, "setting_lang");
        // On first run no language is stored, so initLang seeds one and the value is read again
        // before it is applied.
        if (lang == null) {
            AppConfigData.initLang(sp);
            lang = AppConfigData.getData(sp, "setting_lang");
        }
        changeDisplayLang(context, lang);
    }

    /**
     * Applies the locale everywhere it can be read from. This covers the JVM default, the
     * application context, the activity's base context when an activity is passed, the context
     * itself and finally the system resources. Each update rewrites that object's current
     * configuration in place.
     */
    public static void changeDisplayLang(final Context context, final String lang) {
        final Locale l = GasUtils.localeFromString(lang);
        final Context app = context.getApplicationContext();
        // change language configuration
        Locale.setDefault(l);
        updateConfigurationLang(app, l);
        if (context instanceof Activity) {
            updateConfigurationLang(((Activity)context).getBaseContext(), l);
        }
        updateConfigurationLang(context, l);

        final Configuration config = Resources.getSystem().getConfiguration();
        config.locale = l;
        Resources.getSystem().updateConfiguration(config, Resources
            .getSystem().getDisplayMetrics());
    }

    protected static void updateConfigurationLang(final Context context, final Locale l) {
        final Configuration config = context.getResources()
                .getConfiguration();
        config.locale = l;

        final DisplayMetrics dm = context.getResources()
                .getDisplayMetrics();

        context.getResources().updateConfiguration(config, dm);
    }

    /**
     * Only the exact string "T" is true. Lower case, "TRUE" and null all give false.
     */
    public static boolean mapValueToBoolean(final String value){
        return ("T".equals(value) ? true : false);
    }

    /**
     * Converts the list to an array and delegates; a null list gives null.
     */
    public static String escapeJoin(final String seperator, final ArrayList<String> strs){
        String escapedJoin = null;
        if (strs != null){
            final String[] strHolders = new String[0];
            escapedJoin = escapeJoin(seperator, strs.toArray(strHolders));
        } else {
            escapedJoin = null;
        }
        return escapedJoin;
    }

    /**
     * Each element is quoted by sqlEscapeString, which wraps it in single quotes and doubles any
     * inner quote. For example, ["a", "b'c"] with "," gives 'a','b''c'. A null array gives null
     * and an empty array gives an empty string.
     */
    public static String escapeJoin(final String separator, final String[] strs){
        String escapedJoin = null;
        if (strs != null){
            final ArrayList <String> escaped = new ArrayList <> ();
            for (final String s : strs){
                final String escapedStr = DatabaseUtils.sqlEscapeString(s);
                escaped.add(escapedStr);
            }
            escapedJoin = TextUtils.join(separator, escaped);
        } else {
            escapedJoin = null;
        }
        return escapedJoin;
    }

    /**
     * Returns null without any request when url is null. The If-Modified-Since header is added
     * only for a non-empty lastModified; otherwise a null header map is passed to HttpUtils.
     */
    public static Response getExternalContent(final Context appContext, final String url, final String lastModified){
        Response resp = null;
        if (url != null){
            Map <String, List <String>> reqHeader = null;
            if (!TextUtils.isEmpty(lastModified)) {
                AppGlobals.logger.debug(GasUtils.class, "Add last modified header: "+ lastModified);
                reqHeader = new HashMap<String, List <String>> ();
                final List <String> list = new ArrayList<String> ();
                list.add (lastModified);
                reqHeader.put ("If-Modified-Since", list);
            }
            resp = HttpUtils.getResponse (appContext, url, new HttpUtils.ConnectionParams(), reqHeader, AppGlobals.logger);
        }
        return resp;
    }

    /**
     * Does nothing and returns false until the throttle interval has passed. After a successful
     * load, "queryTs" is set to now. After a failed load with no survey available, it is reset to
     * 0 so the next call tries again at once. Exceptions are logged at debug level and the current
     * synced value is returned.
     */
    public static boolean updateAppList(final Context appContext) {
        final boolean refreshRequired = isRefreshAppListRequired(appContext);
        boolean synced = false;
        if (refreshRequired){
            try {
                synced = QueryUtils.loadAppList(appContext);
                if (synced) {
                    final SharedPreferences sp = AppConfigData
                            .getSharedPreferences(appContext);
                    AppConfigData.setTimestamp(sp, "queryTs", Calendar
                            .getInstance().getTimeInMillis());
                } else if (!isSurveyAvailable(appContext)) {
                    final SharedPreferences sp = AppConfigData
                            .getSharedPreferences(appContext);
                    AppConfigData.setTimestamp(sp, "queryTs", 0L);
                }
            } catch (final Exception exp) {
                AppGlobals.logger.log(Log.DEBUG, GasUtils.class,
                    "AppListLoaderTask to get msg list", exp);
            }
        }
        return synced;
    }

    /**
     * A stored value of 0, or none, always passes the check. A timestamp later than the current
     * time gives a negative difference, so refreshing waits until the clock passes it.
     */
    private static Boolean isRefreshAppListRequired(final Context appContext) {
        final SharedPreferences prefs = AppConfigData.getSharedPreferences(appContext);
        final long lastQuery = AppConfigData.getTimestamp(prefs, "queryTs");
        final Calendar now = Calendar.getInstance();
        AppGlobals.logger.debug(GasUtils.class, "isRefreshAppListRequired : " + lastQuery
                + " / " + now.getTimeInMillis());
        // Refresh at most every two hours
        if (now.getTimeInMillis() - lastQuery < Constants.MILLISECS_BETWEEN_QUERY) {
            return false;
        }
        return true;
    }

    public static void initEnvironment(final Context appContext) {
        // Locale is applied before font scale; both write into the same resources configuration.
        GasUtils.overrideLocale(appContext);
        GasUtils.overrideFontScale(appContext);

        // Push client defaults are set on every call, with debug mode turned off.
        DefaultOptions.setSenderId("FCM_SENDER_ID_PLACEHOLDER");
        DefaultOptions.setServerUrl("https://push.example");

        DefaultOptions.setDebugMode (false);
    }

    /**
     * A survey counts as new when one is available and its server publish time is unreadable or
     * later than the stored last-visit timestamp.
     */
    public static boolean isSurveyNew(final Context appContext) {
        final boolean hasSurvey = GasUtils.isSurveyAvailable(appContext);
        if (hasSurvey){
            final SharedPreferences prefs = AppConfigData.getSharedPreferences(appContext);
            final String publishDate = AppConfigData.getData(prefs, "surveyServerTime");
            final long storageDate = AppConfigData.getTimestamp(prefs, "surveyVisitTime");
            // If the publish time cannot be parsed, the survey is reported as new.
            final Date d = DateUtils.rfc1123ToDate(publishDate);
            if (d == null){
                return true;
            }
            if (d.getTime() > storageDate){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Three conditions must all hold: a stored publish time, a stored survey URL template, and at
     * least one survey in the local database for the current setting language.
     */
    public static boolean isSurveyAvailable(final Context appContext) {
        final SharedPreferences prefs = AppConfigData.getSharedPreferences(appContext);
        final String publishDate = AppConfigData.getData(prefs, "surveyServerTime");
        if (TextUtils.isEmpty(publishDate)){
            return false;
        }
        // The URL check always uses the English mapping, so it depends only on the stored
        // template, not on the user's language.
        final String langCode = Locale.ENGLISH.toString();
        final String surveyUrl = JSONUtils.getSurveyUrl(appContext, QueryUtils.mapLocaleToXMLServerLanguage(langCode));
        if (TextUtils.isEmpty(surveyUrl)){
            return false;
        }
        final SurveyDatabase helper = SurveyDatabase.getInstance(appContext);
        final String surveyLang = AppConfigData.getData(prefs, "setting_lang");
        return (helper.countSurveys(surveyLang) > 0);
    }

    public static String getVersionString (final Context appContext, final String oriString) {
        String densityPostfix = "u";
        // Densities not listed here, such as tvdpi or in-between values, keep the "u" suffix.
        switch (appContext.getResources ().getDisplayMetrics ().densityDpi) {
        case DisplayMetrics.DENSITY_XXXHIGH:
            densityPostfix = "k";
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            densityPostfix = "e";
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            densityPostfix = "x";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            densityPostfix = "h";
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            densityPostfix = "m";
            break;
        case DisplayMetrics.DENSITY_LOW:
            densityPostfix = "l";
            break;
        }
        final SharedPreferences prefs = AppConfigData.getSharedPreferences(appContext);
        final String fcmId = AppConfigData.getData(prefs, "fcm_devId");

        String verString = oriString;
        // The device id and density letter are added only when an FCM id is stored. For example,
        // "1.0" on an xhdpi device with id "abc" gives "1.0 (abc x) T", and with no id it gives
        // "1.0 T".
        if (!TextUtils.isEmpty (fcmId)) {
            verString += " (" + fcmId + " " + densityPostfix + ')';
        }

        verString += " T";

        return verString;
    }
}
