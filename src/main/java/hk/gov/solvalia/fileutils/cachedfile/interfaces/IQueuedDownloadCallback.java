package hk.gov.solvalia.fileutils.cachedfile.interfaces;

import hk.gov.solvalia.fileutils.cachedfile.manager.CacheManager;

public interface IQueuedDownloadCallback {

    /**
     * Called from onPostExecute on the UI thread; result is the task's Boolean success flag.
     */
    void callback(CacheManager cm, String url, Object result);
}
