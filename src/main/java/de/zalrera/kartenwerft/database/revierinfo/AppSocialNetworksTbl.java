/*
 * Maps one social network entry of an app to and from a SQLite row. SQL_CREATE, SQL_DROP and the
 * where and insert strings give the schema and queries; the cursor constructor reads a row into
 * the public fields and getContentValues writes them back under the same column names. Rows belong
 * to an app through IdApp, the only NOT NULL column besides the generated _id.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class AppSocialNetworksTbl implements AppSocialNetworksColumns {
    public static final int TableVersion = 1;
    public static final String TABLENAME = "SocialNetworks";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS "+TABLENAME;
    /**
     * Bind the app id first and the social name second, matching the order of the placeholders.
     */
    public static final String WHERE_IDAPP_AND_SOCIALNAME_EQUALS =KEY_IDAPP + "=? and "+ KEY_SOCIALNAME +
            "=? ";
    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("+
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_IDAPP + " INTEGER NOT NULL," +
            KEY_NAME + " TEXT," +
            KEY_SOCIALNAME + " TEXT," +
            KEY_APPID + " TEXT," +
            KEY_ANDROIDAPPURL + " TEXT," +
            KEY_IPHONEAPPURL + " TEXT," +
            KEY_LINK + " TEXT," +
            KEY_PICTURE + " TEXT," +
            KEY_WEBSITE + " TEXT," +
            KEY_VERSION + " INTEGER," +
            KEY_DELETED + " INTEGER" +
            ");";

    /**
     * Inserts a row with only IdApp set, the one column the schema requires; all others start as
     * NULL.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "("+KEY_IDAPP + ")"+
            " VALUES (?)";

    public int IdApp;
    public String SocialName;
    public String Name;
    public String AppId;
    public long Version;
    public String Link;
    public String Picture;
    public int Deleted;
    public String WebSite;
    public String IPhoneAppUrl;
    public String AndroidAppUrl;

    public static final String[] ALL_COLUMNS = new String[]
            {
                    BaseColumns._ID,
                    KEY_IDAPP,
                    KEY_APPID,
                    KEY_ANDROIDAPPURL,
                    KEY_IPHONEAPPURL,
                    KEY_LINK,
                    KEY_NAME,
                    KEY_SOCIALNAME,
                    KEY_PICTURE,
                    KEY_WEBSITE,
                    KEY_VERSION,
                    KEY_DELETED
            };

    /**
     * Builds an empty entry for the given app with version and deleted flag at 0; all text fields
     * stay null.
     */
    public AppSocialNetworksTbl(int idApp){
        IdApp = idApp;
        Version = 0;
        Deleted = 0;
    }

    /**
     * The cursor must include every column read here, as ALL_COLUMNS does; for a missing column
     * getColumnIndex returns -1 and the read fails.
     */
    public AppSocialNetworksTbl(Cursor c){
    IdApp = c.getInt(c.getColumnIndex(KEY_IDAPP));
    SocialName = c.getString(c.getColumnIndex(KEY_SOCIALNAME));
    Name = c.getString(c.getColumnIndex(KEY_NAME));
    AppId = c.getString(c.getColumnIndex(KEY_APPID));
    Version = c.getLong(c.getColumnIndex(KEY_VERSION));
    Deleted = c.getInt(c.getColumnIndex(KEY_DELETED));
    Link = c.getString(c.getColumnIndex(KEY_LINK));
    Picture = c.getString(c.getColumnIndex(KEY_PICTURE));
    WebSite = c.getString(c.getColumnIndex(KEY_WEBSITE));
    IPhoneAppUrl = c.getString(c.getColumnIndex(KEY_IPHONEAPPURL));
    AndroidAppUrl = c.getString(c.getColumnIndex(KEY_ANDROIDAPPURL));
    }

    /**
     * The _id column is left out, so an insert gets a new autoincrement id and an update keeps the
     * existing one.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put(KEY_IDAPP,IdApp);
        cv.put(KEY_APPID,AppId);
        cv.put(KEY_NAME,Name);
        cv.put(KEY_SOCIALNAME,SocialName);
        cv.put(KEY_DELETED,Deleted);
        cv.put(KEY_VERSION,Version);
        cv.put(KEY_LINK,Link);
        cv.put(KEY_PICTURE,Picture);
        cv.put(KEY_WEBSITE,WebSite);
        cv.put(KEY_IPHONEAPPURL,IPhoneAppUrl);
        cv.put(KEY_ANDROIDAPPURL,AndroidAppUrl);
        return cv;
    }
}
