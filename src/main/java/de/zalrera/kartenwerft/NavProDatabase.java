package de.zalrera.kartenwerft;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.VersionTbl;

/**
 * NavPro database (markers, tracks, routes and their pictures), plain SQLite. All callers share
 * one connection: getDatabase(false) and getDatabase(true) return the same object, so reads inside
 * a transaction opened on the write handle see its rows and do not wait for its lock.
 */
public class NavProDatabase {

	private static final String TAG = "NavProDatabase";

	static final String DATABASE_NAME = "navpro.db";
	/**
	 * A higher number runs onUpgrade on existing files. onUpgrade does nothing yet, so raising
	 * this alone changes no existing file.
	 */
	static final int DATABASE_VERSION = 1;

	/**
	 * Tables PosPoint, PosPointPicture and TrackOrRoute with all columns the Tbl classes read:
	 * SQL_CREATE followed by the ALTER steps. RevierInfoDatabase creates the old copies of these
	 * tables with the same statements.
	 */
	static final String[] SQL_NAVPRO_TABLES = new String[] {
			PosPointTbl.SQL_CREATE,
			PosPointTbl.SQL_UPDATE_VERSION3_7,
			PosPointPictureTbl.SQL_CREATE,
			TrackOrRouteTbl.SQL_CREATE,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_1,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_2,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_3,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_4,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_5,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_6,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_7,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_8,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_9,
			TrackOrRouteTbl.SQL_UPDATE_VERSION2_10
	};

	private final OpenHelper mHelper;
	private SQLiteDatabase mDatabase = null;

	public NavProDatabase() {
		mHelper = new OpenHelper(MyApplication.getAppContext());
	}

	/**
	 * Returns the shared connection, opening it (again) if needed. writable is not used: the one
	 * connection serves reads and writes.
	 */
	public synchronized SQLiteDatabase getDatabase(boolean writable) {
		// Opens again after close(), or after a caller closed the shared handle.
		if (mDatabase == null || !mDatabase.isOpen()) {
			// On the first open this creates the file and runs onCreate.
			mDatabase = mHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void close() {
		// Closes the connection for every caller; the next getDatabase opens a new one.
		mHelper.close();
		mDatabase = null;
	}

	// ------------------------------------------------------------------------
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// runs inside the helper's transaction
			for (String sql : SQL_NAVPRO_TABLES) {
				// Order matters: each ALTER step needs its table, so every SQL_CREATE comes before
				// its update steps in SQL_NAVPRO_TABLES.
				db.execSQL(sql);
			}
			// After the loop, so the table the index belongs to exists.
			db.execSQL(PosPointTbl.SQL_CREATEINDEX);
			db.execSQL(VersionTbl.SQL_CREATE);
			Log.d(TAG, "NavPro Datenbank angelegt.");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the first version of this file; nothing to upgrade yet.
		}
	}
}
