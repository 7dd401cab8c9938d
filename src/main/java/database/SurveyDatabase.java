/*
 * Keeps survey entries in one SQLite table and returns the ones open right now for a chosen
 * language. getInstance hands out a shared helper whose constructor opens a writable connection
 * held in db, and insert, clearAll, countSurveys and getSurveys all use that connection. insert
 * upserts by SCHEMA_ID. The two queries pick a title column by language, keep rows whose title is
 * not empty and whose start and finish millis enclose the current time, and getSurveyInfo maps
 * each row back to a SurveyItem.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.survey.SurveyUtils.SurveyItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SurveyDatabase extends SQLiteOpenHelper {
	/**
	 * Shared helper, replaced by getInstance once its connection has been closed.
	 */
	private static SurveyDatabase instance = null;
	
	// Database Properties
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "survey";
	/**
	 * The database file takes the same name as its only table.
	 */
	private static final String DATABASE_NAME = TABLE_NAME;
	// Database Columns
	private static final String COL_SCHEMA_ID = "SCHEMA_ID";
	private static final String COL_TITLE_EN = "TITLE_EN";
	private static final String COL_TITLE_TC = "TITLE_TC";
	private static final String COL_TITLE_SC = "TITLE_SC";
	private static final String COL_LABEL_EN_URL = "LABEL_EN_URL";
	private static final String COL_LABEL_TC_URL = "LABEL_TC_URL";
	private static final String COL_LABEL_SC_URL = "LABEL_SC_URL";
	private static final String COL_AUDIO_CAPTCHA_URL = "AUDIO_CAPTCHA_URL";
	private static final String COL_VISUAL_CAPTCHA_URL = "VISUAL_CAPTCHA_URL";
	private static final String COL_SUBMIT_URL = "SUBMIT_URL";
	private static final String COL_HOST_URL = "HOST_URL";
	private static final String COL_SCHEMA_PATH = "SCHEMA_PATH";
	private static final String COL_START_DATE_LONG = "START_DATE_LONG";
	private static final String COL_FINISH_DATE_LONG = "FINISH_DATE_LONG";
	// Table Create Statement
	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			COL_SCHEMA_ID + " TEXT UNIQUE NOT NULL, " +
			COL_TITLE_EN + " TEXT, " +
			COL_TITLE_TC + " TEXT, " +
			COL_TITLE_SC + " TEXT, " +
			COL_HOST_URL + " TEXT NOT NULL, " +
			COL_SCHEMA_PATH + " TEXT NOT NULL, " +
			COL_LABEL_EN_URL + " TEXT NOT NULL, " +
			COL_LABEL_TC_URL + " TEXT NOT NULL, " +
			COL_LABEL_SC_URL + " TEXT NOT NULL, " +
			COL_AUDIO_CAPTCHA_URL + " TEXT NOT NULL, " +
			COL_VISUAL_CAPTCHA_URL + " TEXT NOT NULL, " +
			COL_SUBMIT_URL + " TEXT NOT NULL, " +
			COL_START_DATE_LONG + " INTEGER NOT NULL, " +
			COL_FINISH_DATE_LONG + " INTEGER NOT NULL);";
	// Table Index Create Statement
	private static final String[] INDEX_CREATE_SQLS = {
		"CREATE INDEX " + TABLE_NAME + "_idx_title_en_date_status" + " ON " + TABLE_NAME + "(" + COL_TITLE_EN + "," + COL_START_DATE_LONG + "," + COL_FINISH_DATE_LONG + ");",
		"CREATE INDEX " + TABLE_NAME + "_idx_title_tc_date_status" + " ON " + TABLE_NAME + "(" + COL_TITLE_TC + "," + COL_START_DATE_LONG + "," + COL_FINISH_DATE_LONG + ");",
		"CREATE INDEX " + TABLE_NAME + "_idx_title_sc_date_status" + " ON " + TABLE_NAME + "(" + COL_TITLE_SC + "," + COL_START_DATE_LONG + "," + COL_FINISH_DATE_LONG + ");"
	};
	// Query
	private static final String WHERE_QUERY_SURVEY_EN_SQL = 
			COL_TITLE_EN + " <> '' and " + COL_START_DATE_LONG + " <= ? and " + COL_FINISH_DATE_LONG + " >= ?";
	/**
	 * Like the English clause, a NULL title also fails, because comparing NULL with <> is never
	 * true in SQL. Both bounds are inclusive: with start 1000, finish 2000 and now 1500 or 2000,
	 * the row matches.
	 */
	private static final String WHERE_QUERY_SURVEY_TC_SQL = 
			COL_TITLE_TC + " <> '' and " + COL_START_DATE_LONG + " <= ? and " + COL_FINISH_DATE_LONG + " >= ?";
	private static final String WHERE_QUERY_SURVEY_SC_SQL = 
			COL_TITLE_SC + " <> '' and " + COL_START_DATE_LONG + " <= ? and " + COL_FINISH_DATE_LONG + " >= ?";
	// Database
	private SQLiteDatabase db = null;
	
	public static synchronized SurveyDatabase getInstance(Context context) {
		// A new helper is built when none exists or when the held connection is no longer open.
		if (instance == null || (instance.db != null && !instance.db.isOpen())) {
			instance = new SurveyDatabase(context);
		}
		return instance;
	}
	
	/**
	 * Only drops the reference, so the next getInstance builds a new helper. The old helper's
	 * connection stays open until its finalize runs.
	 */
	public static void release() {
		if (instance != null) {
			instance = null;
		}
	}

	private SurveyDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the writable database runs onCreate on first use, so the table and indexes exist
		// before any insert or query.
		db = getWritableDatabase();
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
			db = null;
		}
		
		super.finalize();
	}
	
	/*
	 * It is called when the database is first created
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is created before the indexes because each index names its columns.
		db.execSQL(TABLE_CREATE);
		for (String sql : INDEX_CREATE_SQLS) {
			db.execSQL(sql);
		}
	}

	/*
	 * It is called when the database need to be upgraded
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/*
	 * Database operation
	 */
	public synchronized long insert(SurveyItem formInfo) {
		// A row with the same SCHEMA_ID is replaced, since that column is UNIQUE and the conflict
		// policy is REPLACE. A null in any NOT NULL column makes the insert fail.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_SCHEMA_ID, formInfo.schemaId);
		initialValues.put(COL_TITLE_EN, formInfo.titleEn);
		initialValues.put(COL_TITLE_TC, formInfo.titleTc);
		initialValues.put(COL_TITLE_SC, formInfo.titleSc);
		initialValues.put(COL_HOST_URL, formInfo.hostUrl);
		initialValues.put(COL_SCHEMA_PATH, formInfo.schemaUrl);
		initialValues.put(COL_LABEL_EN_URL, formInfo.labelEnUrl);
		initialValues.put(COL_LABEL_TC_URL, formInfo.labelTcUrl);
		initialValues.put(COL_LABEL_SC_URL, formInfo.labelScUrl);
		initialValues.put(COL_AUDIO_CAPTCHA_URL, formInfo.captchaAudio);
		initialValues.put(COL_VISUAL_CAPTCHA_URL, formInfo.captchaVisual);
		initialValues.put(COL_SUBMIT_URL, formInfo.submitUrl);
		// Dates are stored as epoch millis. A null startDate or finishDate throws before the
		// insert is tried.
		initialValues.put(COL_START_DATE_LONG, formInfo.startDate.getTime());
		initialValues.put(COL_FINISH_DATE_LONG, formInfo.finishDate.getTime());
		return db.insertWithOnConflict(TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE); // if failed, returns -1
	}
	
	public synchronized long clearAll() {
		// Returns the number of rows removed.
		return db.delete(TABLE_NAME, null, null); // where == null => truncate the table
	}
	
	public int countSurveys(String lang) {
		String whereQuery = WHERE_QUERY_SURVEY_EN_SQL;
		// lang is matched against Locale.toString(): "zh_TW" selects the traditional title and
		// "zh_CN" the simplified one. Any other value, null included, falls back to English.
		if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
			whereQuery = WHERE_QUERY_SURVEY_TC_SQL;
		} else if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
			whereQuery = WHERE_QUERY_SURVEY_SC_SQL;
		}
		// The time is bound as text to both placeholders, and SQLite converts it to a number
		// before comparing it with the INTEGER columns.
		String now = "" + System.currentTimeMillis();
		Cursor cursor = db.query(TABLE_NAME, null, whereQuery, new String[]{ now, now }, null, null, null);
		int count = 0;
		if (cursor != null) {
			// The count comes from the cursor size, so every matching row is fetched just to be
			// counted.
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	public ArrayList<SurveyItem> getSurveys(String lang) {
		String whereQuery = WHERE_QUERY_SURVEY_EN_SQL;
		if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
			whereQuery = WHERE_QUERY_SURVEY_TC_SQL;
		} else if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
			whereQuery = WHERE_QUERY_SURVEY_SC_SQL;
		}
		// Same filter as countSurveys, so the two agree on which surveys are open when they are
		// called at the same moment.
		String now = "" + System.currentTimeMillis();
		Cursor cursor = db.query(TABLE_NAME, null, whereQuery, new String[]{ now, now }, null, null, null);
		ArrayList<SurveyItem> formInfos = new ArrayList<SurveyItem>();
		if (cursor != null) {
			// An empty result skips the loop and returns an empty list, never null.
			if (cursor.moveToFirst()) {
				do {
					formInfos.add(getSurveyInfo(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return formInfos;
	}
	
	/*
	 * Private method
	 */
	private SurveyItem getSurveyInfo(Cursor cursor) {
		SurveyItem formInfo = new SurveyItem();
		// Columns are looked up by name because the query passes a null projection, which selects
		// every column.
		formInfo.schemaId = cursor.getString(cursor.getColumnIndex(COL_SCHEMA_ID));
		formInfo.titleEn = cursor.getString(cursor.getColumnIndex(COL_TITLE_EN));
		formInfo.titleTc = cursor.getString(cursor.getColumnIndex(COL_TITLE_TC));
		formInfo.titleSc = cursor.getString(cursor.getColumnIndex(COL_TITLE_SC));
		formInfo.hostUrl = cursor.getString(cursor.getColumnIndex(COL_HOST_URL));
		formInfo.schemaUrl = cursor.getString(cursor.getColumnIndex(COL_SCHEMA_PATH));
		formInfo.labelEnUrl = cursor.getString(cursor.getColumnIndex(COL_LABEL_EN_URL));
		formInfo.labelTcUrl = cursor.getString(cursor.getColumnIndex(COL_LABEL_TC_URL));
		formInfo.labelScUrl = cursor.getString(cursor.getColumnIndex(COL_LABEL_SC_URL));
		formInfo.captchaAudio = cursor.getString(cursor.getColumnIndex(COL_AUDIO_CAPTCHA_URL));
		formInfo.captchaVisual = cursor.getString(cursor.getColumnIndex(COL_VISUAL_CAPTCHA_URL));
		formInfo.submitUrl = cursor.getString(cursor.getColumnIndex(COL_SUBMIT_URL));
		// Stored millis are turned back into Date objects, mirroring insert.
		formInfo.startDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_START_DATE_LONG)));
		formInfo.finishDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_FINISH_DATE_LONG)));
		return formInfo;
	}
}
