package hk.gov.solvalia.gas.core.interfaces;

import hk.gov.solvalia.fileutils.cachedfile.interfaces.IFileUtilsParentActivity;
import hk.gov.solvalia.fileutils.cachedfile.manager.ImageCacheManager;

/**
 * Activity contract that adds the shared dialog manager and image cache on top of the file-utils
 * parent contract.
 */
public interface IGasActivity extends IFileUtilsParentActivity {
    public IDialogManager getDialogManager();
    public ImageCacheManager getImageCacheManager();
}
