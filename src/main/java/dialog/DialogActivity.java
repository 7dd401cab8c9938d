package dialog;

import app.context.AppContext;
import app.image.loader.BitmapCacheLoader;

/**
 * Activity contract that adds the shared dialog manager and image cache on top of the app context
 * contract.
 */
public interface DialogActivity extends AppContext {
    public DialogManager getDialogManager();
    public BitmapCacheLoader getImageCacheManager();
}
