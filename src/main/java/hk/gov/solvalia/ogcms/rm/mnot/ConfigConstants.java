/*
 * Holds the app's identity and feature switches; APP_REF_ID is built by appending "001" to APP_ID,
 * giving "GAS0001".
 */
package hk.gov.solvalia.ogcms.rm.mnot;

public class ConfigConstants {
    public static final String APP_ID        = "GAS0";
    public static final String APP_REF_ID    = APP_ID + "001";
    
    public static final String LOG_TAG = "hk.gov.solvalia.govhkapps";
    public static final boolean FEATURE_SERVER_CERT_ALLHOSTNAME = true;
    public static final boolean FEATURE_LOG_DEBUG               = false;
	

}
