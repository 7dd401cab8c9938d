/*
 * Package-private strings for the version check: locale tags, the JSON field names that
 * OsAppVersionInfo looks up in the version document, a platform key and the log tag.
 */
package hk.gov.solvalia.ra001.versioncheck;

class Constants {
    static final String LOC_ZH = "zh-HK";
    static final String LOC_ZH_CN = "zh-CN";
    static final String JSON_LATEST_APP_VER = "latestappver";
    static final String JSON_APP = "app";
    static final String JSON_WILDCARD = "*";
    static final String JSON_APP_MIN_SUPPORT_VER = "minsupportappver";
    static final String JSON_PLATFORM = "android";
    static final String JSON_APP_MARKET_URL = "appurl";
    static final String JSON_SUPPORTED_OS = "supportos";
    static final String JSON_NEW_OS_WARN = "newOsWarning";
    static final String LOG_TAG = "versioncheck";
}
