/*
 * Fetches app-discovery and survey data from remote endpoints and turns it into app-side objects.
 * Each network method reads the "setting_lang" preference, maps it through
 * mapLocaleToXMLServerLanguage to a server language code, and passes that to a JSONUtils URL
 * builder. loadAppList streams the full list XML into new AppInfo objects and writes them through
 * AppsOpenHelper, while loadAppDetail fills extra fields of an AppInfo the caller passes in, using
 * its appId in the request. The two XML loaders and loadSurveyList catch exceptions raised while
 * requesting and parsing, log them, and report failure through a false or null return.
 */
package hk.gov.solvalia.gas.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import globals.AppGlobals;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.persistence.db.AppsOpenHelper;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.httputils.DateUtils;
import hk.gov.solvalia.httputils.Response;
import hk.gov.solvalia.httputils.StreamUtils;
import hk.gov.solvalia.ogcms.rm.mnot.RestClient;
import app.survey.SurveyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 XML Elements name for app discovery search results
 */
public class QueryUtils {
    /**
     * The result name is checked by both XML loaders, item only by loadAppList, and url,
     * share_url, description and image only by loadAppDetail, where image text is collected into
     * app.categories.
     */
    private static final String XMLTAG_RESULT_START = "result";
    private static final String XMLTAG_ITEM = "item";
    private static final String XMLTAG_URL = "url";
    private static final String XMLTAG_SHARE_URL = "share_url";
    private static final String XMLTAG_DESC = "description";
    private static final String XMLTAG_SCREEN_SHOT = "image";

    /**
     * Codes held in loadAppList's currentTag to route the next TEXT event to one AppInfo field;
     * -1, the value outside these, means the text is dropped.
     */
    private static final int TAG_APP_ID = 0;
    private static final int TAG_ICON_URL = 1;
    private static final int TAG_STARS = 2;
    private static final int TAG_DEPT_ID = 3;
    private static final int TAG_DEPT = 4;
    private static final int TAG_CAT_ID = 5;
    private static final int TAG_CAT = 6;
    private static final int TAG_IS_NEW = 7;
    private static final int TAG_IS_RECOMMEND = 8;
    private static final int TAG_TITLE = 9;
    private static final int TAG_URL = 10;

    /**
     * Compares against the Locale toString forms "zh_CN" and "zh_TW", so "zh_TW" gives "tc", while
     * a null, "zh" or any other string falls through to "en" because equals on a null argument
     * returns false.
     */
    public static String mapLocaleToXMLServerLanguage(String locale) {
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(locale)) {
            return "zh";
        }
        else if (Locale.TRADITIONAL_CHINESE.toString().equals(locale)) {
            return "tc";
        }
        else {
            return "en";
        }
    }

    /**
     * Accepts a response only when, after trimming, every character is a digit, comma or space, so
     * "12, 45,7" passes and an HTML error page fails at its first '<'. A null gives false, but an
     * empty or all-blank string gives true because the loop has nothing to reject.
     */
    protected static boolean isKeywordSearchResult(String result) {
        if (result != null) {
            char[] chars = result.trim().toCharArray();
            for (char ch : chars) {
                if ((ch >= '0' && ch <= '9') || (ch == ',') || (ch == ' ')) {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A null or empty keyword returns null without any request. Otherwise the fetched body is
     * returned as-is only if isKeywordSearchResult accepts it, so callers get either a
     * digits-commas-spaces string or null.
     */
    public static String submitKeywordSearch(Context context, String keyword) {
        String results = null;
        if (!TextUtils.isEmpty(keyword)) {
            String urlStr = JSONUtils.getSearchUrl(context, mapLocaleToXMLServerLanguage(AppConfigData.getData(AppConfigData.getSharedPreferences(context), "setting_lang")), keyword);
            AppGlobals.logger.debug(QueryUtils.class, "submitKeywordSearch: urlStr = " + urlStr);
            String content = RestClient.getExternalContent(AppGlobals.logger, context, urlStr);
            if (isKeywordSearchResult(content)) {
                results = content;
            }
        }
        return results;
    }

    /**
     * Returns true only when a result element was seen and no exception followed; the stream is
     * closed in finally on every path.
     */
    public static boolean loadAppList(Context context) {
        boolean success = false;
        SharedPreferences setting = AppConfigData.getSharedPreferences(context);
        String locale = AppConfigData.getData(setting, "setting_lang");
        AppsOpenHelper helper = AppsOpenHelper.getInstance(context);
        InputStream is = null;
        try {
            final String urlStr =
                    JSONUtils.getListQueryUrl(context, mapLocaleToXMLServerLanguage(locale));
            AppGlobals.logger.debug(QueryUtils.class, "LoadAppList: Start get app list: " + urlStr);

            is = RestClient.getExternalContentAsStream(AppGlobals.logger, context, urlStr);
            AppGlobals.logger.debug(QueryUtils.class, "LoadAppList: Finish get app list");
            if (is != null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, null);
                // Starts at -1 so text met before any field element, such as whitespace after the
                // root tag, is ignored.
                int currentTag = -1;
                int event = parser.getEventType();
                List<AppInfo> apps   = new ArrayList<>();
                // Created up front so TEXT events before the first item write into a throwaway
                // object instead of dereferencing null.
                AppInfo        newApp = new AppInfo();
                AppGlobals.logger.debug(QueryUtils.class, "Start parsing app list xml");
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (XMLTAG_RESULT_START.equals(name)) {
                                // Seeing the result element is what clears queryTs and lets the
                                // table be emptied, and it alone sets success, so a response
                                // without it leaves the stored list untouched and returns false.
                                AppConfigData.setTimestamp(setting, "queryTs", 0L);
                                // a later element that fails to parse makes success false again
                                success = true;
                            }
                            else if (XMLTAG_ITEM.equals(name)) {
                                // Each item gets a fresh object, so fields left unset by one entry
                                // keep AppInfo defaults rather than the previous entry's values.
                                newApp = new AppInfo();
                            }
                            else if ("apps_id".equals(name)) {
                                currentTag = TAG_APP_ID;
                            }
                            else if ("icon".equals(name)) {
                                currentTag = TAG_ICON_URL;
                            }
                            else if ("dept_id".equals(name)) {
                                currentTag = TAG_DEPT_ID;
                            }
                            else if ("subtitle".equals(name)) {
                                currentTag = TAG_DEPT;
                            }
                            else if ("category_id".equals(name)) {
                                currentTag = TAG_CAT_ID;
                            }
                            else if ("category_name".equals(name)) {
                                currentTag = TAG_CAT;
                            }
                            else if ("is_new".equals(name)) {
                                currentTag = TAG_IS_NEW;
                            }
                            else if ("is_recommend".equals(name)) {
                                currentTag = TAG_IS_RECOMMEND;
                            }
                            else if ("title".equals(name)) {
                                currentTag = TAG_TITLE;
                            }
                            else if ("url".equals(name)) {
                                currentTag = TAG_URL;
                            }
                            break;
                        // Only the field chosen by the most recent start tag receives text; if an
                        // element repeats inside one item, the later text replaces the earlier.
                        case XmlPullParser.TEXT:
                            try {
                                switch (currentTag) {
                                    case TAG_APP_ID:
                                        newApp.appId = parser.getText();
                                    break;
                                    case TAG_ICON_URL:
                                        newApp.iconUrl = parser.getText();
                                    break;
                                    case TAG_DEPT_ID:
                                        newApp.deptId = parser.getText();
                                    break;
                                    case TAG_DEPT:
                                        newApp.dept = parser.getText();
                                    break;
                                    case TAG_CAT_ID:
                                        newApp.categoryId = parser.getText();
                                    break;
                                    case TAG_CAT:
                                        newApp.categoryName = parser.getText();
                                    break;
                                    case TAG_IS_NEW:
                                        // Text such as "yes" makes parseInt throw; the catch below
                                        // logs it and leaves isNew at its default while the item
                                        // is still added at its closing tag.
                                        newApp.isNew = Integer.parseInt(parser.getText());
                                    break;
                                    case TAG_IS_RECOMMEND:
                                        newApp.isRecommend = Integer.parseInt(parser.getText());
                                    break;
                                    case TAG_TITLE:
                                        newApp.title = parser.getText();
                                    break;
                                    case TAG_URL:
                                        newApp.appUrl = parser.getText();
                                    break;
                                }
                            } catch (NumberFormatException e) {
                                AppGlobals.logger.log(Log.INFO, QueryUtils.class,
                                        "Number cannot be parsed : " + currentTag + " = " + parser.getText(), null);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Only a closing item adds the object to the list, so an entry cut off
                            // before its close tag is never stored.
                            if (parser.getName().compareTo("item") == 0) {
                                apps.add(newApp);
                            }
                            // Resetting on every closing tag stops the whitespace between elements
                            // from overwriting a field, e.g. the newline after "</title>"
                            // replacing the title.
                            currentTag = -1;
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
                AppGlobals.logger.debug(QueryUtils.class, "Finish parsing app list xml");
                // The table is emptied and the parsed list written only after the whole document
                // has been read.
                if (success) {
                    helper.truncate();
                }
                helper.overwriteApps(apps);
            }
        } catch (XmlPullParserException xppe) {
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "XML Parse error", xppe);
            success = false;
        } catch (IOException ioe) {
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "XML IO error", ioe);
            success = false;
        } catch (Exception e) {
            // Also catches runtime failures, such as one thrown from the database helper, so they
            // are logged and turned into a false return.
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "XML error", e);
            success = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) { }
            }
        }
        return success;
    }


    /**
     * Writes url, share_url, description and image values straight into the passed AppInfo, so
     * fields set before an exception stay on the object even when false is returned.
     */
    public static boolean loadAppDetail(Context context, AppInfo app) {
        boolean success = false;
        String locale = AppConfigData.getData(AppConfigData.getSharedPreferences(context),
                "setting_lang");
        InputStream is = null;
        try {
            final String urlStr =
                    JSONUtils.getAppQueryUrl(context, app.appId, mapLocaleToXMLServerLanguage(locale));
            AppGlobals.logger.debug(QueryUtils.class, "URL = " + urlStr);
            is = RestClient.getExternalContentAsStream(AppGlobals.logger, context, urlStr);
            if (is != null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser        parser  = factory.newPullParser();
                parser.setInput(is, null);
                int    event      = parser.getEventType();
                // Starts empty so text before the first element matches no branch.
                String thisTagKey = "";
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            thisTagKey = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            // Text whose current element is result is skipped, and text of any
                            // element not named below is also discarded.
                            if (event == XmlPullParser.TEXT &&
                                    XMLTAG_RESULT_START.compareTo(thisTagKey) != 0) {
                                if (XMLTAG_URL.compareTo(thisTagKey) == 0) {
                                    app.appUrl = parser.getText();
                                }
                                else if (XMLTAG_SHARE_URL.compareTo(thisTagKey) == 0) {
                                    app.detail = parser.getText();
                                }
                                else if (XMLTAG_DESC.compareTo(thisTagKey) == 0) {
                                    app.summary = parser.getText();
                                }
                                else if (XMLTAG_SCREEN_SHOT.compareTo(thisTagKey) == 0) {
                                    // The list is created on first use and only appended to, so
                                    // calling this twice for the same AppInfo adds each image
                                    // string again.
                                    if (app.categories == null) {
                                        app.categories = new ArrayList<>();
                                    }
                                    app.categories.add(parser.getText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Clearing on every closing tag keeps whitespace between elements from
                            // being taken as the value of the element just closed.
                            thisTagKey = "";
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                } // end while
                // Success is judged by app.appUrl alone, so a url already present on the object
                // before the call also counts, and description or images are not required.
                if (!TextUtils.isEmpty(app.appUrl)) {
                    success = true;
                }
                else {
                    AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "Failed to get app details", null);
                }
            } // end if
        } catch (XmlPullParserException xppe) {
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "XML Parse error",
                    xppe);
        } catch (IOException ioe) {
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "XML IO error",
                    ioe);
        } catch (Exception e) {
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "XML error",
                    e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
        return success;
    }

    public static String formatStaticDocumentContent(String content, String locale, float ratio) {
        return content;
    }

    /**
     * Builds the address as the fixed base, then doc, then "_A_", then the server language string
     * upper-cased, then ".html"; for doc "faq" and a mapped string "en" the name ends
     * "faq_A_EN.html". Upper-casing with Locale.US keeps the result the same whatever the device's
     * default locale.
     */
    public static String getStaticDocumentUrl(String doc, String locale) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("https://ogcga.one.gov.hk/docs/common/").append(doc)
            .append("_A_").append(GasUtils.mapLocaleLangToServerString(locale).toUpperCase(Locale.US)).append(".html");
        return buffer.toString();
    }

    /**
     * Appends parsed surveys to the caller's forms list and returns a timestamp string the caller
     * can keep, or null. When loadSurveySettings returns false no request is made and null comes
     * back.
     */
    public static String loadSurveyList(Context context, ArrayList<SurveyUtils.SurveyItem> forms)  {
        String ts = null;
        Response response = null;
        boolean loadSettings = JSONUtils.loadSurveySettings(context);
        AppGlobals.logger.debug(QueryUtils.class, "LoadAppList: loadSettings " + loadSettings);
        try {
            if (loadSettings) {
                SharedPreferences setting = AppConfigData.getSharedPreferences(context);
                String urlString = JSONUtils.getSurveyUrl(context, mapLocaleToXMLServerLanguage(AppConfigData.getData(setting, "setting_lang")));
                AppGlobals.logger.debug(QueryUtils.class, "URL = " + urlString);
                // The stored server time from an earlier call is handed to
                // GasUtils.getExternalContent along with the URL, and it is also what a
                // not-modified reply returns.
                String serverTime = AppConfigData.getData(setting, "surveyServerTime");
                response = GasUtils.getExternalContent(context, urlString, serverTime);
                if (response != null && response.content != null) {
                    // On 200 the body is parsed against the server's RFC 1123 date and the first
                    // Last-Modified value becomes the new timestamp, or null when the header is
                    // absent or empty. Any other status leaves ts null and forms untouched.
                    if (response.status == HttpURLConnection.HTTP_OK) {
                        String content = StreamUtils.convertStreamToString(response.content, AppGlobals.logger);
                        forms.addAll( SurveyUtils.parse(content, DateUtils.rfc1123ToDate(response.serverDate)));
                        List<String> modified = response.headerFields == null ? null : response.headerFields.get("Last-Modified");
                        // The surveys are added before the header is read, so forms already holds
                        // the new items when ts is set.
                        ts = (modified == null || modified.isEmpty()) ? null : modified.get(0);
                    } else if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // content not modified
                        ts = serverTime;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure here, including a parse error from SurveyUtils, is logged and the method
            // returns whatever ts held, normally null.
            AppGlobals.logger.log(Log.ERROR, QueryUtils.class, "", ex);
        } finally {
            if (response != null) {
                // The response is released on every path once it exists, including after an
                // exception.
                response.release();
            }
        }
        return ts;
    }
}
