/*
 * Shows a list of image URLs as swipeable full-screen pages, starting at a chosen index. Callers
 * build the launch intent with createIntent. onCreate reads the URLs and index back from saved
 * state or the extras, sets up a bitmap cache loader, and attaches an ImagePagerAdapter. Each page
 * of that adapter loads one URL through the loader into an ImageView. The selected index is kept
 * in position and written out in onSaveInstanceState, so a recreated screen reopens on the same
 * page, and the loader is released in onDestroy.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.image.loader.BaseImageLoader;
import app.image.loader.BitmapCacheLoader;
import app.image.target.ImageTarget;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.app.GASApp;
import hk.gov.solvalia.gas.ui.view.CirclePageIndicator;
import globals.AppGlobals;
import registration.IntentHelper;

public class ScreenshotsActivity extends GasActionBarActivity {

    private ViewPager viewPager;
    /**
     * Display height in pixels, handed to each FitCenterImageTarget along with its view.
     */
    private int screenHeight;
    /**
     * Gate read by instantiateItem: while false, pages get a blank view instead of an image.
     * onCreate flips it between its two setCurrentItem calls.
     */
    private boolean pagerReady = false;
    private String[] imageUrls;
    /**
     * Index of the page to show. It starts from the launch or saved bundle and follows page
     * selection so it can be saved again.
     */
    private int position;

    private CirclePageIndicator pageIndicator;

    /**
     * Packs the URL array and start index under the same keys onCreate reads; for example
     * createIntent(ctx, {a, b, c}, 1) opens on b.
     */
    public static Intent createIntent(Context context, String[] urls, int pos) {
        Intent intent = new Intent(context, ScreenshotsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray(BUNDLE_KEY_URLS, urls);
        bundle.putInt(BUNDLE_KEY_POS, pos);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Hides the action bar's title and home affordances so the only control is the toolbar's own
     * back button, which calls onBackPressed.
     */
    protected void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.screenshots_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        View backButton = toolbar.findViewById(R.id.screenshots_back_button);
        backButton.setOnClickListener(new ToolbarBackListener());
    }

    /**
     * Keys shared by createIntent, onCreate and onSaveInstanceState; renaming one breaks reading
     * it back in the others.
     */
    private static final String BUNDLE_KEY_URLS = "urls";
    private static final String BUNDLE_KEY_POS = "position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader is built before the layout and adapter exist, since every page fetches it
        // through getImageCacheManager to load its URL.
        imageCacheManager = new BitmapCacheLoader(this, AppGlobals.logger, IntentHelper.getMaxQueueSize(this), Constants.MAX_BACKOFF_GIVE_UP,
                Constants.MAX_IMAGE_RETRY, Constants.IMAGE_OVERQUEUE_SLEEP_TIME, 2 * 60 * 60 * 1000, true, R.drawable.image_placeholder);

        setContentView(R.layout.activity_screenshots);
        setupToolbar();
        supportInvalidateOptionsMenu();

        Bundle bundle;
        // A recreated activity takes both URLs and index from its saved state, so the page the
        // user had reached wins over the launch extras.
        if (savedInstanceState != null) {
            // Normal reload
            imageUrls = savedInstanceState.getStringArray(BUNDLE_KEY_URLS);
            bundle = savedInstanceState;
        }
        else {
            // Read from the intent extras
            imageUrls = getIntent().getExtras().getStringArray(BUNDLE_KEY_URLS);
            bundle = getIntent().getExtras();
        }

        position = bundle.getInt(BUNDLE_KEY_POS);
        Resources res = getResources();

        DisplayMetrics dm = res.getDisplayMetrics();
        this.screenHeight = dm.heightPixels;

        viewPager = (ViewPager) findViewById(R.id.screenshots_pager);
        viewPager.setPageMargin(20);
        // The adapter counts imageUrls, which must hold at least one URL because the modulo on the
        // next line divides by its length.
        viewPager.setAdapter(new ImagePagerAdapter(ScreenshotsActivity.this, imageUrls));
        // Select a neighbouring page first, then the requested one once pages are filled
        viewPager.setCurrentItem((position + 1) % imageUrls.length);
        // With three URLs and position 2, the pager first moves to page 0, then to page 2 after
        // this flag is set.
        this.pagerReady = true;
        viewPager.setCurrentItem(position);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.screenshots_indicator);
        pageIndicator.setCount(imageUrls.length);
        pageIndicator.setCurrentPage(position);
        // Only onPageSelected does anything here, recording the chosen page in position so
        // onSaveInstanceState saves the page being viewed.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int arg0) {
                position = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
        // The indicator becomes the pager's page-change listener, replacing any listener set on
        // the pager before.
        viewPager.setOnPageChangeListener(pageIndicator);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the loader once and clears the field, so a repeated call skips the release.
        if (imageCacheManager != null) {
            imageCacheManager.onDestroy();
            imageCacheManager = null;
        }

        AppGlobals.logger.debug(ScreenshotsActivity.class, "onDestroy finished");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reports this screen to analytics on every resume, so returning to it counts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((GASApp) getApplication()).trackScreen("App Screenshots Screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the URL array with the index lets onCreate rebuild the pager from saved state
        // alone.
        outState.putStringArray(BUNDLE_KEY_URLS, imageUrls);
        outState.putInt(BUNDLE_KEY_POS, position);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private String[] urls;

        /**
         * Removes a page the pager has dropped; the object is the view instantiateItem returned
         * for it.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public Object instantiateItem(View view, int position) {
            Context context = this.context;
            ViewPager pager = (ViewPager) view;
            // Pages are only filled once the pager has been set up
            if (ScreenshotsActivity.this.pagerReady) {
                // Each page gets its own ImageView showing the placeholder, centred without being
                // scaled up, until the loader reports the image.
                String url = urls[position];
                ImageView imageView = new ImageView(context);
                // The page index becomes the view id. The description numbers pages from one, so
                // index 0 reads as the description text followed by 1.
                imageView.setId(position);
                imageView.setFocusable(true);
                imageView.setImageResource(R.drawable.image_placeholder);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setContentDescription(ScreenshotsActivity.this.getString(R.string.screenshot_description) + (position + 1));
                ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                // -1 is MATCH_PARENT for both width and height, and gravity 17 is Gravity.CENTER.
                params.width = -1;
                params.height = -1;
                params.gravity = 17;
                pager.addView(imageView, params);
                FitCenterImageTarget target = new FitCenterImageTarget(
                        ScreenshotsActivity.this.getImageCacheManager(),
                        imageView,
                        ScreenshotsActivity.this.screenHeight);
                ScreenshotsActivity.this.getImageCacheManager().loadImage(url, target);
                // The returned view is the same one added to the pager, which the identity test in
                // isViewFromObject relies on.
                return imageView;
            }
            else {
                pager.addView(new View(ScreenshotsActivity.this));
                return new View(context);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity comparison: a page matches only the exact object instantiateItem returned
            // for it.
            return view == obj;
        }

        public ImagePagerAdapter(Context context, String[] imageNames) {
            this.context = context;
            this.urls = imageNames;
        }
    }

    /**
     * Load callback that only changes the scale, fitting the loaded image to the view with its
     * aspect ratio kept, instead of the placeholder's CENTER_INSIDE.
     */
    private class FitCenterImageTarget extends ImageTarget {
        public FitCenterImageTarget(BaseImageLoader cacheManager, ImageView v, int height) {
            super(cacheManager, v, height);
        }

        @Override
        public void onImageLoaded(BaseImageLoader cacheLoader, String name, Object result) {
            AppGlobals.logger.debug(FitCenterImageTarget.class, "callback fit center");
            this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Redraws the view so the new scale type shows at once.
            this.imageView.invalidate();
        }
    }

    /**
     * Routes the toolbar's custom back button to the normal back handling.
     */
    private class ToolbarBackListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ScreenshotsActivity.this.onBackPressed();
        }
    }
}
