/*
 * Checks the survey rules with no screens involved. It covers which surveys in a list are open at
 * a given moment and the titles and file URLs each yields, and how a stored time turns a repeat
 * list download into a 304. It also covers the JSON shape of a captcha answer and its reply, and
 * which schema bodies are valid.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.list.AppListLoader;
import app.prefs.PrefStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import support.AppTest;
import util.CaptchaCodec;

public class SurveyRulesTest extends AppTest {
    /**
     * A single survey open for one month. Its host is the base on which the schema and label file
     * URLs are built.
     */
    private static final String LIST = "[{\"id\":\"s1\",\"start\":\"2026-01-01 00:00\",\"end\":\"2026-01-31 23:59\","
            + "\"title_en\":\"First\",\"title_zh_TW\":\"第一\",\"host\":\"https://survey.example/forms\","
            + "\"acaptcha\":\"https://survey.example/a\",\"vcaptcha\":\"https://survey.example/v\","
            + "\"submit\":\"https://survey.example/submit\"}]";

    private static Date at(String time) throws Exception {
        // Uses the list's own minute-precision pattern, so each probe time compares directly with
        // the survey's start and end.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time);
    }

    @Test
    public void aSurveyIsListedOnlyWithinItsDatesWithTitlesAndFilesPerLanguage() throws Exception {
        // A probe an hour before the start and one half an hour after the end both give no survey.
        // A mid-month probe gives one.
        assertEquals(0, SurveyUtils.parse(LIST, at("2025-12-31 23:00")).size());
        assertEquals(0, SurveyUtils.parse(LIST, at("2026-02-01 00:30")).size());
        List<SurveyUtils.SurveyItem> open = SurveyUtils.parse(LIST, at("2026-01-15 12:00"));
        assertEquals(1, open.size());

        SurveyUtils.SurveyItem survey = open.get(0);
        assertEquals("First", survey.getTitle("en"));
        assertEquals("第一", survey.getTitle("zh_TW"));
        // File URLs are the host plus the id: the schema as id-spec.json and the labels as
        // id-label-<lang>.json, with the language passed through unchanged.
        assertEquals("https://survey.example/forms/s1-spec.json", survey.schemaUrl);
        assertEquals("https://survey.example/forms/s1-label-zh_TW.json", survey.getTemplateDataUrl("zh_TW"));
        assertEquals("https://survey.example/forms/s1-label-en.json", survey.getTemplateDataUrl("en"));
    }

    @Test
    public void anUnchangedListIsAnsweredWith304AndKeepsTheStoredTime() {
        ArrayList<SurveyUtils.SurveyItem> surveys = new ArrayList<>();
        // The first load returns the full list and the server's last-modified value.
        String time = AppListLoader.loadSurveyList(app(), surveys);
        assertEquals(server.surveys.lastModified, time);
        assertEquals(1, surveys.size());

        // Once that time is stored, the next load is answered 304, adds nothing to the list and
        // returns the same time.
        PrefStore.setString(prefs(), "surveyServerTime", time);
        surveys.clear();
        assertEquals(time, AppListLoader.loadSurveyList(app(), surveys));
        assertEquals(0, surveys.size());
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith(" 304"));
    }

    @Test
    public void theAnswerCarriesTheCodeAndTheFormAndTheReplyItsReference() throws Exception {
        // The answer puts the code under captcha and the encoded form under post-data. decode
        // returns the ref field, and an empty string for JSON without one or for a non-JSON reply.
        JSONObject body = new JSONObject(CaptchaCodec.encodeAnswer("1234", "eyJhIjoxfQ=="));
        assertEquals("1234", body.getString("captcha"));
        assertEquals("eyJhIjoxfQ==", body.getString("post-data"));

        assertEquals("SV000042", CaptchaCodec.decode("{\"ref\":\"SV000042\"}"));
        assertEquals("", CaptchaCodec.decode("{\"fields\":[]}"));
        assertEquals("", CaptchaCodec.decode("<html>busy</html>"));
    }

    @Test
    public void onlyJsonSchemasAndLabelsAreAccepted() {
        assertTrue(SurveyUtils.isValid("{\"fields\":[]}"));
        assertFalse(SurveyUtils.isValid("<html>"));
    }
}
