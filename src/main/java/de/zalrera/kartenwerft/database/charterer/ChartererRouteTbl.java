/*
 * Maps one charterer route row between SQLite, a Cursor and JSON. The row holds the route's ids,
 * type, title, description and line style. getContentValues builds a row from a JSON route plus
 * the type and ids supplied by the caller, and it reads color and width from an optional style
 * object. The Cursor constructor reads a stored row back into the public fields. As in the other
 * tables, the autoincrement _id is separate from KEY_ID, and lookups pair the id with the atlas
 * id.
 */
package de.zalrera.kartenwerft.database.charterer;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartererRouteTbl implements ChartererRouteColumns {

	public static final String	TAG						= "ChartererRouteTbl";

	public static final String	TABLENAME			= "ChartererRouteTbl";
	public static final int		TableVersion		= 1;

	public static final String	SORT_ORDER_DEFAULT	= KEY_IDCHARTERER + " ASC";

	public static final String WHERE_ID_AND_ATLASID_EQUALS = KEY_ID + "=? and " + KEY_IDATLAS + "=?";
	public static final String	WHERE_IDATLAS_EQUALS = KEY_IDATLAS + "=?";

	public int			Id;
	public int			idAtlas;
	public int			idCharterer;
	public String		Type;
	public String		Title;
	public String		Description;
	public String		Color;
	public double		Width;

	public static final String[] ALL_COLUMNS = new String[] {
		KEY_ID,
		KEY_IDATLAS,
		KEY_IDCHARTERER,
		KEY_TITLE,
		KEY_DESCRIPTION,
		KEY_TYPE,
		KEY_COLOR,
		KEY_WIDTH
	};

	/**
	 * Width is REAL, so a fractional value such as 2.5 is stored as given. Color is kept as text
	 * exactly as it appears in the style.
	 */
	public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_ID						+ " INTEGER,"
			+ KEY_IDATLAS				+ " INTEGER,"
			+ KEY_IDCHARTERER			+ " INTEGER,"
			+ KEY_COLOR					+ " TEXT,"
			+ KEY_TITLE					+ " TEXT,"
			+ KEY_TYPE					+ " TEXT,"
			+ KEY_WIDTH					+ " REAL,"
			+ KEY_DESCRIPTION			+ " TEXT"
			+ ");";

	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

	public static final String	MIN_INSERT = "INSERT INTO " + ChartererRouteTbl.TABLENAME + "(" + KEY_ID + ") VALUES (?)";



	/**
	 * Reads the current cursor row, which must include all eight columns of ALL_COLUMNS.
	 */
	public ChartererRouteTbl(Cursor cr) {

		Id = cr.getInt(cr.getColumnIndex(KEY_ID));
		idAtlas = cr.getInt(cr.getColumnIndex(KEY_IDATLAS));
		idCharterer = cr.getInt(cr.getColumnIndex(KEY_IDCHARTERER));
		Type = cr.getString(cr.getColumnIndex(KEY_TYPE));
		Title = cr.getString(cr.getColumnIndex(KEY_TITLE));
		Description = cr.getString(cr.getColumnIndex(KEY_DESCRIPTION));
		Color = cr.getString(cr.getColumnIndex(KEY_COLOR));
		Width = cr.getDouble(cr.getColumnIndex(KEY_WIDTH));

	}

	/**
	 * Without a style key, color and width are left out of the values and stay NULL after insert.
	 */
	public static ContentValues getContentValues(JSONObject jObj, String type, int id, int idcharterer, int idatlas) {

		ContentValues c = new ContentValues();

		c.put(KEY_ID, id);
		c.put(KEY_IDATLAS, idatlas);
		c.put(KEY_IDCHARTERER, idcharterer);
		c.put(KEY_TYPE, type);
		c.put(KEY_TITLE, JSonHelper.getJasonString(jObj, KEY_TITLE));
		c.put(KEY_DESCRIPTION, JSonHelper.getJasonString(jObj, KEY_DESCRIPTION));

		if (jObj.has("style")) {

			JSONObject jStyle;
			try {
				// getJSONObject throws when style is not an object. The catch then skips only
				// color and width, and the route's other values are still returned.
				jStyle = jObj.getJSONObject("style");

				if (jStyle != null) {
					c.put(KEY_COLOR, JSonHelper.getJasonString(jStyle, KEY_COLOR));
					c.put(KEY_WIDTH, JSonHelper.getJasonDouble(jStyle, KEY_WIDTH));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return c;
	}
}
