package app.context;

import app.image.loader.BaseImageLoader;

public interface LogListener {
    /**
     * Receives a message and a value, along with the loader they concern.
     */
    void log(BaseImageLoader loader, String message, Object value);
}
