/*
 * Displays one app's details from an AppInfo that is restored from saved state or, on a fresh
 * start, from a bundle carried in the activity's intent. onCreate restores it before onCreateView,
 * which picks a layout from the app URL and the isNew flag, then fills the header text and icon,
 * wires touch handling between the vertical page scroll and a horizontal screenshot strip, and
 * adds one image per screenshot URL. The logo button opens the app URL with a view intent, share
 * sends the title and detail as plain text, and both report an analytics event through GASApp.
 */
package hk.gov.solvalia.gas.ui.fragments;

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

import globals.AppGlobals;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.DetailActivity;
import hk.gov.solvalia.gas.ui.activities.ScreenshotsActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import hk.gov.solvalia.gas.ui.callbacks.AppIconDownloadCallback;
import registration.IntentHelper;
import hk.gov.solvalia.gas.ui.widgets.GasHorizontalScrollView;

public class AppDetailFragment extends GasFragment {

    private static final int SHOT_PADDING_DP = 16;
    /**
     * Shared by all instances and negative until first needed; getAppIconSize fills it once per
     * process with a tenth of the display height, e.g. 1920 px gives 192.
     */
    private static int appIconSize = -1000;
    /**
     * Set only by restoreInstanceState; onCreate runs that before onCreateView, which reads it to
     * choose the layout and fill the views.
     */
    protected AppInfo appInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh creation has no saved bundle, so the state bundle passed as an intent extra is
        // used instead; it must carry the AppInfo under "STATE_APP_INFO".
        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                savedInstanceState = intent.getBundleExtra("hk.gov.solvalia.gas.extra.state_bundle");
            }
        }
        restoreInstanceState(savedInstanceState);
    }

    protected void initHeaderDisplay(DetailActivity activity, View mainView) {
        // Adjust logo display size
        ImageView gogleplayLogo = (ImageView) mainView.findViewById(R.id.btn_detail_download);
        ViewGroup.LayoutParams lp = gogleplayLogo.getLayoutParams();
        // The logo is half the icon size tall and keeps its drawable's aspect ratio: with an icon
        // of 192 the height is 96, and a 300 by 100 drawable gives width 96*300/100 = 288;
        // multiplying before the integer division keeps precision. It requires a drawable with a
        // non-zero intrinsic height.
        lp.height = (int) (getAppIconSize() / 2.0f);
        lp.width = lp.height * gogleplayLogo.getDrawable().getIntrinsicWidth() / gogleplayLogo.getDrawable().getIntrinsicHeight();
        gogleplayLogo.setLayoutParams(lp);

        gogleplayLogo.setOnClickListener(new DownloadButtonOnClickListener());

        if (appInfo != null) {
            // Setting textView
            TextView textView = (TextView) mainView.findViewById(R.id.txt_detail_title);
            textView.setText(appInfo.title);
            textView = (TextView) mainView.findViewById(R.id.txt_detail_department);
            textView.setText(appInfo.dept);
            textView = (TextView) mainView.findViewById(R.id.txt_detail_summary);
            textView.setText(appInfo.summary);

            int size = getAppIconSize();
            // Display icon
            ImageView iconView = (ImageView) mainView.findViewById(R.id.img_detail_icon);
            if (iconView != null) {
                // The icon and the new-app icon views are both sized to the same square.
                iconView.getLayoutParams().width = size;
                iconView.getLayoutParams().height = size;
            }

            ImageView newIconView = (ImageView) mainView.findViewById(R.id.img_new_icon);
            if (newIconView != null) {
                newIconView.getLayoutParams().width = size;
                newIconView.getLayoutParams().height = size;

            }
            // The callback gets the detail_app_icon_width dimension as its size, which is separate
            // from the square set on the view above.
            AppIconDownloadCallback iconDownloadCallback = new AppIconDownloadCallback(activity.getCachedImageManager(), iconView, (int) getResources().getDimension(R.dimen.detail_app_icon_width));

            activity.getCachedImageManager().loadImage(appInfo.iconUrl, iconDownloadCallback);
        }
    }

    protected void initScrolls(View mainView) {

        final ScrollView parentScroll = (ScrollView) mainView.findViewById(R.id.scr_detail_parent);
        final GasHorizontalScrollView childScroll = (GasHorizontalScrollView) mainView.findViewById(R.id.scr_detail_child);
        childScroll.setParentScrollView(parentScroll);

        parentScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the vertical parent lets it intercept touches again; returning false
                // leaves normal scrolling to the view itself.
                if (childScroll != null && childScroll.getParent() != null) {
                    childScroll.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        childScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the horizontal strip asks its parent not to intercept the gesture, so
                // horizontal swipes on the screenshots are not taken over by the vertical scroll.
                if (view != null && view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
    }

    protected void initScreenshots(DetailActivity activity, View mainView) {
        if (appInfo != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            LinearLayout screenshots = (LinearLayout) mainView.findViewById(R.id.ll_screenshots);
            // The strip is half the display height tall, e.g. 960 px on a 1920 px display, and the
            // same value is passed as the target size to each screenshot callback.
            int shotSize = (int) (1.0f * (dm.heightPixels) / 2);
            ViewGroup.LayoutParams layoutParams = screenshots.getLayoutParams();
            layoutParams.height = shotSize;

            if (appInfo.categories != null) {
                AppGlobals.logger.debug(AppDetailFragment.class, "shotUrl length = " + appInfo.categories.size());
                // Each string in appInfo.categories is treated as a screenshot URL: an image view
                // is inflated, appended in order and loaded through the image cache manager.
                for (int i = 0; i < appInfo.categories.size(); ++i) {
                    ImageView shotImageView = (ImageView) View.inflate(activity, R.layout.iv_screenshot, null);
                    screenshots.addView(shotImageView);
                    AppIconDownloadCallback shotDownloadCallback = new AppIconDownloadCallback(activity.getImageCacheManager(), shotImageView, shotSize);

                    activity.getImageCacheManager().loadImage(appInfo.categories.get(i), shotDownloadCallback);

                    // A final copy of the index lets the click listener open ScreenshotsActivity
                    // at this screenshot.
                    final int pos = i;
                    // The content description appends the 1-based index, e.g. the third shot gets
                    // the screenshots text followed by 3.
                    shotImageView.setContentDescription(getString(R.string.screenshots) + (i + 1));
                    shotImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DialogActivity activity = (DialogActivity) getActivity();
                            // The activity is read again at click time, and the click does nothing
                            // if the activity is gone or inactive.
                            if (activity != null && activity.isActive()) {
                                startActivity(ScreenshotsActivity.createIntent((Context) activity, appInfo.categories.toArray(new String[0]), pos));
                            }

                        }
                    });
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DetailActivity activity = (DetailActivity) getActivity();

        int layoutId = R.layout.fragment_app_detail;

        // An appUrl starting with "http" selects the http layouts, an isNew above 0 selects the
        // "new" variant of either, and a null appInfo keeps the default; appUrl must be non-null
        // whenever appInfo is set.
        if (appInfo != null) {
            if (appInfo.appUrl.startsWith("http")) {
                layoutId = (appInfo.isNew > 0) ? R.layout.fragment_app_detail_http_new : R.layout.fragment_app_detail_http;
            } else {
                layoutId = (appInfo.isNew > 0) ? R.layout.fragment_app_detail_new : layoutId;
            }
        }

        View mainView = inflater.inflate(layoutId, container, false);

        // All three init steps work on the freshly inflated view, so they run after inflation and
        // before it is returned.
        initHeaderDisplay(activity, mainView);
        initScrolls(mainView);
        initScreenshots(activity, mainView);

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (appInfo != null) {
            // Uses the same key that restoreInstanceState reads, so a recreated fragment gets its
            // app back.
            outState.putParcelable("STATE_APP_INFO", appInfo);
        }
    }

    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            appInfo = savedInstanceState.getParcelable("STATE_APP_INFO");
        }
    }

    /**
     * Download Button on Click Listener
     */
    private class DownloadButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Needs a non-empty app URL and an active host; the URL is trimmed before parsing, and
            // IntentHelper is given the error_no_application_found_for_download string resource
            // alongside the intent.
            if (appInfo != null && !TextUtils.isEmpty(appInfo.appUrl)) {
                DetailActivity activity = (DetailActivity) getActivity();
                if (activity != null && activity.isActive()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.appUrl.trim())).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    IntentHelper.launchIntent(activity, activity.getDialogManager(), intent, null, 0, R.string.error_no_application_found_for_download);
                    ((GASApp) activity.getApplication()).trackEvent("User Exp. Category", "Visit Google Play Action", null);
                }
            }
        }
    }

    /**
     * Share function
     */
    public void share() {
        if (appInfo != null && !TextUtils.isEmpty(appInfo.appUrl)) {
            DetailActivity activity = (DetailActivity) getActivity();
            if (activity != null && activity.isActive()) {
                // The subject is the title and the body is the title, a blank line, then the
                // detail text; the intent is wrapped in a chooser titled with share_with.
                Intent intent = new Intent(Intent.ACTION_SEND).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, appInfo.title).putExtra(Intent.EXTRA_TEXT, appInfo.title + "\n\n" + appInfo.detail);
                intent = Intent.createChooser(intent, getResources().getString(R.string.share_with));
                IntentHelper.launchIntent(activity, activity.getDialogManager(), intent, null, 0, R.string.error_no_application_found_for_share);
                ((GASApp) activity.getApplication()).trackEvent("User Exp. Category", "Share Action", null);
            }
        }
    }

    private int getAppIconSize() {
        // A negative value means the size has not been computed yet.
        if (appIconSize < 0) {
            appIconSize = (int) (1.0f * getResources().getDisplayMetrics().heightPixels / 10);
        }
        return appIconSize;
    }

    @Override
    protected String getScreenName() {
        return "App Details Screen";
    }

}
