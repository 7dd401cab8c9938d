/*
 * Holds the listener a load task reports to, plus a retry count raised through incrementRetry.
 */
package app.image.request;

import app.context.LogListener;

public class LoadRequest {
    protected int retries = 0;

    public LogListener listener = null;

    public LoadRequest(final LogListener callback) {
		this.listener = callback;
	}

	public void incrementRetry() {
        retries++;
    }

    public int getRetryCount() {
        return retries;
    }
}
