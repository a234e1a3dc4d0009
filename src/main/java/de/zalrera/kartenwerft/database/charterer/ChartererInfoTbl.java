/*
 * Maps one charterer info row between SQLite, a Cursor and JSON. SQL_CREATE and SQL_DROP define
 * the table. The Cursor constructor reads a queried row into the public fields. getContentValues
 * builds insert values from a JSON object plus ids supplied by the caller. Because the column
 * constants come from ChartererInfoColumns, one name serves as both the table column and the JSON
 * key.
 */
package de.zalrera.kartenwerft.database.charterer;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;

import org.json.JSONObject;

public class ChartererInfoTbl implements ChartererInfoColumns {

	public static final String	TAG	= "ChartererInfoTbl";

	public static final String	TABLENAME			= "CharterInfoTbl";
	public static final int		TableVersion		= 1;

	public static final String SORT_ORDER_DEFAULT = KEY_ID + " ASC";

	public static final String	WHERE_IDATLAS_EQUALS	= KEY_IDATLAS + "=?";

	public int			Id;
	public int			IdAtlas;
	public String		Name;
	public String		Description;
	public String		Hash;

	public static final String[] ALL_COLUMNS = new String[] {
		KEY_ID,
		KEY_IDATLAS,
		KEY_HASH,
		KEY_NAME,
		KEY_DESCRIPTION
	};

	/**
	 * The autoincrement _id is the row key, and KEY_ID is a plain INTEGER with no UNIQUE
	 * constraint, so the table does not reject duplicate ids.
	 */
	public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_ID					+ " INTEGER,"
			+ KEY_IDATLAS			+ " INTEGER,"
			+ KEY_HASH				+ " TEXT,"
			+ KEY_NAME				+ " TEXT,"
			+ KEY_DESCRIPTION		+ " TEXT"
			+ ");";

	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

	/**
	 * Binds a value only to KEY_ID through its single parameter, so every other column of the new
	 * row stays NULL.
	 */
	public static final String	MIN_INSERT = "INSERT INTO " + ChartererInfoTbl.TABLENAME + "(" + KEY_ID + ") VALUES (?)";



	/**
	 * Reads the cursor's current row, so the cursor must sit on a row. A column missing from the
	 * query makes getColumnIndex return -1.
	 */
	public ChartererInfoTbl(Cursor cr) {

		Id = cr.getInt(cr.getColumnIndex(KEY_ID));
		IdAtlas = cr.getInt(cr.getColumnIndex(KEY_IDATLAS));
		Name = cr.getString(cr.getColumnIndex(KEY_NAME));
		Description = cr.getString(cr.getColumnIndex(KEY_DESCRIPTION));
		Hash = cr.getString(cr.getColumnIndex(KEY_HASH));

	}

	/**
	 * The id and atlas id come from the caller, not the JSON. Name, description and hash are
	 * looked up in jObj under the same key as their column.
	 */
	public static ContentValues getContentValues(JSONObject jObj, int id, int idatlas) {
		ContentValues	c = new ContentValues();

		c.put(KEY_ID, id);
		c.put(KEY_IDATLAS, idatlas);
		c.put(KEY_NAME, JSonHelper.getJasonString(jObj, KEY_NAME));
		c.put(KEY_DESCRIPTION, JSonHelper.getJasonString(jObj, KEY_DESCRIPTION));
		c.put(KEY_HASH, JSonHelper.getJasonString(jObj, KEY_HASH));

		return c;
	}

	/**
	 * Ignores the token and returns 1 for any input.
	 */
	public static int getChartererId(String charterertoken) {

		return 1;
	}

}
