/*
 * Maps one ChartererRevierHinweisTbl row between SQLite, a Cursor and JSON. The static
 * getContentValues turns a JSON entry into row values. It takes an optional icon from the style
 * object, a position from the first coordinate and an image from the first images entry, and it
 * derives local file names under FileHelper directories. The Cursor constructor reads a row into
 * the public fields, and the instance getContentValues writes those fields back out, so a row can
 * be read, edited and stored again.
 */
package de.zalrera.kartenwerft.database.charterer;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.JSonHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartererRevierHinweisTbl implements ChartererRevierHinweisColumns {

	public static final String						TAG						= "ChartererRevierHinweisTbl";

	public static final String						TABLENAME				= "ChartererRevierHinweisTbl";
	public static final int							TableVersion			= 1;
	public static final String						SORT_ORDER_DEFAULT	= KEY_TYPE + " ASC";
	/**
	 * Takes two arguments in this order: the id, then the atlas id.
	 */
	public static final String						WHERE_ID_AND_ATLASID_EQUALS	= KEY_ID + "=? and " + KEY_IDATLAS + "=?";
	public static final String						WHERE_IDCHARTERER_EQUALS	= KEY_IDCHARTERER + "=?";
	public static final String						WHERE_IDATLAS_EQUALS	= KEY_IDATLAS + "=?";
	/**
	 * Matches rows by their stored image download path.
	 */
	public static final String						WHERE_IMAGEDOWNLOADPATH_EQUALS	= KEY_IMAGEDOWNLOADPATH + "=?";

	public int											Id;
	public int											idAtlas;
	public int											idCharterer;
	public String										Type;
	public String										Title;
	public String										Description;
	public double										Latitude;
	public double										Longitude;
	public String										ImageFileName;
	public String										ImageDownloadPath;
	public String										IconFileName;
	public String										IconDownloadPath;


	public static final String[]					ALL_COLUMNS		= new String[] {
		KEY_ID,
		KEY_IDATLAS,
		KEY_IDCHARTERER,
		KEY_TITLE,
		KEY_DESCRIPTION,
		KEY_TYPE,
		KEY_LONGITUDE,
		KEY_LATITUDE,
		KEY_IMAGEFILENAME,
		KEY_IMAGEDOWNLOADPATH,
		KEY_ICONFILENAME,
		KEY_ICONDOWNLOADPATH
	};

	/**
	 * _id is the autoincrement key and KEY_ID is a plain INTEGER, so the same id can repeat across
	 * atlases. WHERE_ID_AND_ATLASID_EQUALS pairs the two to select one row.
	 */
	public static final String		SQL_CREATE	= "CREATE TABLE " + TABLENAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_ID							+ " INTEGER,"
			+ KEY_IDATLAS					+ " INTEGER,"
			+ KEY_IDCHARTERER				+ " INTEGER,"
			+ KEY_LONGITUDE				+ " INTEGER,"
			+ KEY_LATITUDE					+ " INTEGER,"
			+ KEY_TYPE						+ " TEXT,"
			+ KEY_TITLE						+ " TEXT,"
			+ KEY_ICONDOWNLOADPATH		+ " TEXT,"
			+ KEY_ICONFILENAME			+ " TEXT,"
			+ KEY_DESCRIPTION				+ " TEXT,"
			+ KEY_IMAGEFILENAME			+ " TEXT,"
			+ KEY_IMAGEDOWNLOADPATH		+ " TEXT"
			+ ");";

	public static final String		SQL_DROP		= "DROP TABLE IF EXISTS " + TABLENAME;

	public static final String		MIN_INSERT	= "INSERT INTO " + ChartererRevierHinweisTbl.TABLENAME + "(" + KEY_ID + ") VALUES (?)";



	/**
	 * The cursor must include all twelve columns of ALL_COLUMNS. The image and icon columns that
	 * were never set read back as null strings.
	 */
	public ChartererRevierHinweisTbl(Cursor cr) {

		Id = cr.getInt(cr.getColumnIndex(KEY_ID));
		idAtlas = cr.getInt(cr.getColumnIndex(KEY_IDATLAS));
		idCharterer = cr.getInt(cr.getColumnIndex(KEY_IDCHARTERER));
		Latitude = cr.getDouble(cr.getColumnIndex(KEY_LATITUDE));
		Longitude = cr.getDouble(cr.getColumnIndex(KEY_LONGITUDE));
		Type = cr.getString(cr.getColumnIndex(KEY_TYPE));
		Title = cr.getString(cr.getColumnIndex(KEY_TITLE));
		Description = cr.getString(cr.getColumnIndex(KEY_DESCRIPTION));
		ImageDownloadPath = cr.getString(cr.getColumnIndex(KEY_IMAGEDOWNLOADPATH));
		ImageFileName = cr.getString(cr.getColumnIndex(KEY_IMAGEFILENAME));
		IconDownloadPath = cr.getString(cr.getColumnIndex(KEY_ICONDOWNLOADPATH));
		IconFileName = cr.getString(cr.getColumnIndex(KEY_ICONFILENAME));

	}

	/**
	 * The type and all three ids come from the caller. Title and description are always taken from
	 * jObj. The icon, position and image columns are filled only when their JSON key is present.
	 */
	public static ContentValues getContentValues(JSONObject jObj, String type, int id, int idcharterer, int idAtlas) {

		ContentValues c = new ContentValues();

		c.put(KEY_ID, id);
		c.put(KEY_IDATLAS, idAtlas);
		c.put(KEY_IDCHARTERER, idcharterer);
		c.put(KEY_TYPE, type);
		c.put(KEY_TITLE, JSonHelper.getJasonString(jObj, KEY_TITLE));
		c.put(KEY_DESCRIPTION, JSonHelper.getJasonString(jObj, KEY_DESCRIPTION));

		if (jObj.has("style")) {

			String s = JSonHelper.getJasonString(jObj.optJSONObject("style"), "href");
			// An empty href leaves both icon columns unset.
			if (s.length() > 0) {
				c.put(KEY_ICONDOWNLOADPATH, s);
				File f = new File(s);
				// Keeps only the last path segment of href in the atlas's charterer directory. For
				// example, href "icons/a/buoy.png" gives that directory plus "buoy.png".
				c.put(KEY_ICONFILENAME, FileHelper.KARTENWERFT_CHARTERER_DIR(idAtlas) + f.getName());
			}
		}

		if (jObj.has("coordinates")) {

			JSONArray jArr = jObj.optJSONArray("coordinates");

			JSONObject jObject;
			try {
				// Only the first coordinate is used. An empty array makes getJSONObject(0) throw,
				// and the catch then keeps the row without a position.
				jObject = jArr.getJSONObject(0);
				if (jObject != null) {
					c.put(KEY_LATITUDE, JSonHelper.getJasonDouble(jObject, KEY_LATITUDE));
					c.put(KEY_LONGITUDE, JSonHelper.getJasonDouble(jObject, KEY_LONGITUDE));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (jObj.has("images")) {

			JSONArray jArr = jObj.optJSONArray("images");
			try {
				// Only the first image is kept. An empty array or an empty first string leaves
				// both image columns unset.
				if (jArr.length() > 0) {
					String s = jArr.getString(0);
					if (s.length() > 0) {
						c.put(KEY_IMAGEDOWNLOADPATH, s);

						File f = new File(s);
						// Named the same way as the icon, but placed under the atlas's charterer
						// images directory.
						c.put(KEY_IMAGEFILENAME, FileHelper.KARTENWERFT_CHARTERER_IMAGES_DIR(idAtlas) + f.getName());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return c;
	}

	/**
	 * Writes every field, including null strings, so an update with these values overwrites all
	 * twelve columns. The static version, by contrast, may leave the icon and image columns out.
	 */
	public ContentValues getContentValues() {

		ContentValues c = new ContentValues();

		c.put(KEY_ID, Id);
		c.put(KEY_IDATLAS, idAtlas);
		c.put(KEY_IDCHARTERER, idCharterer);
		c.put(KEY_TYPE, Type);
		c.put(KEY_TITLE, Title);
		c.put(KEY_DESCRIPTION, Description);

		c.put(KEY_ICONDOWNLOADPATH, IconDownloadPath);
		c.put(KEY_ICONFILENAME, IconFileName);

		c.put(KEY_LATITUDE, Latitude);
		c.put(KEY_LONGITUDE, Longitude);

		c.put(KEY_IMAGEDOWNLOADPATH, ImageDownloadPath);
		c.put(KEY_IMAGEFILENAME, ImageFileName);

		return c;
	}
}
