package hk.gov.solvalia.fileutils.cachedfile.callbacks;

import android.widget.ImageView;

import hk.gov.solvalia.fileutils.cachedfile.interfaces.IQueuedDownloadCallback;
import hk.gov.solvalia.fileutils.cachedfile.manager.CacheManager;

/**
 * Base for image callbacks. The two-argument constructor leaves displayWidth and displayHeight at
 * 0 and scaleType at FIT_CENTER.
 */
public abstract class QueuedImageDownloadCallback implements IQueuedDownloadCallback {
    public ImageView imageView = null;
    public CacheManager cm = null;
    public int displayWidth = 0;
    public int displayHeight = 0;
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public QueuedImageDownloadCallback(CacheManager cm, ImageView imageView) {
        this.cm = cm;
        this.imageView = imageView;
    }

    public QueuedImageDownloadCallback(CacheManager cm, ImageView imageView, int displayWidth, int displayHeight, ImageView.ScaleType scaleType) {
        this.cm = cm;
        this.imageView = imageView;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.scaleType = scaleType;
    }

}
