/*
 * Contract for a host: fetch remote content given a last-modified value, report whether it is
 * active, and supply a logger and an audio file store.
 */
package hk.gov.solvalia.fileutils.cachedfile.interfaces;

import storage.AudioFileStore;
import http.Logger;
import hk.gov.solvalia.httputils.Response;

public interface IFileUtilsParentActivity {

    Response getExternalContent(final String url, String lastModified);

    boolean isActive();

    Logger getLogger();

    AudioFileStore getFileUtils();
}
