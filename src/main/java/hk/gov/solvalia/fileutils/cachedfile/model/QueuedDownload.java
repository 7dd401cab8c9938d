package hk.gov.solvalia.fileutils.cachedfile.model;

import hk.gov.solvalia.fileutils.cachedfile.interfaces.IQueuedDownloadCallback;

/**
 * Base queue entry holding a callback and a retry counter that starts at zero.
 */
public class QueuedDownload {
    protected int retries = 0;

    public IQueuedDownloadCallback callback = null;

    public QueuedDownload(final IQueuedDownloadCallback callback) {
		this.callback = callback;
	}

	/**
	 * The count only ever grows; nothing in this class resets it.
	 */
	public void incrementRetries() {
        retries++;
    }

    public int getRetries() {
        return retries;
    }
}
