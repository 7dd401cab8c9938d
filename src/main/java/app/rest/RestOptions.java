package app.rest;

import hk.gov.solvalia.ogcms.rm.mnot.ConfigConstants;
import http.HttpHelper;

public final class RestOptions {

    /**
     * Options of the push server's REST calls. HttpHelper binds no private trust store, so only
     * the host-name policy is carried.
     */
    public static class RetryOptions extends HttpHelper.RequestOptions {
    	public RetryOptions() {
    		trustAll = ConfigConstants.FEATURE_SERVER_CERT_ALLHOSTNAME;
    	}
    }

}
