package hk.gov.solvalia.gas.ui.constants;

/**
 * Activity constants for defining the request codes for activity launch and other arbitrary values
 */
public class ActivityConstants
{
    // request codes
    public static final int ACTIVITY_REQUEST_CODE = 2000;

    // instance state constants
    public static final String STATE_APP_INFO              = "STATE_APP_INFO";
    /**
     * Instance state keys: each value must stay distinct, or two saved values would overwrite each
     * other.
     */
    public static final String STATE_STATIC_DATA           = "STATE_STATIC_DATA";
    public static final String STATE_START_ACTIVITY        = "STATE_START_ACTIVITY";
    public static final String STATE_DISPLAY_TUTORIAL      = "STATE_DISPLAY_TUTORIAL";
}
