/*
 * Fixed build settings: feature switches, a retry interval, host bases, test window strings, app
 * identifiers and push-channel codes. TEST_DEVICES is a String array of digit strings. Because its
 * initializer is not a constant expression, it isn't inlined into callers, and final fixes only
 * the array reference, so its elements can still be reassigned at runtime.
 */
package hk.gov.solvalia.gas.core.constants;

public class ConfigConstants {
    /**
     * These booleans are constant expressions, so javac copies their values into every class that
     * reads them. A changed flag takes effect only after those classes are recompiled.
     */
    public static final boolean FEATURE_SERVER_CERT_ALLHOSTNAME = true;
    public static final boolean FEATURE_LOG_DEBUG = true;
    public static final boolean FEATURE_DISPLAY_SPLASH = true;
    public static final boolean FEATURE_ENFORCE_CLIENT_CFG = true;
    public static final boolean FEATURE_UNCAUGHT_EXCEPTION_NOTIFY_STATUS = true;
    /**
     * Of the three test switches, only FEATURE_TEST_CYCLE is on.
     */
    public static final boolean FEATURE_TEST_DATE = false;
    public static final boolean FEATURE_TEST_IMEI = false;
    public static final boolean FEATURE_TEST_CYCLE = true;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms. The product is evaluated in int and then widened to long.
     * It equals Constants.MILLISECS_BETWEEN_QUERY.
     */
    public static final long MILLISECS_PER_REST_QUERY_RETRY = 2 * 60 * 60 * 1000; /*
                                                                                   * 2 hours
                                                                                   */
    public static final String[] TEST_DEVICES = { "000000000000000",
            "351554052633303", "358534040190502", "352961045183941",
            "359616042754929", "353509030254539", "354043049978770",
            "358506046305623", "358508041202649", "359575043131372",
            "357246052572029", "355762053165599", "355694060494821",
            "352212045740953", "354316031311378", "357841034145124",
            "354316031292164", "358022051035311", "359118041150563",
            "359616043230390", "353845050703900", "860955020132654",
            "355052051503813", "354805060065160", "357841035664735",
            "355921042586659", "353918059126421", "358240057907388",
            "351710055371750", "358080053233607", "351710051334851",
            "354717048707203", "359616042899229", "357302040841529",
            "352274018701990", "354717048707203", "867759003023721",
            "354077055758098", "353346052438090", "351737051089557",
            "353845054240057", "353328053618938", "353818053847768",
            "352228050166751", "353845052587350", "356845059432953",
            "355673064562460", "356096058823335", "353627055220365",
            "353845054658928", "351710051153749", "354717042542929",
            "352212045100620", "354795045383392", "359616040847923",
            "351522052861760", "351565054030645", "351554051535806",
            "351554051331925", "352264050723986", "359828042661430",
            "359829042661438", "012703000095302", "358552041093970",
            "354043047539129", "353771050946879", "351554051422948",
            "355310048930006", "355921042586857", "358537041883868",
            "358848043513563", "359651046810831", "358150049971014",
            "359871042373143", "358343041108319", "359372048387492",
            "359419031201246", "357302041521427", "012682006563853",
            "353721052436544", "358022051045062", "012682006563853",
            "353346059097626", "359828042634320", "352166054542991",
            "352166054526598", "352167052137537", "356216044498584",
            "354957033041297", "351795055667398", "354957030403037",
            "351554051420587", "352678028960760", "352678028960778",
            "353721058659677", "355430048264402", "359651046820632",
            "359365004717819", "359836040013132", "358150042697541" };
    /**
     * Both host strings end without a slash, while APP_VER_JSON_URL and the path templates in
     * Constants begin with one, so joining a host and a path by concatenation gives exactly one
     * slash.
     */
    public static final String STATIC_HOST = "https://ogcga.one.gov.hk";
    public static final String MSG_HOST = "https://mnot.one.gov.hk";


    public static final String START_TEST_STR = "201204170000000";
    public static final String END_TEST_STR = "20160401000000";

    public static final String LOG_TAG = "hk.gov.solvalia.govhkapps";
    /**
     * APP_ID is a prefix of both APP_REF_ID and Constants.ANDROID_CAT, so a startsWith test
     * against APP_ID matches either of them.
     */
    public static final String APP_ID = "GAS0";
    public static final String APP_REF_ID = "GAS0001";
    public static final String APP_VER_JSON_URL = "/version/android.json";

    public static final String GOOGLE_ANALYTICS_TRACKER = "YOUR_GA_TRACKER_ID";

    public static final String SENDER_EMAIL = "YOUR_SENDER_ID";
    /**
     * Single lowercase letters. equals is case-sensitive, so "G" or "F" would match neither code.
     */
    public static final String C2DM_TYPE = "g"; /* Google */
    public static final String FireBase_TYPE = "f"; /* Firebase */
}
