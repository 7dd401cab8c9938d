package app.context;

import app.image.loader.BaseImageLoader;

public interface LogListener {
    /**
     * Receives the url whose image the loader has shown, with its result.
     */
    void log(BaseImageLoader loader, String url, Object result);
}
