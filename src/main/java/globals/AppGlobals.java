package globals;

import android.util.Log;

import hk.gov.solvalia.gas.core.constants.ConfigConstants;
import hk.gov.solvalia.gas.core.constants.Constants;
import http.Logger;
import storage.AudioFileStore;

/**
 * Static fields initialise in textual order. logger must stay above fileUtils, or AudioFileStore
 * receives null.
 */
public class AppGlobals {
    public static final Logger logger = new Logger(Log.DEBUG,
            ConfigConstants.LOG_TAG);
    public static final AudioFileStore fileUtils = new AudioFileStore(logger,
            Constants.WRITE_TO_CACHE);
}
