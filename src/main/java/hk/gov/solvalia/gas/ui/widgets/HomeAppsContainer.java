/*
 * Home-screen section with a header and a row of app items. On construction the view's tag, read
 * as an index, picks the header title and icon, and the header layout is inflated into this view.
 * addAppView inflates one item per app into the appsLayout child, sizes its title and square icon
 * to a width shared by all instances, and starts the icon load. clearApps unbinds and removes
 * every item.
 */
package hk.gov.solvalia.gas.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import globals.AppGlobals;
import app.image.loader.BitmapCacheLoader;
import app.image.target.ImageTarget;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import registration.IntentHelper;

public class HomeAppsContainer extends RelativeLayout {

    /**
     * Shared item width in pixels; a negative value means not yet computed, and the first
     * addAppView sets it from the display.
     */
    private static int itemWidth = -1000;

    /**
     * Indexed by the tag value; only iconResIds bounds the index, so both arrays must keep the
     * same length.
     */
    private static final int[] titleResIds = new int[]{R.Strings.sectionTitleFirst, R.Strings.sectionTitleSecond};

    private static final int[] iconResIds = new int[]{R.Drawables.sectionIconFirst, R.Drawables.sectionIconSecond};

    public HomeAppsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromTag(context);
    }

    public HomeAppsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromTag(context);
    }

    // The view's tag holds the index of the header title and icon to show
    private void initFromTag(Context context) {
        // View's constructor already reads the XML android:tag attribute, so a layout tag such as
        // "1" is available here.
        Object tag = this.getTag();
        if (null != tag) {
            try {
                int resid = Integer.parseInt((String) tag);
                if (0 <= resid && resid < iconResIds.length) {
                    TextView view = (TextView) LayoutInflater.from(context).inflate(R.Layouts.homeAppsHeader, this, true).findViewById(R.Ids.headerTitle);
                    view.setCompoundDrawablesWithIntrinsicBounds(iconResIds[resid], 0, 0, 0);
                    view.setText(titleResIds[resid]);
                }
            } catch (Exception e) {
                // A non-numeric or non-string tag is logged, and the view is left without a
                // header.
                AppGlobals.logger.log(Log.WARN, HomeAppsContainer.class, "", e);
            }
        }
    }

    public void addAppView(BitmapCacheLoader bitmapCacheLoader, AppInfo appInfo, View.OnClickListener listener) {
        ViewGroup layout = (LinearLayout) findViewById(R.Ids.appsLayout);
        View appView = View.inflate(getContext(), R.Layouts.homeAppItem, null);
        // The item view carries its AppInfo as its tag, and that view is what the click listener
        // receives.
        appView.setTag(appInfo);
        appView.setOnClickListener(listener);
        layout.addView(appView);

        if (0 > itemWidth) {
            // A sixth of the screen height, so a 1920 px tall display gives 320 px items.
            itemWidth = (int) (getContext().getResources().getDisplayMetrics().heightPixels / 6.0f);
        }

        TextView textView = (TextView) appView.findViewById(R.Ids.appTitle);
        textView.setText(appInfo.title);
        textView.getLayoutParams().width = itemWidth;

        ImageView bitmapView = (ImageView) appView.findViewById(R.Ids.appIcon);
        bitmapView.getLayoutParams().width = itemWidth;

        bitmapView.getLayoutParams().height = itemWidth;

        ImageTarget imageTarget = new ImageTarget(bitmapCacheLoader, bitmapView, itemWidth);
        bitmapCacheLoader.loadImage(appInfo.iconUrl, imageTarget);
    }

    public void clearApps() {
        ViewGroup layout = (LinearLayout) findViewById(R.Ids.appsLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Each child is unbound while still attached, before removeAllViews detaches them all.
            IntentHelper.unbindView(child);
        }
        layout.removeAllViews();
    }

    public void setButtonShowAllOnClickListener(OnClickListener listener) {
        View homeBottomContainer = findViewById(R.Ids.buttonShowAll);
        homeBottomContainer.setOnClickListener(listener);
    }

}
