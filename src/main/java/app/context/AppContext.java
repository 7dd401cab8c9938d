/*
 * Exposes an audio file store, a logger, an activity flag and external content fetched by path.
 */
package app.context;

import storage.AudioFileStore;
import http.HttpResponse;
import http.Logger;

public interface AppContext {
    AudioFileStore getFileUtils();

    boolean isActive();

    Logger getLogger();

    HttpResponse getExternalContent(String path, String name);
}
