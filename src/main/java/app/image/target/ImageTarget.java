package app.image.target;

import android.widget.ImageView;

import app.context.LogListener;
import app.image.loader.BaseImageLoader;

/**
 * Base for image callbacks. The three-argument constructor leaves height at 0 and scaleType at
 * FIT_CENTER.
 */
public class ImageTarget implements LogListener {
    public ImageView imageView = null;
    public BaseImageLoader cm = null;
    public int width = 0;
    public int height = 0;
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public ImageTarget(BaseImageLoader cm, ImageView imageView, int width) {
        this.cm = cm;
        this.imageView = imageView;
        this.width = width;
    }

    public ImageTarget(BaseImageLoader cm, ImageView imageView, int displayWidth, int displayHeight, ImageView.ScaleType scaleType) {
        this.cm = cm;
        this.imageView = imageView;
        this.width = displayWidth;
        this.height = displayHeight;
        this.scaleType = scaleType;
    }

    @Override
    public void log(BaseImageLoader loader, String url, Object result) {
        onImageLoaded(loader, url, result);
    }

    /**
     * Called on the UI thread once the image for url is shown.
     */
    public void onImageLoaded(BaseImageLoader loader, String url, Object result) {
    }
}
