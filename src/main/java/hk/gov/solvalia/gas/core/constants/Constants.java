/*
 * Central table of fixed strings and numbers: preference and intent keys, language codes, REST
 * path templates with bracketed tokens, date patterns, the RSA settings read by KeyPairCrypto,
 * millisecond intervals, page and status codes, account keys, JSON field names, and broadcast keys
 * and ids. Nothing here runs; other classes read these fields. The primitive and String fields are
 * constant expressions inlined at compile time, so an edit reaches only recompiled callers.
 */
package hk.gov.solvalia.gas.core.constants;

public class Constants {
    public static final boolean REGISTER_ON_SPLASH = false;
    public static final String SHARED_PREF_TAG = "GAS-SP-CFG";
    public static final String INTENT_TARGET_HEADER = "target_header";
    public static final String INTENT_TARGET_DATA = "target_data";
    public static final String INTENT_TARGET_CDES = "target_cdes";
    public static final String EXTRA_STATE_BUNDLE = "hk.gov.solvalia.gas.extra.state_bundle";
    public static final String INTENT_CHILD_INSTANCE_STATE = "child_instance_state";
    /**
     * Flags stored as one-letter strings rather than booleans. They are compared as text, so "t"
     * or "true" matches neither.
     */
    public static final String STATUS_TRUE = "T";
    public static final String STATUS_FALSE = "F";
    /**
     * The LANG_ values are short lowercase codes, not locale tags; LOC_ZH and LOC_ZH_CN hold the
     * hyphenated tags, so the two sets are not interchangeable.
     */
    public static final String LANG_EN = "en";
    public static final String LANG_TC = "tc";
    public static final String LANG_SC = "sc";
    public static final String LOC_TAG = "<LANG>";
    public static final String LOC_ZH = "zh-HK";
    public static final String LOC_ZH_CN = "zh-CN";
    public static final String DOCS_DIR = "/docs/common/";
    public static final String IMG_ICON_PATH = "images/";
    public static final String SETTING_URL = "/json/settings.json";
    public static final int REG_INTERVAL = 55 * 1000; /* mseconds */
    public static final int REG_INTERVAL_TIMER_EXTRA = 5 * 1000; /* mseconds */
    /**
     * Gives 14 digits with a 24-hour HH. MM is the month and mm the minute. For example, 21:05:07
     * ends the string with 210507.
     */
    public static final String API_DATE_FORMAT = "yyyyMMddHHmmss";
    /**
     * This and MILISECS_BETWEEN_PURGE are multiplied in int and then widened. 7*24*60*60*1000 =
     * 604,800,000 fits under 2,147,483,647. A longer span written this way would overflow unless
     * one factor were a long literal.
     */
    public static final long MILLISECS_BETWEEN_QUERY = 2 * 60 * 60 * 1000; /*
                                                                            * 2 hours
                                                                            */
    public static final long MILISECS_BETWEEN_PURGE = 7 * 24 * 60 * 60 * 1000; /*
                                                                                * 7 days
                                                                                */

    public static final String APP_LIST_URL = "/ogcga/api/apps_list/style/[%STYLE%]/type/[%TYPE%]/device_id/[%DEVICE_ID%]/lang/[%LANG%]/";
    /**
     * The templates begin with "/" so they can follow a host base. A value placed in
     * APP_SEARCH_URL lands in the query string, so characters such as & or spaces need URL
     * encoding to keep the other parameters intact.
     */
    public static final String APP_VIEW_URL = "/ogcga/api/apps_view/style/[%STYLE%]/apps_id/[%APP_ID%]/lang/[%LANG%]/";
    public static final String APP_SEARCH_URL = "/ogcga/api/search/style/[%STYLE%]/?keyword=[%KEYWORD%]&device_id=[%DEVICE_ID%]&lang=[%LANG%]/";
    public static final String ANDROID_CAT = "GAS0002";
    /**
     * T, the dot and Z are quoted literals, so Z is printed as a letter and no zone conversion
     * happens. The output is 20 characters: 8 for the date, 6 for the time, 3 for the
     * milliseconds, plus the three literals.
     */
    public static final String ISO_8601_DATE_FORMAT = "yyyyMMdd'T'HHmmss'.'SSS'Z'";
    /**
     * EEE and MMM print day and month names in the formatter's locale, so English names need an
     * English Locale. The pattern ends in a space and has no zone field.
     */
    public static final String PATTERN_RFC1123_NO_TIMEZONE = "EEE, dd MMM yyyy HH:mm:ss ";
    public static final String KEY_CFG_LANG = "setting_lang";
    public static final String KEY_CFG_FONT_SIZE = "setting_font_size";
    public static final String KEY_CFG_SURVEY = "survey_list";
    public static final String KEY_CFG_COLLECT_STAT = "setting_collect_stat";
    public static final String KEY_CFG_ANDROID_CAT = "setting_android_cat";
    /**
     * KeyPairCrypto.bytesToKey compares keyType against these two exact strings.
     */
    public static final String KEY_PUBLIC = "public-key";
    public static final String KEY_PRIVATE = "private-key";
    /**
     * KeyPairCrypto.genKeyPair uses this length, so each modulus and each signature from sign is
     * 2048 / 8 = 256 bytes.
     */
    public static final int PKI_KEY_LEN = 2048; /*
                                                 * Key length (bit) for generating PKI key pair
                                                 */
    public static final String PKI_SIGN_ALGO = "SHA256withRSA";
    /**
     * The same name drives KeyPairGenerator and KeyFactory, and it must match the RSA key type
     * PKI_SIGN_ALGO expects.
     */
    public static final String PKI_CRYPT_ALGO = "RSA";
    public static final String PKI_HASH_ALGO = "SHA256";
    public static final int SPLASH_DISPLAY_TIME = 1 * 1000; /* seconds (*1000 will turn to ms) */
    public static final String INITIAL_VALUE = "0";
    /* REST GET tags */
    public static final String TAG_KEY_STYLE = "[%STYLE%]";
    public static final String TAG_KEY_TYPE = "[%TYPE%]";
    public static final String TAG_KEY_DEVICE_ID = "[%DEVICE_ID%]";
    public static final String TAG_KEY_LANG = "[%LANG%]";
    public static final String TAG_KEY_APP_ID = "[%APP_ID%]";
    public static final String TAG_KEY_KEYWORD = "[%KEYWORD%]";

    /**
     * Fixed four digits, so 22:30 becomes "2230". Because the width is fixed, comparing two such
     * strings orders them like times of day.
     */
    public static final String MUTE_TIME_FORMAT = "HHmm";
    public static final int PAGE_IND_LIST = 0;
    public static final int PAGE_IND_NEW = 1;
    public static final int PAGE_IND_RECOMMEND = 2;
    public static final int PAGE_IND_SEARCH_KEYWORD = 3;
    public static final int PAGE_IND_SEARCH_DEPARTMENT = 4;
    public static final int PAGE_IND_SEARCH_CATEGORY = 5;
    public static final int SOCKET_TIMEOUT_MILLIS = 25000;
    public static final int CONNECTION_TIMEOUT_MILLIS = 15000;
    public static final int IMAGE_OVERQUEUE_SLEEP_TIME = 1000; /*
                                                                * ms
                                                                */
    public static final int MAX_IMAGE_RETRY = 5;
    /**
     * A tri-state value; the negative unknown differs from both recorded answers.
     */
    public static final int COLLECT_STAT_UNKNOWN = -1;
    public static final int COLLECT_STAT_DISAGREE = 0;
    public static final int COLLECT_STAT_AGREE = 1;
    public static final int ACT_RESULT_SETTINGS = 1;
    public static final int ACT_RESULT_SPLASH = 4;
    public static final int MAX_BACKOFF_GIVE_UP = 10;
    public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000; /*
                                                                       * 1 day
                                                                       */
    private static final long MILLISECS_TIMEZONE = 8 * 60 * 60 * 1000; /*
                                                                        * 8 hours
                                                                        */
    public static final long SERVER_DISCREPANCY_INTERVAL = 15 * 60 * 1000; /* 15 mins */

    /**
     * Compare these with equals: "D" and "DRS" share a first letter, so a first-character check
     * would confuse them.
     */
    public static final String ACC_STATUS_UNREG = "U";
    public static final String ACC_STATUS_DISABLED = "D";
    public static final String ACC_STATUS_WAIT_FOR_TOKEN = "W";
    public static final String ACC_STATUS_REGISTERED = "R";
    public static final String ACC_STATUS_TOKEN_UPDATE_FAILED = "TUF";
    public static final String ACC_STATUS_NOTIFY_DRS = "DRS";
    public static final String KEY_ACC_APP_REF_ID = "appRefId";
    public static final String KEY_ACC_DEV_ID = "devId";
    public static final String KEY_ACC_FCM_DEV_ID = "fcm_devId";
    public static final String KEY_ACC_STATUS = "status";
    public static final String KEY_ACC_QUERY_TS = "queryTs";
    public static final String KEY_ACC_APP_VER = "appVer";
    public static final String KEY_ACC_OS_VER = "osVer";
    public static final String KEY_ACC_TOKEN = "token";
    public static final String KEY_ACC_FIRSTLAUNCH = "firstLaunch";
    public static final String KEY_ACC_LASTUPDATE = "lastUpdate";
    public static final String KEY_ACC_SURVEY_SERVER_TIME = "surveyServerTime";
    public static final String KEY_ACC_SURVEY_VISIT_TIME = "surveyVisitTime";
    public static final String KEY_ACC_SURVEY_NEXT_TIME = "surveyNextTime";
    public static final String KEY_ACC_GCM_RETRIES = "gcmRetries";

    /**
     * A constant's name can differ from the field name it holds: JSON_LOCALE is "lang" and
     * JSON_APP_REF is "app-id". JSON_MESSAGE is singular while JSON_MSG is plural.
     */
    public static final String JSON_TYPE = "type";
    public static final String JSON_ID = "id";
    public static final String JSON_VER = "ver";
    public static final String JSON_TIMESTAMP = "timestamp";
    public static final String JSON_LOCALE = "lang";
    public static final String JSON_DEVICE_ID = "device-id";
    public static final String JSON_OS = "os-version";
    public static final String JSON_SOURCES = "sources";
    public static final String JSON_DEVICE_ID_RANGE = "device-id-range";
    public static final String JSON_APP_REF = "app-id";
    public static final String JSON_LATEST = "latest";
    public static final String JSON_MODEL = "model";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_MUTE_NOTI = "mute";
    public static final String JSON_MUTE_NOTI_DAILY = "daily-mute";
    public static final String JSON_CATEGORY_HASH = "category-hash";
    public static final String JSON_TRASH = "trash_message_id";
    public static final String JSON_MESSAGE = "message";
    public static final String JSON_MSG = "messages";
    public static final String JSON_NAME = "name";
    public static final String JSON_DESC = "description";
    public static final String JSON_CODE = "code";
    public static final String JSON_VALUE = "value";
    public static final String JSON_CAT = "categories";
    public static final String JSON_CAT_PARENT = "parent";
    public static final String JSON_CUSTOM_DATA = "custom";
    public static final String JSON_CUSTOM_CRITERIA = "criteria";
    public static final String JSON_FILTER_KEYWORDS = "keywords";
    public static final String JSON_FILTER_START_DATE = "startDate";
    public static final String JSON_FILTER_END_DATE = "endDate";
    public static final String JSON_FILTER_IS_PRIVATE = "isPrivate";

    /**
     * BC_MSG holds the same text as JSON_MESSAGE, and BC_MSG_CUSTOM the same as JSON_CUSTOM_DATA,
     * so those keys cannot be told apart by value.
     */
    public static final String BC_MESSAGE_GROUP = "BC_MSG";
    public static final String BC_WARN_GROUP_SYSTEM = "BC_WARN";
    public static final String BC_MSG = "message";
    public static final String BC_MSG_CUSTOM = "custom";
    public static final String BC_MSG_SUBJECT = "subject";
    public static final String BC_CMD = "command";
    public static final String BC_CMD_RESTART = "restart";
    public static final String BC_CMD_REG = "register";
    public static final String BC_SOURCE = "BC_SOURCE";
    public static final String BC_SOURCE_TOKEN_OUTSYNC = "OUTSYNC";
    public static final String BC_ERROR = "error";
    /**
     * The five ids are distinct, with BC_UEH_ID set apart at 8100.
     */
    public static final int BC_NOTI_ID = 8001;
    public static final int BC_WARNING_TIME_ID = 8002;
    public static final int BC_WARNING_TOKEN_ID = 8003;
    public static final int BC_RESTART_ID = 8004;
    public static final int BC_UEH_ID = 8100;

    public static final boolean WRITE_TO_CACHE = true;

}
