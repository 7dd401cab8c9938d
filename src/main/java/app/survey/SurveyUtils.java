package app.survey;

import android.text.TextUtils;

import hk.gov.solvalia.ra005.utils.DateUtils;
import util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>SurveyUtils</code> provides methods to decode a list of
 * <code>SurveyItem</code> information from a JSON-formatted string, in which the
 * information contains the available date range of the form, the available
 * languages and the URLs of remote locations for accessing a form.
 */
public class SurveyUtils {

    private static final String SUFFIX_SCHEMA = "-spec.json";
    private static final String SUFFIX_LABEL_EN = "-label-en.json";
    private static final String SUFFIX_LABEL_TC = "-label-zh_TW.json";
    private static final String SUFFIX_LABEL_SC = "-label-zh_CN.json";

    private static final String KEY_FINISH_DATE = "end";
    private static final String KEY_START_DATE = "start";
    private static final String KEY_SCHEMA_ID = "id";
    private static final String KEY_TITLE_EN = "title_en";
    private static final String KEY_TITLE_TC = "title_zh_TW";
    private static final String KEY_TITLE_SC = "title_zh_CN";
    private static final String KEY_HOST_URL = "host";
    private static final String KEY_AUDIO_URL = "acaptcha";
    private static final String KEY_VISUAL_URL = "vcaptcha";
    private static final String KEY_SUBMIT_URL = "submit";

    /**
     * Constructs a set of <code>SurveyItem</code>s from a string with JSON
     * format. The form info contains the title, location URIs of form schemas
     * and label definitions.
     * 
     * @param formListJson - a JSON-formatted string which contains a set of
     *        form information.
     * @param currentDate - the current date.
     * @return a set of <code>SurveyItem</code>s.
     */
    public static ArrayList<SurveyItem> parse(String formListJson, Date currentDate) {

        ArrayList<SurveyItem> ret = new ArrayList<SurveyItem>();

        // try extracting a JSON array from the string
        JSONArray formListA = null;

        try {
            formListA = new JSONArray(formListJson);
        } catch (JSONException e) {
            Logger.i("Failed to parse form list", e);
        }


        if (formListA != null) {

            // try extracting SurveyItem
            SurveyItem formInfo = null;
            int len = formListA.length();

            for (int i = 0; i < len; i++) {

                formInfo = null;

                try {
                    formInfo = parseFormInfo(formListA.getJSONObject(i), currentDate);
                } catch (JSONException e) {
                    formInfo = null;
                }

                if (formInfo != null) ret.add(formInfo);
            }
        }

        return ret;
    }

    /**
     * Validates if a string is in JSON format.
     * @param formJSON - the JSON string to be validated.
     * @return <code>true</code> if <code>formJSON</code> looks to be in JSON
     *         format; otherwise, <code>false</code>.
     */
    public static boolean isValid(String formJSON) {
        JSONObject formO = null;

        if (!TextUtils.isEmpty(formJSON)) {
            try {
                formO = new JSONObject(formJSON);
            } catch (JSONException e) {
                formO = null;
            }
        }

        return formO != null;
    }

    private static String getAndCheckUrlString(JSONObject formO, String key) throws ParseException {
        String url = formO.optString(key);

        if (TextUtils.isEmpty(url)) {
            throw new ParseException("Empty " + key + ": " + url, 0);
        }

        try {
            new URL(url);
        } catch (MalformedURLException e1) {
            throw new ParseException("Malformed URL " + key + ":" + url, 0);
        }

        return url;
    }

    private static String checkUrlString(String key, String url) throws ParseException {

        try {
            new URL(url);
        } catch (MalformedURLException e1) {
            throw new ParseException("Malformed URL " + key + ":" + url, 0);
        }

        return url;
    }

    private static Date getAndCheckDateString(JSONObject formO, String key) throws ParseException {

        String dateS = formO.optString(key);
        if (TextUtils.isEmpty(dateS)) {
            throw new ParseException("Empty " + key, 0);
        }

        // parse the date string of the form
        return DateUtils.SDF_FORM_DATE.parse(dateS);
    }

    private static SurveyItem parseFormInfo(JSONObject formO, Date currentDate) {

        SurveyItem ret = null;

        if (formO != null) {

            ret = new SurveyItem();
            // find the start and finish dates of the formO

            try {

                ret.startDate = getAndCheckDateString(formO, KEY_START_DATE);
                ret.finishDate = getAndCheckDateString(formO, KEY_FINISH_DATE);

                if (ret.startDate.getTime() > currentDate.getTime()) {
                    throw new ParseException("Form not effective: startDate", 0);
                }

                if (ret.finishDate.getTime() < currentDate.getTime()) {
                    throw new ParseException("Form not effective: finishDate", 0);
                }

                // try getting schema id and titles
                ret.schemaId = formO.optString(KEY_SCHEMA_ID);
                if (TextUtils.isEmpty(ret.schemaId)) {
                    throw new ParseException("Empty schema ID", 0);
                }

                ret.titleEn = formO.optString(KEY_TITLE_EN);
                ret.titleTc = formO.optString(KEY_TITLE_TC);
                ret.titleSc = formO.optString(KEY_TITLE_SC);

                if (TextUtils.isEmpty(ret.titleEn) && TextUtils.isEmpty(ret.titleTc)
                        && TextUtils.isEmpty(ret.titleSc)) {
                    throw new ParseException("Empty titles", 0);
                }

                // try getting host URL and check if endpoints are valid
                ret.hostUrl = getAndCheckUrlString(formO, KEY_HOST_URL);

                ret.labelEnUrl =
                        checkUrlString(KEY_SCHEMA_ID, ret.hostUrl + "/" + ret.schemaId
                                + SUFFIX_LABEL_EN);
                ret.labelTcUrl =
                        checkUrlString(KEY_SCHEMA_ID, ret.hostUrl + "/" + ret.schemaId
                                + SUFFIX_LABEL_TC);
                ret.labelScUrl =
                        checkUrlString(KEY_SCHEMA_ID, ret.hostUrl + "/" + ret.schemaId
                                + SUFFIX_LABEL_SC);
                ret.schemaUrl =
                        checkUrlString(KEY_SCHEMA_ID, ret.hostUrl + "/" + ret.schemaId
                                + SUFFIX_SCHEMA);

                // try getting captcha services
                ret.captchaAudio = getAndCheckUrlString(formO, KEY_AUDIO_URL);
                ret.captchaVisual = getAndCheckUrlString(formO, KEY_VISUAL_URL);

                // try getting submit URL
                ret.submitUrl = getAndCheckUrlString(formO, KEY_SUBMIT_URL);

            } catch (ParseException e) {
                Logger.w("Failed to parse form info", e);
                ret = null;
            }

        }

        return ret;
    }


    /**
     * The information of a remote-hosted form.
     */
    public static class SurveyItem {

        /**
         * KEY_START_DATE
         */
        public Date startDate = null;

        /**
         * KEY_FINISH_DATE
         */
        public Date finishDate = null;

        /**
         * KEY_SCHEMA_ID
         */
        public String schemaId = null;

        /**
         * KEY_TITLE_EN
         */
        public String titleEn = null;

        /**
         * KEY_TITLE_TC
         */
        public String titleTc = null;

        /**
         * KEY_TITLE_SC
         */
        public String titleSc = null;

        /**
         * KEY_HOST_URL
         */
        public String hostUrl = null;

        /**
         * the path to the schema file, which is based on the survey ID, i.e.
         * <code>&LT;hostUrl&RT;/&LT;surveyID&RT;-spec.json</code>.
         */
        public String schemaUrl = null;

        /**
         * URL of the label files whose filename follows the pattern
         * <code>&LT;surveyID&RT;<b>SUFFIX_LABEL_EN</b></code> for English,
         * <code>&LT;surveyID&RT;<b>SUFFIX_LABEL_TC</b></code> for Traditional
         * Chinese and <code>&LT;surveyID&RT;<b>SUFFIX_LABEL_SC</b></code> for
         * Simplified Chinese, and whose location is based on KEY_HOST_URL.
         */
        public String labelEnUrl = null;

        /**
         * @see SurveyItem#labelEnUrl
         */
        public String labelTcUrl = null;

        /**
         * @see SurveyItem#labelEnUrl
         */
        public String labelScUrl = null;

        /**
         * KEY_AUDIO_URL
         */
        public String captchaAudio = null;

        /**
         * KEY_VISUAL_URL
         */
        public String captchaVisual = null;

        /**
         * KEY_SUBMIT_URL
         */
        public String submitUrl = null;

        /**
         * Gets the form title based on a given locale string. If locale string
         * is not available or not matched, English is returned by default.
         * @param locale - the locale string, e.g. "zh_TW" for Traditional
         *        Chinese and "zh_CN" for Simplified Chinese (case-insensitive).
         * @return the title in the specified language.
         */
        public String getTitle(String locale) {

            if (TextUtils.isEmpty(locale)) return titleEn;

            String testLocale = locale.toLowerCase(Locale.US);

            if (testLocale.equals(Locale.TRADITIONAL_CHINESE.toString().toLowerCase(Locale.US))) {
                return titleTc;
            }

            if (testLocale.equals(Locale.SIMPLIFIED_CHINESE.toString().toLowerCase(Locale.US))) {
                return titleSc;
            }

            return titleEn;
        }

        /**
         * Gets the label URL based on a given locale string. If locale string
         * is not available or not matched, English is returned by default.
         * @param locale - the locale string, e.g. "zh_TW" for Traditional
         *        Chinese and "zh_CN" for Simplified Chinese (case-insensitive).
         * @return the URL of the label file in the specified language.
         */
        public String getTemplateDataUrl(String locale) {

            if (TextUtils.isEmpty(locale)) return labelEnUrl;

            String testLocale = locale.toLowerCase(Locale.US);

            if (testLocale.equals(Locale.TRADITIONAL_CHINESE.toString().toLowerCase(Locale.US))) {
                return labelTcUrl;
            }

            if (testLocale.equals(Locale.SIMPLIFIED_CHINESE.toString().toLowerCase(Locale.US))) {
                return labelScUrl;
            }

            return labelEnUrl;
        }
    }

}
