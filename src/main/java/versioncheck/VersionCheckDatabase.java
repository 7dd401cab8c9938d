/*
 * Stores the downloaded version-check data in one SQLite table of text rows (tag, key, value),
 * with tag and key together forming the primary key. The tag names the kind of entry. The key
 * holds an SDK level, the wildcard, a version|language pair, a repeat of the tag for single-value
 * entries, or null. saveAppVersionInfo rebuilds the whole table from an AppVersionInfo while
 * carrying over the last check timestamp and result code. The query methods read back OS support,
 * URLs and version comparisons for the current Build.VERSION.SDK_INT. getInstance hands out one
 * shared instance, whose writable database is opened in the constructor.
 */
package versioncheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import app.context.AppContext;

public class VersionCheckDatabase extends SQLiteOpenHelper {
	
	static final int DATABASE_VERSION = 1;
	
	static final String DATABASE_NAME = "versioncheck";
	
	static final String TABLE_VERSION_CHECK = "versioncheck";
	
	static final String KEY_tag = "tag";
	static final String KEY_key = "key";
	static final String KEY_value = "value";
	
	static final String TAG_sourceString = "sourceString";
	static final String TAG_supportOs = "supportos";
	static final String TAG_maxTestedOs = "maxOs";
	static final String TAG_minTestedOs = "minOs";
	static final String TAG_latestAppVer = "latestappver";
	static final String TAG_minSupportAppVer = "minsupportappver";
	static final String TAG_appUrl = "appurl";
	static final String TAG_newOsWarning = "newOsWarning";
	static final String TAG_osAppCode = "osAppCode";
	static final String TAG_osAppTs = "osAppTs";
	static final String TAG_osDownloadTs = "osDownloadTs";
	
	static final String TAG_appName = "app";
	
	/**
	 * Joins a version key and a language into one row key, for example 28|en.
	 */
	static final String CONN_STRING = "|";
	
	/**
	 * Row key that matches any SDK level, consulted when no exact row exists.
	 */
	static final String WILDCARD = "*";
	
    private static VersionCheckDatabase instance;

    private SQLiteDatabase database = null;
    
    /**
     * Column order used by every query() call in this class.
     */
    private final String[] columns = new String[] {
		KEY_tag, KEY_key, KEY_value
	};
    
    private VersionCheckDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here triggers onCreate on first use, so the table exists before any
        // query.
        database = getWritableDatabase();
    }
    
    /**
     * Instantiate the application's database once.
     *
     * @param context from which to obtain the application Context.
     *
     * @return the application Database
     */
    synchronized static VersionCheckDatabase getInstance(Context context) {
        // Also replaces a cached instance whose database handle has been closed, so that callers
        // get an open one.
        if (instance == null || (instance.database != null && !instance.database.isOpen())) {
            //Ensure that we use the application context in order to avoid
            //leaking Activity or Service Contexts.
            instance = new VersionCheckDatabase(context.getApplicationContext());
        }

        return instance;
    }
    
    /**
     * Single-value rows use the tag as both tag and key. Returns -1 when the row is missing, empty
     * or not an integer, and saveAppVersionInfo then carries nothing over.
     */
    int getOsAppCode() {
		int osAppCode = -1;
		String code = null;
		Cursor cursor = database.query(TABLE_VERSION_CHECK, 
			columns, KEY_tag + " = ? and " + KEY_key + " = ?", new String[] {TAG_osAppCode, TAG_osAppCode}, null, null, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				code = cursor.getString(idx);
			}
			cursor.close();
		}
		
		if (!TextUtils.isEmpty(code)) {
			try {
				osAppCode = Integer.valueOf(code);
			} catch (NumberFormatException e) {
			}
		}
		return osAppCode;
	}
	
	/**
	 * Returns 0 when the value is unset or unparsable, which makes isUpdateDue report a check as
	 * due.
	 */
	long getOsAppTs() {
		String ts = null;
		long osAppTs = 0;
		Cursor cursor = database.query(TABLE_VERSION_CHECK, 
			columns, KEY_tag + " = ? and " + KEY_key + " = ?", new String[] {TAG_osAppTs, TAG_osAppTs}, null, null, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				ts = cursor.getString(idx);
			}
			cursor.close();
		}
		
		if (!TextUtils.isEmpty(ts)) {
			try {
				osAppTs = Long.valueOf(ts);
			} catch (NumberFormatException e) {
			}
		}
		return osAppTs;
	}
	
	/**
	 * Uses the same lookup for the download time. A missing value reads as 0, which makes
	 * clearIfExpired clear the table.
	 */
	long getOsDownloadTs() {
		String ts = null;
		long osDownloadTs = 0;
		Cursor cursor = database.query(TABLE_VERSION_CHECK, 
			columns, KEY_tag + " = ? and " + KEY_key + " = ?", new String[] {TAG_osDownloadTs, TAG_osDownloadTs}, null, null, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				ts = cursor.getString(idx);
			}
			cursor.close();
		}
		
		if (!TextUtils.isEmpty(ts)) {
			try {
				osDownloadTs = Long.valueOf(ts);
			} catch (NumberFormatException e) {
			}
		}
		return osDownloadTs;
	}
	
	
	
	/**
	 * Closes the database handle when this object is collected. The null check keeps the handle
	 * from being closed twice.
	 */
	protected void finalize() throws Throwable
    {
		if (null != database) {
			database.close();
			database = null;
		}
		
		super.finalize();
    }
    
    /**
     * Looks up the app URL for this device's SDK level. When anyVer is set and no exact row
     * exists, it falls back to the wildcard row. OsVersionChecker passes false when the OS has no
     * support entry, so only an SDK-specific URL counts there.
     */
    String getAppUrl(boolean anyVer) {
		String url = null;
		// The values are placed in the SQL text inside double quotes, which SQLite reads as string
		// literals here. The SDK level is therefore matched as text, for example "28".
		String sql = String.format(
			"select %s from %s where %s = \"%s\" and %s = \"%d\"", 
			KEY_value, TABLE_VERSION_CHECK,  KEY_tag, TAG_appUrl, KEY_key, Build.VERSION.SDK_INT);
		Cursor cursor = database.rawQuery(sql, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				url = cursor.getString(idx);
			}
			cursor.close();
		}
		
		if (null == url && anyVer) {
			sql = String.format(
				"select %s from %s where %s = \"%s\" and %s = \"%s\"", 
				KEY_value, TABLE_VERSION_CHECK,  KEY_tag, TAG_appUrl, KEY_key, WILDCARD);
			cursor = database.rawQuery(sql, null);
			
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex(KEY_value);
					url = cursor.getString(idx);
				}
				cursor.close();
			}
		}
		
		return url;
	}
	
	/**
	 * Maps the server language to a warning language, defaulting to en. It then looks up SDK|lang
	 * and falls back to *|lang. For example, zh_CN on SDK 28 first tries 28|zh-CN. Any other
	 * language, such as fr, is looked up as en.
	 */
	String getNewOsWarningUrl(AppContext container, String currentLang) {
		container.getLogger().debug(VersionCheckDatabase.class, "getNewOsWarningUrl: currentLang = " + currentLang);
		String url = null;
		String sql;
		Cursor cursor;
		String lang = "en";
		if (Locale.SIMPLIFIED_CHINESE.toString().equals(currentLang)) {
			lang = "zh-CN";
		} else if (Locale.TRADITIONAL_CHINESE.toString().equals(currentLang)) {
			lang = "zh-HK";
		} else if (Locale.ENGLISH.toString().equals(currentLang)) {
			lang = "en";
		}
		lang = lang.replace("_", "-");
		
		String key = Build.VERSION.SDK_INT + CONN_STRING + lang;
		container.getLogger().debug(VersionCheckDatabase.class, "getNewOsWarningUrl: key = " + key);
		sql = String.format(
			"select %s from %s where %s = \"%s\" and %s = \"%s\"", 
			KEY_value, TABLE_VERSION_CHECK,  KEY_tag, TAG_newOsWarning, KEY_key, key);
		cursor = database.rawQuery(sql, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				url = cursor.getString(idx);
			}
			cursor.close();
		}
		
		if (null == url) {
			key = WILDCARD + CONN_STRING + lang;
			sql = String.format(
				"select %s from %s where %s = \"%s\" and %s = \"%s\"", 
				KEY_value, TABLE_VERSION_CHECK,  KEY_tag, TAG_newOsWarning, KEY_key, key);
			cursor = database.rawQuery(sql, null);
			
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex(KEY_value);
					url = cursor.getString(idx);
				}
				cursor.close();
			}
		}
		
		return url;
	}
	
	/**
	 * Reads only the first minSupportAppVer row. With no row or an empty value the app counts as
	 * supported. Otherwise the app is supported unless it compares below the minimum. For example,
	 * app 2.1 against minimum 2.1.3 compares as -1 and returns false.
	 */
	boolean isAppVersionSupported(AppContext container, String appVer) {
		String min = null;
		boolean supported = true;
		Cursor cursor = database.query(TABLE_VERSION_CHECK, 
			columns, KEY_tag + " = ?", new String[] {TAG_minSupportAppVer}, null, null, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				min = cursor.getString(idx);
				if (null != min && min.length() > 0) {
					VersionNumber v = new VersionNumber();
					v.parse(appVer);
					if (v.compareTo(min) < 0) {
						supported = false;
					}
				}
			}
			cursor.close();
		}
		container.getLogger().debug(VersionCheckDatabase.class, "isAppVersionSupported: min = " + min + " " + appVer);
		return supported;
	}
	
	/**
	 * True only when the stored latest version compares above appVer. For example, latest 3.0
	 * against app 2.9.9 gives true. An equal version or a missing row gives false.
	 */
	boolean isNewAppVersionAvailable(AppContext container, String appVer) {
		String max = null;
		boolean result = false;
		Cursor cursor = database.query(TABLE_VERSION_CHECK, 
			columns, KEY_tag + " = ?", new String[] {TAG_latestAppVer}, null, null, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				max = cursor.getString(idx);
				if (null != max && max.length() > 0) {
					VersionNumber v = new VersionNumber();
					v.parse(max);
					if (v.compareTo(appVer) > 0) {
						result = true;
					}
				}
			}
			cursor.close();
		}
		container.getLogger().debug(VersionCheckDatabase.class, "isNewAppVersionAvailable: max = " + max + " " + appVer);
		return result;
	}
	
	/**
	 * Returns -1 when nothing has been downloaded, 0 when this SDK's supportos value is Y, and -2
	 * for any other non-empty value. Returns 1 when data exists but this SDK has no row or only an
	 * empty value. The wildcard key is not consulted here.
	 */
	int getOsSupport() {
		String supported;
		int os_support;
		
		String sql;
		Cursor cursor;
	
		if (!(null == getSourceString())) {
			os_support = 1;
			sql = String.format(
				"select %s from %s where %s = \"%s\" and %s = \"%d\"", 
				KEY_value, TABLE_VERSION_CHECK,  KEY_tag, TAG_supportOs, KEY_key, Build.VERSION.SDK_INT);
			cursor = database.rawQuery(sql, null);
			
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex(KEY_value);
					supported = cursor.getString(idx);
					if (null != supported && supported.length() > 0) {
						os_support = 0;
						if (!"Y".equals(supported)) {
							os_support = -2;
						}
					}
				}
				cursor.close();
			}
		} else {
			os_support = -1;
		}
		
		return os_support;
	}
	
	/**
	 * Deletes every row, including the timestamps and result code, so getOsSupport then reports
	 * -1.
	 */
	void clearVersionCheck()
	{
		database.delete(TABLE_VERSION_CHECK, null, null);
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because tag and key form the primary key, each CONFLICT_REPLACE insert overwrites the
		// value stored for the same pair. key may be null, as it is for the sourceString and
		// app-version rows.
		String CREATE_VC_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_VERSION_CHECK + " (" +
			KEY_tag + " TEXT NOT NULL, " +
			KEY_key + " TEXT, " +
			KEY_value + " TEXT NOT NULL, " +
			"Primary Key (tag,key));";
        db.execSQL(CREATE_VC_TABLE);
	}

	/**
	 * There is nothing to migrate while DATABASE_VERSION is 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Three-part dotted version; any part that is absent stays 0.
	 */
	class VersionNumber {
		public int patch = 0;
                public int minor = 0;
                public int major = 0;

		/**
		 * Parses the argument and compares it field by field, major first, returning -1, 0 or 1. A
		 * null or empty argument compares as 0.0.0.
		 */
		int compareTo(String version) {
			int result = 0;
			VersionNumber that = new VersionNumber();
			that.parse(version);
			if (major > that.major) {
				result = 1;
			} else if (major < that.major) {
				result = -1;
			} else {
				if (minor > that.minor) {
					result = 1;
				} else if (minor < that.minor) {
					result = -1;
				} else {
					if (patch > that.patch) {
						result = 1;
					} else if (patch < that.patch) {
						result = -1;
					}
				}
			}
			return result;
		}
		/**
		 * Parsing stops at the first part that is not numeric, keeping the earlier parts and
		 * leaving the rest at 0. For example, 2.x.5 gives 2.0.0. Parts after the third are
		 * ignored.
		 */
		void parse(String version) {
			if (version != null && version.length() > 0) {
				try {
					String[] comps = TextUtils.split(version, "\\.");
					if (comps.length >= 1) {
						major = Integer.parseInt(comps[0]);
					}
					if (comps.length >= 2) {
						minor = Integer.parseInt(comps[1]);
					}
					if (comps.length >= 3) {
						patch = Integer.parseInt(comps[2]);
					}
				} catch(NumberFormatException e) {
					;
				}
			}
		}
	}

	/**
	 * Returns the raw JSON of the last download, or null when none is stored. getOsSupport treats
	 * a non-null value as meaning data is available.
	 */
	String getSourceString() {
		String sourceString = null;
		Cursor cursor = database.query(TABLE_VERSION_CHECK, 
			columns, KEY_tag + " = ?", new String[] {TAG_sourceString}, null, null, null);
		
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(KEY_value);
				sourceString = cursor.getString(idx);
			}
			cursor.close();
		}
		
		return sourceString;
	}
	

	/**
	 * Replaces only the result-code row and leaves the other data untouched.
	 */
	void saveOsAppCode(int code) {
		ContentValues values = new ContentValues();
		values.put(KEY_tag, TAG_osAppCode);
		values.put(KEY_key, TAG_osAppCode);
		values.put(KEY_value, "" + code);
		database.insertWithOnConflict(TABLE_VERSION_CHECK, null, values, 
			SQLiteDatabase.CONFLICT_REPLACE);
	}

	void saveOsAppTs(long ts) {
		ContentValues values = new ContentValues();
		values.put(KEY_tag, TAG_osAppTs);
		values.put(KEY_key, TAG_osAppTs);
		values.put(KEY_value, "" + ts);
		database.insertWithOnConflict(TABLE_VERSION_CHECK, null, values, 
			SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Builds every row first, reading the old timestamp and code before the table is wiped. The
	 * check timestamp is kept only when it is positive, and the code only when it is not negative.
	 * The download time is always set to now.
	 */
	void saveAppVersionInfo(AppVersionInfo avInfo) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] {TAG_sourceString, null, avInfo.sourceString});
		String[] keys = (String[]) avInfo.supportedOs.keySet().toArray(new String[0]);
		for (String k : keys) {
			rows.add(new String[] {TAG_supportOs, k, (String) avInfo.supportedOs.get(k)});
		}
		rows.add(new String[] {TAG_latestAppVer, null, avInfo.latestAppVer});
		rows.add(new String[] {TAG_minSupportAppVer, null, avInfo.minSupportAppVer});
		
		keys = (String[]) avInfo.appUrls.keySet().toArray(new String[0]);
		for (String k : keys) {
			rows.add(new String[] {TAG_appUrl, k, (String) avInfo.appUrls.get(k)});
		}
		keys = (String[]) avInfo.newOsWarnings.keySet().toArray(new String[0]);
		for (String k : keys) {
			rows.add(new String[] {TAG_newOsWarning, k, (String) avInfo.newOsWarnings.get(k)});
		}
		rows.add(new String[] {TAG_maxTestedOs, null, "" + avInfo.maxTestedOs});
		rows.add(new String[] {TAG_minTestedOs, null, "" + avInfo.minTestedOs});
		
		long ts = getOsAppTs();
		if (ts > 0) {
			rows.add(new String[] {TAG_osAppTs, TAG_osAppTs, "" + ts});
		}
		int code = getOsAppCode();
		if (code >= 0) {
			rows.add(new String[] {TAG_osAppCode, TAG_osAppCode, "" + code});
		}
		ts = System.currentTimeMillis();
		rows.add(new String[] {TAG_osDownloadTs, TAG_osDownloadTs, "" + ts});

		// Wiping the table also drops entries absent from the new JSON, such as SDK levels that
		// are no longer listed.
		database.delete(TABLE_VERSION_CHECK, null, null);
		ContentValues values = new ContentValues();
		for (String[] row : rows) {
			// The single ContentValues is reused, so clearing it keeps one row's fields from
			// leaking into the next.
			values.clear();
			values.put(KEY_tag, row[0]);
			values.put(KEY_key, row[1]);
			values.put(KEY_value, row[2]);
			database.insertWithOnConflict(TABLE_VERSION_CHECK, null, values, 
				SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
