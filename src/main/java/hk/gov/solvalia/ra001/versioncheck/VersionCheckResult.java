package hk.gov.solvalia.ra001.versioncheck;

/**
 * Outcome of VersionCheck.check. Update results carry the market URL in data; not-tested carries
 * the warning page content.
 */
public class VersionCheckResult {
	
	public static final int VERSIONCHECK_PASS_CHECK= 0;			// pass check
	public static final int VERSIONCHECK_OS_UNKNOWN = 1;			// can't determine whether OS is supported or not
	public static final int VERSIONCHECK_OS_NOT_SUPPORTED = 2;		// current OS is not supported
	public static final int VERSIONCHECK_OS_NOT_TESTED = 3;			// current OS has not been tested
	public static final int VERSIONCHECK_MANDATORY_UPDATE = 4;		// current app is not support and a new app version is released
	public static final int VERSIONCHECK_OPTIONAL_UPDATE = 5;		// a new app version is released, but the current app version is still supported. 
	public static final int VERSIONCHECK_OTHER_APP = 6;             // another app is specific for this os. pls use another app.
	/**
	 * Negative so it stays apart from the 0..6 outcomes.
	 */
	public static final int VERSIONCHECK_REQUIRE_NETWORK = -255;	// required to be online to perform this check
	
	
	public int	resultCode= VERSIONCHECK_PASS_CHECK;
	public String data= null;
	
	
	
	@Override
	public String toString(){
		return "resultCode = "+resultCode+" | data = "+data;
	}
}
