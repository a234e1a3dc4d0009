/*
 * Maps one row of the image table and holds the SQL used for it: the create and drop statements,
 * the column lists, the sort order and the where clauses with their placeholders. The three
 * constructors fill the four row fields from a RevierHinweisTbl, a RevierMeldungTbl or a Cursor.
 * createContentValues then turns those fields plus the image bytes into the values the database
 * class writes. The image itself is never kept in the object.
 */
package de.zalrera.kartenwerft.database.revierinfo_img;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;

//********************************************************************************
//	Tabellenklasse für die Tabelle "ImageTbl".
//********************************************************************************

@SuppressWarnings("nls")
public class ImageTbl implements ImageColumns
{
	// *****************************************************************************

	public static final String TABLENAME = "ImageTbl";
	public static final int TableVersion = 1;

	/**
	 * The source entry's id, stored in the id column and not in the autoincrement _ID key; lookups
	 * pair it with Type.
	 */
	public int    Id;
        public int    Type;
        public int    AtlasId;
	public String FileName;

	// *****************************************************************************

	public static final String SQL_CREATE =
		"CREATE TABLE " + TABLENAME +
		" (" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_FILENAME + " TEXT," +
			KEY_ID + " INTEGER," +
                        KEY_TYPE + " INTEGER," +
                        KEY_ATLASID + " INTEGER," +
			KEY_IMAGE + " BLOB" +
		");";
        
	public static final String SQL_DROP =
		"DROP TABLE IF EXISTS " + TABLENAME;

	
	public static final String   SORT_ORDER_DEFAULT   = KEY_FILENAME + " ASC";

	/**
	 * Metadata queries use this list so the blob is not loaded; it holds every column the Cursor
	 * constructor reads.
	 */
	public static final String[] ALL_COLUMNS_WITHOUT_IMAGE =
	        new String[] {BaseColumns._ID, KEY_FILENAME, KEY_ID, KEY_ATLASID, KEY_TYPE};

	public static final String[] ALL_COLUMNS_WITH_IMAGE =
	        new String[] {BaseColumns._ID, KEY_FILENAME, KEY_ATLASID, KEY_ID, KEY_TYPE, KEY_IMAGE};

	public static final String WHERE_ATLASID_EQUALS = KEY_ATLASID + "=? ";
	/**
	 * Arguments must be bound in order: id first, then type.
	 */
	public static final String WHERE_ID_AND_TYPE_EQUALS = KEY_ID + "=? and " + KEY_TYPE + "=? ";
        public static final String WHERE_FILENAME_EQUALS = KEY_FILENAME + "=?";
        public static final String WHERE_ATLASID_AND_TYPE_EQUALS = KEY_ATLASID + "=? and " + KEY_TYPE + "=? ";
        // *****************************************************************************

    public ImageTbl(RevierHinweisTbl hinweis) {
        
        FileName = hinweis.ImageFileName;
        Type = hinweis.Type;
        // The hint's IdAtlas becomes this row's AtlasId, so both constructors fill the same
        // atlasid column.
        AtlasId = hinweis.IdAtlas; //Achtung: In der Hinweis-Tabelle ist die AtlasId die IdAtlas
        Id = hinweis.Id;
    }

    public ImageTbl(RevierMeldungTbl meldungTbl) {
        
        FileName = meldungTbl.ImageFileName;
        Type = meldungTbl.Type();
        // The atlas id is not stored on the report, so it is looked up through the report's
        // category in MyApplication.dbRevierInfo.
        AtlasId = MyApplication.dbRevierInfo.getAtlasByCatId(meldungTbl.idAtlasCategory).AtlasId;
        Id = meldungTbl.Id;
    }

    /**
     * The cursor must be positioned on a row and include id, type, atlasid and filename; _ID and
     * image are not read, and a missing column gives index -1, which the get calls cannot use.
     */
    public ImageTbl(Cursor c) {
        Id =        c.getInt(c.getColumnIndex(KEY_ID));
        Type =      c.getInt(c.getColumnIndex(KEY_TYPE));
            
        AtlasId =   c.getInt(c.getColumnIndex(KEY_ATLASID));
        FileName =  c.getString(c.getColumnIndex(KEY_FILENAME));
    }

    /**
     * A null image is written as SQL NULL, which getAnzImages and imageTblHasFile count as having
     * no image.
     */
    public ContentValues createContentValues(byte[] image) {
        ContentValues values = new ContentValues();
        values.put(KEY_FILENAME, FileName);
        values.put(KEY_TYPE, Type);
        values.put(KEY_ID, Id);
        values.put(KEY_ATLASID, AtlasId);
        values.put(KEY_IMAGE, image);
            
        return values;
    }
}
