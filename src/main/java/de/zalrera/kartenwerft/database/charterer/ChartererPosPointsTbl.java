/*
 * Maps one ordered point of a route between SQLite, a Cursor and JSON. getContentValues builds a
 * row from a JSON point plus the atlas id, route id and position index given by the caller. The
 * Cursor constructor reads a row back, and getGeoPoint turns it into an osmdroid GeoPoint. Both
 * sort constants order by KEY_ORDER, so a route's points come back in the order given at insert.
 */
package de.zalrera.kartenwerft.database.charterer;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;
import org.osmdroid.util.GeoPoint;

import org.json.JSONObject;

public class ChartererPosPointsTbl implements ChartererPosPointsColumns {

	public static final String	TAG	= "ChartererPosPointTbl";

	public static final String	TABLENAME				= "ChartererPosPointTbl";

	public static final int TableVersion = 1;

	public static final String SORT_ORDER_DEFAULT = KEY_ORDER + " ASC";

	public static final String SORT_ORDER_ASC = KEY_ORDER + " ASC";

	public static final String	WHERE_IDROUTE_AND_IDATLAS_EQUALS	= KEY_IDROUTE + "=? and " + KEY_IDATLAS + "=?";
	public static final String	WHERE_IDATLAS_EQUALS	= KEY_IDATLAS + "=?";

	public int			RouteId;
	public int			AtlasId;
	public int			Order;
	public double		Latitude;
	public double		Longitude;

	public static final String[] ALL_COLUMNS = new String[] {
		KEY_ID,
		KEY_IDATLAS,
		KEY_IDROUTE,
		KEY_ORDER,
		KEY_LONGITUDE,
		KEY_LATITUDE
	};

	/**
	 * Here KEY_ID itself is the autoincrement key. The coordinate columns are declared INTEGER,
	 * but SQLite affinity keeps a double such as 53.55 as a REAL value, so fractional degrees
	 * survive.
	 */
	public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("
			+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_IDATLAS				+ " INTEGER,"
			+ KEY_IDROUTE				+ " INTEGER,"
			+ KEY_ORDER					+ " INTEGER,"
			+ KEY_LONGITUDE			+ " INTEGER,"
			+ KEY_LATITUDE				+ " INTEGER"
			+ ");";

	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

	public static final String	MIN_INSERT = "INSERT INTO " + ChartererPosPointsTbl.TABLENAME + "(" + KEY_ID + ") VALUES (?)";




	/**
	 * Reads the current cursor row, and the coordinates come back as doubles.
	 */
	public ChartererPosPointsTbl(Cursor cr) {

		Order = cr.getInt(cr.getColumnIndex(KEY_ORDER));
		RouteId = cr.getInt(cr.getColumnIndex(KEY_IDROUTE));
		AtlasId = cr.getInt(cr.getColumnIndex(KEY_IDATLAS));
		Latitude = cr.getDouble(cr.getColumnIndex(KEY_LATITUDE));
		Longitude = cr.getDouble(cr.getColumnIndex(KEY_LONGITUDE));

	}

	/**
	 * KEY_ID is not put, so SQLite assigns it on insert. order is the point's position in its
	 * route and comes from the caller, not the JSON.
	 */
	public static ContentValues getContentValues(JSONObject jObj, int idatlas, long idroute, int order) {
		ContentValues	c = new ContentValues();

		c.put(KEY_IDROUTE, idroute);
		c.put(KEY_IDATLAS, idatlas);
		c.put(KEY_ORDER, order);
		c.put(KEY_LATITUDE, JSonHelper.getJasonDouble(jObj, KEY_LATITUDE));
		c.put(KEY_LONGITUDE, JSonHelper.getJasonDouble(jObj, KEY_LONGITUDE));


		return c;
	}

	/**
	 * Builds a new GeoPoint on each call, passing latitude first and then longitude.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint(Latitude, Longitude);
	}
}
