/*
 * Maps the app record, with contact data, location, imprint, video and per-language descriptions,
 * to and from a SQLite row. The static strings define the schema and queries; the cursor
 * constructor fills the public fields from a row and getContentValues writes fields back under the
 * column names from AppColumns. Reading and writing differ for descriptions: a row yields the
 * single Description chosen by getDescriptionKey, while writing uses the seven per-language
 * fields.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class AppTbl implements AppColumns {
    public static final int TableVersion = 1;
    public static final String TABLENAME = "App";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS "+TABLENAME;
    /**
     * One placeholder, bound to the app id; IdApp is not unique in the schema, so the clause can
     * match more than one row.
     */
    public static final String WHERE_ID_EQUALS =KEY_IDAPP + "=? ";
    /**
     * Descriptions are stored as one TEXT column per language and there is no plain Description
     * column; coordinates and VersionAndroid are REAL, version and deleted flag INTEGER.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("+
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_IDAPP + " INTEGER NOT NULL," +
            KEY_NAME + " TEXT," +
            KEY_DESCRIPTION_DE + " TEXT," +
            KEY_DESCRIPTION_DA + " TEXT," +
            KEY_DESCRIPTION_EN + " TEXT," +
            KEY_DESCRIPTION_NO + " TEXT," +
            KEY_DESCRIPTION_PL + " TEXT," +
            KEY_DESCRIPTION_SE + " TEXT," +
            KEY_DESCRIPTION_FR + " TEXT," +
            KEY_FON + " TEXT," +
            KEY_FAX + " TEXT," +
            KEY_EMAIL + " TEXT," +
            KEY_URL + " TEXT," +
            KEY_ADDRESS + " TEXT," +
            KEY_URLIMPRINT + " TEXT," +
            KEY_IMPRINT + " TEXT," +
            KEY_LATITUDE + " REAL," +
            KEY_LONGITUDE + " REAL," +
            KEY_VERSIONANDROID + " REAL," +
            KEY_VIDEOTITLE + " TEXT," +
            KEY_VIDEOURL + " TEXT," +
            KEY_DIALOGIMPRINTURL + " TEXT," +
            KEY_CONSTITUTION + " TEXT," +
            KEY_POLICY + " TEXT," +
            KEY_PRINCIPLE + " TEXT," +
            KEY_MEMBERS + " TEXT," +
            KEY_VERSION + " INTEGER," +
            KEY_DELETED + " INTEGER" +
            ");";

    /**
     * Creates a row holding only IdApp, the one column the schema requires.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "("+KEY_IDAPP + ")"+
            " VALUES (?)";

    public int IdApp;
    public String Name;
    /**
     * Filled only by the cursor constructor from the column named by getDescriptionKey, and never
     * null after that; getContentValues does not write it.
     */
    public String Description;
    /**
     * Per-language texts written by getContentValues; the cursor constructor leaves them null, so
     * a row that is read and saved again writes null into these columns.
     */
    public String Description_de;
    public String Description_en;
    public String Description_da;
    public String Description_no;
    public String Description_se;
    public String Description_pl;
    public String Description_fr;
    public String Fon;
    public String Fax;
    public String EMail;
    public String Url;
    public String UrlImprint;
    public double Latitude;
    public double Longitude;
    public String Imprint;
    public String Address;
    public long Version;
    public int Deleted;
    public double VersionAndroid;
    public String VideoUrl;
    public String VideoTitle;
    public String DialogImprintUrl;
    public String Constitution;
    public String Policy;
    public String Principle;
    public String Members;

    /**
     * Lists every column of SQL_CREATE, so a query with this projection supplies all columns the
     * cursor constructor reads.
     */
    public static final String[] ALL_COLUMNS = new String[]
            {
                    BaseColumns._ID,
                    KEY_IDAPP,
                    KEY_NAME,
                    KEY_DESCRIPTION_DE,
                    KEY_DESCRIPTION_DA,
                    KEY_DESCRIPTION_EN,
                    KEY_DESCRIPTION_NO,
                    KEY_DESCRIPTION_PL,
                    KEY_DESCRIPTION_SE,
                    KEY_DESCRIPTION_FR,
                    KEY_FON,
                    KEY_FAX,
                    KEY_EMAIL,
                    KEY_URLIMPRINT,
                    KEY_IMPRINT,
                    KEY_URL,
                    KEY_ADDRESS,
                    KEY_LATITUDE,
                    KEY_LONGITUDE,
                    KEY_VERSIONANDROID,
                    KEY_VIDEOTITLE,
                    KEY_VIDEOURL,
                    KEY_DIALOGIMPRINTURL,
                    KEY_CONSTITUTION,
                    KEY_POLICY,
                    KEY_PRINCIPLE,
                    KEY_MEMBERS,
                    KEY_VERSION,
                    KEY_DELETED
            };


    /**
     * New record for the given app id with version and deleted flag at 0; every other field keeps
     * its Java default.
     */
    public AppTbl(int idApp){
        IdApp = idApp;
        Version = 0;
        Deleted = 0;
    }

    /**
     * Expects a cursor positioned on a row and containing the read columns; a column absent from
     * the projection makes getColumnIndex return -1 and the read fail.
     */
    public AppTbl(Cursor c){
            IdApp = c.getInt(c.getColumnIndex(KEY_IDAPP));
            Name = c.getString(c.getColumnIndex(KEY_NAME));
            Version = c.getLong(c.getColumnIndex(KEY_VERSION));
            Deleted = c.getInt(c.getColumnIndex(KEY_DELETED));
            Address = c.getString(c.getColumnIndex(KEY_ADDRESS));
            // With getDescriptionKey returning Description_de, a row whose German text is NULL
            // gives Description an empty string, so callers need no null check.
            Description = c.getString(c.getColumnIndex(getDescriptionKey()));
            if (Description==null) Description="";
            Latitude = c.getDouble(c.getColumnIndex(KEY_LATITUDE));
            Longitude = c.getDouble(c.getColumnIndex(KEY_LONGITUDE));
            Fax = c.getString(c.getColumnIndex(KEY_FAX));
            Fon = c.getString(c.getColumnIndex(KEY_FON));
            EMail = c.getString(c.getColumnIndex(KEY_EMAIL));
            Url = c.getString(c.getColumnIndex(KEY_URL));
            UrlImprint = c.getString(c.getColumnIndex(KEY_URLIMPRINT));
            Imprint = c.getString(c.getColumnIndex(KEY_IMPRINT));
            VersionAndroid = c.getDouble(c.getColumnIndex(KEY_VERSIONANDROID));
            VideoUrl = c.getString(c.getColumnIndex(KEY_VIDEOURL));
            VideoTitle = c.getString(c.getColumnIndex(KEY_VIDEOTITLE));
            DialogImprintUrl = c.getString(c.getColumnIndex(KEY_DIALOGIMPRINTURL));
            Constitution = c.getString(c.getColumnIndex(KEY_CONSTITUTION));
            Policy = c.getString(c.getColumnIndex(KEY_POLICY));
            Principle= c.getString(c.getColumnIndex(KEY_PRINCIPLE));
            Members= c.getString(c.getColumnIndex(KEY_MEMBERS));
    }

        /**
         * Leaves out _id and Description, so an insert gets a generated id and only the
         * per-language fields reach the description columns.
         */
        public ContentValues getContentValues(){
            ContentValues cv = new ContentValues();
            cv.put(KEY_IDAPP,IdApp);
            cv.put(KEY_NAME,Name);
            cv.put(KEY_DESCRIPTION_DE,Description_de);
            cv.put(KEY_DESCRIPTION_EN,Description_en);
            cv.put(KEY_DESCRIPTION_DA,Description_da);
            cv.put(KEY_DESCRIPTION_NO,Description_no);
            cv.put(KEY_DESCRIPTION_SE,Description_se);
            cv.put(KEY_DESCRIPTION_PL,Description_pl);
            cv.put(KEY_DESCRIPTION_FR,Description_fr);
            cv.put(KEY_DELETED,Deleted);
            cv.put(KEY_VERSION,Version);
            cv.put(KEY_ADDRESS,Address);
            cv.put(KEY_LATITUDE,Latitude);
            cv.put(KEY_LONGITUDE,Longitude);
            cv.put(KEY_URL,Url);
            cv.put(KEY_URLIMPRINT,UrlImprint);
            cv.put(KEY_IMPRINT,Imprint);
            cv.put(KEY_VERSIONANDROID,VersionAndroid);
            cv.put(KEY_EMAIL, EMail);
            cv.put(KEY_FAX, Fax);
            cv.put(KEY_FON, Fon);
            cv.put(KEY_VIDEOURL, VideoUrl);
            cv.put(KEY_VIDEOTITLE, VideoTitle);
            cv.put(KEY_DIALOGIMPRINTURL, DialogImprintUrl);
            cv.put(KEY_CONSTITUTION, Constitution);
            cv.put(KEY_POLICY,Policy);
            cv.put(KEY_PRINCIPLE,Principle);
            cv.put(KEY_MEMBERS,Members);
            return cv;
    }

    /**
     * Always returns the German column name, so the cursor constructor reads the German text
     * whatever the device language.
     */
    public static String getDescriptionKey()  {
        return "Description_de";
    }
}
