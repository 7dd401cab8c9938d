/*
 * Image-loader target that binds an ImageView with FIT_CENTER scaling and the given finished id,
 * and on load only writes the result, or "null", to the debug log.
 */
package hk.gov.solvalia.gas.ui.callbacks;

import android.widget.ImageView;

import app.image.target.ImageTarget;
import app.image.loader.BaseImageLoader;
import globals.AppGlobals;

/**
 * Queued image download callback for app icons, logging the download result
 */
public class AppIconDownloadCallback extends ImageTarget
{
    public AppIconDownloadCallback(BaseImageLoader cacheManager, ImageView iv, int finishedId)
    {
        super(cacheManager, iv, finishedId, 0, ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onImageLoaded(BaseImageLoader cacheManager, String url, Object result)
    {
        // The null check avoids calling toString on a missing result.
        AppGlobals.logger.debug(AppIconDownloadCallback.class, "result = " +
                                                                    (result == null ? result : result.toString()));
    }
}
