/*
 * Drives the catalogue screens of MainActivity end to end. It covers the home rows and the lists
 * reached from them, the retry paths after an empty catalogue, the category, department and
 * keyword filters, and DetailActivity with its store, share and screenshot actions. Most tests
 * start from home(), which stores a first-launch timestamp and waits until the rows have loaded.
 * Screens are switched by index through showFragment, and content is compared through the
 * bracketed text dump from texts(). The catalogue comes from a file on the test server, which is
 * replaced with an empty catalogue to reach the error paths and restored with resetFiles.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.DetailActivity;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.activities.ScreenshotsActivity;

import org.junit.Test;

import support.AppTest;

public class CatalogueTest extends AppTest {
    /**
     * Server path of the catalogue file. Tests overwrite it with an empty catalogue to reach the
     * no-apps paths.
     */
    private static final String CATALOGUE = "apps.service.example/catalogue.json";

    /**
     * Stores a first-launch timestamp before the activity starts, then waits for Traffic News to
     * appear, so callers get a home screen whose data has already loaded.
     */
    private static MainActivity home() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        waitFor("the home rows", () -> texts(main).contains("Traffic News"));
        return main;
    }

    /**
     * Opens the screen at the given index once home has loaded. settle lets the fragment switch
     * finish before the caller reads any views.
     */
    private static MainActivity screen(int index) throws Exception {
        MainActivity main = home();
        main.showFragment(index);
        settle();
        return main;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String content(MainActivity main) {
        return texts(main.findViewById(R.id.content_frame));
    }

    /**
     * Taps the app's row, waits until an activity start has been recorded, then follows that
     * intent into the DetailActivity it started.
     */
    private static DetailActivity details(MainActivity main, String app) throws Exception {
        tap(main.findViewById(R.id.content_frame), app);
        waitFor("the details", () -> shadowOf(main).peekNextStartedActivity() != null);
        DetailActivity details = (DetailActivity) follow(main);
        settle();
        return details;
    }

    @Test
    public void homeShowsTheNewAndHotRowsAndLeadsToEveryList() throws Exception {
        MainActivity main = home();
        String rows = content(main);
        // In the dump, Traffic News comes before Parking Finder, and Bus Routes appears in neither
        // row.
        assertTrue(rows, rows.indexOf("Traffic News") < rows.indexOf("Parking Finder"));
        assertFalse(rows.contains("Bus Routes"));

        View content = main.findViewById(R.id.content_frame);
        // Show all on the first row opens New apps. Each of the four page buttons is then tried
        // from a fresh home screen, because the buttons only exist on home.
        content.findViewById(R.Ids.firstAppsContainer).findViewById(R.Ids.buttonShowAll).performClick();
        settle();
        assertEquals("New apps", title(main));
        int[] buttons = {R.Ids.pageFourButton, R.Ids.pageFiveButton, R.Ids.pageSixButton, R.Ids.pageSevenButton};
        String[] titles = {"By category", "By keyword", "By department", "Language"};
        for (int i = 0; i < buttons.length; i++) {
            main.showFragment(0);
            settle();
            main.findViewById(buttons[i]).performClick();
            settle();
            assertEquals(titles[i], title(main));
        }
        main.showFragment(0);
        settle();
        // Show all on the second row opens Hot picks, which lists Vaccination Record but not
        // Traffic News.
        main.findViewById(R.Ids.secondAppsContainer).findViewById(R.Ids.buttonShowAll).performClick();
        settle();
        assertEquals("Hot picks", title(main));
        assertTrue(content(main).contains("Vaccination Record"));
        assertFalse(content(main).contains("Traffic News"));
    }

    @Test
    public void anEmptyCatalogueOffersARetryThatReloads() throws Exception {
        // An empty catalogue on the first load brings up a dialog with Retry. The file is restored
        // before Retry is tapped, so the reload fills the home rows.
        server.setFile(CATALOGUE, "{\"categories\":{},\"departments\":{},\"apps\":[]}");
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        waitFor("the retry dialog", () -> dialogTexts().contains("Retry"));

        server.resetFiles();
        clickDialogButton("Retry");
        waitFor("the home rows", () -> texts(main).contains("Traffic News"));
    }

    @Test
    public void allAppsAreGroupedUnderTheirCategories() throws Exception {
        MainActivity main = screen(1);
        String list = content(main);
        // The list starts with the Health header, followed by its first app and that app's
        // department. Leisure only comes after the last Health app, so apps are grouped under
        // their category.
        assertTrue(list, list.startsWith("[Health][Clinic Queue][Health Department]"));
        assertTrue(list.indexOf("[Leisure]") > list.indexOf("Vaccination Record"));
    }

    @Test
    public void allAppsShowsTheEmptyViewAndItsRetryReloads() throws Exception {
        MainActivity main = home();
        server.setFile(CATALOGUE, "{\"categories\":{},\"departments\":{},\"apps\":[]}");
        // Zeroing the query timestamp makes the list due for a fetch, so opening All apps loads
        // the empty catalogue and shows the empty view. Its retry button reloads once the file has
        // been restored.
        PrefStore.setTimestamp(prefs(), "queryTs", 0L);
        main.showFragment(1);
        waitFor("the empty view", () -> content(main).contains("No apps."));

        server.resetFiles();
        main.findViewById(R.Ids.btnEmptyListRetry).performClick();
        waitFor("the list", () -> content(main).contains("Clinic Queue"));
    }

    @Test
    public void theCategoryAndDepartmentFiltersListTheirApps() throws Exception {
        // Index 4 is the category screen and starts on Health. The criteria popup lists the three
        // categories in order, and choosing Transport swaps the list.
        MainActivity main = screen(4);
        assertTrue(content(main).contains("Health Tips"));
        assertFalse(content(main).contains("Traffic News"));

        main.findViewById(R.Ids.txtSearchCriteria).performClick();
        settle();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertEquals("[Health][Leisure][Transport]", texts(popup.getContentView()));
        tap(popup.getContentView(), "Transport");
        assertTrue(content(main).contains("Traffic News"));
        assertFalse(content(main).contains("Health Tips"));

        // Index 6 is the department screen, and choosing Weather Office shows that department's
        // apps.
        main.showFragment(6);
        settle();
        main.findViewById(R.Ids.txtSearchCriteria).performClick();
        settle();
        tap(shadowOf(app()).getLatestPopupWindow().getContentView(), "Weather Office");
        assertTrue(content(main).contains("Flight Weather"));
        assertFalse(content(main).contains("Health Tips"));
    }

    @Test
    public void aKeywordSearchListsTheMatchingAppsAndAnEmptyWordListsAll() throws Exception {
        MainActivity main = screen(5);
        // The keyword search answers asynchronously, hence the waits. An empty word lists all 12
        // apps.
        search(main, "weather");
        waitFor("the results", () -> content(main).contains("Weather Now"));
        assertTrue(content(main).contains("Flight Weather"));
        assertFalse(content(main).contains("Traffic News"));

        search(main, "");
        ListView results = main.findViewById(R.Ids.searchResultList);
        waitFor("all apps", () -> results.getAdapter().getCount() == 12);
    }

    @Test
    public void aNewStoreAppShowsItsDetailsAndOpensTheStoreAndTheShareChooser() throws Exception {
        // Traffic News is a new store app. Its details show the title, department, summary and new
        // icon, and the download button starts a view intent on its market link.
        DetailActivity details = details(home(), "Traffic News");
        assertTrue(texts(details).contains("[Traffic News][Transport Department]"));
        assertTrue(texts(details).contains("Live traffic news and road closures."));
        assertNotNull(details.findViewById(R.id.img_new_icon));

        details.findViewById(R.Ids.btnDetailDownload).performClick();
        Intent store = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=example.app101", store.getDataString());

        // Share opens a chooser whose wrapped intent holds the title, a blank line, then the share
        // link.
        details.findViewById(R.Ids.detailShareButton).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Traffic News\n\nhttps://apps.example/share/101", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aWebAppGetsTheWebBadgeAndNoNewBadge() throws Exception {
        // Bus Routes is reached here through a keyword search. As a web app it gets the visit
        // description and no new icon.
        MainActivity main = screen(5);
        search(main, "bus");
        waitFor("the result", () -> content(main).contains("Bus Routes"));
        DetailActivity details = details(main, "Bus Routes");
        assertNull(details.findViewById(R.id.img_new_icon));
        ImageView visit = details.findViewById(R.Ids.btnDetailDownload);
        assertEquals(details.getString(R.string.app_visit), visit.getContentDescription());
    }

    @Test
    public void aScreenshotOpensTheViewerAtThatPicture() throws Exception {
        DetailActivity details = details(home(), "Parking Finder");
        // Parking Finder has three screenshots. Tapping the second opens ScreenshotsActivity with
        // the pager on index 1 and the indicator visible.
        android.view.ViewGroup strip = details.findViewById(R.Ids.llScreenshots);
        assertEquals(3, strip.getChildCount());
        strip.getChildAt(1).performClick();

        Activity viewer = follow(details);
        settle();
        assertTrue(viewer instanceof ScreenshotsActivity);
        ViewPager pager = viewer.findViewById(R.id.screenshots_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.screenshots_indicator).getVisibility());
    }
}
