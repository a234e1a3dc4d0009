package de.zalrera.kartenwerft;

import android.content.Context;
import android.util.Log;

import de.zalrera.kartenwerft.database.charterer.ChartererInfoTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererPosPointsTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppSocialNetworksTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchInstalledTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.BannerTbl;
import de.zalrera.kartenwerft.database.revierinfo.FairTbl;
import de.zalrera.kartenwerft.database.revierinfo.MapTbl;
import de.zalrera.kartenwerft.database.revierinfo.PolyPointTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierAbschnittTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.database.revierinfo.UserTbl;
import de.zalrera.kartenwerft.database.revierinfo.VerlagsMeldungTbl;
import de.zalrera.kartenwerft.database.revierinfo.VersionTbl;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * RevierInfo database (atlases, region notes and reports, fairs, user, charterer data), opened
 * through net.sqlcipher. All callers share one connection for reading and writing, because
 * getAtlasMeta holds a transaction while called methods fetch the handle again. A handle closed
 * by a caller is opened again on the next getDatabase.
 */
public class RevierInfoDatabase {

	private static final String TAG = "RevierInfoDatabase";

	static final String DATABASE_NAME = "revierinfo.db";

	// Tabellen der RevierInfo-Datenbank
	private static final String[] SQL_CREATE_TABLES = new String[] {
			AppTbl.SQL_CREATE,
			AppSocialNetworksTbl.SQL_CREATE,
			FairTbl.SQL_CREATE,
			MapTbl.SQL_CREATE,
			AtlasTbl.SQL_CREATE,
			AtlasPatchTbl.SQL_CREATE,
			AtlasPatchInstalledTbl.SQL_CREATE,
			BannerTbl.SQL_CREATE,
			PolyPointTbl.SQL_CREATE,
			RevierAbschnittTbl.SQL_CREATE,
			RevierHinweisTbl.SQL_CREATE,
			RevierMeldungTbl.SQL_CREATE,
			VerlagsMeldungTbl.SQL_CREATE,
			UserTbl.SQL_CREATE,
			VersionTbl.SQL_CREATE,
			ChartererInfoTbl.SQL_CREATE,
			ChartererRouteTbl.SQL_CREATE,
			ChartererRevierHinweisTbl.SQL_CREATE,
			ChartererPosPointsTbl.SQL_CREATE
	};

	private final File mFile;
	private final String[] mTables;
	private SQLiteDatabase mDatabase = null;

	public RevierInfoDatabase() {
		// dazu die alten NavPro-Tabellen, die MigrateNavProDataBase von hier nach NavPro kopiert
		this(DATABASE_NAME, concat(SQL_CREATE_TABLES, NavProDatabase.SQL_NAVPRO_TABLES));
	}

	/** A database of the same kind in another file, with the given tables. */
	protected RevierInfoDatabase(String databaseName, String[] tables) {
		Context context = MyApplication.getAppContext();
		// Only resolves the path; the file may not exist yet.
		mFile = context.getDatabasePath(databaseName);
		mTables = tables;
	}

	private static String[] concat(String[] a, String[] b) {
		// Example: 19 own statements plus 14 NavPro statements give 33. The entries of b take
		// indices 19 to 32.
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Returns the shared connection, opening it (again) if needed; a new file gets all tables.
	 * writable is not used: the one connection serves reads and writes.
	 */
	public synchronized SQLiteDatabase getDatabase(boolean writable) {
		// Opens again when a caller has closed the handle.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = open();
		}
		return mDatabase;
	}

	public synchronized void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			// A caller still holding the old handle now has a closed one. getDatabase opens a new
			// handle.
			mDatabase.close();
		}
		mDatabase = null;
	}

	private SQLiteDatabase open() {
		// SQLite does not create missing folders, and the database folder may not exist on a fresh
		// install.
		mFile.getParentFile().mkdirs();
		// no key: the net.sqlcipher stand-in ignores passwords and writes plain SQLite
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mFile.getPath(), "", null);
		// Creation runs in one transaction. If a statement throws, nothing is kept, isNew stays
		// true, and the next getDatabase tries again.
		if (isNew(db)) {
			try {
				db.beginTransaction();
				for (String sql : mTables) {
					db.execSQL(sql);
				}
				// Without this, endTransaction rolls back every table created above.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Log.d(TAG, mFile.getName() + " angelegt.");
		}
		return db;
	}

	/**
	 * true for a new file, also one whose table creation was cut off (the tables are created in
	 * one transaction, so LoadVersion exists only if all of them do).
	 */
	private static boolean isNew(SQLiteDatabase db) {
		// Every table list passed to this class must contain VersionTbl.SQL_CREATE; otherwise each
		// open would run all creates again. The name is bound as a parameter, not quoted into the
		// SQL.
		Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { VersionTbl.TABLENAME });
		try {
			// count(*) always yields one row. An empty result counts as not new.
			return c.moveToFirst() && c.getInt(0) == 0;
		} finally {
			c.close();
		}
	}
}
