package hk.gov.solvalia.gas.core.constants;

import android.util.Log;

import hk.gov.solvalia.fileutils.utils.FileUtils;
import hk.gov.solvalia.httputils.Logger;

/**
 * Static fields initialise in textual order. logger must stay above fileUtils, or FileUtils
 * receives null.
 */
public class ObjectConstants {
    public static final Logger logger = new Logger(Log.DEBUG,
            ConfigConstants.LOG_TAG);
    public static final FileUtils fileUtils = new FileUtils(logger,
            Constants.WRITE_TO_CACHE);
}
