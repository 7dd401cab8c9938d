/*
 * Drives the settings fragments of MainActivity under Robolectric against the stub server from
 * AppTest. The tests check that a language pick or a text-size change is saved and restarts the
 * activity, that the information and notes pages load into a WebView, and that the language-to-URL
 * and language-code mappings follow the stored language. Each screen test goes through screen(),
 * then reads results through shown(), pickLanguage() or page().
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import app.list.AppHelper;
import app.list.AppListLoader;
import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import org.junit.Test;

import support.AppTest;

public class SettingsTest extends AppTest {

    /**
     * Stores the first-launch timestamp before the activity starts. settle() runs after
     * showFragment so the fragment transaction has finished before callers look up views or the
     * shown fragment.
     */
    private static MainActivity screen(int index) throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        main.showFragment(index);
        settle();
        return main;
    }

    /**
     * Returns whichever fragment occupies content_frame. Tests use it to tell which screen a
     * restarted or back-navigated activity landed on.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The same index serves as child view index, list position and item id. The row's view must
     * therefore already be laid out in the list.
     */
    private static void pickLanguage(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /**
     * Reads the HTML last handed to the WebView through loadDataWithBaseURL. It sees pages the app
     * loaded as data, not pages loaded by URL.
     */
    private static String page(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aRegisteredDeviceChangesLanguageOnTheServerThenTheAppRestartsInIt() throws Exception {
        String id = registeredDevice();
        MainActivity main = screen(7);
        // For a registered device, row 1 has to reach the push server as code tc and be stored
        // locally as zh_TW before the activity finishes.
        pickLanguage(main, 1);
        waitFor("the restart", main::isFinishing);

        assertEquals("tc", server.push.devices.get(id).fields.getString("lang"));
        assertEquals("zh_TW", PrefStore.getString(prefs(), "setting_lang"));
        // follow() starts the activity that the finishing one launched. It reopens on the language
        // fragment, and switching to index 0 shows app names in Chinese.
        MainActivity restarted = (MainActivity) follow(main);
        assertTrue(shown(restarted) instanceof LanguageFragment);
        restarted.showFragment(0);
        waitFor("the apps in Chinese", () -> texts(restarted).contains("交通消息"));
    }

    @Test
    public void aRejectedLanguageChangeKeepsTheLanguageAndShowsWhy() throws Exception {
        registeredDevice();
        MainActivity main = screen(7);
        // Shifting the stub push server's clock by one hour makes it reject the update. The app
        // then shows a date-and-time dialog, does not restart and keeps en.
        server.push.clockOffsetMs = 3600_000L;
        pickLanguage(main, 2);
        waitFor("the date dialog", () -> dialogTexts().contains("date and time"));
        assertFalse(main.isFinishing());
        assertEquals("en", PrefStore.getString(prefs(), "setting_lang"));
    }

    @Test
    public void anUnregisteredDeviceChangesLanguageWithoutTheServer() throws Exception {
        MainActivity main = screen(7);
        pickLanguage(main, 2);
        waitFor("the restart", main::isFinishing);
        assertEquals("zh_CN", PrefStore.getString(prefs(), "setting_lang"));
        // With no registration, the language change must not reach the server at all. Every
        // recorded request is scanned, and none may contain push.
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("push")));
    }

    @Test
    public void theTextSizeIsSavedAndTheScreenRestartsWithTheNewScale() throws Exception {
        MainActivity main = screen(11);
        SeekBar bar = main.findViewById(R.id.fontSizeBar);
        assertEquals(50, bar.getProgress());
        bar.setProgress(100);
        // SeekBar.setProgress does not fire the drag-end callback, so onStopTrackingTouch is
        // called directly to trigger the save and restart.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        assertTrue(main.isFinishing());
        MainActivity restarted = (MainActivity) follow(main);
        assertTrue(shown(restarted) instanceof TextSizeFragment);
        // 100 * 0.6 / 100 + 0.7 on a phone-sized screen
        assertEquals(1.3f, restarted.getResources().getConfiguration().fontScale, 0.001f);
        // Both the restarted activity's configuration and AppHelper.getFontScale must report 1.3.
        assertEquals(1.3f, AppHelper.getFontScale(app()), 0.001f);
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheInformationPageOnTopOfIt() throws Exception {
        // Index 9 shows AboutFragment, as the back-press check confirms. The information page goes
        // onto the back stack, so back returns to About instead of leaving the screen.
        MainActivity main = screen(9);
        assertTrue(texts(main).contains("Version"));
        main.findViewById(R.Ids.infoButton).performClick();
        waitFor("the information page", () -> shown(main) instanceof HtmlFragment);
        assertTrue(page(main).contains("Information (EN)"));

        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof AboutFragment);
    }

    @Test
    public void theNotesPageIsFetchedInTheAppLanguageAndItsLinksOpenTheirApps() throws Exception {
        // The language is set before the screen opens, so the notes page is fetched as the TC
        // file.
        PrefStore.setLang(prefs(), "zh_TW");
        MainActivity main = screen(10);
        waitFor("the notes page", () -> shown(main) instanceof HtmlFragment);
        assertTrue(page(main).contains("Notes (TC)"));

        WebView web = main.findViewById(R.id.webView);
        // Each URL is handed straight to the WebViewClient, and the next started activity is read.
        // tel and mailto links arrive wrapped in a chooser whose inner intent is dial or sendto,
        // while an https link starts a plain view intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+85200000000");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_DIAL, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:enquiry@apps-portal.example");
        chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://apps-portal.example/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aPageThatCannotBeFetchedShowsTheLoadError() throws Exception {
        // A null file makes the stub server fail the notes fetch. The test expects a dialog, and
        // the screen is never replaced by an HtmlFragment.
        server.setFile("apps-portal.example/docs/common/notes_A_EN.html", null);
        MainActivity main = screen(10);
        waitFor("the load error", () -> !dialogTexts().isEmpty());
        assertFalse(shown(main) instanceof HtmlFragment);
    }

    @Test
    public void documentUrlsAndServerLanguageCodesFollowTheStoredLanguage() {
        // Stored zh_TW maps to the TC document and zh_CN to SC, while a bare zh falls back to EN.
        // The two toLangCode helpers use different code sets: AppListLoader gives zh, and
        // AppHelper gives sc, tc or en, with null treated as en.
        assertEquals("https://apps-portal.example/docs/common/info_A_TC.html", AppListLoader.buildDocUrl("info", "zh_TW"));
        assertEquals("https://apps-portal.example/docs/common/info_A_SC.html", AppListLoader.buildDocUrl("info", "zh_CN"));
        assertEquals("https://apps-portal.example/docs/common/info_A_EN.html", AppListLoader.buildDocUrl("info", "zh"));
        assertEquals("zh", AppListLoader.toLangCode("zh_CN"));
        assertEquals("sc", AppHelper.toLangCode("zh_CN"));
        assertEquals("tc", AppHelper.toLangCode("zh_TW"));
        assertEquals("en", AppHelper.toLangCode(null));
    }
}
