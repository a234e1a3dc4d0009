/*
 * Holds one banner row: its schema, the table-qualified column list and the WHERE fragments. It
 * also converts between a cursor, its public fields and ContentValues; the Bitmap field is neither
 * read nor written by these conversions.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import de.zalrera.kartenwerft.MyApplication;

import java.io.File;

public class BannerTbl implements BannerColumns {
		public final static String TABLENAME = "Banner";
	    public static final String SQL_CREATE =
	    		
				"CREATE TABLE " + TABLENAME + " (" +
	            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				KEY_ID + " INTEGER NOT NULL," +
				KEY_IDFAIR + " INTEGER NOT NULL," +
				KEY_IMG + " TEXT," +
				KEY_URL + " TEXT," +
				KEY_HASH + " TEXT);";
	    public final static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;
	    /**
	     * Built once when the class loads, from MyApplication.MEDIA_PATH plus the table name and a
	     * separator.
	     */
	    public static final String BANNERPIC_PATH = MyApplication.MEDIA_PATH + TABLENAME + File.separator;
	    public static final int TableVersion = 1;

	    public int Id;
	    public int IdFair;
	    public String Img;
	    public String Url;
		public String Hash;
		public Bitmap image;
		/**
		 * Each name carries the table prefix, so it stays unambiguous when a query joins a table
		 * with the same column names.
		 */
		public static final String[] ALL_COLUMNS =
		    { TABLENAME+"._id",TABLENAME+'.'+KEY_ID, TABLENAME+'.'+KEY_IDFAIR, TABLENAME+'.'+KEY_IMG, TABLENAME+'.'+KEY_URL, 
			  TABLENAME+"."+KEY_HASH };

		public final static String WHERE_ID_EQUALS = BannerColumns.KEY_ID + "=?";
		/**
		 * Both placeholders must be bound in order, Id first and then IdFair.
		 */
		public final static String WHERE_ID_AND_IDFAIR_EQUALS = BannerColumns.KEY_ID + "=? and " + BannerColumns.KEY_IDFAIR + "=?";

	/**
	 * The text fields start empty, so getContentValues on a new banner writes empty strings rather
	 * than NULL.
	 */
	public BannerTbl(int id, int idfair) {
    	this.Id = id;
    	this.IdFair = idfair;
    	this.Url = "";
    	this.Hash = "";
    	this.Img = "";
	}
    public BannerTbl(Cursor c) {
    	this.Id = c.getInt(c.getColumnIndex(KEY_ID));
    	this.IdFair = c.getInt(c.getColumnIndex(KEY_IDFAIR));
    	this.Img = c.getString(c.getColumnIndex(KEY_IMG));
    	this.Url = c.getString(c.getColumnIndex(KEY_URL));
    	this.Hash = c.getString(c.getColumnIndex(KEY_HASH));
    }

    public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, Id);
		values.put(KEY_IDFAIR, IdFair);
		values.put(KEY_IMG, Img);
		values.put(KEY_URL, Url);
		values.put(KEY_HASH, Hash);
		return values;
    }

}
