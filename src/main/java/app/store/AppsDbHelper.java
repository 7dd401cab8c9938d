/*
 * Keeps a local SQLite table of app records and answers list queries against it. getInstance hands
 * out one shared instance. That instance holds a writable database opened in the constructor, and
 * opening it runs onCreate or onUpgrade as the stored version requires. overwriteApps writes a
 * batch of AppInfo objects keyed by apps_id. The read methods turn rows back into AppInfo objects
 * through cursorToAppInfo, either as a flat list filtered by a page position or grouped by
 * category.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.list.AppHelper;

import globals.AppGlobals;

import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.core.models.AppInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppsDbHelper extends SQLiteOpenHelper {
    /**
     * Stored in the database file; when an older file is opened, onUpgrade is called with its old
     * number, which is how files still at version 1 receive the url column.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Selection per page position, indexed in step with orderClauses; the null at index 0 selects
     * every row, and each entry containing ? takes exactly one argument, bound by getAppInfoList.
     */
    private static final String[] whereClauses = new String[]{
            null,
            "is_new > 0",
            "is_recommend > 0",
            "apps_id in ",
            "subtitle = ?",
            "category_name = ?"
    };

    /**
     * Sort order per page position; a position outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException in getAppInfoList.
     */
    private static final String[] orderClauses = new String[]{
            "category_name asc, title asc, subtitle asc",
            "is_new asc, title asc, subtitle asc",
            "is_recommend asc, title asc, subtitle asc",
            "title asc, category_name asc, subtitle asc",
            "title asc, category_name asc",
            "title asc, subtitle asc"
    };

    private static AppsDbHelper instance = null;
    /**
     * Run in order by onCreate right after the apps table is created; plain CREATE INDEX fails if
     * the index already exists, so these run only on a new database.
     */
    private static final String[] indexStatements = new String[]{
            "CREATE INDEX app_idx_id ON apps(apps_id);",
            "CREATE INDEX app_idx_catId ON apps(category_id);",
            "CREATE INDEX app_idx_depId ON apps(dept_id);",
            "CREATE INDEX app_idx_new ON apps(is_new);",
            "CREATE INDEX app_idx_rec ON apps(is_recommend);",
            "CREATE INDEX app_idx_catname ON apps(category_name);",
            "CREATE INDEX app_idx_depname ON apps(subtitle);"
    };
    /**
     * Used by every query method; the constructor sets it, but onUpgrade sets it earlier while the
     * constructor's open call is still running.
     */
    private SQLiteDatabase database = null;

    //just ensure database initialized properly
    private AppsDbHelper(Context context) {
        super(context, "gas", null, DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade synchronously, so the table exists before
        // getInstance returns.
        database = getWritableDatabase();
    }

    public static synchronized AppsDbHelper getInstance(Context context) {
        // an existing instance is reused unless its database has been closed
        if (instance == null || (instance.database != null && !instance.database.isOpen())) {
            // The context is used only when a helper is created; a reused instance ignores it.
            instance = new AppsDbHelper(context);
        }
        return instance;
    }

    public int countApps() {
        Cursor cursor = database.query("apps", null, null, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            AppGlobals.logger.debug(AppsDbHelper.class, "App counts = " + count);
            cursor.close();
        }

        return count;
    }

    @Override
    protected void finalize() throws Throwable {
        AppGlobals.logger.debug(AppsDbHelper.class, "finalizing instance");
        // Closes the shared database when the helper is collected and clears the field, so a later
        // pass does nothing.
        if (database != null) {
            if (database.isOpen()) {
                database.close();
            }
            this.database = null;
        }
        super.finalize();
    }

    public String[] getCategoryNames() {
        Cursor cursor = database.rawQuery("select distinct category_name from apps order by category_name", null);
        String[] arr = null;
        if (cursor != null) {
            // The array is sized from the distinct count, one slot per name; with no rows
            // moveToFirst fails and the method returns null, not an empty array.
            if (cursor.moveToFirst()) {
                int i = 0;
                arr = new String[cursor.getCount()];
                do {
                    String name = cursor.getString(cursor.getColumnIndex("category_name"));
                    arr[i] = name;
                    i++;
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return arr;
    }

    public ArrayList getAppInfoGroups() {
        ArrayList list = new ArrayList();
        // Ordering by category_name first keeps each category's rows contiguous, which the
        // grouping below depends on.
        Cursor cursor = database.query("apps", null, whereClauses[0], null, null, null, orderClauses[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String prev = null;
                ArrayList group = null;
                do {
                    AppInfo info = cursorToAppInfo(cursor);
                    // A new group starts at the first row and whenever the category changes; rows
                    // with categories A, A, B give [[A, A], [B]].
                    if (group == null || !info.categoryName.equals(prev)) {
                        prev = info.categoryName;
                        group = new ArrayList();
                        list.add(group);
                    }
                    group.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public String[] getSubtitles() {
        Cursor cursor = database.rawQuery("select distinct subtitle from apps order by subtitle", null);
        // Like getCategoryNames, this returns null when the table has no rows.
        String[] arr = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                arr = new String[cursor.getCount()];
                do {
                    String name = cursor.getString(cursor.getColumnIndex("subtitle"));
                    arr[i] = name;
                    i++;
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return arr;
    }

    public void overwriteApps(List list) {
        AppGlobals.logger.debug(AppsDbHelper.class, "overwriteApps started");
        // All inserts share one transaction, which is committed even when single rows fail,
        // because failures are only logged.
        database.beginTransaction();
        long rowId;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            AppInfo info = (AppInfo) iterator.next();
            ContentValues values = new ContentValues();
            values.put("apps_id", info.appId);
            values.put("title", info.title);
            values.put("icon", info.iconUrl);
            values.put("category_name", info.categoryName);
            values.put("category_id", info.categoryId);
            values.put("subtitle", info.dept);
            values.put("dept_id", info.deptId);
            values.put("rating", Float.valueOf(info.stars));
            values.put("is_new", Integer.valueOf(info.isNew));
            values.put("is_recommend", Integer.valueOf(info.isRecommend));
            values.put("url", info.appUrl);
            try {
                // With CONFLICT_REPLACE and the UNIQUE apps_id column, an existing row with the
                // same id is replaced, so a repeated id keeps the last copy in the list.
                rowId = database.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (SQLiteException e) {
                // Setting 0 keeps a thrown insert out of the -1 branch below; it is logged here at
                // debug level instead.
                rowId = 0L;
                AppGlobals.logger.debug(AppsDbHelper.class, "overwriteApp exception: + " + info.toString() + "|" + e.getMessage());
            }
            if (rowId == -1) {
                AppGlobals.logger.log(
                        Log.INFO,
                        AppsDbHelper.class,
                        "overwriteApp finished failed:" + info.toString(),
                        null
                );
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        AppGlobals.logger.debug(AppsDbHelper.class, "overwriteApps finished");
    }

    /**
     * Reads the cursor's current row. The cursor must carry every column named here.
     */
    protected AppInfo cursorToAppInfo(Cursor cursor) {
        AppInfo info = new AppInfo();
        info.categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
        info.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
        info.appId = cursor.getString(cursor.getColumnIndex("apps_id"));
        info.iconUrl = cursor.getString(cursor.getColumnIndex("icon"));
        info.stars = cursor.getFloat(cursor.getColumnIndex("rating"));
        info.title = cursor.getString(cursor.getColumnIndex("title"));
        info.dept = cursor.getString(cursor.getColumnIndex("subtitle"));
        info.deptId = cursor.getString(cursor.getColumnIndex("dept_id"));
        info.isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
        info.isRecommend = cursor.getInt(cursor.getColumnIndex("is_recommend"));
        info.appUrl = cursor.getString(cursor.getColumnIndex("url"));
        return info;
    }

    public ArrayList getAppInfoList(int position, String param) {
        Cursor cursor = null;
        ArrayList list = new ArrayList();
        // Keyword search takes param as comma-separated app ids; a null or empty param returns
        // every row in that position's order.
        if (position == Constants.PAGE_IND_SEARCH_KEYWORD) {
            if (TextUtils.isEmpty(param)) {
                cursor = database.query("apps", null, null, null, null, null, orderClauses[position]);
            } else {
                // Each id is escaped by AppHelper.joinSqlEscaped and joined with commas into the
                // IN list, so "a,b" yields a list of two values.
                String escapedValue = AppHelper.joinSqlEscaped(",", param.split(","));
                String queryString = "SELECT * FROM apps WHERE apps_id in (" + escapedValue + ") order by " + orderClauses[position];
                AppGlobals.logger.debug(AppsDbHelper.class, "sql = " + queryString);
                cursor = database.rawQuery(queryString, null);
            }
        } else {
            String where = whereClauses[position];
            String order = orderClauses[position];
            String[] selectionArg = null;
            // On department and category pages a missing param still binds the empty string, so
            // only rows whose value is empty match, rather than the filter being dropped.
            if (position == Constants.PAGE_IND_SEARCH_DEPARTMENT || position == Constants.PAGE_IND_SEARCH_CATEGORY) {
                if (TextUtils.isEmpty(param)) {
                    selectionArg = new String[1];
                    selectionArg[0] = "";
                } else {
                    selectionArg = new String[1];
                    selectionArg[0] = param;
                }
            }
            try {
                cursor = database.query("apps", null, where, selectionArg, null, null, order);
            } catch (IllegalArgumentException e) {
                AppGlobals.logger.debug(AppsDbHelper.class, "value = " + param);
                AppGlobals.logger.debug(AppsDbHelper.class, "WHERE_SQL[" + position + "] = " + where);
                AppGlobals.logger.debug(AppsDbHelper.class, "selectionArg = " + String.valueOf(selectionArg));
                AppGlobals.logger.debug(AppsDbHelper.class, "ORDERBY_SQL = " + order);
                AppGlobals.logger.log(Log.ERROR, AppsDbHelper.class, "Error in getAppInfoList", e);
            }
        }
        if (cursor != null) {
            AppGlobals.logger.debug(AppsDbHelper.class, "List size = " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToAppInfo(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public synchronized long truncate() {
        long deleted = database.delete("apps", null, null);
        AppGlobals.logger.debug(AppsDbHelper.class, "AppsOpenHelper.truncate called");
        return deleted;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        AppGlobals.logger.debug(AppsDbHelper.class, "onCreate started");
        // apps_id UNIQUE is what lets overwriteApps replace rows by id; url is the only nullable
        // column.
        database.execSQL
                (
                        "CREATE TABLE IF NOT EXISTS apps (apps_id TEXT UNIQUE NOT NULL, title TEXT NOT NULL, icon TEXT NOT NULL, rating REAL NOT NULL, category_id TEXT NOT NULL, category_name TEXT NOT NULL, dept_id TEXT NOT NULL, subtitle TEXT NOT NULL, is_new INTEGER NOT NULL, is_recommend INTEGER NOT NULL,url TEXT);"
                );
        for (String statement : indexStatements) {
            database.execSQL(statement);
        }
        AppGlobals.logger.debug(AppsDbHelper.class, "onCreate finished");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // onUpgrade runs inside the constructor's open call, before the constructor assigns
            // the field, so it is set here for truncate to use.
            this.database = database;
            if (this.database == null) {
                this.database = getWritableDatabase();
            }
            this.database.execSQL("ALTER TABLE apps ADD COLUMN url TEXT;");
            // Emptying the table after adding url drops old rows, which have no url, until the
            // next overwriteApps fills it again.
            truncate();
        }
    }
}
