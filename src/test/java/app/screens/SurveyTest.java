/*
 * Runs the survey flow end to end against the stub server: the list of open surveys, the form in a
 * WebView, the captcha step with image and audio codes, and the answer POST that returns a
 * reference number. The helpers build on one another in order. surveyList() waits for the list
 * request and shows fragment index 12, and surveyForm() taps a survey and returns the intent for
 * its form. openSurvey() starts that form, and captcha() hands over the answers and follows into
 * CaptchaActivity until a code can be entered.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.CaptchaActivity;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.activities.SurveyActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import support.AppTest;

public class SurveyTest extends AppTest {
    /**
     * Form answers handed to the activity the way the page would hand them. Tests compare the last
     * answer the stub server records with this exact string.
     */
    private static final String ANSWERS = "{\"frequency\":\"weekly\",\"comment\":\"Useful\"}";

    private static MainActivity surveyList() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        // Waits until a request whose path contains /surveys- has reached the stub server, so the
        // list fragment opens with the survey data already fetched.
        waitFor("the survey list", () -> server.requests.stream().anyMatch(r -> r.contains("/surveys-")));
        settle();
        main.showFragment(12);
        settle();
        return main;
    }

    /** Taps the open survey in the list; returns the intent that opens its form. */
    private static Intent surveyForm() throws Exception {
        MainActivity main = surveyList();
        // The entry is matched by its English title, so callers must not switch the app language
        // first. peekNextStartedActivity is polled so the intent is taken only once it exists.
        tap(main.findViewById(R.id.content_frame), "App catalogue survey");
        waitFor("the survey form", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static SurveyActivity openSurvey() throws Exception {
        return start(SurveyActivity.class, surveyForm());
    }

    private static CaptchaActivity captcha(SurveyActivity survey) throws Exception {
        // proceedNext is the bridge method the form page calls; the form test finds
        // window.SurveyActivity.proceedNext in the page. It launches CaptchaActivity, which
        // fetches its code in the background, so ready() is polled before returning.
        survey.proceedNext(ANSWERS);
        CaptchaActivity captcha = (CaptchaActivity) follow(survey);
        waitFor("the captcha", () -> ready(captcha));
        return captcha;
    }

    /** The fetched captcha is shown and can be answered. */
    private static boolean ready(Activity captcha) {
        // Both conditions are needed: a hidden spinner alone could still leave the submit button
        // hidden while the captcha is being loaded.
        return captcha.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && captcha.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE;
    }

    private static void answer(Activity captcha, String code) throws Exception {
        ((EditText) captcha.findViewById(R.id.answer_input)).setText(code);
        captcha.findViewById(R.id.submit_button).performClick();
        // The wait covers every outcome: the retry message after a wrong code, and the thank-you
        // or failure text after a submit.
        waitFor("the answer's result", () -> captcha.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE
                && captcha.findViewById(R.id.message_text).getVisibility() == View.VISIBLE);
    }

    /** Points the surveys' answer POST at another address of the survey host. */
    private static void submitAnswersTo(String url) throws Exception {
        // Reads the surveys.json fixture from disk, replaces the default submit address and
        // installs the result on the stub server. It must run before the survey list is fetched,
        // because the submit address travels in the list.
        server.setFile("survey.example/surveys.json", new String(Files.readAllBytes(
                Paths.get("stubs/server/data/survey.example/surveys.json")), StandardCharsets.UTF_8)
                .replace("https://survey.example/submit", url));
    }

    private static String message(Activity captcha) {
        return ((TextView) captcha.findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void theListShowsTheOpenSurveysInTheAppLanguage() throws Exception {
        PrefStore.setLang(prefs(), "zh_TW");
        String list = texts(surveyList().findViewById(R.id.content_frame));
        // With zh_TW stored, the list shows the open survey's Chinese title and leaves out the
        // closed survey's title.
        assertTrue(list, list.contains("應用程式目錄問卷"));
        assertFalse(list.contains("已完結問卷"));
    }

    @Test
    public void withNoOpenSurveyTheListSaysSo() throws Exception {
        // An empty JSON array from the server leads to the "No survey." placeholder.
        server.setFile("survey.example/surveys.json", "[]");
        assertTrue(texts(surveyList().findViewById(R.id.content_frame)).contains("No survey."));
    }

    @Test
    public void aSurveyIsFilledInAndSubmittedWithTheCaptchaForAReferenceNumber() throws Exception {
        SurveyActivity survey = openSurvey();
        // The form arrives as data loaded with a base URL. It must contain the question text and
        // the JavaScript bridge call that hands the answers back.
        String page = shadowOf((WebView) survey.findViewById(R.id.survey_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("How often do you use the app?"));
        assertTrue(page.contains("window.SurveyActivity.proceedNext"));

        CaptchaActivity captcha = captcha(survey);
        ImageView image = captcha.findViewById(R.id.captcha_image);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // A wrong code shows a retry message and fetches a fresh captcha. The test waits for the
        // submit button to return, then answers with the stub server's latest code.
        answer(captcha, "wrong");
        assertTrue(message(captcha).contains("Please enter the code again."));
        waitFor("a new captcha", () -> captcha.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);

        answer(captcha, server.surveys.lastCode);
        // Success needs three things: a reference of SV plus six digits, the exact answers on the
        // server, and RESULT_OK set for the caller.
        assertTrue(message(captcha), message(captcha).matches("Thank you\\. Reference number: SV\\d{6}"));
        assertEquals(ANSWERS, server.surveys.answers.get(server.surveys.answers.size() - 1));
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());

        captcha.findViewById(R.id.close_button).performClick();
        assertTrue(captcha.isFinishing());
        // receiveResult plays the captcha's OK result back to the survey activity, which then
        // finishes as well and closes the whole flow.
        shadowOf(survey).receiveResult(new Intent(survey, CaptchaActivity.class), Activity.RESULT_OK, null);
        assertTrue(survey.isFinishing());
    }

    @Test
    public void theAnswersThePageHandsOnPauseAreInTheRebuiltForm() throws Exception {
        Intent form = surveyForm();
        // The rebuilt activity gets the same intent plus the saved state. Answers set through
        // setFilledData after pause must be written by saveInstanceState and must reappear in the
        // regenerated form HTML.
        ActivityController<SurveyActivity> survey = Robolectric.buildActivity(SurveyActivity.class, form).setup();
        survey.pause();
        survey.get().setFilledData(ANSWERS);
        Bundle state = new Bundle();
        survey.saveInstanceState(state);
        SurveyActivity restored = Robolectric.buildActivity(SurveyActivity.class, form).setup(state).get();
        String page = shadowOf((WebView) restored.findViewById(R.id.survey_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Useful"));
    }

    @Test
    public void anAnswerSentAsTheCaptchaClosesStillReachesTheServer() throws Exception {
        SurveyActivity survey = openSurvey();
        survey.proceedNext(ANSWERS);
        ActivityController<CaptchaActivity> captcha = Robolectric.buildActivity(CaptchaActivity.class,
                shadowOf(survey).getNextStartedActivity()).setup();
        waitFor("the captcha", () -> ready(captcha.get()));
        List<Runnable> sending = new ArrayList<>();
        // Background tasks are captured here instead of run. The submit's network work is
        // therefore held until the captcha activity is destroyed, and running it afterwards shows
        // the answer is still posted.
        ShadowPausedAsyncTask.overrideExecutor(sending::add);
        ((EditText) captcha.get().findViewById(R.id.answer_input)).setText(server.surveys.lastCode);
        captcha.get().findViewById(R.id.submit_button).performClick();
        captcha.pause().stop().destroy();
        sending.forEach(Runnable::run);
        assertEquals(ANSWERS, server.surveys.answers.get(server.surveys.answers.size() - 1));
    }

    @Test
    public void linksInTheFormOpenWithTheirOwnScheme() throws Exception {
        SurveyActivity survey = openSurvey();
        WebView form = survey.findViewById(R.id.survey_webview);
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "mailto:survey@example.com");
        assertEquals("mailto:survey@example.com", shadowOf(survey).getNextStartedActivity().getDataString());
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "www.example.com");
        assertEquals("http://www.example.com", shadowOf(survey).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAudioCaptchaIsFetchedAndPlayedAndRefreshFetchesANewOne() throws Exception {
        // Gives every media source a one-second duration with no preparation delay, so the shadow
        // player can prepare and play the audio captcha.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CaptchaActivity captcha = captcha(openSurvey());

        ((RadioGroup) captcha.findViewById(R.id.mode_group)).check(R.id.audio_option);
        waitFor("the audio captcha", () -> captcha.findViewById(R.id.audio_panel).getVisibility() == View.VISIBLE
                && captcha.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
        // Request log entries hold method, path and status, so this finds a successful GET of the
        // audio captcha.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET survey.example/captcha/audio 200")));
        captcha.findViewById(R.id.play_button).performClick();

        // The heard code is kept so the wait can detect that refresh made the server issue a new
        // one. The answer then uses that new code.
        String heard = server.surveys.lastCode;
        captcha.findViewById(R.id.refresh_button).performClick();
        waitFor("a new code", () -> !heard.equals(server.surveys.lastCode) && ready(captcha));
        answer(captcha, server.surveys.lastCode);
        assertTrue(message(captcha).startsWith("Thank you."));
    }

    @Test
    public void aSubmitTheServerRefusesSaysItFailed() throws Exception {
        // The submit is sent to an address the stub server refuses. The app shows the failure text
        // and hides the submit button, leaving no way to resend.
        submitAnswersTo("https://survey.example/closed");
        CaptchaActivity captcha = captcha(openSurvey());
        answer(captcha, server.surveys.lastCode);
        assertEquals("The answer cannot be submitted. Please try again later.", message(captcha));
        assertEquals(View.INVISIBLE, captcha.findViewById(R.id.submit_button).getVisibility());
    }

    @Test
    public void anAcceptedSubmitWithoutAReferenceCountsAsFailed() throws Exception {
        // Pointing the submit at the survey spec file gets an accepted reply that holds no ref.
        // The empty reference it decodes to must count as a failed submit.
        submitAnswersTo("https://survey.example/forms/sv2026-spec.json");
        CaptchaActivity captcha = captcha(openSurvey());
        answer(captcha, server.surveys.lastCode);
        assertEquals("The answer cannot be submitted. Please try again later.", message(captcha));
    }
}
