package hk.gov.solvalia.ogcms.rm.mnot;

import hk.gov.solvalia.fileutils.utils.FileUtils;
import hk.gov.solvalia.httputils.HttpUtils;
import hk.gov.solvalia.httputils.Logger;
import hk.gov.solvalia.ogcms.rm.R;

public final class ObjectConstants {
    public static final Logger logger = new Logger(4, ConfigConstants.LOG_TAG);
    
    public static final FileUtils fileUtils = new FileUtils(ObjectConstants.logger, true);
    
    
    static class DefaultConnectionParams extends HttpUtils.ConnectionParams {
    	public DefaultConnectionParams() {
    		keystoreResId = R.raw.certstore;
    		keystorePassword = "<KEYSTORE_PASSWORD>";
    		allowAllHost = ConfigConstants.FEATURE_SERVER_CERT_ALLHOSTNAME;
    	}
    }
    
    public static final HttpUtils.ConnectionParams connectionParams = new DefaultConnectionParams(); 

}
