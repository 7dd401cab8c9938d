/*
 * Gathers string keys and numeric codes for JSON fields, stored account and settings entries,
 * account states, intents and key settings, so all callers use one spelling. All are compile-time
 * constants, which Java inlines into the classes that read them, so a changed value takes effect
 * in a caller only once that caller is recompiled. Some groups reuse the same text: JSON_APP_ID
 * and JSON_APP_REF are both "app-id", JSON_LANG and JSON_LOCALE are both "lang", KEY_ACC_TOKEN and
 * JSON_TOKEN are both "token", and KEY_PUBLIC and JSON_PUBLIC_KEY are both "public-key".
 */
package hk.gov.solvalia.ogcms.rm.mnot;

/**
 * Some common constants between various components
 *
 */
public class Constants {
    /**
     * The value differs from ConfigConstants.LOG_TAG, so log lines tagged from the two classes
     * appear under different tags.
     */
    public static final String LOG_TAG = "hk.gov.solvalia.ogcms.rm.mnot";
    
    public static final String SIGNATURE = "signature";  
    public static final String JSON_KEY = "key";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_SOURCE = "source";
    

    public static final String LANG_TC = "tc";
    public static final String LANG_SC = "sc";
    public static final String LANG_EN = "en";
    
    /**
     * Action name of the Android C2DM registration intent; the following constants hold the Google
     * services framework package name and the extra keys that such a request carries.
     */
    public static final String STR_INTENT_REG_C2DM = "com.google.android.c2dm.intent.REGISTER";
    public static final String STR_INTENT_GSF_PACKAGENAME = "com.google.android.gsf";
    public static final String STR_INTENT_EXTRA_SENDER = "sender";
    public static final String STR_INTENT_EXTRA_APP = "app";
    
    /**
     * The value is negative, so it can never equal an HTTP status code, all of which are positive.
     */
    public static final int    REST_REREGISTER_REQ = -100;
    
    public static final String KEY_QUERY_RESULT_STRING = "results";
    public static final String KEY_ACC_GCM_RETRIES = "gcmRetries";
    public static final String KEY_ACC_OS_VER = "osVer";
    public static final String KEY_ACC_STATUS = "status";
    public static final String KEY_ACC_DEV_ID = "devId";
    public static final String KEY_ACC_FCM_DEV_ID = "fcm_devId";
    public static final String KEY_ACC_APP_REF_ID = "appRefId";
    public static final String KEY_ACC_APP_VER = "appVer";
    public static final String KEY_ACC_LASTUPDATE = "lastUpdate";
    public static final String KEY_ACC_FIRSTLAUNCH = "firstLaunch";
    public static final String KEY_ACC_TOKEN = "token";
    public static final String KEY_ACC_SURVEY_VISIT_TIME = "surveyVisitTime";
    public static final String KEY_ACC_SURVEY_SERVER_TIME = "surveyServerTime";
    public static final String KEY_ACC_SURVEY_NEXT_TIME = "surveyNextTime";
    
    public static final String KEY_PUBLIC = "public-key";
    public static final String KEY_PRIVATE = "private-key";
    /**
     * Key size in bits for the RSA pair named by PKI_CRYPT_ALGO; with 2048 bits each SHA256withRSA
     * signature is 256 bytes long.
     */
    public static final int PKI_KEY_LEN = 2048;
    public static final String PKI_HASH_ALGO  = "SHA256";
    public static final String PKI_CRYPT_ALGO = "RSA";
    /**
     * Standard Java signature algorithm name, matching the combination of PKI_HASH_ALGO and
     * PKI_CRYPT_ALGO.
     */
    public static final String PKI_SIGN_ALGO  = "SHA256withRSA";
    
    // Status value for JSON Back end
    public static final String STATUS_TRUE = "T";
    public static final String STATUS_FALSE = "F";
    
    // For local Account Status
    public static final String ACC_STATUS_REGISTERED = "R";
    /**
     * The codes are whole strings of one to three letters, such as "W" and "TUF", so a check must
     * compare the full text rather than a first character.
     */
    public static final String ACC_STATUS_WAIT_FOR_TOKEN = "W";
    public static final String ACC_STATUS_TOKEN_UPDATE_FAILED = "TUF";
    public static final String ACC_STATUS_UNREG = "U";
    public static final String ACC_STATUS_DISABLED = "D";
    public static final String ACC_STATUS_NOTIFY_DRS = "DRS";
    
    public static final String JSON_APP_ID = "app-id";
    /**
     * This holds the same value as JSON_APP_ID, so both names refer to a single JSON field.
     */
    public static final String JSON_APP_REF = "app-id";
    

    /** Request / Respond JSON items **/
    public static final String JSON_MSGS = "messages";
    public static final String JSON_MSG_START = "start";
    public static final String JSON_TYPE = "type";
    public static final String JSON_SUBJECT = "subject";
    public static final String JSON_MESSAGE = "message";
    public static final String JSON_TIMESTAMP = "timestamp";
    public static final String JSON_LANG = "lang";
    
    public static final String JSON_ID = "id";
    public static final String JSON_CUSTOM = "custom";
    public static final String JSON_NAME = "name";
    public static final String JSON_DESC = "description";
    public static final String JSON_VALUE = "value";
        
    
    /** Message List **/
    public static final String JSON_LATEST = "latest";
     
    public static final String KEY_CFG_ANDROID_CAT = "setting_android_cat";
    public static final String KEY_CFG_COLLECT_STAT = "setting_collect_stat";
    public static final String KEY_CFG_FONT_SIZE = "setting_font_size";
    public static final String KEY_CFG_SURVEY = "survey_list";
    /**
     * Three-valued setting: -1 marks that neither answer is stored, while 0 and 1 are the two
     * explicit choices, so an unset value stays distinguishable from a refusal.
     */
    public static final int    COLLECT_STAT_UNKNOWN = -1;
    public static final int    COLLECT_STAT_DISAGREE = 0;
    public static final int    COLLECT_STAT_AGREE = 1;
    
    // For GAS App to store own config
    public static final String KEY_CFG_LANG= "setting_lang";
    public static final String SHARED_PREF_TAG = "GAS-SP-CFG";
    
    public static final String JSON_TOKEN = "token";
    public static final String JSON_CAT = "categories";
    public static final String JSON_SUBCAT = "subcategories";
    public static final String JSON_CAT_PARENT = "parent";
    public static final String JSON_OS = "os-version";
    public static final String JSON_PUBLIC_KEY = "public-key";
    public static final String JSON_MODEL = "model";
    public static final String JSON_CODE = "code";
    public static final String JSON_MUTE_NOTI = "mute";
    public static final String JSON_MUTE_NOTI_DAILY = "daily-mute";
    public static final String JSON_BADGE = "badge";
    
    /**
     * This holds the same value as JSON_LANG, so both names read and write one JSON field.
     */
    public static final String JSON_LOCALE = "lang";

    public static final String JSON_DEVICE_ID = "device-id";
    public static final String JSON_DEVICE_ID_RANGE = "device-id-range";
    
    public static final int BC_WARNING_TOKEN_ID = 8003;
    
    /**
     * HTTP treats header names case-insensitively, so a response may carry this name in any letter
     * case.
     */
    public static final String HEADER_REACTIVATED = "X-MNOT-Reactivated";

    
    /**
     * This value sits one below BC_WARNING_TOKEN_ID (8003), and the two are separate codes.
     */
    public static final int BC_WARNING_TIME_ID = 8002;
}
