/*
 * Models one downloadable atlas or patch file of an atlas, stored in a SQLite table and filled
 * from a database row, from server JSON, or from ids and a file name. The JSON paths turn server
 * times given in seconds since 1970 into milliseconds, the unit getContentValues stores from the
 * Date fields, so rows from either path use the same scale. Whether the file is installed is not
 * part of this row; isInstalled asks the application-wide database by file name.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.Date;

import org.json.JSONObject;

public class AtlasPatchTbl implements AtlasPatchColumns {
    public static final int TableVersion = 1;
    public static final String TABLENAME = "AtlasPatch";
    /**
     * Type strings for full atlas files and patch files; neither constructor checks that Type
     * holds one of them.
     */
    public static final String TYPE_ATLAS = "Atlas";
    public static final String TYPE_PATCH = "Patch";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS "+TABLENAME;
    public static final String TAG = "PatchTbl";
    public static final String WHERE_ATLASID_EQUALS =KEY_ATLASID + "=? ";
    /**
     * Placeholders are bound in order: atlas id first, then type.
     */
    public static final String WHERE_ATLASID_AND_TYPE_EQUALS =KEY_ATLASID + "=? and "+ KEY_TYPE +
            "=? ";
    public static final String WHERE_ATLASID_AND_UID_EQUALS =KEY_ATLASID + "=? and "+ KEY_UID +
            "=? ";
    /**
     * Validity dates and creation time are INTEGER columns holding milliseconds since 1970; uid
     * and atlas id are required.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("+
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_UID + " INTEGER NOT NULL," +
            KEY_ATLASID + " INTEGER NOT NULL," +
            KEY_DESCRIPTION + " TEXT," +
            KEY_FILENAME + " TEXT," +
            KEY_TYPE + " TEXT," +
            KEY_FILESIZE + " INTEGER," +
            KEY_GETNOTIFY + " INTEGER," +
            KEY_MINZOOMLEVEL + " INTEGER," +
            KEY_MAXZOOMLEVEL + " INTEGER," +
            KEY_VALIDFROM + " INTEGER," +
            KEY_VALIDTO + " INTEGER," +
            KEY_CREATION + " INTEGER," +
            KEY_CODE + " INTEGER," +
            KEY_VERSION + " INTEGER" +
            ");";

    /**
     * Orders by valid_from as stored millisecond numbers, so the earliest validity comes first.
     */
    public static final String SORT_ORDER_DEFAULT = KEY_VALIDFROM + " ASC";
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "("+KEY_UID + ","+KEY_ATLASID + ")"+
            " VALUES (?,?)";
    /**
     * Notify flag given by both instance constructors; the static getContentValues writes 1
     * directly.
     */
    static final int defaultNotify=1;

    public int Uid;
    public String Description;
    public int AtlasId;
    public long Version;
    public String FileName;
    public Date ValidTo;
    public Date ValidFrom;
    public int MinZoomLevel;
    public int MaxZoomLevel;
    public int GetNotify;
    public int FileSize;
    public long Creation;
    public String Type;
    public int Code;
    /**
     * Kept only in memory: it has no column, so no constructor reads it and getContentValues does
     * not write it.
     */
    public boolean successfulDownloaded;

    public static final String[] ALL_COLUMNS = new String[]
            {
                    BaseColumns._ID,
                    KEY_UID,
                    KEY_ATLASID,
                    KEY_DESCRIPTION,
                    KEY_FILENAME,
                    KEY_TYPE,
                    KEY_FILESIZE,
                    KEY_GETNOTIFY,
                    KEY_MINZOOMLEVEL,
                    KEY_MAXZOOMLEVEL,
                    KEY_VALIDFROM,
                    KEY_VALIDTO,
                    KEY_VERSION,
                    KEY_CREATION,
                    KEY_CODE
            };

    /**
     * ValidFrom and ValidTo stay null here, so getContentValues leaves both date columns out of
     * its values.
     */
    public AtlasPatchTbl(int uid,int atlasId,String fileName){
        AtlasId = atlasId;
        Uid = uid;
        Version = 0;
        FileName=fileName;
        Code=0;
        GetNotify=defaultNotify;
    }

    /**
     * Depends only on FileName, so two patches with the same file name under different atlases
     * give the same answer; needs MyApplication.dbRevierInfo to be set up.
     */
    public boolean isInstalled(){
        return MyApplication.dbRevierInfo.isAtlasOrPatchInstalled(FileName);
    }

    /**
     * Dates are rebuilt from the stored milliseconds by Utility.Timestamp2Date; Version and
     * Creation are read as long.
     */
    public AtlasPatchTbl(Cursor c){
        Uid = c.getInt(c.getColumnIndex(KEY_UID));
        AtlasId = c.getInt(c.getColumnIndex(KEY_ATLASID));
        Version = c.getLong(c.getColumnIndex(KEY_VERSION));
        FileName = c.getString(c.getColumnIndex(KEY_FILENAME));
        Description= c.getString(c.getColumnIndex(KEY_DESCRIPTION));
        Type= c.getString(c.getColumnIndex(KEY_TYPE));
        FileSize=c.getInt(c.getColumnIndex(KEY_FILESIZE));
        MaxZoomLevel=c.getInt(c.getColumnIndex(KEY_MAXZOOMLEVEL));
        MinZoomLevel=c.getInt(c.getColumnIndex(KEY_MINZOOMLEVEL));
        GetNotify=c.getInt(c.getColumnIndex(KEY_GETNOTIFY));
        Code=c.getInt(c.getColumnIndex(KEY_CODE));
        Creation=c.getLong(c.getColumnIndex(KEY_CREATION));
        ValidFrom = Utility.Timestamp2Date(c.getLong(c.getColumnIndex(KEY_VALIDFROM)));
        ValidTo = Utility.Timestamp2Date(c.getLong(c.getColumnIndex(KEY_VALIDTO)));
    }

    /**
     * A server time of 1500000000 seconds becomes 1500000000000 milliseconds before conversion to
     * a Date; validity dates absent from the JSON stay null, and zoom levels stay 0.
     */
    public AtlasPatchTbl(int atlasId, JSONObject json){
        Type= JSonHelper.getJasonString(json, KEY_TYPE);
        // zeit wird als sek. seit 1970 an uns gemeldet
        if (json.has(KEY_VALIDFROM))
         ValidFrom = stringhelper.Timestamp2Date(JSonHelper.getJasonLong(json,KEY_VALIDFROM)*1000);
        if (json.has(KEY_VALIDTO))
            ValidTo = stringhelper.Timestamp2Date(JSonHelper.getJasonLong(json,KEY_VALIDTO)*1000);
        Uid = JSonHelper.getJasonInt(json,KEY_UID);
        FileName = JSonHelper.getJasonString(json,KEY_FILENAME);
        FileSize=JSonHelper.getJasonInt(json,KEY_FILESIZE);
        Description= JSonHelper.getJasonString(json,KEY_DESCRIPTION);
        Creation=JSonHelper.getJasonLong(json,KEY_CREATION)*1000;
        Creation=JSonHelper.getJasonLong(json,KEY_CREATION)*1000;
        // Version is read as int and widened to long.
        Version= JSonHelper.getJasonInt(json,KEY_VERSION);
        GetNotify=defaultNotify;
        AtlasId = atlasId;
        Code=0;
    }

    /**
     * Builds the values straight from JSON, with notify set to 1 and code and zoom levels set to
     * 0. Creation is converted to milliseconds here, as in the JSON constructor.
     */
    public static ContentValues getContentValues(int atlasid,JSONObject json){
        // Unlike the JSON constructor, both validity columns are written without checking json.has
        // first.
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILENAME, JSonHelper.getJasonString(json,KEY_FILENAME));
        cv.put(KEY_TYPE,JSonHelper.getJasonString(json,KEY_TYPE));
        cv.put(KEY_DESCRIPTION,JSonHelper.getJasonString(json,KEY_DESCRIPTION));
        cv.put(KEY_FILESIZE,JSonHelper.getJasonInt(json,KEY_FILESIZE));
        cv.put(KEY_UID,JSonHelper.getJasonInt(json,KEY_UID));
        cv.put(KEY_CREATION,JSonHelper.getJasonLong(json,KEY_CREATION)*1000);
        // Cast to long so the value is put as a Long, like the Version field in the instance
        // getContentValues.
        cv.put(KEY_VERSION,(long)JSonHelper.getJasonInt(json,KEY_VERSION));
        cv.put(KEY_VALIDFROM,JSonHelper.getJasonLong(json,KEY_VALIDFROM)*1000);
        cv.put(KEY_VALIDTO,JSonHelper.getJasonLong(json,KEY_VALIDTO)*1000);
        cv.put(KEY_GETNOTIFY,1);
        cv.put(KEY_ATLASID,atlasid);
        cv.put(KEY_CODE,0);
        cv.put(KEY_MAXZOOMLEVEL,0);
        cv.put(KEY_MINZOOMLEVEL,0);
        return cv;
    }


    /**
     * Null dates are left out, so an update keeps the stored validity values and an insert leaves
     * them NULL; _id is never written.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put(KEY_UID,Uid);
        cv.put(KEY_ATLASID,AtlasId);
        cv.put(KEY_VERSION,Version);
        cv.put(KEY_CREATION,Creation);
        cv.put(KEY_FILENAME,FileName);
        cv.put(KEY_TYPE,Type);
        cv.put(KEY_DESCRIPTION,Description);
        cv.put(KEY_FILESIZE,FileSize);
        cv.put(KEY_MAXZOOMLEVEL,MaxZoomLevel);
        cv.put(KEY_MINZOOMLEVEL,MinZoomLevel);
        cv.put(KEY_GETNOTIFY,GetNotify);
        if (ValidFrom!=null) cv.put(KEY_VALIDFROM, ValidFrom.getTime());
        if (ValidTo!=null) cv.put(KEY_VALIDTO, ValidTo.getTime());
        cv.put(KEY_CODE, Code);
        return cv;
    }
}
