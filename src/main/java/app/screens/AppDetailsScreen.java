/*
 * Shows one app's detail page from an AppInfo held in the appInfo field. onCreate restores appInfo
 * from saved state, or else from a bundle extra on the launching intent. onCreateView picks a
 * layout from the app's URL scheme and isNew flag, then binds the header, the nested scroll views
 * and a row of screenshot images, in that order. Click handlers read appInfo at click time to open
 * the app URL, share it, or open a full-screen screenshot viewer. Each action records an analytics
 * event through GASApp.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.DetailActivity;
import hk.gov.solvalia.gas.ui.activities.ScreenshotsActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import hk.gov.solvalia.gas.ui.widgets.GasHorizontalScrollView;

import globals.AppGlobals;
import dialog.DialogActivity;
import registration.IntentHelper;
import app.image.target.ImageTarget;

public class AppDetailsScreen extends BaseScreen {

    protected AppInfo appInfo = null;
    /**
     * Negative means not yet computed. The field is static, so the first computed value is shared
     * by every instance.
     */
    private static int cachedThumbSize = -1000;

    /**
     * Computed once as a tenth of the screen height in pixels (1920 px gives 192) and reused after
     * that.
     */
    private int getThumbSize() {
        if (cachedThumbSize < 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            cachedThumbSize = (int) ((float) displayMetrics.heightPixels / 10.0f);
        }
        return cachedThumbSize;
    }

    @Override
    protected String getScreenName() {
        return "App Details Screen";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (appInfo != null) {
            // Saved under the same key that restoreAppInfo reads back.
            outState.putParcelable("STATE_APP_INFO", appInfo);
        }
    }

    /**
     * Sizes and wires the download button whatever the state of appInfo, but fills the text, icon
     * sizes and icon image only when appInfo is set.
     */
    protected void bindHeader(DetailActivity hostActivity, View v) {

        ImageView visitStoreImageView = (ImageView) v.findViewById(R.Ids.btnDetailDownload);
        ViewGroup.LayoutParams visitStoreParams = visitStoreImageView.getLayoutParams();
        // The button's height is half the thumb size, and its width keeps the drawable's aspect
        // ratio. With a 192 thumb and a 200x100 drawable, the height is 96 and the width is
        // 96*200/100 = 192. Multiplying before dividing keeps integer precision. The view must
        // have a drawable with a positive intrinsic height.
        visitStoreParams.height = (int) ((float) getThumbSize() / 2.0f);
        visitStoreParams.width = visitStoreParams.height
                * visitStoreImageView.getDrawable().getIntrinsicWidth()
                / visitStoreImageView.getDrawable().getIntrinsicHeight();
        visitStoreImageView.setLayoutParams(visitStoreParams);
        visitStoreImageView.setOnClickListener(new VisitStoreClickListener());

        if (appInfo != null) {

            TextView appTitleTextView = (TextView) v.findViewById(R.Ids.txtDetailTitle);
            appTitleTextView.setText(appInfo.title);

            TextView deptNameTextView = (TextView) v.findViewById(R.Ids.txtDetailDepartment);
            deptNameTextView.setText(appInfo.dept);

            TextView descriptionTextView = (TextView) v.findViewById(R.Ids.txtDetailSummary);
            descriptionTextView.setText(appInfo.summary);

            int thumbSize = getThumbSize();
            ImageView imageView = (ImageView) v.findViewById(R.Ids.imgDetailIcon);
            // The null check skips the sizing when the inflated layout has no such view.
            if (imageView != null) {
                imageView.getLayoutParams().width = thumbSize;
                imageView.getLayoutParams().height = thumbSize;
            }

            ImageView newIconView = (ImageView) v.findViewById(R.Ids.imgNewIcon);
            if (newIconView != null) {
                newIconView.getLayoutParams().width = thumbSize;
                newIconView.getLayoutParams().height = thumbSize;
            }

            // The icon is loaded through getCachedImageManager at the detailAppIconWidth
            // dimension, not at thumbSize.
            ImageTarget imageIconTarget = new ImageTarget(hostActivity.getCachedImageManager(),
                    imageView, (int) getResources().getDimension(R.Dimens.detailAppIconWidth));

            hostActivity.getCachedImageManager().loadImage(appInfo.iconUrl, imageIconTarget);
        }
    }

    /**
     * Builds one ImageView per string in appInfo.categories, each loaded as an image URL into the
     * llScreenshots row.
     */
    protected void bindScreenshots(DetailActivity hostActivity, View v) {
        if (appInfo != null) {
            DisplayMetrics dm = new DisplayMetrics();
            hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            LinearLayout photoLayout = (LinearLayout) v.findViewById(R.Ids.llScreenshots);
            // The row height is half the display height (1920 px gives 960), and each screenshot
            // is requested at that same size.
            int photoSize = (int) ((float) dm.heightPixels / 2.0f);
            photoLayout.getLayoutParams().height = photoSize;

            if (appInfo.categories != null) {
                AppGlobals.logger.debug(AppDetailsScreen.class,
                        "shotUrl length = " + appInfo.categories.size());
                for (int i = 0; i < appInfo.categories.size(); i++) {
                    // A final copy of the loop index, so each click handler opens the viewer at
                    // its own screenshot.
                    final int shotIdx = i;
                    ImageView photoImageView = (ImageView) View.inflate(hostActivity, R.Layouts.ivScreenshot, null);
                    photoLayout.addView(photoImageView);
                    ImageTarget screenshotTarget = new ImageTarget(hostActivity.getImageCacheManager(),
                            photoImageView, photoSize);
                    hostActivity.getImageCacheManager().loadImage(appInfo.categories.get(i), screenshotTarget);
                    // The accessibility label is the screenshots string plus a 1-based index, so
                    // the first image gets suffix 1.
                    photoImageView.setContentDescription(getString(R.Strings.screenshots) + (i + 1));
                    photoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The activity is fetched again at click time, since the one from
                            // binding may be gone or inactive by then.
                            DialogActivity hostActivity = (DialogActivity) getActivity();
                            if (hostActivity != null && hostActivity.isActive()) {
                                // The whole list goes to the viewer so it can page between
                                // screenshots starting at shotIdx.
                                String[] shotUrls = appInfo.categories.toArray(new String[0]);
                                startActivity(ScreenshotsActivity.createIntent((Context) hostActivity, shotUrls, shotIdx));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Settles the touch conflict between the vertical ScrollView and the horizontal screenshot
     * strip nested inside it.
     */
    protected void bindScrollViews(View v) {

        final ScrollView scrollView = (ScrollView) v.findViewById(R.Ids.scrDetailParent);
        final GasHorizontalScrollView horizontalScroll = (GasHorizontalScrollView) v.findViewById(R.Ids.scrDetailChild);
        horizontalScroll.setParentScrollView(scrollView);
        // A touch on the outer view lets parents intercept again, restoring vertical scrolling
        // after the strip blocked it.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (horizontalScroll != null) {
                    if (horizontalScroll.getParent() != null) {
                        horizontalScroll.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // A touch on the strip tells its parent not to intercept, so horizontal swipes are not
        // taken over by the vertical scroll. Both listeners return false, so the views still
        // handle the touch as usual.
        horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                return false;
            }
        });

    }

    /**
     * A null bundle leaves appInfo as it was.
     */
    protected void restoreAppInfo(Bundle state) {
        if (state != null) {
            appInfo = state.getParcelable("STATE_APP_INFO");
        }
    }

    /**
     * Does nothing unless appUrl is non-empty and the host activity is active. The shared text is
     * the title, a blank line, then detail.
     */
    public void shareApp() {
        if (appInfo != null && !TextUtils.isEmpty(appInfo.appUrl)) {
            DetailActivity hostActivity = (DetailActivity) getActivity();
            if (hostActivity != null && hostActivity.isActive()) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND)
                        .setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, appInfo.title)
                        .putExtra(Intent.EXTRA_TEXT, appInfo.title + "\n\n" + appInfo.detail);
                Intent shareIntent = Intent.createChooser(intent,
                        getResources().getString(R.Strings.shareWith));
                // The chooser is passed to IntentHelper along with the dialog manager and the
                // error string to use when no app can handle the share.
                IntentHelper.launchIntent(hostActivity,
                        hostActivity.getDialogManager(), shareIntent, null, 0, R.Strings.errorNoApplicationFoundForShare);

                GASApp app = (GASApp) hostActivity.getApplication();
                app.trackEvent("User Exp. Category",
                        "Share Action", null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence. On first creation the AppInfo comes from the state bundle
        // attached to the launching intent.
        Bundle state = savedInstanceState;
        if (state == null) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                state = intent.getBundleExtra("hk.gov.solvalia.gas.extra.state_bundle");
            }
        }
        restoreAppInfo(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        DetailActivity hostActivity = (DetailActivity) getActivity();
        // The default layout is used when appInfo is null. Otherwise an appUrl starting with
        // "http" (which includes "https") picks an Http layout, and isNew > 0 picks the New
        // variant, so there are four combinations.
        int layout = R.Layouts.fragmentAppDetail;
        if (appInfo != null) {
            if (appInfo.appUrl.startsWith("http")) {
                layout = (appInfo.isNew > 0) ? R.Layouts.fragmentAppDetailHttpNew : R.Layouts.fragmentAppDetailHttp;
            } else {
                layout = (appInfo.isNew > 0) ? R.Layouts.fragmentAppDetailNew : R.Layouts.fragmentAppDetail;
            }
        }

        View v = inflater.inflate(layout, container, false);

        // The header is bound first, then the scroll views, then the screenshots, which are added
        // to the strip that bindScrollViews has set up.
        bindHeader(hostActivity, v);
        bindScrollViews(v);
        bindScreenshots(hostActivity, v);

        return v;
    }

    /**
     * Opens the trimmed appUrl with ACTION_VIEW, then records the visit event. It does nothing
     * when the URL is empty or the activity is inactive.
     */
    private class VisitStoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (appInfo != null && !TextUtils.isEmpty(appInfo.appUrl)) {
                DetailActivity hostActivity = (DetailActivity) getActivity();
                if (hostActivity != null && hostActivity.isActive()) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(appInfo.appUrl.trim())).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
                    IntentHelper.launchIntent(hostActivity,
                            hostActivity.getDialogManager(), intent, null, 0, R.Strings.errorNoApplicationFoundForDownload);

                    GASApp app = (GASApp) hostActivity.getApplication();
                    app.trackEvent("User Exp. Category",
                            "Visit Google Play Action", null);
                }
            }
        }
    }
}
