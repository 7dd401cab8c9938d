/*
 * Fetches app lists, app details, survey lists and keyword-search ids from web endpoints and turns
 * the replies into AppInfo objects, survey items or id strings. Each loader that sends a request
 * first reads the "setting_lang" preference, maps it through toLangCode and asks ApiUrls for the
 * endpoint. The two XML loaders walk the reply with a pull parser. They remember the latest start
 * tag so that the text event after it can be routed to a field. loadAppList writes its parsed list
 * through AppsDbHelper, while the other loaders hand their results back to the caller. Exceptions
 * are logged through AppGlobals.logger and reported as false or null.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.PrefStore;
import app.rest.RestUtils;
import app.store.AppsDbHelper;
import app.survey.SurveyUtils;
import hk.gov.solvalia.gas.core.models.AppInfo;
import http.DateUtils;
import http.HttpResponse;
import http.StreamUtils;
import storage.AudioFileStore;
import globals.AppGlobals;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Has only static methods and no instance state; being abstract keeps it from being instantiated
 * directly.
 */
public abstract class AppListLoader {

    /**
     * The format has two %s slots: the document id goes first, then the upper-cased language code
     * supplied by buildDocUrl.
     */
    private static final String NEW_URL_PATTERN = "https://apps-portal.example/docs/common/%s_A_%s.html";

    /**
     * Returns text unchanged; other and factor are not read.
     */
    public static String identity (String text, String other, float factor) { return text; }

    public static String buildDocUrl (String docId, String lang) {
        // Uses AppHelper.toLangCode, not the toLangCode defined below, so the code it yields comes
        // from that helper.
        lang = AppHelper.toLangCode(lang);
        // Upper-casing with Locale.US keeps the result the same on any device locale. A code of
        // "tc" fills the second slot as "TC".
        return String.format(NEW_URL_PATTERN, docId, lang.toUpperCase(Locale.US));
    }

    /**
     * Checks if string is numeric seperated by comma
     */
    protected static boolean isNumericList(String s) {
        // Null gives false. Any other string starts as valid and fails only on a character that is
        // not a digit, comma or space. So "12, 7,3" passes, "12;7" fails, and an empty or blank
        // string passes because the trimmed array has no characters.
        boolean valid = false;
        if (s != null) {
            valid = true;
            for (char ch : s.trim().toCharArray()) {
                if (ch < '0' || ch > '9') {
                    if (ch != ',' && ch != ' ') {
                        valid = false;
                        break;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Performs manual invocation to get app details including app URL
     * @param app The AppInfo object with appId populated
     * @return True if success, in which case appUrl is populated.
     */
    public static boolean loadAppDetails(Context context, AppInfo app) {
        boolean result = false;
        // The language setting is read on each call, so a change takes effect on the next request.
        SharedPreferences prefs = PrefStore.getConfigPreferences(context);
        String lang = PrefStore.getString(prefs, "setting_lang");
        InputStream is = null;
        try {
            String url = ApiUrls.buildAppDetailUrl(context, app.appId,
                    toLangCode(lang));
            AppGlobals.logger.debug(AppListLoader.class, "URL = " + url);
            is = RestUtils.openStream(AppGlobals.logger, context, url);
            // A null stream skips parsing and logging, so the method returns false quietly.
            if (is != null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(is, null);
                int event = xpp.getEventType();
                // Holds the name of the element whose text is being read. Starting it empty means
                // text before the first start tag matches no field.
                String tag = "";
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = xpp.getName();
                    } else if (event == XmlPullParser.END_TAG) {
                        // Clearing it on every end tag keeps the whitespace between sibling
                        // elements from overwriting a field that has already been read.
                        tag = "";
                    } else if (event == XmlPullParser.TEXT) {
                        if ("result".compareTo(tag) == 0) {
                            //do nothing
                        } else if ("url".compareTo(tag) == 0) {
                            // If several url elements appear, the last text wins, because each
                            // TEXT event overwrites the field.
                            app.appUrl = xpp.getText();
                        } else if ("share_url".compareTo(tag) == 0) {
                            app.detail = xpp.getText();
                        } else if ("description".compareTo(tag) == 0) {
                            app.summary = xpp.getText();
                        } else if ("image".compareTo(tag) == 0) {
                            // The list is created lazily and is never cleared. Each image element
                            // appends one entry, including to a list the caller passed in already
                            // filled.
                            if (app.categories == null) {
                                app.categories = new ArrayList<String>();
                            }
                            app.categories.add(xpp.getText());
                        }
                    }
                    event = xpp.next();
                }
                // appUrl is not reset before parsing, so a value already set on app before the
                // call also counts as success when the reply has no url.
                result = !TextUtils.isEmpty(app.appUrl);
                if (!result) {
                    AppGlobals.logger.log(Log.ERROR,
                            AppListLoader.class, "Failed to get app details", null );
                }
            }
        } catch (XmlPullParserException xppe) {
            AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "XML Parse error", xppe);
        } catch (IOException ioException) {
            AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "XML IO error", ioException);
        } catch (Exception e) {
            AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "XML error", e);
        } finally {
            // Runs on success and on every caught exception. A failure from close is ignored so
            // that it cannot change the returned result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    //do nothing
                }
            }
        }
        return result;
    }

    public static boolean loadAppList(Context context) {
        // The field index decides which AppInfo member the next TEXT event fills; -1 means no
        // field, and no case matches it.
        int idxField = -1;
        final int ID_RESULT = 0;
        final int ID_ICON = 1;
        final int ID_DEPT_ID = 3;
        final int ID_DEPT_NAME = 4;
        final int ID_CAT_ID = 5;
        final int ID_CAT_NAME = 6;
        final int ID_IS_NEW = 7;
        final int ID_IS_RECOMMEND = 8;
        final int ID_TITLE = 9;
        final int ID_URL = 10;

        SharedPreferences prefs = PrefStore.getConfigPreferences(context);
        AppInfo appInfo = null;
        String lang = PrefStore.getString(prefs, "setting_lang");
        InputStream is = null;
        // The helper is obtained before the request because the apps table is written at the end
        // of the same call.
        AppsDbHelper dbHelper = AppsDbHelper.getInstance(context);
        // Stays false unless a result element is seen, and any caught exception resets it to
        // false.
        boolean result = false;
        try {
            String url = ApiUrls.buildAppListUrl(context,
                    toLangCode(lang));
            AppGlobals.logger.debug(AppListLoader.class, "LoadAppList: Start get app list: " + url);
            is = RestUtils.openStream(AppGlobals.logger, context, url);
            AppGlobals.logger.debug(AppListLoader.class, "LoadAppList: Finish get app list");
            if (is != null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(is, null);
                int event = xpp.getEventType();
                List<AppInfo> apps = new ArrayList<AppInfo>();
                // Created before the loop so that field text appearing before the first item has
                // an object to land in. That object reaches the list only if an item end tag
                // follows.
                appInfo = new AppInfo();
                AppGlobals.logger.debug(AppListLoader.class, "Start parsing app list xml");
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // Unknown tags keep the current field index
                        String tagName = xpp.getName();
                        if ("result".equals(tagName)) {
                            // Opening the result element clears the stored query timestamp. The
                            // result turns true here; the apps table is emptied only once the
                            // whole document has been read, and a later error makes it false.
                            PrefStore.setTimestamp(prefs, "queryTs", 0L);
                            result = true;
                        } else if ("item".equals(tagName)) {
                            // Each item start replaces the current object, so fields from one item
                            // never carry into the next.
                            appInfo = new AppInfo();
                        } else if ("apps_id".equals(tagName)) {
                            idxField = ID_RESULT;
                        } else if ("icon".equals(tagName)) {
                            idxField = ID_ICON;
                        } else if ("dept_id".equals(tagName)) {
                            idxField = ID_DEPT_ID;
                        } else if ("subtitle".equals(tagName)) {
                            idxField = ID_DEPT_NAME;
                        } else if ("category_id".equals(tagName)) {
                            idxField = ID_CAT_ID;
                        } else if ("category_name".equals(tagName)) {
                            idxField = ID_CAT_NAME;
                        } else if ("is_new".equals(tagName)) {
                            idxField = ID_IS_NEW;
                        } else if ("is_recommend".equals(tagName)) {
                            idxField = ID_IS_RECOMMEND;
                        } else if ("title".equals(tagName)) {
                            idxField = ID_TITLE;
                        } else if ("url".equals(tagName)) {
                            idxField = ID_URL;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if (xpp.getName().compareTo("item") == 0) {
                            // The current object is added to the list only when its item element
                            // closes.
                            apps.add(appInfo);
                        }
                        // Reset on every end tag, not just the field tags, so text between
                        // elements is dropped.
                        idxField = -1;
                    } else if (event == XmlPullParser.TEXT) {
                        switch (idxField) {
                            case ID_RESULT:
                                try {
                                    appInfo.appId = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_ICON:
                                try{
                                    appInfo.iconUrl = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_DEPT_ID:
                                try {
                                    appInfo.deptId = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_DEPT_NAME:
                                try {
                                    appInfo.dept = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_CAT_ID:
                                try {
                                    appInfo.categoryId = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_CAT_NAME:
                                try {
                                    appInfo.categoryName = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_IS_NEW:
                                try {
                                    // Integer.parseInt does not trim, so text such as " 1" or
                                    // "yes" is logged at INFO and isNew keeps its prior value.
                                    appInfo.isNew = Integer.parseInt(xpp.getText());
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_IS_RECOMMEND:
                                try {
                                    // Follows the same parsing rule as isNew: text that cannot be
                                    // parsed is logged and leaves isRecommend unchanged.
                                    appInfo.isRecommend = Integer.parseInt(xpp.getText());
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_TITLE:
                                try {
                                    appInfo.title = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                            case ID_URL:
                                try {
                                    appInfo.appUrl = xpp.getText();
                                } catch (NumberFormatException nfe) {
                                    AppGlobals.logger.log(Log.INFO, AppListLoader.class,
                                            "Number cannot be parsed : " + idxField + " = " + xpp.getText(), null);
                                }   break;
                        }
                    }
                    event = xpp.next();
                }
                AppGlobals.logger.debug(AppListLoader.class, "Finish parsing app list xml");
                // Reached only when the parser gets to END_DOCUMENT without throwing; an exception
                // leaves the parsed list unwritten and the stored apps as they were.
                if (result) {
                    // The table is emptied only when the reply contained a result element.
                    // overwriteApps below is called with the parsed list either way.
                    dbHelper.truncate();
                }
                dbHelper.overwriteApps(apps);
            }

        } catch (IOException ioException) {
            AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "XML IO error", ioException);
            result = false;
        } catch (XmlPullParserException xppe) {
            AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "XML Parse error", xppe);
            result = false;
        } catch (Exception e) {
            AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "XML error", e);
            result = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    //do nothing
                }
            }
        }
        return result;
    }

   public static String loadSurveyList(Context context, ArrayList<SurveyUtils.SurveyItem> surveys) {
        HttpResponse httpResp = null;
        String timestamp = null;
        // When loadSettings returns false, no request is made and null is returned.
        boolean required = ApiUrls.loadSettings(context);
        AppGlobals.logger.debug(AppListLoader.class, "LoadAppList: loadSettings " + required);
        if (required) {
            try {
                SharedPreferences prefs = PrefStore.getConfigPreferences(context);
                String lang = PrefStore.getString(prefs, "setting_lang");
                String url = ApiUrls.buildSurveyListUrl(context, toLangCode(lang));
                AppGlobals.logger.debug(AppListLoader.class, "URL = " + url);
                // The stored server time is passed to fetchIfModified for a conditional fetch.
                // This method reads "surveyServerTime" but never writes it, so storing the
                // returned value is left to the caller.
                String lastServerTime = PrefStore.getString(prefs, "surveyServerTime");
                httpResp = AppHelper.fetchIfModified(context, url, lastServerTime);
                if (httpResp != null && httpResp.content != null) {
                    // Only 200 and 304 set the timestamp, and both need non-null content; any
                    // other status or an exception returns null. On 304 nothing is added to
                    // surveys and the stored server time is handed back.
                    if (httpResp.statusCode == 200) {
                        // The whole body is read into one string before parsing. Its HTTP Date
                        // header, parsed by DateUtils, is passed along with it to
                        // SurveyUtils.parse.
                        String content = StreamUtils.readString(httpResp.content, AppGlobals.logger);
                        // Parsed items are appended to the caller's list, which is never cleared
                        // here.
                        surveys.addAll(SurveyUtils.parse(content,
                                DateUtils.parseHttpDate(httpResp.date)));
                        // The timestamp is assigned last, so a failure while reading or parsing
                        // the body leaves it null.
                        timestamp = AudioFileStore.getLastModified(httpResp);
                    } else if (httpResp.statusCode == 304) {
                        /**
                         * We have latest app list json already
                         */
                        timestamp = lastServerTime;
                    }
                }
            } catch (Exception e) {
                // Every exception is swallowed after logging, so the caller sees only a null
                // timestamp.
                AppGlobals.logger.log(Log.ERROR, AppListLoader.class, "", e);
            } finally {
                if (httpResp != null) {
                    // Closed on every path that produced a response, whatever its status.
                    httpResp.close();
                }
            }
        }
        return timestamp;
    }

    public static String toLangCode(String lang) {
        // Any value other than the two Chinese locale strings, null included, falls back to "en".
        String langCode = "en";
        // Compares against Locale.toString(), so "zh_CN" maps to "zh" and "zh_TW" to "tc". A value
        // such as "zh_HK" or "zh" stays "en".
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang))
            langCode = "zh";
        else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang))
            langCode = "tc";
        return langCode;
    }

    /**
     * The keyword search web api returns comma separated id in plain text format.
     */
    public static String searchKeyword(Context context, String keyword) {
        String ids = null;
        // A null or empty keyword returns null without any network request.
        if (!TextUtils.isEmpty(keyword)) {
            SharedPreferences prefs = PrefStore.getConfigPreferences(context);
            String lang = PrefStore.getString(prefs, "setting_lang");
            String url = ApiUrls.buildSearchUrl(context, toLangCode(lang),
                    keyword);
            AppGlobals.logger.debug(AppListLoader.class, "submitKeywordSearch: urlStr = " + url);
            // The raw reply is checked by isNumericList. A null reply fails that check, and so
            // does any text with other characters, such as an error message.
            String res = RestUtils.fetchText(AppGlobals.logger, context, url);
            if (isNumericList(res)) {
                // The reply is returned untrimmed. Because an empty or whitespace-only reply
                // passes the check, callers may get a string that holds no ids.
                ids = res;
            }
        }
        return ids;
    }

}
