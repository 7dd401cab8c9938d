/*
 * A load request that also carries the ImageView the loaded image is meant for.
 */
package app.image.request;

import android.widget.ImageView;

import app.context.LogListener;

public class ImageViewRequest extends LoadRequest {
	public ImageView view = null;

	public ImageViewRequest(final ImageView view, final LogListener callback) {
		super(callback);
		this.view = view;
	}
}
