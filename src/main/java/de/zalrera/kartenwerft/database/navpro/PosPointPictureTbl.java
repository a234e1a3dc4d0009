/*
 * Moves a picture record that belongs to a position point between three forms: a SQLite row read
 * through a Cursor, ContentValues for writing, and a JSON object turned into ContentValues.
 * SQL_CREATE, SQL_DROP and MIN_INSERT define, remove and seed the table, and the WHERE strings
 * select rows by picture Guid or by owning point. Each picture gets a random UUID as Guid and is
 * linked to its point through PosPointGuid.
 */
package de.zalrera.kartenwerft.database.navpro;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class PosPointPictureTbl implements PosPointPictureColumns
{
	/**
	 * KwxMetaData.checkVersion rejects a file that carries pictures when its picture table version
	 * is greater than this value.
	 */
	public static final int TableVersion = 1;
	public static final String TABLENAME = "PosPointPicture";

	public static String MarkerListFileName = "MarkerPicture_Liste";
	public static String TrackPointListFileName = "TrackPointPicture_Liste";

	/**
	 * Guid is the only NOT NULL column, so a row can be created from Guid alone, as MIN_INSERT
	 * does; _id is assigned by SQLite.
	 */
	public final static String SQL_CREATE = "CREATE TABLE " + TABLENAME + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ KEY_GUID + " TEXT NOT NULL," + KEY_POSPOINTGUID + " TEXT," + KEY_NAME + " TEXT," + KEY_DESCRIPTION + " TEXT,"
		+ KEY_CREATED + " INTEGER," + KEY_VISIBLE + " INTEGER," + KEY_ORIENTATION + " INTEGER," + KEY_VERSION + " INTEGER,"
		+ KEY_FILESIZE + " INTEGER," + KEY_DELETED + " INTEGER" + ");";

	public final static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;

	/**
	 * Binds only Guid to the single placeholder, so every other column of the new row starts as
	 * NULL.
	 */
	public final static String MIN_INSERT = "INSERT INTO " + TABLENAME + "(" + KEY_GUID + ") VALUES (?)";

	public static final String[] ALL_COLUMNS = new String[]{"_id", PosPointPictureTbl.KEY_GUID, PosPointPictureTbl.KEY_POSPOINTGUID,
								PosPointPictureTbl.KEY_VERSION, PosPointPictureTbl.KEY_DELETED, PosPointPictureTbl.KEY_NAME,
								PosPointPictureTbl.KEY_DESCRIPTION, PosPointPictureTbl.KEY_CREATED, PosPointPictureTbl.KEY_FILESIZE,
								PosPointPictureTbl.KEY_VISIBLE, PosPointPictureTbl.KEY_ORIENTATION};

	/**
	 * Sorts by name, ignoring case, in descending order, so "b" comes before "A".
	 */
	public static final String SORT_ORDER_DEFAULT = KEY_NAME + " COLLATE NOCASE DESC";
	/**
	 * Each selection has one placeholder; the Guid value goes into the selection arguments.
	 */
	public static final String WHERE_GUID_EQUALS = KEY_GUID + "=? ";
	public static final String WHERE_POSPOINTGUID_EQUALS = KEY_POSPOINTGUID + "=? ";

	public String Guid;
	public long Version;
	public String PosPointGuid;
	public int Deleted;
	public String Name;
	public String Description;
	public long Created;
	public long FileSize;
	public int Visible;
	public int Orientation;

	/**
	 * Reads the current row by column name, so column order does not matter, but the query must
	 * include every column read here; _id is not read.
	 */
	public PosPointPictureTbl(Cursor aCursor)
	{
		Guid = aCursor.getString(aCursor.getColumnIndex(KEY_GUID));
		PosPointGuid = aCursor.getString(aCursor.getColumnIndex(KEY_POSPOINTGUID));
		Name = aCursor.getString(aCursor.getColumnIndex(KEY_NAME));
		Version = aCursor.getLong(aCursor.getColumnIndex(KEY_VERSION));
		Deleted = aCursor.getInt(aCursor.getColumnIndex(KEY_DELETED));
		Description = aCursor.getString(aCursor.getColumnIndex(KEY_DESCRIPTION));
		Created = aCursor.getLong(aCursor.getColumnIndex(KEY_CREATED));
		FileSize = aCursor.getLong(aCursor.getColumnIndex(KEY_FILESIZE));
		Visible = aCursor.getInt(aCursor.getColumnIndex(KEY_VISIBLE));
		Orientation = aCursor.getInt(aCursor.getColumnIndex(KEY_ORIENTATION));
	}

	/**
	 * _id is left out, so on insert SQLite assigns it.
	 */
	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GUID, Guid);
		initialValues.put(KEY_POSPOINTGUID, PosPointGuid);
		initialValues.put(KEY_NAME, Name);
		initialValues.put(KEY_VERSION, Version);
		initialValues.put(KEY_DELETED, Deleted);
		initialValues.put(KEY_DESCRIPTION, Description);
		initialValues.put(KEY_CREATED, Created);
		initialValues.put(KEY_FILESIZE, FileSize);
		initialValues.put(KEY_VISIBLE, Visible);
		initialValues.put(KEY_ORIENTATION, Orientation);
		return initialValues;
	}

	// Returns null for entries marked as deleted
	public static ContentValues getContentValues(JSONObject aJasonObject)
	{

		ContentValues initialValues = new ContentValues();
		int Deleted = JSonHelper.getJasonInt(aJasonObject, KEY_DELETED);
		// Deleted is checked before any other key is read. A JSON value of 1 yields null, and any
		// other value is stored unchanged.
		if (Deleted == 1) return null;
		initialValues.put(KEY_DELETED, Deleted);
		initialValues.put(KEY_GUID, JSonHelper.getJasonString(aJasonObject, KEY_GUID));
		initialValues.put(KEY_NAME, JSonHelper.getJasonString(aJasonObject, KEY_NAME));
		initialValues.put(KEY_DESCRIPTION, JSonHelper.getJasonString(aJasonObject, KEY_DESCRIPTION));
		initialValues.put(KEY_POSPOINTGUID, JSonHelper.getJasonString(aJasonObject, KEY_POSPOINTGUID));
		// Created is read as long. FileSize and Version are read as int and only then widened to long,
		// so values outside the int range cannot come through this path even though the columns and
		// fields hold longs.
		initialValues.put(KEY_CREATED, JSonHelper.getJasonLong(aJasonObject, KEY_CREATED));
		initialValues.put(KEY_FILESIZE, (long) JSonHelper.getJasonInt(aJasonObject, KEY_FILESIZE));
		initialValues.put(KEY_VERSION, (long) JSonHelper.getJasonInt(aJasonObject, KEY_VERSION));
		initialValues.put(KEY_VISIBLE, JSonHelper.getJasonInt(aJasonObject, KEY_VISIBLE));
		initialValues.put(KEY_ORIENTATION, JSonHelper.getJasonInt(aJasonObject, KEY_ORIENTATION));

		return initialValues;
	}

	/**
	 * Leaves every field at its Java default: null strings and zero numbers.
	 */
	private PosPointPictureTbl()
	{
	}

	/**
	 * Builds a new picture for the given point. Guid is a fresh random UUID and Created is the
	 * current time in epoch milliseconds. Version, Deleted, FileSize, Visible and Orientation stay
	 * 0, and Name and Description stay null.
	 */
	public PosPointPictureTbl(String aPosPointGuid)
	{
		Guid = UUID.randomUUID().toString();
		Date now = new Date();
		Created = now.getTime();
		PosPointGuid = aPosPointGuid;
	}
}
