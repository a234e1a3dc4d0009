/*
 * Converts reports between server JSON, the VerlagsMeldungen table and Java objects in the same
 * way as RevierMeldungTbl, but with fewer columns: no image, link, size or corrected data.
 * getContentValues returns null for rows flagged deleted and otherwise maps the JSON fields,
 * storing 0 as the category. The Cursor constructor rebuilds an object by column name.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.Utility;

import java.util.Date;

import org.json.JSONObject;

public // DB object
class VerlagsMeldungTbl implements RevierMeldungColumns {
	public static final String TAG = "VerlagsMeldungTbl";
	public static final int TableVersion = 2;
	public static final String TABLENAME = "VerlagsMeldungen";
	public static final String SORT_ORDER_DEFAULT = "crdate" + " DESC";
    /**
     * A row passes when adate is 0 or greater than the second argument; e.g. with 5000, adate 0 or
     * 6000 passes and 4000 does not.
     */
    public static final String WHERE_IDREVIERABSCHNITT_EQUALS = "revierabschnitt_id" + "=? and (" + "adate" + " >? or " + "adate" + " = 0)";
    /**
     * getContentValues always stores atlascategory_id 0, so rows it built match only the argument
     * 0.
     */
    public static final String WHERE_IDATLASCATEGORY_EQUALS = "atlascategory_id" + "=? ";
	public static final String WHERE_ID_EQUALS = "uid" + "=?";

    /**
     * Projection for the Cursor constructor; _id is listed but not read there.
     */
    public final static String[] ALL_COLUMNS = new String[] { "_id", "uid", "atlascategory_id", "revierabschnitt_id", "crdate", "adate", "title", "short", "bodytext", "long", "lat", "version", "deleted"};

    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "("
            + "uid" + ") VALUES (?)";

	/**
	 * uid has no unique constraint; _id is the local key.
	 */
	public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "uid" + " INTEGER NOT NULL," + "atlascategory_id" + " INTEGER," + "revierabschnitt_id" + " INTEGER," + "crdate" + " INTEGER," + "adate" + " INTEGER," + "long" + " INTEGER," + "lat" + " INTEGER," + "title" + " TEXT," + "short" + " TEXT," + "bodytext" + " TEXT," + "version" + " INTEGER," + "deleted" + " INTEGER);";
	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

	// Members
	public int Id;
	public long Version;
	public int Deleted;
	public int idAtlasCategory;
	public int idRevierAbschnitt;
	public Date CreationDate;
	public Date ArchivDate;
	public String Title;
	public String Abstract;
	public String Body;
	public int Latitude;
	public int Longitude;

	// für das Erzeugen einer neuen Meldung
	public VerlagsMeldungTbl(int id, String text)
	{
		// Only the text fields are set; dates stay null and numeric fields stay 0.
		Id = id;
		Version = 0;
		Deleted = 0;
		Title = text;
		Abstract = "";
		Body = "";
	}

	// aus der DB
	public VerlagsMeldungTbl(Cursor cursor)
	{
		// Id takes uid, not _id; each column read here must be in the query projection.
		Id = cursor.getInt(cursor.getColumnIndex("uid"));
		Version = cursor.getLong(cursor.getColumnIndex("version"));
		Deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
		idAtlasCategory = cursor.getInt(cursor.getColumnIndex("atlascategory_id"));
		idRevierAbschnitt = cursor.getInt(cursor.getColumnIndex("revierabschnitt_id"));
		CreationDate = Utility.Timestamp2Date(cursor.getLong(cursor.getColumnIndex("crdate")));
        ArchivDate = Utility.Timestamp2Date(cursor.getLong(cursor.getColumnIndex("adate")));
		Latitude = cursor.getInt(cursor.getColumnIndex("lat"));
		Longitude = cursor.getInt(cursor.getColumnIndex("long"));
		Title = cursor.getString(cursor.getColumnIndex("title"));
		Abstract = cursor.getString(cursor.getColumnIndex("short"));
		Body = cursor.getString(cursor.getColumnIndex("bodytext"));
    }

	public static ContentValues getContentValues(JSONObject row) {
		ContentValues values = new ContentValues();

		// A deleted value of 1 yields null and nothing else is read, so callers must handle null.
		int deleted = JSonHelper.getJasonInt(row, "deleted");
		if (deleted == 1) {
			return null;
        } else {
            values.put("deleted", deleted);
        }
        values.put("uid", JSonHelper.getJasonInt(row, "uid"));
        values.put("version", JSonHelper.getJasonLong(row, "version"));
        // The category is fixed at 0 here, unlike RevierMeldungTbl, where the caller supplies it.
        values.put("atlascategory_id", 0);
        values.put("revierabschnitt_id", JSonHelper.getJasonInt(row, "revierabschnitt_id"));
        values.put("lat", JSonHelper.getJasonInt(row, "lat"));
		values.put("long", JSonHelper.getJasonInt(row, "long"));
        // Both times are multiplied by 1000 before storing, so 1500 is stored as 1500000.
        values.put("crdate", JSonHelper.getJasonLong(row, "crdate") * 1000L);
		values.put("adate", JSonHelper.getJasonLong(row, "adate") * 1000L);

		values.put("title", JSonHelper.getJasonString(row, "title"));
		values.put("short", JSonHelper.getJasonString(row, "short"));
		values.put("bodytext", JSonHelper.getJasonString(row, "bodytext"));

		return values;
	}
}
