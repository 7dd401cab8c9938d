/*
 * Checks navigation in MainActivity: the drawer opening on first launch, its items switching
 * screens and toolbar titles, back handling, the survey entry, and analytics hits gated by the
 * stat setting. Screens are opened either by tapping drawer items or through showFragment by
 * index. Tracked hits are read from the GoogleAnalytics hit list, which each tracking test clears
 * before it starts.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.prefs.PrefStore;
import com.google.android.gms.analytics.GoogleAnalytics;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.AppTest;

public class NavigationTest extends AppTest {

    private static MainActivity main() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        settle();
        return main;
    }

    private static View drawer(MainActivity main) {
        return main.findViewById(R.id.drawer_container);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void theDrawerOpensOnTheFirstLaunchAndItsItemsOpenTheirScreens() throws Exception {
        MainActivity main = main();
        // 3 is the value of Gravity.LEFT. Without a first-launch timestamp the drawer starts open.
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(3));
        assertTrue(texts(drawer(main)).contains("[Home][Apps][All apps][New apps][Hot picks]"));

        // Each item sets the toolbar title to its own label, except Home, which shows App
        // Catalogue.
        String[] items = {"All apps", "By keyword", "Language", "Text size", "About", "Home"};
        for (String item : items) {
            tap(drawer(main), item);
            assertEquals(item.equals("Home") ? "App Catalogue" : item, title(main));
        }
    }

    @Test
    public void backGoesHomeThenLeaves() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = main();
        // From another screen, back returns home without finishing the activity, and a second back
        // finishes it.
        main.showFragment(4);
        settle();
        main.onBackPressed();
        settle();
        assertEquals("App Catalogue", title(main));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anOpenSurveyAddsTheDrawerEntryMarkedNewUntilTheSurveysAreVisited() throws Exception {
        MainActivity main = main();
        // The survey entry appears asynchronously, labelled New survey. Visiting it relabels the
        // entry as Survey.
        waitFor("the survey entry", () -> texts(drawer(main)).endsWith("[New survey]"));

        tap(drawer(main), "New survey");
        assertEquals("Survey", title(main));
        assertTrue(texts(drawer(main)).endsWith("[Survey]"));
    }

    @Test
    public void screensAndActionsAreTrackedOnlyWhileOptedIn() throws Exception {
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app()).getHits();
        hits.clear();
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = main();
        // Index 11 is the text size screen. While collection is on, screen views are recorded, and
        // so is the keyword search action with the word as its label.
        main.showFragment(11);
        settle();
        assertTrue(hits.toString(), hits.stream().anyMatch(h -> "Text Size Screen".equals(h.get("screenName"))));
        main.showFragment(5);
        settle();
        search(main, "bus");
        assertTrue(hits.stream().anyMatch(h -> "Search by keyword Action".equals(h.get("action")) && "bus".equals(h.get("label"))));
    }

    @Test
    public void nothingIsTrackedWhileOptedOut() throws Exception {
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app()).getHits();
        hits.clear();
        // Setting setting_collect_stat to 0 opts out, and opening a screen then records no hits at
        // all.
        prefs().edit().putInt("setting_collect_stat", 0).commit();
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        main().showFragment(11);
        settle();
        assertEquals(0, hits.size());
    }
}
