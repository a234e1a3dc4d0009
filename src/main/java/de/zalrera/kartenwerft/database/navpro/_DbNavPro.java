/*
 * Reads and writes the PosPoint, PosPointPicture, TrackOrRoute and LoadVersion tables of the
 * NavProDatabase held in mDb, and returns rows as PosPointTbl, PosPointPictureTbl and
 * TrackOrRouteTbl objects. Each call fetches its own connection through mDb.getDatabase, so any
 * method can be called alone after construction and before close. Points belong to a track or
 * route through TrackOrRouteGuid. A track point's neighbours are found by _id and a route point's
 * by WayPointOrder. Each point's Distance holds the metres to its predecessor, so sums of Distance
 * give the length up to or after a point. Saves upsert by Guid: update first, insert when no row
 * matched. SQLite errors are logged and turned into null, 0, -1 or an empty list instead of being
 * thrown.
 */
package de.zalrera.kartenwerft.database.navpro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import de.zalrera.kartenwerft.NavProDatabase;
import de.zalrera.kartenwerft.utils.FileHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class _DbNavPro {

	/**
	 * Shared database helper; every query and write below goes through its getDatabase, and
	 * close() closes it.
	 */
	public NavProDatabase mDb = null;

	private static final String TAG = "_DbNavPro";

	/**
	 * Datenbank öffnen und Index auf PosPoint.Guid anlegen
	 */
	public _DbNavPro() {
		// Opening writable here means the index can be created before any other call; the Guid
		// lookups, updates and deletes on PosPoint all filter on this column.
		mDb = new NavProDatabase();
		SQLiteDatabase db1 = mDb.getDatabase(true);
		db1.execSQL("CREATE INDEX IF NOT EXISTS GUID_INDEX ON PosPoint(Guid)");
	}

	public SQLiteDatabase openDb(boolean writable) {
		return mDb.getDatabase(writable);
	}

	public void close() {
		mDb.close();
		Log.d(TAG, "Kartenwerft Database closed.");
	}

	/**
	 * Upserts one counter, keyed by idFair and key: it updates the matching LoadVersion row, and
	 * inserts a new one only when the update changed zero rows. idFair is written into the SQL
	 * text as a number, while key is bound as a parameter.
	 */
	public void setVersion(String key, int idFair, long value) {
		ContentValues cv = new ContentValues();
		cv.put("Key", key);
		cv.put("Value", value);
		cv.put("IdFair", idFair);
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			if (db.update("LoadVersion", cv, "IdFair=" + idFair
					+ " and Key=?", new String[] { key }) == 0) {
				db.insertOrThrow("LoadVersion", null, cv);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "setVersion, Fehler beim aktualisieren eines Datensatzes. " + e);
		}
	}

	/**
	 * Runs any SQL the caller gives and returns the first column of the first row as int; no rows
	 * or an SQLite error give 0.
	 */
	public int getRowVersion(String sql) {
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = mDb.getDatabase(false).rawQuery(sql, null);

			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getRowVersion, Fehler getVersion. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Returns the stored Value for key and idFair, or the passed value when no row exists or the
	 * query fails, so the caller picks the default.
	 */
	public long getVersion(String key, int idFair, long value) {
		long result = value;
		Cursor cursor = null;
		try {
			String sql = "select Value from LoadVersion where Key=? and IdFair=" + idFair;

			cursor = mDb.getDatabase(false).rawQuery(sql, new String[] { key });

			if (cursor.moveToFirst()) {
				result = cursor.getLong(cursor.getColumnIndex("Value"));
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getVersion, Fehler RawQuery " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// ********************************************************************************************************************************
	// POS-Point
	//
	// Gibt einen cursor mit den Pospoints einer Strecke zurück
	//
	public Cursor GetPosPointCursor(String ownerGuid, int[] TypeIds, int visible, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		List<String> listArgs = new ArrayList<String>();
		String where = "";
		if (ownerGuid.length() > 0) {
			if (visible == 0 || visible == 1) {
				where = "TrackOrRouteGuid=? and Visible=? ";
				listArgs.add(String.valueOf(ownerGuid));
				listArgs.add(String.valueOf(visible));
			} else {
				where = "TrackOrRouteGuid=?";
				listArgs.add(String.valueOf(ownerGuid));
			}

		} else {
			// Without an owner the clause starts with the visibility test, if any, and the type
			// tests are appended after it.
			if (visible == 1 || visible == 0) {
				where = "Visible=? ";
				listArgs.add(String.valueOf(visible));
			}
			if (TypeIds.length > 0) {
				// The OR list is wrapped in parentheses only when a Visible test precedes it, so
				// AND binds to the whole list. Example: visible=1, TypeIds {5,6} gives "Visible=?
				// and (PosPointTypeId=?  or PosPointTypeId=? )" with args "1","5","6". With
				// visible=-1 it gives just the OR list with args "5","6".
				if (visible == 1 || visible == 0)
					where = where + " and (";
				for (int i = 0; i < TypeIds.length; i++) {
					if (i > 0)
						where = where + " or ";
					where = where + "PosPointTypeId=? ";
					listArgs.add(String.valueOf(TypeIds[i]));
				}
				if (visible == 1 || visible == 0)
					where = where + ")";
			}
		}
		Cursor result = null;
		try {
			// The argument list order matches the order in which the ? placeholders were appended
			// above.
			result = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, where, (String[]) listArgs.toArray(new String[listArgs.size()]), null, null,
					sort);
		} catch (SQLiteException e) {
			Log.e(TAG, "GetPosPointCursor, Fehler beim Cursor holen. " + e);
		}
		return result;
	}

	//
	// Gibt eine Liste mit den Records zurück
	//
	public List<PosPointTbl> getListOfPosPoints(String ownerGuid, int[] TypeIds, int visible, String sort) {
		List<PosPointTbl> iList = new ArrayList<PosPointTbl>();

		Cursor cursor = GetPosPointCursor(ownerGuid, TypeIds, visible, sort);
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return iList;
		}
		try {
			if (cursor.moveToFirst()) {
				do {
					PosPointTbl tmp = new PosPointTbl(cursor);
					iList.add(tmp);
				} while (cursor.moveToNext());
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iList;
	}

	/**
	 * Same filter as getListOfPosPoints but keeps only the Guid column. The callers below use it
	 * to walk points one by one and reload each with getPosPoint.
	 */
	public List<String> getListOfPosPointsGuid(String ownerGuid, int[] TypeIds, int visible, String sort) {
		List<String> iList = new ArrayList<String>();

		Cursor cursor = GetPosPointCursor(ownerGuid, TypeIds, visible, sort);
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return iList;
		}
		try {
			if (cursor.moveToFirst()) {
				do {
					String guid = cursor.getString(cursor.getColumnIndex("Guid"));
					iList.add(guid);
				} while (cursor.moveToNext());
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iList;
	}

	// Get all pos-points of the given routes
	//
	public List<PosPointTbl> getListOfTrackOrRoutePoints(List<TrackOrRouteTbl> routesList, int WaypointType, String sort) {
		List<TrackOrRouteTbl> iValueList = new ArrayList<TrackOrRouteTbl>();
		List<PosPointTbl> iRouteList = new ArrayList<PosPointTbl>();

		try {
			Iterator<TrackOrRouteTbl> it = routesList.iterator();
			while (it.hasNext()) {
				TrackOrRouteTbl routeTbl = it.next();
				iRouteList.addAll(getListOfPosPoints(routeTbl.Guid, new int[] { WaypointType }, -1, sort));
			}
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		}
		return iRouteList;
	}

	//
	// Gibt einen cursor mit den Pospoints einer Strecke zurück
	//
	public Cursor GetPosPointCursor(String ownerGuid, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		qb.appendWhere("TrackOrRouteGuid=?");
		String[] args = new String[1];
		args[0] = String.valueOf(ownerGuid);
		Cursor result = null;
		try {
			result = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, sort);
		} catch (SQLiteException e) {
			Log.e(TAG, "GetPosPointCursor, Fehler beim Cursor holen. " + e);
		}
		return result;
	}

	/**
	 * Counts with the same filter rules as GetPosPointCursor (owner wins over TypeIds, visible 0
	 * or 1 filters, other values do not), but builds raw SQL. Returns 0 on error.
	 */
	public int getAnzPosPoints(String ownerGuid, int[] TypeIds, int visible) {
		int result = 0;
		Cursor cursor = null;
		try {
			String where = "";
			List<String> listArgs = new ArrayList<String>();
			if (ownerGuid.length() > 0) {
				if (visible == 0 || visible == 1) {
					where = "TrackOrRouteGuid=? and Visible=? ";
					listArgs.add(String.valueOf(ownerGuid));
					listArgs.add(String.valueOf(visible));
				} else {
					where = "TrackOrRouteGuid=?";
					listArgs.add(String.valueOf(ownerGuid));
				}
				// The WHERE text is appended directly after the literal "where", so where must be
				// non-empty here; the owner branch always sets it.
				String sql = "select count(*) from PosPoint where " + where;
				cursor = mDb.getDatabase(false).rawQuery(sql, (String[]) listArgs.toArray(new String[listArgs.size()]));
			} else {
				if (visible == 1 || visible == 0) {
					where = "Visible=? ";
					listArgs.add(String.valueOf(visible));
				}
				if (TypeIds.length > 0) {
					if (visible == 1 || visible == 0)
						where = where + " and (";
					for (int i = 0; i < TypeIds.length; i++) {
						if (i > 0)
							where = where + " or ";
						where = where + "PosPointTypeId=? ";
						listArgs.add(String.valueOf(TypeIds[i]));
					}
					if (visible == 1 || visible == 0)
						where = where + ")";
				}
				String sql = "select count(*) from PosPoint where " + where;
				cursor = mDb.getDatabase(false).rawQuery(sql, (String[]) listArgs.toArray(new String[listArgs.size()]));
			}
			// count(*) always yields exactly one row, so moveToFirst only fails if the query
			// threw.
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzPosPoints, Fehler countRows. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Variant that writes through a database handle supplied by the caller, so it can run inside
	 * that caller's transaction. Unlike the overload below, it recalculates Distance for any owned
	 * point, even one with no Created date. The distance lookup itself still reads through mDb.
	 */
	public long updateOrInsertPosPoint(SQLiteDatabase db, PosPointTbl posPointTbl) {
		long id = -1;
		posPointTbl.Changed = new Date();

		if (posPointTbl.TrackOrRouteGuid.length() > 0) {
			posPointTbl.Distance = getDistanceToPreviousPosPoint(posPointTbl);
		}
		ContentValues cv = posPointTbl.getContentValues();
		try {
			// db.update returns the number of changed rows, so on this path id is a row count
			// (normally 1), not a row id. Only the insert path returns the new _id.
			id = db.update("PosPoint", cv, "Guid=? ", new String[] { posPointTbl.Guid });
			if (id <= 0) {
				posPointTbl.Created = new Date();
				// getContentValues is called again because Created was only just set; the cv built
				// above lacks it.
				id = db.insertOrThrow("PosPoint", null, posPointTbl.getContentValues());
				Log.i(TAG, "Pospoint mit id=" + id + " erzeugt.");
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "addPosPoint, Fehler beim Einfügen eines Datensatzes. " + e);
			id = -1;
		}
		return id;
	}

	// Aktualisieren oder Anhängen eines PosPoint
	//
	public long updateOrInsertPosPoint(PosPointTbl posPointTbl) {
		long id = -1;
		posPointTbl.Changed = new Date();

		// A new point (no Created yet) has no stored predecessor to measure from, so it keeps the
		// Distance its caller set (0 unless set, e.g. a recorded track point's).
		if (posPointTbl.TrackOrRouteGuid.length() > 0 && posPointTbl.Created != null) {
			posPointTbl.Distance = getDistanceToPreviousPosPoint(posPointTbl);
		}
		// Taken after Distance is set, so the update writes the recalculated distance.
		ContentValues cv = posPointTbl.getContentValues();
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			id = db.update("PosPoint", cv, "Guid=? ", new String[] { posPointTbl.Guid });
			if (id <= 0) {
				// Created is set only when no row was updated, and the values are rebuilt so that
				// the insert stores it.
				posPointTbl.Created = new Date();
				id = db.insertOrThrow("PosPoint", null, posPointTbl.getContentValues());
				Log.i(TAG, "Pospoint mit id=" + id + " erzeugt.");
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "addPosPoint, Fehler beim Einfügen eines Datensatzes. " + e);
			id = -1;
		}
		return id;
	}

	// Hinzufügen eines neuen PosPoint
	//
	public long insertPosPoint(PosPointTbl posPointTbl) {
		long id = -1;
		ContentValues cv = posPointTbl.getContentValues();
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			posPointTbl.Changed = new Date();
			posPointTbl.Created = new Date();
			if (posPointTbl.TrackOrRouteGuid.length() > 0) {
				posPointTbl.Distance = getDistanceToPreviousPosPoint(posPointTbl);
			}
			// Values are rebuilt here because Changed, Created and Distance were assigned after cv
			// was taken.
			id = db.insertOrThrow("PosPoint", null, posPointTbl.getContentValues());
			Log.i(TAG, "Pospoint mit id=" + id + " erzeugt.");
		} catch (SQLiteException e) {
			Log.e(TAG, "addPosPoint, Fehler beim Einfügen eines Datensatzes. " + e);
		}
		return id;
	}

	// Hole den nächsten Wegpunkt zum angegebenen Wegpunkt
	//
	public PosPointTbl getNextWayPoint(PosPointTbl posPointTbl) {

		String where = "";
		String[] args = null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "WayPointOrder>" + posPointTbl.getOrder() + " and TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(posPointTbl.TrackOrRouteGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "WayPointOrder ASC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getNextPosPoint, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den nächsten Track-Punkt zum angegebenen Track-Punkt
	//
	public PosPointTbl getNextTrackPoint(PosPointTbl posPointTbl) {

		String where = "";
		String[] args = null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "_id > " + posPointTbl.Id + " and TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(posPointTbl.TrackOrRouteGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "_id ASC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getNextPosPoint, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den vorherigen Wegpunkt zum angegebenen Wegpunkt
	//
	public PosPointTbl getPreviousWayPoint(PosPointTbl posPointTbl) {

		String where = "";
		String[] args = null;
		if (posPointTbl.Created == null)
			return null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "WayPointOrder<" + posPointTbl.getOrder() + " and TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(posPointTbl.TrackOrRouteGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "WayPointOrder DESC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getPreviousPosPoint, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den vorherigen Track-Punkt zum angegebenen Track-Punkt
	//
	public PosPointTbl getPreviousTrackPoint(PosPointTbl posPointTbl) {

		String where = "";
		String[] args = null;
		if (posPointTbl.Created == null)
			return null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "_id<" + posPointTbl.Id + " and TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(posPointTbl.TrackOrRouteGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "_id DESC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getPreviousPosPoint, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den ersten Pos-Point der Route
	//
	public PosPointTbl getFirstPosPointfromRoute(String trackGuid) {

		String where = "";
		String[] args = null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(trackGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "WayPointOrder ASC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getFirstPosPointfromTrack, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den ersten Pos-Point des Tracks
	//
	public PosPointTbl getFirstPosPointfromTrack(String trackGuid) {

		String where = "";
		String[] args = null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(trackGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "_id ASC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getFirstPosPointfromTrack, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den letzten Pos-Point des Tracks
	//
	public PosPointTbl getLastPosPointfromTrack(String trackGuid) {

		String where = "";
		String[] args = null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(trackGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "_id DESC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getLastPosPointfromTrack, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	// Hole den letzten Pos-Point der Route
	//
	public PosPointTbl getLastPosPointfromRoute(String routeGuid) {

		String where = "";
		String[] args = null;
		Cursor cursor = null;
		PosPointTbl posPoint = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");
		where = "TrackOrRouteGuid=?";
		qb.appendWhere(where);
		args = new String[1];
		args[0] = String.valueOf(routeGuid);
		try {
			cursor = qb.query(mDb.getDatabase(false), PosPointTbl.ALL_COLUMNS, null, args, null, null, "WayPointOrder DESC");
			if (cursor.moveToFirst()) {
				posPoint = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getLastPosPointfromTrack, Fehler beim Cursor holen. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return posPoint;
	}

	//
	// Hole die Anzahl der Ponts eines Tracks oder Route
	//
	public int getAnzTrackOrRoutePoints(String trackGuid) {
		int result = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from PosPoint where TrackOrRouteGuid=?";
			String[] args = new String[1];
			args[0] = String.valueOf(trackGuid);
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzTrackOrRoutePoints, Fehler countRows. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Hole die Anzahl der Wegpoints der Route die vor dem gegebenen PosPoint
	// erfasst wurden
	//
	public int getAnzTrackOrRoutePointsBeforePosPoint(String trackGuid, PosPointTbl posPointTbl) {
		int result = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from PosPoint where TrackOrRouteGuid=?  and Created<?";
			String[] args = new String[2];
			args[0] = String.valueOf(trackGuid);
			args[1] = String.valueOf(posPointTbl.Created.getTime());
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzTrackOrRoutePointsBeforePosPoint, Fehler countRows. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Löschen von Pospoint
	//
	public void deletePosPoint(String guid) {
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			deletePosPointPictures(guid);
			db.delete("PosPoint", "Guid=? ", new String[] { guid });
		} catch (SQLiteException e) {
			Log.e(TAG, "deletePosPoint, Fehler delete. " + e);
		}
	}

	// Löschen von Pospoint
	//
	void deletePosPoint(SQLiteDatabase db, String guid) {
		try {
			// PHOTOS LÖSCHEN
			List<PosPointPictureTbl> listOfPosPictures = getListOfPosPointPictures(guid);
			if (listOfPosPictures != null) {
				Iterator<PosPointPictureTbl> it = listOfPosPictures.iterator();
				while (it.hasNext()) {
					PosPointPictureTbl p = it.next();
					FileHelper.deleteImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), p.Guid);
				}
			}
			// Picture rows are removed before the point row, so no picture row outlives its point
			// within this call.
			db.delete("PosPointPicture", "PosPointGuid=? ", new String[] { guid });

			db.delete("PosPoint", "Guid=? ", new String[] { guid });
		} catch (SQLiteException e) {
			Log.e(TAG, "deletePosPoint, Fehler delete. " + e);
		}
	}

	//
	// Löschen von einer Liste von Pospoint
	//
	public void deleteListOfPosPoints(String ownerGuid, int[] TypeIds, int visible) {
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.beginTransaction();
			// The list is read completely before any delete, so no cursor is open over rows being
			// removed. The sort order does not affect the result.
			List<PosPointTbl> lposPointList = getListOfPosPoints(ownerGuid, TypeIds, visible, "Name COLLATE NOCASE ASC");
			Iterator<PosPointTbl> it = lposPointList.iterator();
			while (it.hasNext()) {
				PosPointTbl p = it.next();
				deletePosPoint(db, p.Guid);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "deleteListOfPosPoints, Fehler delete. " + e);
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back.
			if (db != null)
				db.endTransaction();
		}
	}

	//
	// Löschen von einer Liste von Pospoint
	//
	public void deleteListOfPosPoints(List<PosPointTbl> lposPointList) {
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.beginTransaction();
			Iterator<PosPointTbl> it = lposPointList.iterator();
			while (it.hasNext()) {
				PosPointTbl p = it.next();
				deletePosPoint(db, p.Guid);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "deleteListOfPosPoints, Fehler delete. " + e);
		} finally {
			if (db != null)
				db.endTransaction();
		}
	}

	//
	// Pospoint holen mit der Zeilen-ID
	//
	public PosPointTbl getPosPoint(int rowId) {

		PosPointTbl iValue = null;

		Cursor cursor = null;
		try {
			cursor = mDb.getDatabase(false).query("PosPoint", PosPointTbl.ALL_COLUMNS, "_id =? ",
					new String[] { String.valueOf(rowId) }, null, null, null);

			if (cursor.moveToFirst()) {
				iValue = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getPosPoint, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iValue;
	}

	//
	// Pospoint holen mit der GUID
	//
	public PosPointTbl getPosPoint(String posPointGuid) {

		PosPointTbl iValue = null;

		Cursor cursor = null;
		try {
			cursor = mDb.getDatabase(false).query("PosPoint", PosPointTbl.ALL_COLUMNS, "Guid=? ",
					new String[] { posPointGuid }, null, null, null);

			if (cursor.moveToFirst()) {
				iValue = new PosPointTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getPosPoint, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iValue;
	}

	// --------------------------------------------------------------------------------
	// Import POS-Points
	// --------------------------------------------------------------------------------
	public int importPosPointList(List<PosPointTbl> posPointList) {
		long id = -1;
		ContentValues cv = null;
		SQLiteDatabase db = mDb.getDatabase(true);
		int rowsResult = 0;
		String currentGuidOfTrackOrRoute = "";
		int wayPointOrder = 0;
		PosPointTbl prevPollPointTbl = null;

		if (posPointList == null || posPointList.size() == 0)
			return 0;
		try {
			db.beginTransaction();
			for (int i = 0; i < posPointList.size(); i++) {
				PosPointTbl posPointTbl = posPointList.get(i);

				// Wegpunkte einer Route je Route neu durchnummerieren
				if (posPointTbl.PosPointTypeId == 6) {
					if (currentGuidOfTrackOrRoute.equalsIgnoreCase(posPointTbl.TrackOrRouteGuid) == false) {
						currentGuidOfTrackOrRoute = posPointTbl.TrackOrRouteGuid;
						wayPointOrder = 0;
					}
					posPointTbl.setOrder(wayPointOrder);
					wayPointOrder = wayPointOrder + 1;
				}

				// Distance is measured in metres from the previous list element when both share a
				// non-empty owner. The first element, or the first after an owner change, keeps
				// the Distance it arrived with. i > 0 guarantees prevPollPointTbl is set.
				if (i > 0 && TextUtils.isEmpty(posPointTbl.TrackOrRouteGuid) == false
						&& posPointTbl.TrackOrRouteGuid.equalsIgnoreCase(prevPollPointTbl.TrackOrRouteGuid)) {
					float[] res = new float[2];
					res[0] = 0;
					res[1] = 0;
					// distanceBetween writes the distance into res[0] and the initial bearing into
					// res[1], which is why the array has two slots.
					Location.distanceBetween(prevPollPointTbl.getLatitude(), prevPollPointTbl.getLongitude(), posPointTbl.getLatitude(),
							posPointTbl.getLongitude(), res);
					posPointTbl.Distance = res[0];
				}
				// Dates are adjusted before cv is taken, so the stored row carries them.
				posPointTbl.updateDatesforKwxImport();

				cv = posPointTbl.getContentValues();

				int aResult = 0;
				aResult = db.update("PosPoint", cv, "Guid=? ", new String[] { posPointTbl.Guid });
				if (aResult <= 0) {
					id = db.insertOrThrow("PosPoint", null, cv);
					Log.i(TAG, "PosPoint mit id=" + id + " erzeugt.");
				}
				// Counts updates and inserts alike, so the result equals the list size on success.
				rowsResult = rowsResult + 1;

				prevPollPointTbl = posPointTbl;
				cv = null;
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + e);
			rowsResult = 0;
		} finally {
			if (db != null)
				db.endTransaction();
		}
		return rowsResult;
	}

	// --------------------------------------------------------------------------------
	// POSPOINT-pictures
	// --------------------------------------------------------------------------------
	public Cursor GetPosPointPictureCursor(List<String> posPointGuids) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPointPicture");

		if (posPointGuids.size() == 1) {
			qb.appendWhere("PosPointGuid=? ");
		} else {
			qb.appendWhere("PosPointGuid=? ");
			for (int i = 1; i < posPointGuids.size(); i++) {
				qb.appendWhere("or PosPointGuid=? ");
			}
		}

		// The guids are bound in list order, one per placeholder appended above.
		String[] args = posPointGuids.toArray(new String[posPointGuids.size()]);
		Cursor result = null;
		try {
			result = qb.query(mDb.getDatabase(false), PosPointPictureTbl.ALL_COLUMNS, null, args, null, null,
					"Name COLLATE NOCASE DESC");
		} catch (SQLiteException e) {
			Log.e(TAG, "GetPosPointPictureCursor, Fehler beim Cursor holen. " + e);
		}
		return result;
	}

	//
	// Get all the pictures for one PosPoint
	//
	public List<PosPointPictureTbl> getListOfPosPointPictures(String posPointGuid) {
		List<String> posPointIds = new ArrayList<String>();
		posPointIds.add(posPointGuid);
		List<PosPointPictureTbl> iValueList = new ArrayList<PosPointPictureTbl>();

		Cursor cursor = GetPosPointPictureCursor(posPointIds);
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return iValueList;
		}
		try {
			if (cursor.moveToFirst()) {
				do {
					PosPointPictureTbl tmp = new PosPointPictureTbl(cursor);
					iValueList.add(tmp);
				} while (cursor.moveToNext());
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iValueList;
	}

	//
	// Get all pictures of the given pos-points
	//
	public List<PosPointPictureTbl> getListOfPosPointPictures(List<String> posPoints) {
		List<PosPointPictureTbl> iValueList = new ArrayList<PosPointPictureTbl>();

		Cursor cursor = GetPosPointPictureCursor(posPoints);
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return iValueList;
		}
		try {
			if (cursor.moveToFirst()) {
				do {
					PosPointPictureTbl tmp = new PosPointPictureTbl(cursor);
					iValueList.add(tmp);
				} while (cursor.moveToNext());
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iValueList;
	}

	// Hinzufügen eines neuen PosPoint-Bildes
	//
	public long insertPosPointPicture(PosPointPictureTbl posPointPicTbl) {
		long id = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			posPointPicTbl.Created = new Date().getTime();
			id = db.insertOrThrow("PosPointPicture", null, posPointPicTbl.getContentValues());
			Log.i(TAG, "Pospointpic mit id=" + id + " erzeugt.");
		} catch (SQLiteException e) {
			Log.e(TAG, "addPosPointpic, Fehler beim Einfügen eines Datensatzes. " + e);
		}
		return id;
	}

	//
	// import List
	//
	public int importPosPointPicList(List<PosPointPictureTbl> posPosPointpicList) {
		long id = -1;
		ContentValues cv = null;
		SQLiteDatabase db = mDb.getDatabase(true);
		int rowsResult = 0;

		if (posPosPointpicList == null || posPosPointpicList.size() == 0)
			return 0;
		try {
			db.beginTransaction();
			for (int i = 0; i < posPosPointpicList.size(); i++) {
				PosPointPictureTbl posPointPictureTbl = posPosPointpicList.get(i);
				cv = posPointPictureTbl.getContentValues();

				int aResult = 0;
				aResult = db.update("PosPointPicture", cv, "Guid=? ",
						new String[] { posPointPictureTbl.Guid });
				if (aResult <= 0) {
					id = db.insertOrThrow("PosPointPicture", null, cv);
					Log.i(TAG, "PosPointPic mit id=" + id + " erzeugt.");
				}
				rowsResult = rowsResult + 1;

				cv = null;
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + e);
			rowsResult = 0;
		} finally {
			if (db != null)
				db.endTransaction();
		}
		return rowsResult;
	}

	//
	// Löschen von einer Liste von PosPointpictures to a Pospoint
	//
	public void deletePosPointPictures(String posPointGuid) {
		List<PosPointPictureTbl> listOfPosPictures = getListOfPosPointPictures(posPointGuid);
		if (listOfPosPictures != null) {
			Iterator<PosPointPictureTbl> it = listOfPosPictures.iterator();
			while (it.hasNext()) {
				PosPointPictureTbl p = it.next();
				FileHelper.deleteImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), p.Guid);
			}
		}
		SQLiteDatabase ldb = mDb.getDatabase(true);

		ldb.delete("PosPointPicture", "PosPointGuid=? ", new String[] { posPointGuid });
	}

	// ********************************************************************************************************************************
	// TRACK-or-ROUTE
	//
	// Gibt einen cursor mit den Tracks oder Routen des angegebenen Typs zurück
	//
	public Cursor GetTrackOrRouteCursor(int pType, int visible) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("TrackOrRoute");
		String[] args = null;
		if (visible == 1 || visible == 0) {
			qb.appendWhere("PosPointTypeId=? and Visible=? ");
			args = new String[2];
			args[0] = String.valueOf(pType);
			args[1] = String.valueOf(visible);
		} else {
			qb.appendWhere("PosPointTypeId=?");
			args = new String[1];
			args[0] = String.valueOf(pType);
		}
		Cursor result = null;
		try {
			if (pType != 6) {
				result = qb.query(mDb.getDatabase(false), TrackOrRouteTbl.ALL_COLUMNS, null, args, null, null, "Created DESC");
			} else {
				result = qb.query(mDb.getDatabase(false), TrackOrRouteTbl.ALL_COLUMNS, null, args, null, null,
						"Name COLLATE NOCASE ASC");
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "GetTrackOrRouteCursor, Fehler beim Cursor holen. " + e);
		}
		return result;
	}

	// Anzahl der Punkte eines Tracks oder einer Route mit Distanz 0
	int getAnzPosPointsWithDist0(String ownerGuid) {
		int countZero = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from PosPoint where Distance=0 and TrackOrRouteGuid=?";
			String[] args = new String[1];
			args[0] = String.valueOf(ownerGuid);
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				countZero = cursor.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzPosPointsWithDist0, Fehler countRows. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return countZero;
	}

	/**
	 * calcFunction and dbField go into the SQL text as written, so they must be an SQL function
	 * and a PosPoint column. Example: "max" and "Distance" give "select max(Distance) from
	 * PosPoint where TrackOrRouteGuid=?". Returns 0 on error.
	 */
	public double getTrackPointsPropDouble(String ownerGuid, String dbField, String calcFunction) {
		double result = 0;
		Cursor cursor = null;
		try {
			String sql = "select" + " " + calcFunction + "(" + dbField + ") from PosPoint where TrackOrRouteGuid=?";
			String[] args = new String[1];
			args[0] = String.valueOf(ownerGuid);
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getDouble(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackPointsProp, Fehler. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Same as getTrackPointsPropDouble but reads the result as int, which truncates fractional
	 * values.
	 */
	public int getTrackPointsPropInt(String ownerGuid, String dbField, String calcFunction) {
		int result = 0;
		Cursor cursor = null;
		try {
			String sql = "select" + " " + calcFunction + "(" + dbField + ") from PosPoint where TrackOrRouteGuid=?";
			String[] args = new String[1];
			args[0] = String.valueOf(ownerGuid);
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackPointsProp, Fehler. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Holt von der DB die Zeit, wann die Speichern der Waypoints des letzten
	// Punktes erfolgte
	//
	public Date getTrackEndDateTime(String ownerGuid) {

		Date result = null;

		Cursor cursor = GetPosPointCursor(ownerGuid, "_id DESC");
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return result;
		}
		try {
			if (cursor.moveToFirst()) {
				PosPointTbl tmp = new PosPointTbl(cursor);
				result = tmp.Created;
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackStartDateTime, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getTrackStartDateTime, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Holt von der DB die die Summe der Distanz
	//
	public double getTrackDistanceToPosPoint(PosPointTbl pPoint) {
		double result = 0;
		Cursor cursor = null;
		try {
			String sql = "select sum(Distance) from PosPoint where TrackOrRouteGuid=? and _id  <=?";
			String[] args = new String[2];
			args[0] = String.valueOf(pPoint.TrackOrRouteGuid);
			args[1] = String.valueOf(pPoint.Id);
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getDouble(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackPointsProp, Fehler. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Holt von der DB die die Summe der Distanz
	//
	public double getRouteDistanceToPosPoint(PosPointTbl pPoint) {
		double result = 0;
		Cursor cursor = null;
		try {
			String sql = "select sum(Distance) from PosPoint where TrackOrRouteGuid=? and WayPointOrder <=?";
			String[] args = new String[2];
			args[0] = String.valueOf(pPoint.TrackOrRouteGuid);
			args[1] = String.valueOf(pPoint.getOrder());
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getDouble(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackPointsProp, Fehler. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Holt von der DB die die Summe der Distanz
	//
	public double getRouteDistanceFromPosPoint(PosPointTbl pPoint) {
		double result = 0;
		Cursor cursor = null;
		try {
			String sql = "select sum(Distance) from PosPoint where TrackOrRouteGuid=? and WayPointOrder >?";
			String[] args = new String[2];
			args[0] = String.valueOf(pPoint.TrackOrRouteGuid);
			args[1] = String.valueOf(pPoint.getOrder());
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getDouble(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackPointsProp, Fehler. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Holt von der DB die die Summe der Distanz
	//
	public double getTrackDistanceFromPosPoint(PosPointTbl pPoint) {
		double result = 0;
		Cursor cursor = null;
		try {
			String sql = "select sum(Distance) from PosPoint where TrackOrRouteGuid=? and _id  >?";
			String[] args = new String[2];
			args[0] = String.valueOf(pPoint.TrackOrRouteGuid);
			args[1] = String.valueOf(pPoint.Id);
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getDouble(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackPointsProp, Fehler. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Holt von der DB die Zeit, wann der erste Punkt erhoben wurde
	//
	public Date getTrackStartDateTime(String ownerGuid) {

		Date result = null;

		Cursor cursor = GetPosPointCursor(ownerGuid, "_id ASC");
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return result;
		}
		try {
			if (cursor.moveToFirst()) {
				PosPointTbl tmp = new PosPointTbl(cursor);
				result = tmp.Created;
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackStartDateTime, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getTrackStartDateTime, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Prüft, ob die Werte des Tracks neu berechnet werden müssen
	//
	public boolean checkTrackValuesNeedsUpdate(TrackOrRouteTbl pTOrR) {
		boolean result = false;
		int numberOfPosPoints = getAnzTrackOrRoutePoints(pTOrR.Guid);
		if (pTOrR.getNumberOfPosPoints() != numberOfPosPoints) {
			result = true;
		} else {
			int numWithZero = getAnzPosPointsWithDist0(pTOrR.Guid);
			if (numWithZero > 1)
				result = true;
		}
		return result;
	}

	// Nummeriert die Wegpunkte der Route neu und speichert sie erneut, wobei
	// die Distanz neu berechnet wird
	public void updateDistanceOfRouteComplete(String routeGuid) {
		List<String> listOfPointsGuid = getListOfPosPointsGuid(routeGuid, new int[] {}, -1, "WayPointOrder ASC");
		if (listOfPointsGuid == null)
			return;
		if (listOfPointsGuid.size() < 2)
			return;

		int iNum = 0;
		PosPointTbl currentPoint = null;
		try {
			for (int i = 0; i < listOfPointsGuid.size(); i++) {
				currentPoint = getPosPoint(listOfPointsGuid.get(i));
				currentPoint.setOrder(iNum);
				updateOrInsertPosPoint(currentPoint);
				iNum = iNum + 1;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + e);
		}
	}

	// Berechnet fehlende Distanzen der Trackpunkte; Punkte ohne Abstand zum
	// Vorgänger werden gelöscht
	public void updateDistanceOfTrackComplete(String trackGuid) {
		int countZero = getAnzPosPointsWithDist0(trackGuid);
		if (countZero < 2)
			return;

		List<String> listOfPointsGuid = getListOfPosPointsGuid(trackGuid, new int[] {}, -1, "_id ASC");
		if (listOfPointsGuid == null)
			return;

		if (listOfPointsGuid.size() < 2)
			return;

		// The first point is the start predecessor and is never changed, since its zero distance
		// is expected.
		PosPointTbl prevPoint = getPosPoint(listOfPointsGuid.get(0));

		PosPointTbl currentPoint = null;
		boolean update = false;
		try {
			for (int i = 1; i < listOfPointsGuid.size(); i++) {
				currentPoint = getPosPoint(listOfPointsGuid.get(i));
				if (currentPoint != null) {
					update = false;
					if (currentPoint.Distance > 0) {
						prevPoint = currentPoint;
						continue;
					}
					// calcDistance is in degrees, not metres. Here it only decides between keeping
					// and deleting. The value stored is the one updateOrInsertPosPoint
					// recalculates when the point has a Created date and type 5 or 6.
					currentPoint.Distance = calcDistance(prevPoint.getLatitude(), prevPoint.getLongitude(), currentPoint.getLatitude(),
							currentPoint.getLongitude());
					if (currentPoint.Distance > 0)
						update = true;
					else {
						// After this delete, the next kept point's _id predecessor is prevPoint,
						// so the recalculation in updateOrInsertPosPoint measures from the same
						// point.
						deletePosPoint(currentPoint.Guid);
						continue;
					}
					if (update) {
						updateOrInsertPosPoint(currentPoint);
						update = false;
					}
					prevPoint = currentPoint;
				} else {
					// A guid that no longer resolves to a row stops the whole pass.
					return;
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + e);
		}
	}

	/**
	 * Plain Euclidean distance on the raw coordinate differences, in degrees. Example: (0,0) to
	 * (3,4) gives 5. It is 0 only when both coordinates match.
	 */
	double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		double result = 0;
		double latDist = lat2 - lat1;
		double lonDist = lon2 - lon1;
		result = Math.sqrt((latDist * latDist) + (lonDist * lonDist));
		return (double) result;
	}

	/**
	 * Distance in metres via Location.distanceBetween; 0 when either point is null or the call
	 * fails.
	 */
	public double getDistanceBetweenPosPoints(PosPointTbl point1, PosPointTbl point2) {
		if (point1 == null || point2 == null)
			return 0;
		try {
			float[] res = new float[2];
			res[0] = 0;
			res[1] = 0;
			Location.distanceBetween(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), res);
			return res[0];
		} catch (Exception e) {
			Log.e(TAG, "getDistanceBetweenPosPoints, Fehler. " + e);
		}
		return 0;
	}

	// Distanz zum vorherigen Track- bzw. Wegpunkt
	double getDistanceToPreviousPosPoint(PosPointTbl posPointTbl) {

		PosPointTbl prevPoint = null;

		if (posPointTbl.PosPointTypeId == 5) {
			prevPoint = getPreviousTrackPoint(posPointTbl);
		} else if (posPointTbl.PosPointTypeId == 6) {
			prevPoint = getPreviousWayPoint(posPointTbl);
		}
		if (prevPoint == null)
			return 0;

		try {
			float[] res = new float[2];
			res[0] = 0;
			res[1] = 0;
			Location.distanceBetween(prevPoint.getLatitude(), prevPoint.getLongitude(), posPointTbl.getLatitude(), posPointTbl.getLongitude(), res);
			return res[0];
		} catch (Exception e) {
			Log.e(TAG, "getDistanceToPreviousPosPoint, Fehler. " + e);
		}
		return 0;
	}

	// Löschen von Tracks oder Routen
	public void deleteListOfTrackOrRoutes(int pType, int visible) {
		try {
			List<TrackOrRouteTbl> lposPointList = getListOfTrackOrRoutes(pType, visible);
			Iterator<TrackOrRouteTbl> it = lposPointList.iterator();
			while (it.hasNext()) {
				TrackOrRouteTbl p = it.next();
				deleteTrackOrRoute(p.Guid);
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteListOfPosPoints, Fehler delete. " + e);
		}
	}

	//
	// Gibt eine Liste mit den Records zurück
	//
	public List<TrackOrRouteTbl> getListOfTrackOrRoutes(int pType, int visible) {
		List<TrackOrRouteTbl> iValueList = new ArrayList<TrackOrRouteTbl>();

		Cursor cursor = GetTrackOrRouteCursor(pType, visible);
		if (cursor == null) {
			if (cursor != null) {
				cursor.close();
			}
			return iValueList;
		}
		try {
			if (cursor.moveToFirst()) {
				do {
					TrackOrRouteTbl tmp = new TrackOrRouteTbl(cursor);
					iValueList.add(tmp);
				} while (cursor.moveToNext());
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfTrackOrRoutes, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfTrackOrRoutes, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return iValueList;
	}

	//
	// Gibt die Anzahl der visible-ausgestatteten Records zurück
	//
	public int getAnzTrackOrRoutes(int pType, int visible) {
		int result = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from TrackOrRoute where ";
			String where = "PosPointTypeId=?";
			String[] args = new String[1];
			args[0] = String.valueOf(pType);
			if (visible == 0 || visible == 1) {
				where = "PosPointTypeId=? and Visible=? ";
				args = new String[2];
				args[0] = String.valueOf(pType);
				args[1] = String.valueOf(visible);
			}
			sql = sql + where;
			cursor = mDb.getDatabase(false).rawQuery(sql, args);
			if (cursor.moveToFirst())
				result = cursor.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzTrackOrRoutes, Fehler countRows. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// Aktualisieren oder Anhängen eines Tracks oder einer Route
	//
	public long updateOrInsertTrackOrRoute(TrackOrRouteTbl trackOrRouteTbl) {
		long id = -1;
		trackOrRouteTbl.Changed = new Date();
		trackOrRouteTbl.Version = new Date().getTime();
		ContentValues cv = trackOrRouteTbl.getContentValues();
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			id = db.update("TrackOrRoute", cv, "Guid=? ", new String[] { trackOrRouteTbl.Guid });
			if (id <= 0) {
				trackOrRouteTbl.Created = new Date();
				// Values are rebuilt so that the insert carries the Created date just assigned.
				id = db.insertOrThrow("TrackOrRoute", null, trackOrRouteTbl.getContentValues());
				Log.i(TAG, "TrackOrRoute mit id=" + id + " erzeugt.");
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "addTrackOrRoute, Fehler beim Einfügen eines Datensatzes. " + e);
			id = -1;
		}
		return id;
	}

	//
	// Löschen
	//
	public void deleteTrackOrRoute(String guid) {
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			deleteListOfPosPoints(guid, new int[] {}, -1);
			db.delete("TrackOrRoute", "Guid=? ", new String[] { String.valueOf(guid) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteTrackOrRoute, Fehler delete. " + e);
		}
	}

	//
	// Trackorroute holen mit der GUID
	//
	public TrackOrRouteTbl getTrackOrRoute(String trackOrRouteGuid) {

		TrackOrRouteTbl iValue = null;

		Cursor cursor = null;
		try {
			cursor = mDb.getDatabase(false).query("TrackOrRoute", TrackOrRouteTbl.ALL_COLUMNS, "Guid=? ",
					new String[] { trackOrRouteGuid }, null, null, null);

			if (cursor.moveToFirst()) {
				iValue = new TrackOrRouteTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackOrRoute, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return iValue;
	}

	/**
	 * Looks up by the _id row key; null when missing or on error.
	 */
	public TrackOrRouteTbl getTrackOrRoute(int trackOrRouteId) {

		TrackOrRouteTbl iValue = null;

		Cursor cursor = null;
		try {
			cursor = mDb.getDatabase(false).query("TrackOrRoute", TrackOrRouteTbl.ALL_COLUMNS,
					"_id=? ", new String[] { String.valueOf(trackOrRouteId) }, null, null, null);

			if (cursor.moveToFirst()) {
				iValue = new TrackOrRouteTbl(cursor);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getTrackOrRoute, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return iValue;
	}

	// --------------------------------------------------------------------------------
	// Import Tracks-or-Routes
	// --------------------------------------------------------------------------------
	public int importTrackOrRouteList(List<TrackOrRouteTbl> l) {
		long id = -1;
		ContentValues cv = null;
		SQLiteDatabase db = mDb.getDatabase(true);
		int rowsResult = 0;

		if (l == null || l.size() == 0)
			return 0;
		try {
			db.beginTransaction();
			for (int i = 0; i < l.size(); i++) {
				TrackOrRouteTbl trackOrRouteTbl = l.get(i);

				trackOrRouteTbl.updateDatesforKwxImport();

				cv = trackOrRouteTbl.getContentValues();

				int aResult = 0;
				aResult = db.update("TrackOrRoute", cv, "Guid=? ", new String[] { trackOrRouteTbl.Guid });
				if (aResult <= 0) {
					id = db.insertOrThrow("TrackOrRoute", null, cv);
					Log.i(TAG, "track oder route mit id=" + id + " erzeugt.");
				}
				rowsResult = rowsResult + 1;

				cv = null;
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + e);
			rowsResult = 0;
		} finally {
			if (db != null)
				db.endTransaction();
		}
		return rowsResult;
	}
}
