/*
 * Maps the RevierAbschnitt table: SQL to create, drop and query it, a row object built from a
 * Cursor or from an id, name and atlas id, and two ways to produce ContentValues. The static
 * converter builds insert values from a JSON object and skips records flagged as deleted. The
 * instance method writes back every field of a loaded or constructed row, including the version.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import de.zalrera.kartenwerft.utils.JSonHelper;

import org.json.JSONObject;

public class RevierAbschnittTbl implements RevierAbschnittColumns
{
    public static final String TABLENAME = "RevierAbschnitt";
    public static final int TableVersion = 1;
    /**
     * Highest laufnummer first.
     */
    public static final String SORT_ORDER_DEFAULT = KEY_LAUFNUMMER + " DESC";
    public static final String WHERE_ID_EQUALS = KEY_ID + "=? ";
    public static final String WHERE_IDATLASCATEGORY_EQUALS = KEY_IDATLASCATEGORY + "=? ";
    /**
     * Notification is on by default; both the three-argument constructor and the JSON converter
     * apply this value.
     */
    static final int defaultNotify = 1;

    /**
     * Includes _ID, which neither constructor reads.
     */
    public static final String[] ALL_COLUMNS =
            {
                    BaseColumns._ID,
                    KEY_ID,
                    KEY_NAME,
                    KEY_IDATLASCATEGORY,
                    KEY_GETNOTIFY,
                    KEY_LAUFNUMMER,
                    KEY_VERSION, // internal numbering
                    KEY_DELETED, // internal deleted flag: 0=not deleted
            };


    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_ID + " INTEGER NOT NULL," +
            KEY_NAME + " TEXT," +
            KEY_IDATLASCATEGORY + " INTEGER," +
            KEY_GETNOTIFY + " INTEGER," +
            KEY_LAUFNUMMER + " INTEGER," +
            KEY_VERSION + " INTEGER," + // 64 Bit INTEGER => better use long (signed!)
            KEY_DELETED + " INTEGER" +
            ");";

    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

    /**
     * Only category_id is bound and every other column is left NULL; the schema allows this
     * because category_id is the only NOT NULL column and _ID is generated.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(" + KEY_ID + ") VALUES (?)";

    /**
     * Reads seven columns of the current row, so the query must select all of them, as ALL_COLUMNS
     * does.
     */
    public RevierAbschnittTbl(Cursor cur)
    {
        this.Id = cur.getInt(cur.getColumnIndex(KEY_ID));
        this.Version = cur.getInt(cur.getColumnIndex(KEY_VERSION));
        this.Deleted = cur.getInt(cur.getColumnIndex(KEY_DELETED));
        this.Name = cur.getString(cur.getColumnIndex(KEY_NAME));
        this.IdAtlasCategory = cur.getInt(cur.getColumnIndex(KEY_IDATLASCATEGORY));
        this.GetNotify = cur.getInt(cur.getColumnIndex(KEY_GETNOTIFY));
        this.LaufNummer = cur.getInt(cur.getColumnIndex(KEY_LAUFNUMMER));
    }


    /**
     * LaufNummer is not set here and stays 0.
     */
    public RevierAbschnittTbl(int id, String name, int idatlascategory)
    {
        this.Id = id;
        this.Version = 0;
        this.Deleted = 0;
        this.Name = name;
        this.IdAtlasCategory = idatlascategory;
        this.GetNotify = defaultNotify;
    }

    public long Version;
    public int Deleted;
    public int Id;
    public int IdAtlasCategory;
    public String Name;
    public int GetNotify;
    public int LaufNummer;


    /**
     * Returns null when the record's deleted value is 1, so callers must test for null; any other
     * value is copied through, e.g. 0 gives values with deleted 0. Version is never put, and the
     * atlas id comes from the argument rather than from the JSON.
     */
    public static ContentValues getContentValues(JSONObject obj, int idAtlasUrlId) {
        ContentValues cv = new ContentValues();

        int del = JSonHelper.getJasonInt(obj,KEY_DELETED);
        if (del == 1) { // 1 = Datensatz gelöscht
         return null;
         }
        cv.put(KEY_DELETED, del);
        cv.put(KEY_ID,     JSonHelper.getJasonInt(obj,KEY_ID));
        cv.put(KEY_IDATLASCATEGORY,   idAtlasUrlId);
        cv.put(KEY_GETNOTIFY, defaultNotify);
        cv.put(KEY_NAME, JSonHelper.getJasonString(obj, KEY_NAME));
        cv.put(KEY_LAUFNUMMER, JSonHelper.getJasonInt(obj, KEY_LAUFNUMMER));

        return cv;
    }

    /**
     * Unlike the JSON converter, this includes version, so the values fit an update of a row
     * loaded through the cursor constructor.
     */
    public ContentValues getContentValues()
    {
    ContentValues cv = new ContentValues();

    cv.put(KEY_DELETED, Integer.valueOf(Deleted));
    cv.put(KEY_ID, Integer.valueOf(Id));
    cv.put(KEY_IDATLASCATEGORY,   Integer.valueOf(IdAtlasCategory));
    cv.put(KEY_GETNOTIFY, Integer.valueOf(GetNotify));
    cv.put(KEY_NAME, Name);
    cv.put(KEY_LAUFNUMMER, Integer.valueOf(LaufNummer));
    cv.put(KEY_VERSION, Long.valueOf(Version));

    return cv;
    }
}
