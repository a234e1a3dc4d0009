/*
 * Converts reports between server JSON, the RevierMeldungen SQLite table and plain Java objects.
 * getContentValues maps one JSON row to ContentValues for writing, and returns null for rows
 * flagged deleted, so callers get nothing to write for them. The Cursor constructor rebuilds an
 * object from a queried row, looking up each column by name. The WHERE constants are selections
 * whose adate test keeps rows with adate 0 or greater than the passed value. Type and AtlasId
 * derive values from loaded fields, AtlasId through the shared MyApplication.dbRevierInfo.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.Utility;

import java.util.Date;

import org.json.JSONObject;

public // DB object
class RevierMeldungTbl implements RevierMeldungColumns {
	public static final String TAG = "RevierMeldungTbl";
	public static final int TableVersion = 2;

	public static final String TABLENAME = "RevierMeldungen";
	/**
	 * Newest first by crdate.
	 */
	public static final String SORT_ORDER_DEFAULT = "crdate" + " DESC";
    /**
     * Arguments are the section id, then a time value; a row passes if adate is 0 or above it,
     * e.g. with 5000 a row with adate 6000 or 0 is kept and one with 4000 is not.
     */
    public static final String WHERE_IDREVIERABSCHNITT_EQUALS = "revierabschnitt_id" + "=? and (" + "adate" + " >? or " + "adate" + " = 0)";
    /**
     * Same as the section clause plus corrected=0, so any nonzero corrected value excludes the
     * row.
     */
    public static final String WHERE_IDREVIERABSCHNITT_EQUALS_UNCORRECTED = "revierabschnitt_id" + "=? and " + "corrected" + "=0 and (" + "adate" + " >? or " + "adate" + " = 0)";
    /**
     * Unlike the other category clause, this one takes a single argument and applies no corrected
     * or adate filter.
     */
    public static final String WHERE_IDATLASCATEGORY_EQUALS = "atlascategory_id" + "=? ";
    public static final String WHERE_IDATLASCATEGORY_EQUALS_UNCORRECTED = "atlascategory_id" + "=? and " + "corrected" + "=0 and (" + "adate" + " >? or " + "adate" + " = 0)";
	/**
	 * Both coordinates must be 0 here, while WHERE_LATLON_ISNOT0 needs both nonzero, so a row with
	 * exactly one zero coordinate matches neither.
	 */
	public static final String WHERE_LATLON_EQUALS0 = "lat" + "=0 and " + "long" + "=0 and (" + "adate" + " >? or " + "adate" + " = 0)";
	public static final String WHERE_LATLON_ISNOT0 = "lat" + "!=0 and " + "long" + "!=0 and (" + "adate" + " >? or " + "adate" + " = 0)";
	/**
	 * Selects by the server uid, not by the local _id key.
	 */
	public static final String WHERE_ID_EQUALS = "uid" + "=?";

    /**
     * Projection for queries feeding the Cursor constructor, which looks up each column by name,
     * so the order here does not matter; _id is listed but not read.
     */
    public final static String[] ALL_COLUMNS = new String[] { "_id", "uid",
            "atlascategory_id", "revierabschnitt_id", "crdate",
            "adate", "title", "short", "bodytext", "long",
            "lat", "image", "image_downloaded",
            "imagesize", "corrected", "link", "link_description",
            "version", "deleted"};

    /**
     * Creates a row holding only uid; every other column stays NULL until it is updated.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "("
            + "uid" + ") VALUES (?)";

	/**
	 * _id is a local autoincrement key, while uid holds the identifier from the JSON row and has
	 * no unique constraint, so inserting the same uid twice gives two rows.
	 */
	public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "uid" + " INTEGER NOT NULL," + "atlascategory_id" + " INTEGER," + "revierabschnitt_id" + " INTEGER," + "crdate" + " INTEGER," + "adate" + " INTEGER," + "long" + " INTEGER," + "lat" + " INTEGER," + "title" + " TEXT," + "short" + " TEXT," + "bodytext" + " TEXT,"
            + "image" + " TEXT,"
            + "image_downloaded" + " TEXT,"
            + "imagesize" + " INTEGER,"
            + "link" + " TEXT,"
            + "link_description" + " TEXT,"
            + "version" + " INTEGER,"
			+ "corrected" + " INTEGER,"
            + "deleted" + " INTEGER);";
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
	public String ImageFileName;
	public String ImageFileNameDownloaded;
    /**
     * -1 is the initial value for objects not read from the database; the Cursor constructor
     * overwrites it.
     */
    public int Corrected = -1;
	public int ImageSize;
	public String Link;
	public String LinkDescription;

	// für das Erzeugen einer neuen Meldung
	public RevierMeldungTbl(int id, String text)
	{
		// Only the text fields are set; ids, coordinates and sizes stay 0 and both dates stay
		// null, so Type() returns 98 for such an object.
		Id = id;
		Version = 0;
		Deleted = 0;
		Title = text;
		Abstract = "";
		Body = "";
		Link = "";
		LinkDescription = "";
		ImageFileName = "";
		ImageFileNameDownloaded = "";
        Corrected = -1;
	}

	// aus der DB
	public RevierMeldungTbl(Cursor cursor)
	{
		// Id takes the uid column, not _id. Each getColumnIndex call needs its column in the
		// query's projection, as in ALL_COLUMNS.
		Id = cursor.getInt(cursor.getColumnIndex("uid"));
		Version = cursor.getLong(cursor.getColumnIndex("version"));
		Deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
		idAtlasCategory = cursor.getInt(cursor.getColumnIndex("atlascategory_id"));
		idRevierAbschnitt = cursor.getInt(cursor.getColumnIndex("revierabschnitt_id"));
		// Stored timestamps become Date objects through Utility.Timestamp2Date; an adate of 0 goes
		// through the same call as any other value.
		CreationDate = Utility.Timestamp2Date(cursor.getLong(cursor.getColumnIndex("crdate")));
		ArchivDate = Utility.Timestamp2Date(cursor.getLong(cursor.getColumnIndex("adate")));
		Latitude = cursor.getInt(cursor.getColumnIndex("lat"));
		Longitude = cursor.getInt(cursor.getColumnIndex("long"));
		Title = cursor.getString(cursor.getColumnIndex("title"));
		Abstract = cursor.getString(cursor.getColumnIndex("short"));
		Body = cursor.getString(cursor.getColumnIndex("bodytext"));
		ImageSize = cursor.getInt(cursor.getColumnIndex("imagesize"));
		ImageFileNameDownloaded = cursor.getString(cursor.getColumnIndex("image_downloaded"));
		ImageFileName = cursor.getString(cursor.getColumnIndex("image"));
		Link = cursor.getString(cursor.getColumnIndex("link"));
		LinkDescription = cursor.getString(cursor.getColumnIndex("link_description"));
        Corrected = cursor.getInt(cursor.getColumnIndex("corrected"));
     }

	// 99: Meldung mit Position, 98: Meldung ohne Position
	public int Type() {
		// Both coordinates must be nonzero to get 99: lat 5 with long 0 gives 98.
		if (Latitude != 0 && Longitude != 0) {
			return 99;
		} else {
			return 98;
		}
	}

    public int AtlasId() {
        int idAtlas = 0;
        // Resolves the category to its atlas; if no atlas matches, 0 is returned.
        AtlasTbl atlas = MyApplication.dbRevierInfo.getAtlasByCatId(idAtlasCategory);
        if(atlas!=null) {
            idAtlas = atlas.AtlasId;
        }
        return (idAtlas);
    }

	public static ContentValues getContentValues(JSONObject row, int id_category) {
		ContentValues values = new ContentValues();

		// A deleted value of 1 returns null before anything is put, so callers must check for
		// null; any other value, including 0, is stored.
		int deleted = JSonHelper.getJasonInt(row, "deleted");
		if (deleted == 1) {
			return null;
        } else {
            values.put("deleted", deleted);
        }
        values.put("uid", JSonHelper.getJasonInt(row, "uid"));
        values.put("version", JSonHelper.getJasonLong(row, "version"));
        // The category comes from the caller, not from the JSON row.
        values.put("atlascategory_id", id_category);
        values.put("revierabschnitt_id", JSonHelper.getJasonInt(row, "revierabschnitt_id"));
        values.put("lat", JSonHelper.getJasonInt(row, "lat"));
		values.put("long", JSonHelper.getJasonInt(row, "long"));
        // JSON times are multiplied by 1000 before storing, e.g. 1500 becomes 1500000; adate gets
        // the same treatment.
        values.put("crdate", JSonHelper.getJasonLong(row, "crdate") * 1000L);
		values.put("adate", JSonHelper.getJasonLong(row, "adate") * 1000L);

		values.put("title", JSonHelper.getJasonString(row, "title"));
		values.put("short", JSonHelper.getJasonString(row, "short"));
		values.put("bodytext", JSonHelper.getJasonString(row, "bodytext"));

		// image, link and link_description are put only when non-empty, so an update leaves those
		// existing columns unchanged and an insert leaves them NULL; image_downloaded is never set
		// here.
		String image = JSonHelper.getJasonString(row, "image");
		if (image.length() > 0) {
			values.put("image", image);
		}

        String link = JSonHelper.getJasonString(row, "link");
        if (link.length() > 0) {
            values.put("link", link);
        }

		String link_description = JSonHelper.getJasonString(row, "link_description");
		if (link_description.length() > 0) {
            values.put("link_description", link_description);
		}

        values.put("imagesize", JSonHelper.getJasonInt(row, "imagesize"));
        // Read with getJasonIntDefaultMinus1, unlike the other int fields.
        values.put("corrected", JSonHelper.getJasonIntDefaultMinus1(row, "corrected"));

		return values;
	}
}
