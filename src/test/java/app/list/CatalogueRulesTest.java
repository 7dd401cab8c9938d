/*
 * Checks the catalogue rules that sit behind the screens: which apps each list index selects and
 * in what order, when the app list is fetched again, which search replies count as results, and
 * how the detail layout follows the link kind and new flag. The database tests first load the
 * catalogue through AppListLoader and then query AppsDbHelper by list index and filter. The
 * refresh test counts list requests in the test server's request log. The detail tests build an
 * AppInfo, wrap it in a Bundle and start DetailActivity with it.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import app.prefs.PrefStore;
import app.store.AppsDbHelper;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.DetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import support.AppTest;

public class CatalogueRulesTest extends AppTest {

    /**
     * Joins each AppInfo title with a trailing ';', so a list of A then B gives "A;B;" and an
     * empty list gives "". One string comparison then checks both which apps came back and their
     * order.
     */
    private static String titles(List<?> apps) {
        StringBuilder sb = new StringBuilder();
        for (Object app : apps) {
            sb.append(((AppInfo) app).title).append(';');
        }
        return sb.toString();
    }

    /**
     * Counts the logged server requests that hit the apps list endpoint, which shows whether a
     * refresh really went to the network.
     */
    private static long appListRequests() {
        return server.requests.stream().filter(r -> r.contains("/api/apps_list/")).count();
    }

    @Test
    public void eachListIndexSelectsAndOrdersItsApps() {
        // The list must be loaded into the database before any of the queries below. Each query
        // takes a list index and an optional filter string.
        assertTrue(AppListLoader.loadAppList(app()));
        AppsDbHelper db = AppsDbHelper.getInstance(app());
        assertEquals("Health Tips;Parks and Trails;Traffic News;Weather Now;", titles(db.getAppInfoList(1, null)));
        assertEquals("Health Tips;Parking Finder;Sports Venues;Vaccination Record;", titles(db.getAppInfoList(2, null)));
        // For index 3 the filter is a comma list of IDs. The result comes back in title order, not
        // in the order the IDs were given, and an empty ID string yields all 12 apps.
        assertEquals("Bus Routes;Traffic News;", titles(db.getAppInfoList(3, "103,101")));
        assertEquals(12, db.getAppInfoList(3, "").size());
        // Index 4 filters by department and index 5 by category.
        assertEquals("Flight Weather;Tide Tables;Weather Now;", titles(db.getAppInfoList(4, "Weather Office")));
        assertEquals("Clinic Queue;Health Tips;Vaccination Record;", titles(db.getAppInfoList(5, "Health")));
        // A category string carrying quotes and an always-true clause matches nothing, so the
        // filter is matched as a plain value.
        assertEquals("", titles(db.getAppInfoList(5, "Health' or '1'='1")));
    }

    @Test
    public void theAppListIsFetchedAgainOnlyAfterTwoHours() {
        // A fetch one hour ago is too recent, so the call returns false and makes no list request.
        PrefStore.setTimestamp(prefs(), "queryTs", System.currentTimeMillis() - 3600_000L);
        assertFalse(AppHelper.refreshAppListIfNeeded(app()));
        assertEquals(0, appListRequests());

        // Two hours and one second ago passes the limit, so exactly one request goes out. The
        // stored timestamp is then reset to now, which is checked within a minute.
        PrefStore.setTimestamp(prefs(), "queryTs", System.currentTimeMillis() - 2 * 3600_000L - 1000L);
        assertTrue(AppHelper.refreshAppListIfNeeded(app()));
        assertEquals(1, appListRequests());
        assertTrue(System.currentTimeMillis() - PrefStore.getTimestamp(prefs(), "queryTs") < 60_000L);
    }

    @Test
    public void onlyAReplyOfIdsCountsAsSearchResults() {
        // Only digits separated by commas, with optional spaces, count as a result. Other
        // separators, an HTML error page and null are all rejected.
        assertTrue(AppListLoader.isNumericList("12, 7,30"));
        assertFalse(AppListLoader.isNumericList("12;7"));
        assertFalse(AppListLoader.isNumericList("<html>error</html>"));
        assertFalse(AppListLoader.isNumericList(null));
        // A keyword with no match gives an empty string, while an empty keyword gives null.
        assertEquals("", AppListLoader.searchKeyword(app(), "no-such-app"));
        assertNull(AppListLoader.searchKeyword(app(), ""));
    }

    /**
     * Builds a minimal AppInfo with an empty category list and puts it in a Bundle under
     * STATE_APP_INFO, inside the extra that DetailActivity reads its state from. An isNew value of
     * 1 marks the app as new.
     */
    private static DetailActivity details(String appUrl, int isNew) {
        AppInfo info = new AppInfo();
        info.title = "App";
        info.dept = "Dept";
        info.summary = "Summary";
        info.appUrl = appUrl;
        info.isNew = isNew;
        info.categories = new ArrayList<>();
        Bundle state = new Bundle();
        state.putParcelable("STATE_APP_INFO", info);
        return start(DetailActivity.class, new Intent(app(), DetailActivity.class)
                .putExtra("hk.gov.solvalia.gas.extra.state_bundle", state));
    }

    /**
     * Reads the content description of the download button, which names the action the button
     * offers.
     */
    private static String badge(DetailActivity details) {
        return ((ImageView) details.findViewById(R.Ids.btnDetailDownload)).getContentDescription().toString();
    }

    @Test
    public void theDetailLayoutFollowsTheLinkKindAndTheNewFlag() {
        // A market link labels the button "Get" and a web link labels it "Visit". In both cases
        // the new icon exists only when isNew is 1.
        DetailActivity storeApp = details("market://details?id=a", 0);
        assertEquals("Get", badge(storeApp));
        assertNull(storeApp.findViewById(R.id.img_new_icon));

        DetailActivity newStoreApp = details("market://details?id=a", 1);
        assertEquals("Get", badge(newStoreApp));
        assertNotNull(newStoreApp.findViewById(R.id.img_new_icon));

        DetailActivity webApp = details("https://apps.example/web/1", 0);
        assertEquals("Visit", badge(webApp));
        assertNull(webApp.findViewById(R.id.img_new_icon));

        DetailActivity newWebApp = details("https://apps.example/web/1", 1);
        assertEquals("Visit", badge(newWebApp));
        assertNotNull(newWebApp.findViewById(R.id.img_new_icon));
    }
}
