/*
 * Covers the launch flow of SplashActivity and the version rules of OsVersionChecker. The splash
 * checks the server's version file and loads the app list, then shows the tutorial on a first
 * launch or goes straight to MainActivity on later launches. Each dialog the version file can
 * trigger is checked for its buttons and outcome. versionFile builds the JSON from its parts, so
 * each test changes only the fields it needs. The last two tests call OsVersionChecker directly
 * after init, checking each result code and the daily-check and weekly-expiry timings.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTest;
import versioncheck.CheckResult;
import versioncheck.OsVersionChecker;

public class LaunchTest extends AppTest {
    /**
     * Server path of the version file, which the tests replace.
     */
    private static final String VERSION_FILE = "gas.example/version/android.json";

    /**
     * Builds the version JSON from the latest and minimum supported app versions, a map of Android
     * API levels to Y or N, a map of download links, and a map of warning pages keyed by language.
     * An empty argument leaves its map empty, and "*" is used as a catch-all key.
     */
    private static String versionFile(String latest, String min, String supportOs, String appUrl, String warning) {
        return "{\"app\":\"GAS0\",\"latestappver\":\"" + latest + "\",\"minsupportappver\":\"" + min + "\","
                + "\"supportos\":{" + supportOs + "},\"appurl\":{" + appUrl + "},\"newOsWarning\":{" + warning + "}}";
    }

    /**
     * The tutorial counts as shown once its next button exists.
     */
    private static void waitForTutorial(Activity splash) throws Exception {
        waitFor("the tutorial", () -> splash.findViewById(R.Ids.nextButton) != null);
    }

    @Test
    public void firstLaunchShowsTheTutorialThenTheHomeScreenWithTheCataloguesApps() throws Exception {
        // Without a first-launch timestamp the tutorial shows. Its next button starts MainActivity
        // and finishes the splash.
        SplashActivity splash = launch();
        waitForTutorial(splash);
        splash.findViewById(R.Ids.nextButton).performClick();

        MainActivity main = (MainActivity) follow(splash);
        waitFor("the home rows", () -> texts(main).contains("Traffic News"));
        assertTrue(texts(main).contains("Parking Finder"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToTheHomeScreen() throws Exception {
        // With a first-launch timestamp the splash finishes and starts MainActivity directly.
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        SplashActivity splash = launch();
        waitFor("the main screen", splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsupportedAndroidVersionOnlyOffersExit() throws Exception {
        // With level 35 marked N, Exit is the way out, and it finishes the splash without starting
        // anything.
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"35\":\"N\"", "", ""));
        SplashActivity splash = launch();
        waitFor("the dialog", () -> dialogTexts().contains("This version of Android is not supported."));
        clickDialogButton("Exit");
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void requiredUpdateOpensTheStoreLinkAndCloses() throws Exception {
        // A minimum of 2.0.0 makes the update required. Update opens the store link and closes the
        // splash.
        server.setFile(VERSION_FILE, versionFile("2.0.0", "2.0.0", "\"35\":\"Y\"", "\"*\":\"market://details?id=app\"", ""));
        SplashActivity splash = launch();
        waitFor("the dialog", () -> dialogTexts().contains("no longer supported"));
        clickDialogButton("Update");
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=app", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpdateCanBeSkipped() throws Exception {
        // A newer latest version with the minimum already met makes the update optional, and
        // Cancel carries on to the tutorial.
        server.setFile(VERSION_FILE, versionFile("1.1.0", "1.0.0", "\"35\":\"Y\"", "\"*\":\"market://details?id=app\"", ""));
        SplashActivity splash = launch();
        waitFor("the dialog", () -> dialogTexts().contains("A new version of the app is available."));
        clickDialogButton("Cancel");
        waitForTutorial(splash);
    }

    @Test
    public void untestedAndroidVersionShowsTheWarningPageThenGoesOn() throws Exception {
        // With no entry for 35 and a warning page present, a notice is shown, and OK continues to
        // the tutorial.
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"34\":\"Y\"", "",
                "\"*\":{\"en\":\"/version/warning-en.html\"}"));
        SplashActivity splash = launch();
        waitFor("the notice", () -> dialogTexts().contains("OK"));
        clickDialogButton("OK");
        waitForTutorial(splash);
    }

    @Test
    public void failedAppListLoadShowsTheErrorAndOkCloses() throws Exception {
        // An unparsable catalogue shows the server error and OK closes the splash. queryTs stays
        // 0, so the list counts as never fetched.
        server.setFile("apps.service.example/catalogue.json", "not a catalogue");
        SplashActivity splash = launch();
        waitFor("the dialog", () -> dialogTexts().contains("The server is not available."));
        clickDialogButton("OK");
        assertTrue(splash.isFinishing());
        assertEquals(0L, PrefStore.getTimestamp(prefs(), "queryTs"));
    }

    @Test
    public void versionRulesGiveEachResultCode() throws Exception {
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Sets the installed version to 1.0.0 and points the checker at the version file. Each
        // check below reads the file again.
        OsVersionChecker.init(host, "1.0.0", "https://gas.example", "https://gas.example/version/android.json", "GAS0", null);
        String market = "\"*\":\"market://details?id=app\"";

        // An unreadable file gives -255, and a file whose versions match gives 0.
        server.setFile(VERSION_FILE, "file missing");
        assertEquals(-255, OsVersionChecker.check("en", false).resultCode);
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"35\":\"Y\"", market, ""));
        assertEquals(0, OsVersionChecker.check("en", false).resultCode);
        // A latest of 1.0.10 with a minimum of 0.9 is optional (5), and the result's data holds
        // the "*" link.
        server.setFile(VERSION_FILE, versionFile("1.0.10", "0.9", "\"35\":\"Y\"", market, ""));
        CheckResult optional = OsVersionChecker.check("en", false);
        assertEquals(5, optional.resultCode);
        assertEquals("market://details?id=app", optional.data);
        // A minimum of 1.0.1 is above 1.0.0, so the update is required (4).
        server.setFile(VERSION_FILE, versionFile("1.2", "1.0.1", "\"35\":\"Y\"", market, ""));
        assertEquals(4, OsVersionChecker.check("en", false).resultCode);
        // An N for 35 gives 2.
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"35\":\"N\"", market, ""));
        assertEquals(2, OsVersionChecker.check("en", false).resultCode);
        // With no support entry for 35 but a link listed for 35, the result is 6 with that link
        // rather than the "*" one.
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"34\":\"Y\"", market + ",\"35\":\"https://other.example/app\"", ""));
        CheckResult other = OsVersionChecker.check("en", false);
        assertEquals(6, other.resultCode);
        assertEquals("https://other.example/app", other.data);
        // No support entry for 35, no specific link and no warning gives 1. Adding a warning map
        // gives 3, and zh_TW is served the zh-HK page, whose text ends up in data.
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"34\":\"Y\"", market, ""));
        assertEquals(1, OsVersionChecker.check("en", false).resultCode);
        server.setFile(VERSION_FILE, versionFile("1.0.0", "1.0.0", "\"34\":\"Y\"", market,
                "\"*\":{\"en\":\"/version/warning-en.html\",\"zh-HK\":\"/version/warning-zh-HK.html\"}"));
        CheckResult warning = OsVersionChecker.check("zh_TW", false);
        assertEquals(3, warning.resultCode);
        assertTrue(warning.data.contains("此 Android 版本尚未經測試"));
    }

    @Test
    public void versionFileIsCheckedAtMostOnceADayAndForgottenAfterAWeek() throws Exception {
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).create().get();
        OsVersionChecker.init(host, "1.0.0", "https://gas.example", "https://gas.example/version/android.json", "GAS0", null);
        // Before any check an update is due for a one-day interval, and after a check it is not. A
        // negative interval always counts as due.
        assertTrue(OsVersionChecker.isUpdateDue(86400000L));
        OsVersionChecker.check("en", false);
        assertFalse(OsVersionChecker.isUpdateDue(86400000L));
        assertTrue(OsVersionChecker.isUpdateDue(-1L));

        // A one-week limit keeps the stored result and -1 clears it, after which a missing file
        // gives -255 again.
        assertFalse(OsVersionChecker.clearIfExpired(604800000L));
        assertTrue(OsVersionChecker.clearIfExpired(-1L));
        server.setFile(VERSION_FILE, "file missing");
        assertEquals(-255, OsVersionChecker.check("en", false).resultCode);
    }
}
