/*
 * Checks that BitmapCacheLoader decodes an image no wider than its target and reuses or
 * revalidates it against the test server. A first load with a 1 ms freshness period fetches with
 * status 200; after a short sleep the entry is stale, so the next load revalidates and gets 304; a
 * third load within an hour's freshness makes no request at all.
 */
package app.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.image.target.ImageTarget;
import app.prefs.PrefStore;
import globals.AppGlobals;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import org.junit.Test;

import support.AppTest;

public class ImageLoaderTest extends AppTest {
    private static final String SHOT = "https://apps.service.example/images/shot3.png";

    /**
     * Each call builds a new loader, so reuse between calls comes from stored data rather than one
     * loader's memory; freshFor is the freshness period in milliseconds.
     */
    private static Bitmap load(MainActivity host, long freshFor) throws Exception {
        BitmapCacheLoader loader = new BitmapCacheLoader(host, AppGlobals.logger, 4, 10, 5, 1000L, freshFor, true, 0);
        ImageView view = new ImageView(host);
        loader.loadImage(SHOT, new ImageTarget(loader, view, 16));
        waitFor("the image", () -> view.getDrawable() instanceof BitmapDrawable);
        // shown in the target's scale type, not stretched to the view
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Counts server log entries of the form "GET host/path status" for the one test image.
     */
    private static long requests(String status) {
        return server.requests.stream().filter(r -> r.equals("GET apps.service.example/images/shot3.png " + status)).count();
    }

    @Test
    public void imagesAreDecodedToTheirTargetWidthAndRefetchedOnlyWhenExpired() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity host = start(MainActivity.class, new Intent(app(), MainActivity.class));

        Bitmap first = load(host, 1L);
        assertTrue(first.getWidth() + " wide", first.getWidth() <= 16);
        assertEquals(1, requests("200"));

        // Sleeping past the 1 ms freshness forces the next load to revalidate.
        Thread.sleep(5);
        Bitmap revalidated = load(host, 3600_000L);
        assertEquals(first.getWidth(), revalidated.getWidth());
        assertEquals(1, requests("304"));

        // Still fresh for an hour, so the counts stay at one 200 and one 304.
        load(host, 3600_000L);
        assertEquals(1, requests("200"));
        assertEquals(1, requests("304"));
    }
}
