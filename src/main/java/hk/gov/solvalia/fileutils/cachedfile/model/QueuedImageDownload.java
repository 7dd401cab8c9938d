package hk.gov.solvalia.fileutils.cachedfile.model;

import android.widget.ImageView;

import hk.gov.solvalia.fileutils.cachedfile.interfaces.IQueuedDownloadCallback;

/**
 * Holds a strong reference to the ImageView, and through it its Context, for as long as the entry
 * is queued.
 */
public class QueuedImageDownload extends QueuedDownload {
	public ImageView view = null;

	public QueuedImageDownload(final ImageView view, final IQueuedDownloadCallback callback) {
		super(callback);
		this.view = view;
	}
}
