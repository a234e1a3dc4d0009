package de.zalrera.kartenwerft;

import android.content.Context;
import android.util.Log;

import de.zalrera.kartenwerft.database.revierinfo.VersionTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Image database of the region notes and reports (ImageTbl with the picture BLOBs), opened
 * through net.sqlcipher. One shared connection for reading and writing; a handle closed by a
 * caller is opened again on the next getDatabase.
 */
public class RevierInfoImageDatabase {

	private static final String TAG = "RevierInfoImageDatabase";

	static final String DATABASE_NAME = "revierinfo_img.db";

	private final File mFile;
	private SQLiteDatabase mDatabase = null;

	public RevierInfoImageDatabase() {
		Context context = MyApplication.getAppContext();
		mFile = context.getDatabasePath(DATABASE_NAME);
	}

	/**
	 * Returns the shared connection, opening it (again) if needed; a new file gets its tables.
	 * writable is not used: the one connection serves reads and writes.
	 */
	public synchronized SQLiteDatabase getDatabase(boolean writable) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = open();
		}
		return mDatabase;
	}

	public synchronized void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
		mDatabase = null;
	}

	private SQLiteDatabase open() {
		mFile.getParentFile().mkdirs();
		// no key: the net.sqlcipher stand-in ignores passwords and writes plain SQLite
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mFile.getPath(), "", null);
		if (isNew(db)) {
			try {
				db.beginTransaction();
				db.execSQL(ImageTbl.SQL_CREATE);
				db.execSQL(VersionTbl.SQL_CREATE);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Log.d(TAG, "RevierInfo-Bilder Datenbank angelegt.");
		}
		return db;
	}

	/**
	 * true for a new file, also one whose table creation was cut off (the tables are created in
	 * one transaction, so LoadVersion exists only if all of them do).
	 */
	private static boolean isNew(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { VersionTbl.TABLENAME });
		try {
			return c.moveToFirst() && c.getInt(0) == 0;
		} finally {
			c.close();
		}
	}
}
