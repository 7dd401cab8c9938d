/*
 * Keeps the downloaded OS and app version policy in one SQLite table of (tag, key, value) text
 * rows and answers questions about it for the current device. One shared instance from getInstance
 * holds an open writable database. writeInfo replaces the whole table with a freshly parsed policy
 * and carries over the last check timestamp and result code. The lookup methods then read rows
 * back by tag and key. Per-OS rows are keyed by the decimal Build.VERSION.SDK_INT, with "*" keys
 * as fallbacks. The nested Version class compares dotted major.minor.rev strings numerically.
 */
package hk.gov.solvalia.ra001.versioncheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import app.context.AppContext;

import java.util.ArrayList;
import java.util.Locale;

public class OsAppVersionOpenHelper  extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "versioncheck";     // file name
    private static final String TABLE_NAME = "versioncheck";
    private static final int DATABASE_VERSION = 1;

    /**
     * Each row is addressed by tag plus key. For tags whose key equals the tag, such as osAppTs
     * and osAppCode, insertWithOnConflict with CONFLICT_REPLACE overwrites the previous row
     * instead of adding a second one.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "tag TEXT NOT NULL, " +
            "key TEXT, " +
                    "value TEXT NOT NULL, " +
                    "Primary Key (tag,key));";

    // data type NULL / INTEGER / REAL / TEXT / BLOB


    class Version {
        public int	rev=0;
        public int	minor=0;
        public int	major=0;

        /**
         * Splits on literal dots and parses up to three leading parts, and missing parts keep 0. A
         * non-numeric part stops parsing and leaves the earlier parts set, so "1.2a" gives major
         * 1, minor 0, rev 0. Null or empty input leaves all three at 0, and fields are not reset,
         * so each caller parses into a new Version.
         */
        void parse(String sVer) {
            if (sVer != null && sVer.length() > 0) {
                try {
                    String[] tokens = TextUtils.split(sVer, "\\.");

                    if (tokens.length >= 1) {
                        major = Integer.parseInt(tokens[0]);
                    }

                    if (tokens.length >= 2) {
                        minor = Integer.parseInt(tokens[1]);
                    }

                    if (tokens.length >= 3) {
                        rev = Integer.parseInt(tokens[2]);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }



        /**
         * Parses o into a fresh Version and compares field by field, major first, returning 1, 0
         * or -1. Example: this 1.2.0 against "1.10" gives -1 because minor 2 < 10, where a plain
         * string comparison would say the opposite.
         */
        int compareTo(String o) {
            int rc= 0;
            
            Version rhs= new Version();
            rhs.parse(o);
            
            if (major > rhs.major
            || (major== rhs.major && minor>rhs.minor)
            || (major== rhs.major && minor==rhs.minor && rev>rhs.rev) ){
                rc= 1;
            }else if (major== rhs.major && minor==rhs.minor && rev==rhs.rev){
                rc= 0;
            }else{
                rc=-1;
            }
            return rc; 
        }
        
    }








    /**
     * Projection used by every db.query here; values are always fetched by column name, not by
     * position.
     */
    private final String [] ALL_COL= {
            "tag",
            "key",
            "value",
    };
    


    /**
     * The shared instance is only created and dropped inside the synchronized static methods; db
     * is opened once per instance and used by every accessor.
     */
    private static OsAppVersionOpenHelper instance = null;
    private SQLiteDatabase db = null;

    /**
     * Opening the writable database here runs onCreate when the file is new, so the table exists
     * before any accessor runs.
     */
    private OsAppVersionOpenHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);        // cursor factory is null

        db = this.getWritableDatabase();
    }

    /**
     * Builds a new helper when none exists or the previous one's database was closed. It uses the
     * application context, so the helper does not hold on to the caller.
     */
    static synchronized OsAppVersionOpenHelper getInstance(Context c) {
        if (null == instance || (null != instance.db && !instance.db.isOpen())) {
            instance = new OsAppVersionOpenHelper(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the database and drops the instance; the next getInstance opens a fresh one.
     */
    static synchronized void release() {
        if (null != instance) {
            instance.db.close();
            instance.db= null;
            instance= null;
        }
    }

	@Override
	protected void finalize() throws Throwable {
		if (db != null){
			db.close();
			db= null;
		}
		
		super.finalize();
	}
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    
    
    


    /**
     * Stores the time of the last completed check as a decimal string in the osAppTs row;
     * isCheckRequired reads it back through getCheckTimestamp.
     */
    void writeCheckTimestamp(long ts){
        ContentValues values = new ContentValues();

        values.put("tag", "osAppTs");
        values.put("key", "osAppTs");
        values.put("value", ""+ts);
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Stores the last VersionCheckResult code in the osAppCode row, replacing the earlier one.
     */
    void writeCheckResultCode(int resultCode){
        ContentValues values = new ContentValues();

        values.put("tag", "osAppCode");
        values.put("key", "osAppCode");
        values.put("value", ""+resultCode);

        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    int getCheckResultCode(){
        Cursor c = db.query(TABLE_NAME, ALL_COL, "tag = ? and key = ?", new String[]{"osAppCode", "osAppCode"}, null, null, null);

        String sCode= null;
        if (c != null) {
            if (c.moveToFirst()) {
                sCode= c.getString(c.getColumnIndex("value"));
            }
            c.close();
        }

        // -1 is returned when no code is stored or the stored text is not an integer.
        int res= -1;
        if (!TextUtils.isEmpty(sCode)){
            try{
                res= Integer.valueOf(sCode);
            }catch(NumberFormatException e){
                // eat
            }
        }

        return res;
    }
    
    


    
    /**
     * Returns 0 when no timestamp is stored or it does not parse, so a device that never completed
     * a check always looks due.
     */
    long getCheckTimestamp(){
        Cursor c = db.query(TABLE_NAME, ALL_COL, "tag = ? and key = ?", new String[]{"osAppTs", "osAppTs"}, null, null, null);

        String sTs= null;
        if (c != null) {
            if (c.moveToFirst()) {
                sTs= c.getString(c.getColumnIndex("value"));
            }
            c.close();
        }

        long ts= 0;
        if (!TextUtils.isEmpty(sTs)){
            try{
                ts= Long.valueOf(sTs);
            }catch(NumberFormatException e){
                // eat
            }
        }

        return ts;
    }

    


    
    
    /**
     * Time that writeInfo last replaced the table; 0 when absent, which makes purgeObsoleteData
     * treat the data as expired.
     */
    long getDownloadTimestamp(){
        Cursor c = db.query(TABLE_NAME, ALL_COL, "tag = ? and key = ?", new String[]{"osDownloadTs", "osDownloadTs"}, null, null, null);

        String sTs= null;
        if (c != null) {
            if (c.moveToFirst()) {
                sTs= c.getString(c.getColumnIndex("value"));
            }
            c.close();
        }

        long ts= 0;
        if (!TextUtils.isEmpty(sTs)){
            try{
                ts= Long.valueOf(sTs);
            }catch(NumberFormatException e){
                // eat
            }
        }

        return ts;
    }
    

    
    
    /**
     * Deletes every row, including the check timestamp, result code and download time.
     */
    void purgeInfo(){
        db.delete(TABLE_NAME, null, null);
    }

    
    /**
     * Builds the full row list first, then deletes every row and inserts the list, so the table
     * holds only the new policy. The check timestamp and result code are read before the delete
     * and added back, and osDownloadTs is set to now.
     */
    void writeInfo(OsAppVersionInfo info){
        ArrayList<String[]> ops= new ArrayList<String[]>();

        //sourceString
        ops.add(new String[]{"sourceString", null, info.sourceString});

        // store new os in db
        for (String sOs : info.supportedOs.keySet().toArray(new String[0])) {
            // One row per supportedOs key; isOsVersionSuppported treats the value "Y" as supported
            // and any other non-empty value as not supported.
            ops.add(new String[]{"supportos", sOs, info.supportedOs.get(sOs)});
        }

        // latest app ver
        ops.add(new String[]{"latestappver", null, info.appLatestVer});

        // min app ver
        ops.add(new String[]{"minsupportappver", null, info.appMinSupportVer});

        // appsdetailurl
        for (String sOs : info.appUrl.keySet().toArray(new String[0])){
            ops.add(new String[]{"appurl", sOs, info.appUrl.get(sOs)});
        }

        // newOsWarning
        for (String os : info.newOsWarningUrl.keySet().toArray(new String[0])){
            // getNewOsWarningUrl looks these rows up with keys of the form "<sdk>|<lang>" and
            // "*|<lang>".
            ops.add(new String[]{"newOsWarning", os, info.newOsWarningUrl.get(os)});
        }
        

        // max os
        ops.add(new String[]{"maxOs", null, info.osMaxTestedVer+""});

        // min os
        ops.add(new String[]{"minOs", null, info.osMinTestedVer+""});


        // timestamp
        long ts= getCheckTimestamp();
        // A value of 0 means no timestamp was stored, so nothing is carried over.
        if (ts > 0){
            ops.add(new String[]{"osAppTs", "osAppTs", ts+""});
        }

        // result
        int res= getCheckResultCode();
        // Only non-negative codes are carried over, so a stored VERSIONCHECK_REQUIRE_NETWORK
        // (-255) is dropped when new info is written.
        if (res >= 0){
            ops.add(new String[]{"osAppCode", "osAppCode", res+""});
        }

        
        // Marks when this policy was downloaded; getDownloadTimestamp reads it back to decide on
        // purging.
        ops.add(new String[]{"osDownloadTs", "osDownloadTs", System.currentTimeMillis()+""});

        
        // apply db change
        db.delete(TABLE_NAME, null, null);

        // One ContentValues is reused, and clear removes the previous tuple's fields before each
        // insert.
        ContentValues values = new ContentValues();
        for (String[] tuple : ops){
            values.clear();
            values.put("tag", tuple[0]);
            values.put("key", tuple[1]);
            values.put("value", tuple[2]);
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }











    /**
     * Returns the raw downloaded text stored by the last writeInfo, or null when there is none.
     * getOsAppVersion compares it with a new download to skip unchanged content, and
     * isOsVersionSuppported treats null as no data.
     */
    String readSourceString(){
        String res= null;

        //sourceString
        Cursor c = db.query(TABLE_NAME, ALL_COL, "tag = ?", new String[]{"sourceString"}, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                res= c.getString(c.getColumnIndex("value"));
            }
            c.close();
        }

        return res;
    }



    /**
     * Returns true unless a non-empty minsupportappver row exists and appVersion compares lower.
     * Example: app "2.1.0" against minimum "2.3" gives -1, so the result is false. With no row the
     * app counts as supported.
     */
    boolean isAppVersionSupported(AppContext parent, String appVersion){
        boolean bSupport= true;

        // get minVer
        String minVer= null;
        Cursor c= db.query(TABLE_NAME, ALL_COL, "tag = ?", new String[]{"minsupportappver"}, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                minVer= c.getString(c.getColumnIndex("value"));


                if (minVer != null && minVer.length() > 0){
                    Version ver= new Version();

                    ver.parse(appVersion);

                    if (ver.compareTo(minVer) < 0){
                        bSupport= false;
                    }
                }
            }

            c.close();
        }
    


        parent.getLogger().debug(OsAppVersionOpenHelper.class, "isAppVersionSupported: min = "+minVer+" "+appVersion);

        
        return bSupport;
    }
    



    /**
     * Returns true only when a non-empty latestappver row compares higher than appVersion, e.g.
     * latest "3.0" against app "2.9.5".
     */
    boolean isNewAppVersionAvailable(AppContext parent, String appVersion){
        boolean bNew= false;

        // get latest ver
        String maxVer= null;
        Cursor c= db.query(TABLE_NAME, ALL_COL, "tag = ?", new String[]{"latestappver"}, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                maxVer= c.getString(c.getColumnIndex("value"));


                if (maxVer != null && maxVer.length() > 0){
                    Version ver= new Version();

                    ver.parse(maxVer);

                    if (ver.compareTo(appVersion) > 0){
                        bNew= true;
                    }
                }
            }

            c.close();
        }
        

        parent.getLogger().debug(OsAppVersionOpenHelper.class, "isNewAppVersionAvailable: max = "+maxVer+" "+appVersion);
        
        return bNew;
    }
    
    


    /**
     * Returns -1 when no policy is stored (no sourceString row) and 0 when the supportos row for
     * this SDK level is "Y". It returns -2 when that row holds any other non-empty value, and 1
     * when there is no such row or its value is empty. check maps these to network required,
     * supported, not supported and not tested.
     */
    int isOsVersionSuppported(){
        int bSupported= 1;


        // check whether supported or not.
        String sOsVer= readSourceString();

        if (sOsVer != null) {
            // The SDK level is formatted as a decimal string, e.g. "33", to match the supportos
            // keys.
            String query = String.format("select %s from %s where %s = \"%s\" and %s = \"%d\"",
                    "value", TABLE_NAME, "tag", "supportos", "key", Build.VERSION.SDK_INT);

            Cursor c = db.rawQuery(query, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    String val = c.getString(c.getColumnIndex("value"));


                    if (val != null && val.length() > 0) {
                        if ("Y".equals(val)) {
                            bSupported = 0;
                        } else {
                            bSupported = -2;
                        }
                    }
                }

                c.close();
            }
        }else{
            bSupported= -1;
        }


    

        
        return bSupported;
    }
    

    

    
    /**
     * Looks up the appurl row for this SDK level. If none exists and useDefault is set, it falls
     * back to the "*" row, and it returns null when neither is found.
     */
    String getMarketUrl(boolean useDefault){

        String query = String.format("select %s from %s where %s = \"%s\" and %s = \"%d\"",
                "value",
                TABLE_NAME, "tag", "appurl", "key", Build.VERSION.SDK_INT);



        String url= null;
        


        Cursor c = db.rawQuery(query, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                url= c.getString(c.getColumnIndex("value"));
            }

            c.close();
        }
        


        if (url == null  &&  useDefault){
            query = String.format("select %s from %s where %s = \"%s\" and %s = \"%s\"",
                    "value",
                    TABLE_NAME, "tag", "appurl", "key", "*");


            c = db.rawQuery(query, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    url = c.getString(c.getColumnIndex("value"));
                }

                c.close();
            }

        }


        
        return url;
    }
    





    



    String getNewOsWarningUrl(AppContext parent, String lang){
        parent.getLogger().debug(OsAppVersionOpenHelper.class, "getNewOsWarningUrl: currentLang = "+lang);

        // Maps the language to a tag: Locale.SIMPLIFIED_CHINESE ("zh_CN") gives "zh-CN",
        // Locale.TRADITIONAL_CHINESE ("zh_TW") gives "zh-HK", and anything else gives "en".
        String slang= Locale.ENGLISH.toString();
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)){
            slang= "zh-CN";
        }else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)){
            slang= "zh-HK";
        }
        slang= slang.replace("_", "-");


        // get full key
        String key= Build.VERSION.SDK_INT + "|"+slang;

        parent.getLogger().debug(OsAppVersionOpenHelper.class, "getNewOsWarningUrl: key = "+key);



        // for the specified key
        String query = String.format("select %s from %s where %s = \"%s\" and %s = \"%s\"",
                "value",
                TABLE_NAME, "tag", "newOsWarning", "key", key);


        String warningUrl= null;


        Cursor c = db.rawQuery(query, null);

        if (c != null) {
            if (c.moveToFirst()) {
                warningUrl= c.getString(c.getColumnIndex("value"));
            }

            c.close();
        }



        // for the wildcard key
        if (warningUrl == null ) {
            query = String.format("select %s from %s where %s = \"%s\" and %s = \"%s\"",
                    "value",
                    TABLE_NAME, "tag", "newOsWarning", "key", "*|"+slang);


            c = db.rawQuery(query, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    warningUrl = c.getString(c.getColumnIndex("value"));
                }

                c.close();
            }
        }



        return warningUrl;
    }
    




    /**
     * Rebuilds an OsAppVersionInfo from every row and returns null for an empty table. The
     * timestamp and result-code rows match no branch and are skipped. A maxOs or minOs value that
     * does not parse leaves the object's default.
     */
    OsAppVersionInfo readInfo(){
        OsAppVersionInfo info= null;

        Cursor c = db.query(TABLE_NAME, ALL_COL, null, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                info= new OsAppVersionInfo();

                do{
                    String sTag= c.getString(c.getColumnIndex("tag"));
                    String sKey= c.getString(c.getColumnIndex("key"));
                    String sVal= c.getString(c.getColumnIndex("value"));

                    if ("sourceString".equals(sTag)) {
                        info.sourceString= sVal;
                    }else if ("latestappver".equals(sTag)){
                        info.appLatestVer= sVal;
                    }else if ("supportos".equals(sTag)){
                        info.supportedOs.put(sKey, sVal);
                    }else if ("minsupportappver".equals(sTag)) {
                        info.appMinSupportVer = sVal;
                    }else if ("appurl".equals(sTag)){
                        info.appUrl.put(sKey, sVal);
                    }else if ("newOsWarning".equals(sTag)){
                        info.newOsWarningUrl.put(sKey, sVal);
                    }else if ("maxOs".equals(sTag)){
                        try{
                            info.osMaxTestedVer= Integer.parseInt(sVal);
                        }catch(NumberFormatException e){
                            // eat
                        }
                    }else if ("minOs".equals(sTag)){
                        try{
                            info.osMinTestedVer= Integer.parseInt(sVal);
                        }catch(NumberFormatException e){
                            // eat
                        }
                    }
                }while( c.moveToNext() );
            }

            c.close();
        }
        



        return info;
    }
    
}
