/*
 * Single-method callback that receives an image loader, a URL and an untyped result.
 */
package hk.gov.solvalia.fileutils.cachedfile.interfaces;

import app.image.loader.BaseImageLoader;

public interface IQueuedDownloadCallback {

    void callback(BaseImageLoader cm, String url, Object result);
}
