/*
 * Maps the PolyPoints SQLite table: SQL strings to create, drop, sort and filter it, a row object
 * filled from a Cursor, and a converter from a JSON object to ContentValues for inserting. Points
 * are stored as integer coordinates and grouped by parent id and type. A caller queries with
 * WHERE_IDPARENT_AND_TYPE_EQUALS and SORT_ORDER_DEFAULT, then turns each row into an osmdroid
 * GeoPoint.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import de.zalrera.kartenwerft.utils.JSonHelper;
import org.osmdroid.util.GeoPoint;

import org.json.JSONObject;

public class PolyPointTbl implements PolyPointsColumns
{
    public static final String TABLENAME = "PolyPoints";
    public static final int TableVersion = 1;

    /**
     * Descending, so polyorder 3 comes before 2 and then 1.
     */
    public static final String SORT_ORDER_DEFAULT = KEY_POLYORDER + " DESC";
    /**
     * Two placeholders: selectionArgs must give the parent id first, then the type.
     */
    public static final String WHERE_IDPARENT_AND_TYPE_EQUALS = KEY_IDPARENT + "=? and " + KEY_TYPE + "= ?";

    public static final String[] ALL_COLUMNS =
            {
                    KEY_IDPARENT,
                    KEY_LATITUDE,
                    KEY_LONGITUDE,
                    KEY_POLYORDER,
                    KEY_TYPE,
            };


    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_POLYORDER + " INTEGER NOT NULL," +
            KEY_IDPARENT + " INTEGER," +
            KEY_TYPE + " INTEGER," +
            KEY_LATITUDE + " INTEGER," +
            KEY_LONGITUDE + " INTEGER" +
            ");";


    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

    /**
     * The cursor must sit on a row whose query selected polyorder, lat, lon and type; IdParent is
     * not read here.
     */
    public PolyPointTbl(Cursor cur)
    {
        this.PolyOrder = cur.getInt(cur.getColumnIndex(KEY_POLYORDER));
        this.LatE6 = cur.getInt(cur.getColumnIndex(KEY_LATITUDE));
        this.LonE6 = cur.getInt(cur.getColumnIndex(KEY_LONGITUDE));
        this.Type = cur.getInt(cur.getColumnIndex(KEY_TYPE));
    }

    public PolyPointTbl()
    {
    }

    public int LatE6;
    public int LonE6;
    public int Type;
    public int IdParent;
    public int PolyOrder;

    public GeoPoint getGeoPoint()
    {
      // osmdroid's int constructor takes millionths of a degree, so a LatE6 of 52520000 becomes
      // 52.52.
      return  new GeoPoint(LatE6, LonE6);
    }

    public static ContentValues getContentValues(JSONObject obj, int idparent, int type) {
        ContentValues cv = new ContentValues();

        cv.put(KEY_IDPARENT, idparent);
        cv.put(KEY_TYPE, type);

        cv.put(KEY_LATITUDE, JSonHelper.getJasonInt(obj, KEY_LATITUDE));
        cv.put(KEY_LONGITUDE, JSonHelper.getJasonInt(obj, KEY_LONGITUDE));
        cv.put(KEY_POLYORDER, JSonHelper.getJasonInt(obj, KEY_POLYORDER));

        return cv;
    }
}
