package formhtml;

import android.content.Context;
import android.text.TextUtils;

import http.StreamUtils;
import util.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <code>FormHtmlBuilder</code> creates HTML documents that can be used by a
 * webView.
 */
public class FormHtmlBuilder {

    private static final String INDEXED_HTML = "index.html";
	
    private static final String KEY_TITLE = "title";
    private static final String KEY_CSS_URL = "cssUrl";
    private static final String KEY_JS_TAGS = "jsTags";
    private static final String KEY_SCHEMA = "schema";

    private static final String KEY_FONTSCALE = "fontScale";
    private static final String KEY_LABELS = "labels";
    private static final String KEY_PREFILL = "prefill";
    private static final String KEY_NEXT = "next";
    private static final String KEY_CLEAR = "clear";
    private static final String KEY_VALUE = "value";
    private static final String KEY_JCBMETHODNAME_SUBMISSION = "javaCallbackMethodNameForSubmission";
    private static final String KEY_JCBMETHODNAME_PAUSE = "javaCallbackMethodNameForPausing";
    private static String INDEX_TEMPLATE = null;

    /**
     * Constructs an HTML document from the index.html template that can be used by a webView
     * for showing the survey.
     * 
     * @param applicationContext the context of application
     * @param title the title string of the survey
     * @param cssUrl the cascading style sheet style text or an URL pointing to its file location
     * @param scriptUrls a list of URLs pointing to the JavaScript file locations
     * @param surveyJSON the surveyJSON definition
     * @param langJSON the String containing the label definition of surveyJSON
     * @param partialValueJSON the pre-filled values of the survey
     * @param valueJSON the values of already-filled fields
     * @param callbackMethodNameForPausing the name of the javascript function of this hybrid page
     *        connected to the Java side (for pausing)
     * @param callbackMethodNameForSubmission the name of the javascript function of this hybrid
     *        page connected to the Java side (for submission)
     * @param nextStr the label of the next button
     * @param clearStr the label of the clear button
     * @param fontScale the font scale to apply
     * @return HTML document (in string) that can be used by a WebView to show.
     */
    public static String build(Context applicationContext, String title,
            String cssUrl, String[] scriptUrls,
            String surveyJSON, String langJSON, String partialValueJSON,
            String valueJSON, String callbackMethodNameForPausing,
            String callbackMethodNameForSubmission,
            String nextStr, String clearStr, float fontScale) {
        String indexHtmlTemplate = getIndexTemplate(applicationContext);

        // populate js tags
        StringBuilder jsSB = null;
        if (null != scriptUrls) {
            jsSB = new StringBuilder();
            for (String scriptUrl : scriptUrls) {
                if (!TextUtils.isEmpty(scriptUrl))
                    jsSB.append("<script type=\"text/javascript\" src=\"").append(scriptUrl)
                            .append("\"></script>\r\n");
            };
        }

        Map<String, String> kvMaps = new HashMap<String, String>();
        kvMaps.put(KEY_TITLE, TextUtils.isEmpty(title) ? "" : title);
        kvMaps.put(KEY_CSS_URL, TextUtils.isEmpty(cssUrl) ? "" : cssUrl);
        kvMaps.put(KEY_NEXT, TextUtils.isEmpty(nextStr) ? "" : nextStr);
        kvMaps.put(KEY_CLEAR, TextUtils.isEmpty(clearStr) ? "" : clearStr);
        kvMaps.put(KEY_JS_TAGS, (null == jsSB) ? "" : jsSB.toString());
        kvMaps.put(KEY_SCHEMA, TextUtils.isEmpty(surveyJSON) ? "{}" : surveyJSON);
        kvMaps.put(KEY_LABELS, TextUtils.isEmpty(langJSON) ? "{}" : langJSON);
        kvMaps.put(KEY_PREFILL, TextUtils.isEmpty(partialValueJSON) ? "{}" : partialValueJSON);
        kvMaps.put(KEY_VALUE, TextUtils.isEmpty(valueJSON) ? "{}" : "{value:" + valueJSON + "}");
        kvMaps.put(KEY_JCBMETHODNAME_PAUSE, callbackMethodNameForPausing);
        kvMaps.put(KEY_JCBMETHODNAME_SUBMISSION, callbackMethodNameForSubmission);
        kvMaps.put(KEY_FONTSCALE, "" + fontScale);

        return populateTemplate(indexHtmlTemplate, kvMaps);
    }

    /**
     * Populates the <code>template</code> with the properties as variables, which can be
     * referenced in the form of {{property-name}} in the <code>template</code>.
     * @param template the template text
     * @param kvMaps the property names and their values
     * @return the populated text
     */
    private static String populateTemplate(String template, Map<String, String> kvMaps) {
        Pattern pattern = Pattern.compile("\\{\\{(" + TextUtils.join("|", kvMaps.keySet()) + ")\\}\\}");
        Matcher matcher = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        int prevMatchEnd = 0;

        while (matcher.find()) {
            int matchStart = matcher.start();
            sb.append(template.substring(prevMatchEnd, matchStart))
                    .append(kvMaps.get(matcher.group(1)));

            prevMatchEnd = matcher.end();
        }

        sb.append(template.substring(prevMatchEnd));

        return sb.toString();
    }

    private static String getIndexTemplate(Context applicationContext) {
        if(INDEX_TEMPLATE==null) {
            InputStream stream = null;
            try {
            	stream = applicationContext.getAssets().open(INDEXED_HTML);
                INDEX_TEMPLATE = StreamUtils.readString(stream, Logger.httpLogger);
            } catch (Exception e) {
                Logger.w("Failed to read index.html template", e);
            } finally {
                StreamUtils.closeQuietly(stream);
            }
        }
        return INDEX_TEMPLATE;
    }
}
