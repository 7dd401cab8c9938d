/*
 * Keeps a local SQLite cache of app listings in one "apps" table and reads it back as AppInfo
 * objects. A single shared helper opens a writable database in its constructor, which runs
 * onCreate or onUpgrade first. overwriteApps writes a batch of apps in one transaction, replacing
 * rows with the same apps_id. The query methods return sorted distinct department or category
 * names, a row count, lists filtered and sorted by a numeric type, or lists grouped by category;
 * getAppInfo maps each row.
 */
package hk.gov.solvalia.gas.core.persistence.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.core.utils.GasUtils;

import java.util.ArrayList;
import java.util.List;

import static globals.AppGlobals.logger;

public class AppsOpenHelper extends SQLiteOpenHelper {

  /**
   * The one shared helper; getInstance replaces it once its database has been closed.
   */
  private static AppsOpenHelper instance = null;
  private static final String DATABASE_NAME = "gas";
  private static final int DATABASE_VERSION = 2;
  private static final String TABLE_NAME = "apps";
  /**
   * The UNIQUE apps_id is what lets CONFLICT_REPLACE in overwriteApps replace an existing row with
   * the same id; url is the only nullable column, matching the column that onUpgrade adds.
   */
  private static final String TABLE_CREATE =
    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
      "apps_id TEXT UNIQUE NOT NULL, " +
      "title TEXT NOT NULL, " +
      "icon TEXT NOT NULL, " +
      "rating REAL NOT NULL, " +
      "category_id TEXT NOT NULL, " +
      "category_name TEXT NOT NULL, " +
      "dept_id TEXT NOT NULL, " +
      "subtitle TEXT NOT NULL, " +
      "is_new INTEGER NOT NULL, " +
      "is_recommend INTEGER NOT NULL," +   //keep this comma
      "url TEXT" +  // keep this blank and append ");"
    ");";

  private static final String DISTINCT_DEPARTMENT_SQL = "select distinct subtitle from " + TABLE_NAME;
  private static final String DISTINCT_CATEGORY_SQL = "select distinct category_name from " + TABLE_NAME;
  /**
   * Index names use the first three letters of the table name, so the first one is "app_idx_id".
   */
  private static final String[] INDEX_CREATE_SQLS = new String[] {
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_id ON " + TABLE_NAME + "(apps_id);",
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_catId ON " + TABLE_NAME + "(category_id);",
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_depId ON " + TABLE_NAME + "(dept_id);",
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_new ON " + TABLE_NAME + "(is_new);",
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_rec ON " + TABLE_NAME + "(is_recommend);",
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_catname ON " + TABLE_NAME + "(category_name);",
    "CREATE INDEX " + TABLE_NAME.substring(0, 3) + "_idx_depname ON " + TABLE_NAME + "(subtitle);"
  };
  private static final String DEPARTMENT_ORDERBY_SQL = " order by subtitle";
  private static final String CATEGORY_ORDERBY_SQL = " order by category_name";
  private static final String QUERY_APP_ID_SQL = "SELECT * FROM " + TABLE_NAME + " WHERE " +
    "apps_id" + " in ";

  /**
   * Indexed by the type given to getAppInfoList: 0 all rows, 1 new, 2 recommended, 3 listed ids, 4
   * one department name bound to ?, 5 one category name bound to ?.
   */
  private static final String[] WHERE_SQL = new String[] {
    null,
    "is_new" + " > 0",
    "is_recommend" + " > 0",
    "apps_id" + " in ",
    "subtitle" + " = ?",
    "category_name" + " = ?"
  };
  /**
   * Same indexing as WHERE_SQL, all ascending; entry 0 sorts by category_name first, so
   * getAppInfoListForTree sees each category as one contiguous run.
   */
  private static final String[] ORDERBY_SQL = new String[] {
    "category_name" + " asc, " + "title" + " asc, " + "subtitle" + " asc",
    "is_new" + " asc, " + "title" + " asc, " + "subtitle" + " asc",
    "is_recommend" + " asc, " + "title" + " asc, " + "subtitle" + " asc",
    "title" + " asc, " + "category_name" + " asc, " + "subtitle" + " asc",
    "title" + " asc, " + "category_name" + " asc",
    "title" + " asc, " + "subtitle" + " asc"
  };

  private SQLiteDatabase db = null;

  /**
   * Synchronized so concurrent callers share one instance; context is used only when a new helper
   * is built.
   */
  public synchronized static AppsOpenHelper getInstance(Context context) {
    if (instance == null || (instance.db != null && !instance.db.isOpen()))
      instance = new AppsOpenHelper(context);
    return instance;
  }

  /**
   * Drops only the static reference; the open database is closed in finalize, and the next
   * getInstance builds a new helper.
   */
  public static void release() {
    if (instance != null)
      instance = null;
  }

  /**
   * getWritableDatabase runs onCreate or onUpgrade before it returns, so the db field is still
   * null while those callbacks run.
   */
  private AppsOpenHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    db = getWritableDatabase();
  }

  @Override
  protected void finalize() throws Throwable {
    logger.debug(AppsOpenHelper.class, "finalizing instance");
    if (db != null) {
      if (db.isOpen()) db.close();
      db = null;
    }
    super.finalize();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    logger.debug(AppsOpenHelper.class, "onCreate started");
    db.execSQL(TABLE_CREATE);
    for (String s: INDEX_CREATE_SQLS)
      db.execSQL(s);
    logger.debug(AppsOpenHelper.class, "onCreate finished");
  }

  /**
   * Runs only when upgrading from version 1. this.db is set before truncate because truncate uses
   * the field, which the constructor has not yet assigned. After the url column is added, all
   * cached rows are deleted.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 2) {
      if(db == null) {
        this.db = getWritableDatabase();
      }
      else {
        this.db = db;
      }
      this.db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN url TEXT;");
      truncate();
    }
  }

  /**
   * Each app replaces any row with the same apps_id; rows whose ids are not in the list are kept.
   * Inserting inside one transaction commits all rows together.
   */
  public void overwriteApps(List<AppInfo> appInfos) {
    logger.debug(AppsOpenHelper.class, "overwriteApps started");
    db.beginTransaction();
    for (AppInfo appInfo: appInfos) {
      ContentValues values = new ContentValues();
      values.put("apps_id", appInfo.appId);
      values.put("title", appInfo.title);
      values.put("icon", appInfo.iconUrl);
      values.put("category_name", appInfo.categoryName);
      values.put("category_id", appInfo.categoryId);
      values.put("subtitle", appInfo.dept);
      values.put("dept_id", appInfo.deptId);
      values.put("rating", appInfo.stars);
      values.put("is_new", appInfo.isNew);
      values.put("is_recommend", appInfo.isRecommend);
      values.put("url", appInfo.appUrl);

      // Starts at 0, so a row that threw is logged once by the catch and not again as a -1
      // failure.
      long status = 0;
      try {
        status = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
      } catch (SQLiteException e) {
        logger.debug(AppsOpenHelper.class, "overwriteApp exception: + " + appInfo.toString() + "|" + e.getMessage());
      }
      if (status == -1) {
        logger.log(Log.INFO, AppsOpenHelper.class, "overwriteApp finished failed:" + appInfo.toString(), null);
      }
    }
    // The transaction is marked successful even when single rows failed, so the rows that were
    // written still commit at endTransaction.
    db.setTransactionSuccessful();
    db.endTransaction();
    logger.debug(AppsOpenHelper.class, "overwriteApps finished");
  }

  /**
   * Returns the number of rows deleted, because a null where clause deletes every row and counts
   * them.
   */
  public synchronized long truncate() {
    long status = db.delete(TABLE_NAME, null, null);
    logger.debug(AppsOpenHelper.class, AppsOpenHelper.class.getSimpleName() + ".truncate called");
    return status;
  }

  /**
   * Returns null, not an empty array, when the table has no rows; otherwise distinct subtitle
   * values in ascending order.
   */
  public String[] getDepartments() {
    Cursor cursor = db.rawQuery(DISTINCT_DEPARTMENT_SQL + DEPARTMENT_ORDERBY_SQL, null);
    String[] ret = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ret = new String[cursor.getCount()];
        int count = 0;
        do {
          ret[count++] = cursor.getString(cursor.getColumnIndex("subtitle"));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return ret;
  }

  /**
   * Same contract as getDepartments, but over distinct category_name values.
   */
  public String[] getCategories() {
    Cursor cursor = db.rawQuery(DISTINCT_CATEGORY_SQL + CATEGORY_ORDERBY_SQL, null);
    String[] ret = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ret = new String[cursor.getCount()];
        int count = 0;
        do {
          ret[count++] = cursor.getString(cursor.getColumnIndex("category_name"));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return ret;
  }

  /**
   * Counts by loading a cursor over every row of the table.
   */
  public int countAppInfo() {
    Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
    int count = 0;
    if (cursor != null) {
      count = cursor.getCount();
      logger.debug(AppsOpenHelper.class, "App counts = " + count);
      cursor.close();
    }
    return count;
  }

  /**
   * type must be 0 to 5, or indexing the arrays throws. For type 3, categoryItem is a comma list
   * such as "a,b", split and passed through GasUtils.escapeJoin into "IN (...)"; an empty value
   * returns all rows sorted by title. Types 4 and 5 bind categoryItem to ?, and an empty value
   * binds "", which matches only empty names. Other types ignore categoryItem.
   */
  public ArrayList<AppInfo> getAppInfoList(int type, String categoryItem) {
    ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    Cursor cursor = null;
    if (3 == type && TextUtils.isEmpty(categoryItem)) {
      cursor = db.query(TABLE_NAME, null, null, null, null, null, ORDERBY_SQL[type]);
    }
    else if (3 == type) {
      String sql = QUERY_APP_ID_SQL + "(" + GasUtils.escapeJoin(",", categoryItem.split(",")) + ")" + " order by " + ORDERBY_SQL[type];
      logger.debug(AppsOpenHelper.class, "sql = " + sql);
      cursor = db.rawQuery(sql, null);
    } else {
      String[] selectionArg;
      if (4 == type || 5 == type) {
        if (!TextUtils.isEmpty(categoryItem)) {
          selectionArg = new String[]{categoryItem};
        } else {
          selectionArg = new String[]{""};
        }
      } else {
         selectionArg = null;
      }
      // On IllegalArgumentException the inputs are logged and cursor stays null, so an empty list
      // is returned.
      try {
        cursor = db.query(TABLE_NAME, null, WHERE_SQL[type], selectionArg, null, null, ORDERBY_SQL[type]);
      } catch (IllegalArgumentException e) {
        logger.debug(AppsOpenHelper.class, "value = " + categoryItem);
        logger.debug(AppsOpenHelper.class, "WHERE_SQL[" + type + "] = " + WHERE_SQL[type]);
        logger.debug(AppsOpenHelper.class, "selectionArg = " + selectionArg);
        logger.debug(AppsOpenHelper.class, "ORDERBY_SQL = " + ORDERBY_SQL[type]);
        logger.log(Log.ERROR, AppsOpenHelper.class, "Error in getAppInfoList", e);
      }
    }
    // Each row becomes one AppInfo, kept in cursor order.
    if (cursor != null) {
      logger.debug(AppsOpenHelper.class, "List size = " + cursor.getCount());
      if (cursor.moveToFirst()) {
        do {
          AppInfo app = getAppInfo(cursor);
          list.add(app);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return list;
  }

  /*
   * Assuming all applications are ordered by category_name
   */
  public ArrayList<ArrayList<AppInfo>> getAppInfoListForTree() {
    // Starts a new inner list whenever categoryName differs from the previous row, so rows with
    // categories A, A, B give [[A, A], [B]].
    ArrayList<ArrayList<AppInfo>> tree = new ArrayList<ArrayList<AppInfo>>();
    Cursor cursor = db.query(TABLE_NAME, null, WHERE_SQL[0], null, null, null, ORDERBY_SQL[0]);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ArrayList<AppInfo> categoryList = null;
        String preCategory = null;
        do {
          AppInfo app = getAppInfo(cursor);
          if (categoryList == null || !app.categoryName.equals(preCategory)) {
            categoryList = new ArrayList<AppInfo>();
            tree.add(categoryList);
            preCategory = app.categoryName;
          }
          categoryList.add(app);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return tree;
  }

  /**
   * Reads the row at the cursor's current position, which the caller sets; url may be null for
   * rows without one.
   */
  protected AppInfo getAppInfo(Cursor cursor) {
    AppInfo app = new AppInfo();
    app.appId = cursor.getString(cursor.getColumnIndex("apps_id"));
    app.title = cursor.getString(cursor.getColumnIndex("title"));
    app.categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
    app.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
    app.deptId = cursor.getString(cursor.getColumnIndex("dept_id"));
    app.dept = cursor.getString(cursor.getColumnIndex("subtitle"));
    app.iconUrl = cursor.getString(cursor.getColumnIndex("icon"));
    app.stars = cursor.getFloat(cursor.getColumnIndex("rating"));
    app.isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
    app.isRecommend = cursor.getInt(cursor.getColumnIndex("is_recommend"));
    app.appUrl = cursor.getString(cursor.getColumnIndex("url"));
    return app;
  }
}
