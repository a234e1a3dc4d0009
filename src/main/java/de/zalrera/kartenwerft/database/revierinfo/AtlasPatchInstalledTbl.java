/*
 * Records which atlas or patch files are installed, one row per file with its atlas id and type.
 * Columns reuse the key names of AtlasPatchTbl, so a file name or atlas id matches the same value
 * in both tables; the where clauses look rows up by atlas id or by file name.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class AtlasPatchInstalledTbl {
    public static final String TAG = "PatchTblInstalled";
    public static final int TableVersion = 1;
    public static final String TABLENAME = "AtlasPatchInstalled";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS "+TABLENAME;
    public static final String WHERE_ATLASID_EQUALS =AtlasPatchTbl.KEY_ATLASID + "=? ";
    public static final String WHERE_FILENAME_EQUALS =AtlasPatchTbl.KEY_FILENAME + "=? ";
    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("+
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            AtlasPatchTbl.KEY_ATLASID + " INTEGER NOT NULL," +
            AtlasPatchTbl.KEY_FILENAME + " TEXT," +
            AtlasPatchTbl.KEY_TYPE + " TEXT" +
            ");";

    /**
     * Inserts the file name and the atlas id, which is NOT NULL.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "("+AtlasPatchTbl.KEY_FILENAME + ","+AtlasPatchTbl.KEY_ATLASID + ")"+
            " VALUES (?,?)";

    /**
     * AtlasId is an int, so getContentValues always supplies the NOT NULL column, with 0 if it was
     * never set.
     */
    public int AtlasId;
    public String FileName;
    public String Type;

    public static final String[] ALL_COLUMNS = new String[]
            {
                    BaseColumns._ID,
                    AtlasPatchTbl.KEY_FILENAME,
                    AtlasPatchTbl.KEY_TYPE,
                    AtlasPatchTbl.KEY_ATLASID
            };

    /**
     * Type is stored as given; null is allowed since the column has no constraint.
     */
    public AtlasPatchInstalledTbl(String fileName,int atlasId,String type){
        FileName = fileName;
        AtlasId = atlasId;
        Type=type;
    }

    /**
     * Reads the three data columns, which ALL_COLUMNS supplies; _id is not kept.
     */
    public AtlasPatchInstalledTbl(Cursor c){
        FileName = c.getString(c.getColumnIndex(AtlasPatchTbl.KEY_FILENAME));
        Type = c.getString(c.getColumnIndex(AtlasPatchTbl.KEY_TYPE));
        AtlasId = c.getInt(c.getColumnIndex(AtlasPatchTbl.KEY_ATLASID));
    }

    /**
     * Leaves out _id, so an insert receives a generated id.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put(AtlasPatchTbl.KEY_FILENAME,FileName);
        cv.put(AtlasPatchTbl.KEY_ATLASID,AtlasId);
        cv.put(AtlasPatchTbl.KEY_TYPE,Type);
        return cv;
    }
}
