/*
 * Wraps the SQLCipher database held by RevierInfoDatabase with queries and updates for app and
 * user records, fairs, atlases and their patches, area sections, reports, hints, load versions,
 * polygon points, banners, charterer data and legacy track and point tables. Methods fetch a
 * handle from mDb.getDatabase per call, except those taking a SQLiteDatabase, which act on the
 * caller's handle and so can join its transaction. Most SQLite errors are logged and turned into
 * -1, 0, null or empty results. Methods returning a cursor leave closing it to the caller; list
 * and array builders close their own. Deleting atlas data also clears version markers, images,
 * charterer tables and files.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.RevierInfoDatabase;
import de.zalrera.kartenwerft.database.charterer.ChartererInfoTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererPosPointsTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRouteTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.JSonHelper;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import math.geom2d.Point2D;
import math.geom2d.polygon.SimplePolygon2D;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _DbRevierInfo {
	/**
	 * Wrapper that hands out readable or writable handles; public, so other classes can also reach
	 * the database through it directly.
	 */
	public RevierInfoDatabase mDb;
	private static final String TAG = "_DbRevierInfo";

	// -------------------------------------------
	public _DbRevierInfo() {
		// No handle is requested here; every method below asks mDb for one when it runs, passing
		// true when it writes.
		mDb = new RevierInfoDatabase();
	}

	// -------------------------------------------
	public SQLiteDatabase openDb(boolean write)
	{
		// Passing true asks the wrapper for a writable handle, false for a readable one; the same
		// wrapper serves every method of this class.
		return mDb.getDatabase(write);
		
	}
	// -------------------------------------------
	public void close()
	{
		// After this, later calls go back through mDb.getDatabase, so the wrapper decides whether
		// a handle can be obtained again.
		mDb.close();
		Log.d(TAG ,"Kartenwerft Database closed.");
	}
	// -------------------------------------------
	// App
	public long insertAppData(AppTbl at, List<AppSocialNetworksTbl> social) {
		// Acts as a replace for at.IdApp: the App row and its SocialNetworks rows are deleted,
		// then the App row and the given social rows are inserted. Returns the new App row id, or
		// -1 when the App insert fails. If one social insert fails, the rest are skipped but row
		// already holds the App id, so that id is still returned.
		int i;
		long row = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			// A failing delete is only logged; the inserts below are still attempted, so an old
			// row can then make the insert fail instead.
			try {
				db.delete("App",
						"IdApp=? ",
						new String[] { String.valueOf(at.IdApp) });
				db.delete(
						"SocialNetworks",
						"IdApp=? ",
						new String[] { String.valueOf(at.IdApp) });

			} catch (SQLiteException e) {
				Log.e(TAG, "Fehler beim Löschen eines Datensatzes. " + e);
			}

			ContentValues args = at.getContentValues();
			try {
				row = db.insertOrThrow("App",
						null, args);
				Log.i(TAG, "App mit id=" + row + " erzeugt.");
				// A null list writes only the App row; the SocialNetworks rows of this IdApp stay
				// deleted either way.
				if (social != null) {
					for (i = 0; i < social.size(); i++) {
						args = social.get(i).getContentValues();
						db.insertOrThrow(
								"SocialNetworks", null, args);
					}
				}
			} catch (SQLiteException e) {
				Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + e);
			}

			return row;
		} finally {
		}
	}
	// -------------------------------------------
	// App
	public AppTbl getApp(int id) {
		// Reads the App row whose IdApp matches id and builds it from the first row. Returns null
		// when no row matches and also when the query or the row construction throws.
		AppTbl _at = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query(
					"App",
					AppTbl.ALL_COLUMNS,
					"IdApp=? ",
					new String[] { String.valueOf(id) }, null, null, null);

			// ein element gefunden
			if (c.moveToFirst()) {
				_at = new AppTbl(c);
			} else {
				return null;
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getApp, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getApp, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return _at;

	}
	// -------------------------------------------
	//User
	public UserTbl getUser() {
		// Reads the first row of the User table with no filter, since insertUser keeps at most one
		// row there. An empty table or any exception yields a fresh UserTbl("", false) instead of
		// null, so callers get an object in every case.
		UserTbl _user = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query(
					"User",
					UserTbl.ALL_COLUMNS, 
					null,
					null, null, null, null);

			// ein element gefunden
			if (c.moveToFirst()) {
				_user = new UserTbl(c);
				_user.isRegistered();
			} else {
				return new UserTbl("",false);
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getUser, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getUser, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		// Reached with null only after an exception was caught above; the empty-row case already
		// returned its own placeholder.
		if(_user == null){
			_user = new UserTbl("",false);
		}
		
		return _user;

	}
	// -------------------------------------------	
	// User
	public long insertUser(UserTbl user) {
		// Keeps a single user: every User row is deleted first, then the given one is inserted. On
		// success the fields are mirrored into the profile strings; if the insert fails, -1 is
		// returned, the profile is left as it was and the table stays empty because the delete
		// already ran.
		long row = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			try {
				db.delete("User",
								null, null);
			} catch (SQLiteException e) {
				Log.e(TAG, "Fehler beim Löschen eines Datensatzes. " + e);
			}

			ContentValues args = user.getContentValues();
			try {
				row = db.insertOrThrow("User",
						null, args);
				// Runs only after insertOrThrow succeeded, so the profile never shows a user that
				// is not stored in the table.
				writeUser2Profile(user);
				Log.i(TAG, "user mit id=" + row + " erzeugt.");
			} catch (SQLiteException e) {
				Log.e(TAG, "insertUser, Fehler beim Einfügen eines Datensatzes. " + e);
			}

			return row;
		} finally {
		}
	}
	//-------------------------------------------------------------------------------------	
	public void writeUser2Profile(UserTbl user){
		// Copies twelve user fields into profile strings under fixed keys; passing null writes an
		// empty string to each of the same twelve keys, clearing the stored user.
		if(user == null){
			MyApplication.writeProfileString("google_user_account", "");
			MyApplication.writeProfileString("kartenwerft_user_firstname", "");
			MyApplication.writeProfileString("kartenwerft_user_name", "");
			MyApplication.writeProfileString("kartenwerft_user_schiffsname", "");
			MyApplication.writeProfileString("kartenwerft_user_schiffstyp", "");
			MyApplication.writeProfileString("kartenwerft_user_heimathafen", "");
			MyApplication.writeProfileString("kartenwerft_user_telefon", "");
			MyApplication.writeProfileString("kartenwerft_user_mobil", "");
			MyApplication.writeProfileString("kartenwerft_user_strasse", "");
			MyApplication.writeProfileString("kartenwerft_user_plz", "");
			MyApplication.writeProfileString("kartenwerft_user_ort", "");
			MyApplication.writeProfileString("kartenwerft_user_land", "");			
		} else {		
			MyApplication.writeProfileString("google_user_account", user.googleMail);
			MyApplication.writeProfileString("kartenwerft_user_firstname", user.Vorname);
			MyApplication.writeProfileString("kartenwerft_user_name", user.Nachname);
			MyApplication.writeProfileString("kartenwerft_user_schiffsname", user.Schiffsname);
			MyApplication.writeProfileString("kartenwerft_user_schiffstyp", user.Schiffstyp);
			MyApplication.writeProfileString("kartenwerft_user_heimathafen", user.Heimathafen);
			MyApplication.writeProfileString("kartenwerft_user_telefon", user.Tel);
			MyApplication.writeProfileString("kartenwerft_user_mobil", user.Mobil);
			MyApplication.writeProfileString("kartenwerft_user_strasse", user.Strasse);
			MyApplication.writeProfileString("kartenwerft_user_plz", user.Plz);
			MyApplication.writeProfileString("kartenwerft_user_ort", user.Ort);
			MyApplication.writeProfileString("kartenwerft_user_land", user.Land);
		}
	}

	//-------------------------------------------------------------------------------------	
	public void deleteFair(SQLiteDatabase db, int idFair) {
		// Deletes the Fairs row with the given Id on the caller's handle, so it takes part in any
		// transaction the caller has open.
		try {
			try {
				db.delete("Fairs",
							"Id=?",
							new String[] { String.valueOf(idFair) });
			} catch (SQLiteException e) {
				Log.e(TAG, "deleteFair, Fehler beim Löschen. " + e);
			}
		} finally {
		}
	}

	//-------------------------------------------------------------------------------------	
	public FairTbl getFair() {
		// Returns the Fairs row with the earliest Date, since rows are sorted ascending and only
		// the first is read. Returns null for an empty table; on a query error ft stays null as
		// well.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Fairs");

		Cursor c = null;
		FairTbl ft = null;
		try {
			c = qb.query(mDb.getDatabase(false),
					FairTbl.ALL_COLUMNS,
					null, null, null,
					null, "Date ASC");

			if (c.moveToFirst()) {
				ft = new FairTbl(c, false);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getFair, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return ft;
	}

	// -------------------------------------------
	//AtlasPatchTbl 	
	public long insertAtlasPatch(SQLiteDatabase db, AtlasPatchTbl ft) {
			// Inserts on the caller's handle; returns the new row id, or -1 when insertOrThrow
			// fails, for example on a constraint violation.
			ContentValues args = ft.getContentValues();
			long row = -1;
			try {
				row = db.insertOrThrow("AtlasPatch",
						null, args);
				Log.i(TAG, "AtlasPatchTbl mit id=" + row + " erzeugt.");
			} catch (SQLiteException e) {
				Log.e(TAG, "AtlasPatchTbl, Fehler beim Einfügen eines Datensatzes. " + e);
			}

			return row;


	}
	// -------------------------------------------
	//AtlasPatchTbl 	
	public long insertAtlasPatchInstalled(String filename, int atlasId, String type) {
		// Records a name, atlas id and type in AtlasPatchInstalled. updateAtlasInstalledAtInit
		// uses it with type "Atlas" for map files and with the "initdone" marker; isAtlasInstalled
		// and isAtlasOrPatchInstalled read these rows back.
		long row = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		AtlasPatchInstalledTbl at = new AtlasPatchInstalledTbl(filename, atlasId, type);
		ContentValues args = at.getContentValues();

		try {
			row = db.insertOrThrow("AtlasPatchInstalled",
					null, args);
			Log.i(TAG, "AtlasPatchInstalledTbl mit id=" + row + " erzeugt.");
		} catch (SQLiteException e) {
			Log.e(TAG, "AtlasPatchInstalledTbl, Fehler beim Einfügen eines Datensatzes. " + e);
		}

		return row;


	}
	//-------------------------------------------------------------------------------------		
	public long updateAtlasPatch(AtlasPatchTbl ft) {
		// Updates the patch matched by both AtlasId and Uid. The value returned is the number of
		// rows updated, not a row id: 0 when no row matches, -1 when SQLite throws.
		long row = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		ContentValues args = ft.getContentValues();
		try {
			row = db.update("AtlasPatch",
					args, 
					"atlasId=? and uid=? ",
					new String[] { String.valueOf(ft.AtlasId),  String.valueOf(ft.Uid)});
			Log.i(TAG, "user mit id=" + row + " update.");
		} catch (SQLiteException e) {
			Log.e(TAG, "updateAtlasPatch, Fehler beim update eines Datensatzes. " + e);
		}

		return row;
	}
	//-------------------------------------------------------------------------------------	
	public void deleteAtlasPatch(SQLiteDatabase db, int atlasId) {
		// Removes every AtlasPatch row of the atlas on the caller's handle, whatever their uid or
		// type.
		try {
			db.delete("AtlasPatch",
					"atlasId=? ",
					new String[] { String.valueOf(atlasId) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteAtlasPatch, Fehler beim Löschen. " + e);
		}

	}
	//-------------------------------------------------------------------------------------	
	public void deleteAtlasPatchInstalled(int atlasId) {
		// Removes all installed markers of the atlas regardless of Type, so both atlas and patch
		// markers for that id disappear.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.delete("AtlasPatchInstalled",
					"atlasId=? ",
					new String[] { String.valueOf(atlasId) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteAtlasPatchInstalled, Fehler beim Löschen eines Datensatzes. " + e);
		}

	}

	//-------------------------------------------------------------------------------------	
	public AtlasPatchTbl getAtlasPatch(int atlasId, int uid) {
		// Looks up one patch by atlasId and uid; null when no row matches or when reading fails.
		AtlasPatchTbl ft = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query(
					"AtlasPatch",
					AtlasPatchTbl.ALL_COLUMNS,
					"atlasId=? and uid=? ",
					new String[] { String.valueOf(atlasId),  String.valueOf(uid)}, null, null, null);

			if (c.moveToFirst()) {
				ft = new AtlasPatchTbl(c);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getAtlasPatch, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getAtlasPatch, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return ft;
	}
	//-------------------------------------------------------------------------------------	
	public android.database.Cursor GetAtlasPatchCursor(int atlasId, String type) {
		// An empty type returns every patch of the atlas, any other value restricts to that Type;
		// both are ordered by valid_from ascending. type must not be null because its length is
		// read first. The caller owns and must close the cursor; null is returned on a SQLite
		// error.
		android.database.Cursor c = null;
		try {
			if (type.length() == 0)
				c = mDb.getDatabase(false).query("AtlasPatch",
						AtlasPatchTbl.ALL_COLUMNS,
						"atlasId=? ",
						new String[] { String.valueOf(atlasId)}, null, null, "valid_from ASC");
			else
				c = mDb.getDatabase(false).query("AtlasPatch",
						AtlasPatchTbl.ALL_COLUMNS,
						"atlasId=? and Type=? ",
						new String[] { String.valueOf(atlasId),  type}, null, null, "valid_from ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetAtlasPatchCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------------	
	public android.database.Cursor GetAtlasPatchInstalledCursor(int atlasId, String type) {
		// Same filter rule as GetAtlasPatchCursor but on AtlasPatchInstalled and without ordering;
		// the caller closes the returned cursor.
		android.database.Cursor c = null;
		try {
			if (type.length() == 0)
				c = mDb.getDatabase(false).query("AtlasPatchInstalled",
						AtlasPatchInstalledTbl.ALL_COLUMNS,
						"atlasId=? ",
						new String[] { String.valueOf(atlasId)}, null, null, null);
			else
				c = mDb.getDatabase(false).query("AtlasPatchInstalled",
						AtlasPatchInstalledTbl.ALL_COLUMNS,
						"atlasId=? and Type=? ",
						new String[] { String.valueOf(atlasId),  type}, null, null, null);

		} catch (SQLiteException e) {
			Log.e(TAG, "GetAtlasPatchCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------------	
	public boolean isAtlasInstalled(int atlasId) {
		// Counts installed markers with Type 'Atlas' for the id; the int id is put into the SQL
		// text directly. A failed query leaves count at 0 and so reports not installed.
		boolean exist = false;
		Cursor c = null;
		int count = 0;
		try {
			String sql = "select count(*) from AtlasPatchInstalled where Type='Atlas' and " +
					"atlasId=" + atlasId;
			c = mDb.getDatabase(false).rawQuery(sql, null);

			if (c.moveToFirst())
				count = c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "isAtlasOrPatchInstalled, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		if(count > 0)
			exist = true;
		
		return exist;
	}
	//-------------------------------------------------------------------------------------	
	public boolean isAtlasOrPatchInstalled(String name) {
		// Checks for any installed marker with this exact Name, whatever its type. A null or empty
		// name returns false without a query; the bound parameter keeps the name out of the SQL
		// text.
		boolean exist = false;
		Cursor c = null;
		int count = 0;
		
		if(TextUtils.isEmpty(name))
			return false;
		
		try {
			String sql = "select count(*) from AtlasPatchInstalled where Name=?";
			c = mDb.getDatabase(false).rawQuery(sql, new String[] { name });

			if (c.moveToFirst())
				count = c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "isAtlasOrPatchInstalled, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		if(count > 0)
			exist = true;
		
		return exist;
	}
	//-------------------------------------------------------------------------------------
	public void deleteAtlasWithoutKeys(){
		// Takes all atlases (mode 0) and, for each one that is installed but whose ProductKey is
		// empty, null or shorter than 19 characters, deletes its reports, hints and charterer
		// data, its installed markers and its map file. A key of 18 characters qualifies, one of
		// 19 does not. The Atlas row itself is kept.
		AtlasTbl[] atlanten = getAtlasArray(0);	
		for(AtlasTbl at : atlanten){
			if((TextUtils.isEmpty(at.ProductKey) || at.ProductKey.length()<19 ) &&
			   at.isInstalled()){
				deleteRevierInfosForAtlas(at);
				this.deleteAtlasPatchInstalled(at.AtlasId);
				// The map file name comes from MapFileNameProvider for the atlas id and is looked
				// up in the external app directory.
				File file = new File(MyApplication.EXTERNAL_APPPATH, MapFileNameProvider.getMapFileName(at.AtlasId));
				if (file.exists()) {
					file.delete();
				}					
			}
		}
	}
	//-------------------------------------------------------------------------------------
    public void updateAtlasInstalledAtInit(){
		// Runs once per database: the "initdone" marker written at the end makes later calls
		// return immediately. For each atlas with a key whose map file already exists but has no
		// installed marker, an "Atlas" marker is inserted.
		if(isAtlasOrPatchInstalled("initdone"))
			return;	
		AtlasTbl[] atlanten = getAtlasArray(1);	
		for(int i=0; i<atlanten.length; i++){
			File file = new File(MyApplication.EXTERNAL_APPPATH, MapFileNameProvider.getMapFileName(atlanten[i].AtlasId));
			if (file.exists()) {
				if(!atlanten[i].isInstalled()){
					insertAtlasPatchInstalled(atlanten[i].FileName, atlanten[i].AtlasId, "Atlas");
				}	
			}	
		}
		// Written whatever the loop found, so map files that appear after this first run are not
		// picked up here.
		insertAtlasPatchInstalled("initdone", 0, "");
    }
	//-------------------------------------------------------------------------------------	
	public int getAnzAtlasPatchNotDownloaded(int atlasId, String type) {
		// Counts patches of the atlas, optionally of one Type, for which no installed marker with
		// the same Name exists. Example: patches a, b and c with only a installed give 2.
		Cursor c = null;
		int count = 0;
		
		try {
			String sql = "select count(*) from AtlasPatch p1 " + 
					"where atlasId=" + atlasId +
					(type.length()>0 ? " and Type=?" : "" ) +
					" and " +
					"NOT EXISTS " +
					"(SELECT Name from AtlasPatchInstalled p2 where p1.Name=p2.Name)";
			// The argument array is passed only when the Type placeholder was added, keeping
			// placeholders and arguments equal in number; an empty type sends null.
			c = mDb.getDatabase(false).rawQuery(sql, type.length()>0 ? new String[] { type } : null);

			if (c.moveToFirst())
				count = c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzAtlas, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return count;
	}
	//-------------------------------------------------------------------------------------
	public List<AtlasPatchTbl> getAtlasPatchArrayNotDownloaded(int atlasid){
		// Reads all patches of the atlas through the shared MyApplication.dbRevierInfo instance
		// and keeps those whose isInstalled() is false, preserving valid_from order.
		List<AtlasPatchTbl> res = new ArrayList<AtlasPatchTbl>();
		List<AtlasPatchTbl> liste = MyApplication.dbRevierInfo.getAtlasPatchArray(atlasid, "");
		for(AtlasPatchTbl p : liste){
			if(!p.isInstalled())
				res.add(p);
		}
		return res;
	}
	//-------------------------------------------------------------------------------------
    public List<AtlasPatchTbl> getAtlasPatchArray(int atlasId, String type){
    	// Copies every row of GetAtlasPatchCursor into a list and closes the cursor. An error
    	// returns the rows read so far, possibly none; the list itself is never null.
    	List<AtlasPatchTbl> res = new ArrayList<AtlasPatchTbl>();
    	android.database.Cursor cursor = null;
    	try {
    		cursor = GetAtlasPatchCursor(atlasId, type);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						res.add(new AtlasPatchTbl(cursor));
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getAtlasPatchArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getAtlasPatchArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
    	
    	return res;
    }
	//-------------------------------------------------------------------------------------
    public List<AtlasPatchInstalledTbl> getAtlasPatchInstalledArray(int atlasId, String type){
    	// Copies installed markers for the atlas and optional type into a list and closes the
    	// cursor; errors leave a partial or empty list.
    	List<AtlasPatchInstalledTbl> res = new ArrayList<AtlasPatchInstalledTbl>();
    	android.database.Cursor cursor = null;
    	try {
    		cursor = GetAtlasPatchInstalledCursor(atlasId, type);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						res.add(new AtlasPatchInstalledTbl(cursor));
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getAtlasPatchArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getAtlasPatchArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
    	
    	return res;
    }
		
	// -------------------------------------------
	public android.database.Cursor GetAtlasCursor(boolean onlyWithKey) {
		// With onlyWithKey, only atlases with length(productkey) above 1 are returned; a NULL key
		// fails that test as well. Rows come ordered by laufnummer ascending. The caller closes
		// the cursor; null is returned on a SQLite error.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Atlas");
		if(onlyWithKey){
			qb.appendWhere("length(productkey)>1");
		}
		
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					AtlasTbl.ALL_COLUMNS,
					null, null, null, null, "laufnummer ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetAtlasCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------------	
	public long updateAtlas(AtlasTbl at) {
		// Updates the Atlas row matched on AtlasId with all values from at; returns the number of
		// rows changed, or -1 on error.
		long row = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		ContentValues args = at.getContentValues();
		try {
			row = db.update("Atlas",
					args, 
					"atlasid=? ",
					new String[] { String.valueOf(at.AtlasId)});
			Log.i(TAG, "user mit id=" + row + " erzeugt.");
		} catch (SQLiteException e) {
			Log.e(TAG, "updateAtlas, Fehler beim Einfügen eines Datensatzes. " + e);
		}

		return row;
	}
	//-------------------------------------------------------------------------------------  
  	public List<AtlasTbl> getmyAtlasListWihoutDemo(){
		// Starts from atlases with a product key (mode 1) and drops those whose key equals
		// AtlasTbl.DemoAtlasKey. Returns an empty list, not null, when no keyed atlas exists.
		AtlasTbl[] atlanten = getAtlasArray(1);	
		List<AtlasTbl> myfiles = new ArrayList<AtlasTbl>();
		
		if(atlanten == null || atlanten.length == 0)
			return myfiles;
		
		for(AtlasTbl at : atlanten){
			if(!AtlasTbl.DemoAtlasKey.equals(at.ProductKey))
				myfiles.add(at);
		}
		
		return myfiles;
  	}
	//-------------------------------------------------------------------------------------	  
	public AtlasTbl[] getAtlasArray(int mode) {
		// mode 0 returns every atlas, any mode above 0 restricts to rows with a product key, and
		// exactly mode 2 further keeps only installed ones. Example: mode 3 gives keyed atlases
		// whether installed or not. The result is an array, empty on error, ordered by laufnummer.
		android.database.Cursor cursor = null;
		List<AtlasTbl> posPointList = new ArrayList<AtlasTbl>();
		boolean onlyWithKey = (mode > 0);
		try {
			cursor = GetAtlasCursor(onlyWithKey);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						AtlasTbl pt = new AtlasTbl(cursor);
						if((mode !=2 || pt.isInstalled()))
							posPointList.add(pt);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getAtlasArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getAtlasArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return (AtlasTbl[])(posPointList.toArray(new AtlasTbl[posPointList.size()]));
	}
	//------------------------------------------------------------------------------------
	public AtlasTbl getAtlasById(int atlasId) {
		// Returns the first Atlas row with this atlas id, or null when none matches or reading
		// fails.
		AtlasTbl atlas = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query(
					"Atlas",
					AtlasTbl.ALL_COLUMNS,
					"atlasid=? ",
					new String[] { String.valueOf(atlasId) }, null, null, null);

			// ein element gefunden
			if (c.moveToFirst()) {
				atlas = new AtlasTbl(c);
			} else {
				return null;
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getAtlasById, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getAtlasById, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return atlas;
	}
	//------------------------------------------------------------------------------------
	public AtlasTbl getAtlasByCatId(int catId) {
		// Same as getAtlasById but matched on category_id; if several atlases share a category,
		// only the first row returned is used.
		AtlasTbl atlas = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query(
					"Atlas",
					AtlasTbl.ALL_COLUMNS,
					"category_id=? ",
					new String[] { String.valueOf(catId) }, null, null, null);

			// ein element gefunden
			if (c.moveToFirst()) {
				atlas = new AtlasTbl(c);
			} else {
				return null;
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getAtlasByCatId, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getAtlasByCatId, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return atlas;
	}
	//------------------------------------------------------------------------------------
	public int getAnzAtlas(boolean onlyWithKey) {

		// Counts Atlas rows, optionally only those whose product key is longer than one character,
		// matching the filter used in GetAtlasCursor. Returns 0 on error.
		Cursor c = null;
		int count = 0;

		try {
			String sql = "select count(*) from Atlas";
			if(onlyWithKey){
				sql += " where length(productkey)>1";
			}
			c = mDb.getDatabase(false).rawQuery(sql, null);

			if (c.moveToFirst())
				count = c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzAtlas, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return count;
	}
	//------------------------------------------------------------------------------------
	public void deleteAtlas(SQLiteDatabase db, int atlasId) {
		// Deletes the atlas row on the caller's handle, then resets the "Atlas" load version with
		// id 0 to 0. setVersion fetches its own writable handle rather than using db.
		try {
			db.delete("Atlas",
					"atlasid=? ",
					new String[] { String.valueOf(atlasId) });
			setVersion("Atlas", 0, 0);
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteAtlas, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------
	public void deleteAtlas(int atlasId) {
		// Same as the overload above but on a handle taken from mDb.
		try {
			mDb.getDatabase(true).delete("Atlas",
					"atlasid=? ",
					new String[] { String.valueOf(atlasId) });
			setVersion("Atlas", 0, 0);
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteAtlas, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------
	public void deleteRevierInfosForAtlas(AtlasTbl at) {
		// Reports are keyed by the atlas CategoryId, hints by its AtlasId; after each delete the
		// matching LoadVersion marker is reset to 0 under the same id. Charterer data is deleted
		// only when a charterer info row refers to this atlas. A null atlas does nothing.
		if(at == null)
			return;

		deleteRevierMeldungen(at.CategoryId);
		setVersion("RevierMeldungen", at.CategoryId, 0);
		deleteRevierHinweise(at.AtlasId);
		setVersion("Revierhinweise", at.AtlasId, 0);
		
		ChartererInfoTbl ci = getChartererInfoForAtlasId(at.AtlasId);
		if(ci != null){
			deleteChartererRevierInfo(mDb.getDatabase(true), at.AtlasId);
		}
	}
	//------------------------------------------------------------------------------------

	public android.database.Cursor GetRevierAbschnittCursor(int atlasId) {
		// Sections of the atlas ordered by laufnummer descending; the caller closes the cursor,
		// which is null on a SQLite error.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("RevierAbschnitt");
		qb.appendWhere("idAtlas=? ");
		String[] id = new String[] { String.valueOf(atlasId)};
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					RevierAbschnittTbl.ALL_COLUMNS,
					null, id, null, null, "laufnummer DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierAbschnittCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//------------------------------------------------------------------------------------	  
	public RevierAbschnittTbl getRevierAbschnitt(int categoryId) {
		// Returns the first section whose category_id matches, or null when none matches or
		// reading fails.
		RevierAbschnittTbl revier = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query("RevierAbschnitt",
					RevierAbschnittTbl.ALL_COLUMNS,
					"category_id=? ",
					new String[] { String.valueOf(categoryId) }, null, null, null);

			if (c.moveToFirst()) {
				revier = new RevierAbschnittTbl(c);
			} else {
				return null;
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "getRevierAbschnitt, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getRevierAbschnitt, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return revier;
	}
	//-------------------------------------------------------------------------------------	  
	public void updateRevierAbschnitt(RevierAbschnittTbl revier) {
		// The row is chosen by comparing category_id with revier.Id, so only rows whose
		// category_id equals that value change. The changed-row count is only logged, not
		// returned.
		long id = 0 ;
		SQLiteDatabase db = mDb.getDatabase(true);

		// update
		ContentValues args = revier.getContentValues();
		try {
			id = (long)db.update("RevierAbschnitt", 
					args, 
					"category_id=? ",
					new String[] { String.valueOf(revier.Id)});
			Log.i(TAG, "user mit id=" + id + " erzeugt.");
		} catch (SQLiteException e) {
			Log.e(TAG, "updateRevierAbschnitt, Fehler beim Einfügen eines Datensatzes. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------
	public void deleteRevierAbschnitte(int atlasId) {
		// Removes every section of the atlas; errors are logged.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.delete("RevierAbschnitt",
					"idAtlas=? ",
					new String[] { String.valueOf(atlasId) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteRevierAbschnitte, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------//	  
	public void updateRevierAbschnittGetNotify(int atlasId, int getNotify) {
		// Reads each section of the atlas, sets its GetNotify to the given value and writes it
		// back through updateRevierAbschnitt, giving one update per section rather than one bulk
		// statement.
		android.database.Cursor c = GetRevierAbschnittCursor(atlasId);
		// Asks for a writable handle before the loop; the returned handle itself is not kept.
		mDb.getDatabase(true);

		try {
			if (c.moveToFirst()) {
				do {
					RevierAbschnittTbl revier = new RevierAbschnittTbl(c);
					revier.GetNotify = getNotify;
					
					updateRevierAbschnitt(revier);
					
				} while (c.moveToNext());
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "updateRevierAbschnittGetNotify, Fehler beim aktualisieren eines Datensatzes. " + e);
		} finally {
				
			if (c != null)
				c.close();
		}
	}
	//------------------------------------------------------------------------------------	  
	public void deleteRevierMeldung(SQLiteDatabase db, int uid) {
		// Deletes a single report by uid on the caller's handle.
		try {
			db.delete("RevierMeldungen",
					"uid=?",
					new String[] { String.valueOf(uid) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteRevierMeldung, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------
	public void deleteRevierMeldungen(int categoryId) {
		// Deletes all reports of one atlas category, the key deleteRevierInfosForAtlas passes as
		// CategoryId.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.delete("RevierMeldungen",
					"atlascategory_id=? ",
					new String[] { String.valueOf(categoryId) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteRevierAbschnitte, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	// -------------------------------------------
	public android.database.Cursor GetRevierMeldungCursor(int idAbschnitt) {
		// A non-negative section id returns that section's reports whose adate lies after the
		// current time in milliseconds or is 0, so undated reports always qualify. A negative id
		// applies no filter at all, not even the date check. Newest crdate first; the caller
		// closes the cursor.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("RevierMeldungen");
		String[] id = null;
		if(idAbschnitt >= 0){
			qb.appendWhere("revierabschnitt_id=? and (adate >? or adate = 0)");
			id = new String[] { String.valueOf(idAbschnitt),  String.valueOf(System.currentTimeMillis())};
		}
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					RevierMeldungTbl.ALL_COLUMNS,
					null, id, null, null, "crdate DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierMeldungCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	// -------------------------------------------
	public android.database.Cursor GetRevierMeldungCursorUid(int uid) {
		// A non-negative uid filters on it; a negative uid returns every report, newest crdate
		// first.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("RevierMeldungen");
		String[] id = null;
		if(uid >= 0){
			qb.appendWhere("uid=?");
			id = new String[] { String.valueOf(uid)};
		}
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					RevierMeldungTbl.ALL_COLUMNS,
					null, id, null, null, "crdate DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierMeldungCursorUid, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//------------------------------------------------------------------------------------
	public RevierMeldungTbl GetRevierMeldung(int uid){
		// Returns the first row of GetRevierMeldungCursorUid, so a negative uid yields the newest
		// report of the whole table rather than null. Returns null when no row exists.
		RevierMeldungTbl rm = null;
		android.database.Cursor cursor = null;
		try {
			cursor = GetRevierMeldungCursorUid(uid);
			if(cursor.moveToFirst()){
				rm = new RevierMeldungTbl(cursor);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierMeldung, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "GetRevierMeldung, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rm;
	}
	//-------------------------------------------------------------------------------------
	public android.database.Cursor GetRevierMeldungCursor(boolean isPosition, int categoryId) {
		// isPosition picks reports with both lat and long non-zero, otherwise those with both
		// equal to 0; a report with lat 0 and long 5 matches neither. Both add the category filter
		// and the same adate check against the current time.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("RevierMeldungen");
		if(isPosition){
			qb.appendWhere("atlascategory_id=?  and lat!=0 and long!=0 and (adate >? or adate = 0)");
		} else {
			qb.appendWhere("atlascategory_id=?  and lat=0 and long=0 and (adate >? or adate = 0)");
		}
		
		String[] id = new String[] { String.valueOf(categoryId),  String.valueOf(System.currentTimeMillis())};
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					RevierMeldungTbl.ALL_COLUMNS,
					null, id, null, null, "crdate DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierMeldungCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//------------------------------------------------------------------------------------	  
	public RevierMeldungTbl[] getReviermeldungArray(int abschnittId) {
		// Sizes the array from getCount, then fills it in crdate DESC order. A null cursor gives
		// an empty array; a failure mid-way leaves the remaining slots null.
		int i;
		android.database.Cursor c = null;
		RevierMeldungTbl posPointList[] = new RevierMeldungTbl[0];

		try {
			c = GetRevierMeldungCursor(abschnittId);
			// ein element gefunden
			if (c != null) {
				posPointList = new RevierMeldungTbl[c.getCount()];
				if (c.moveToFirst()) {
					i = 0;
					do {
						posPointList[i] = new RevierMeldungTbl(c);
						i++;
					} while (c.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getReviermeldungArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getReviermeldungArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return posPointList;
	}
	//-------------------------------------------------------------------------------------
	public String[] getReviermeldungStringArray(int abschnittId) {
		// Same selection as getReviermeldungArray, but only the title column is copied into the
		// array.
		int i;
		android.database.Cursor c = null;
		String posPointList[] = new String[0];

		try {
			c = GetRevierMeldungCursor(abschnittId);
			// ein element gefunden
			if (c != null) {
				posPointList = new String[c.getCount()];
				if (c.moveToFirst()) {
					i = 0;
					do {
						posPointList[i] = new String(c.getString(c.getColumnIndex("title")));
						i++;
					} while (c.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getReviermeldungStringArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getReviermeldungStringArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return posPointList;
	}
	//------------------------------------------------------------------------------------	  
	public int getAnzReviermeldung(int abschnid, boolean onlyNotCorrected) {

		// The two placeholders, section id and current time, are always bound; the optional
		// corrected=0 clause adds none, so one argument array fits both variants. Returns 0 on
		// error.
		Cursor c = null;
		int count = 0;

		try {
			String sql = "select count(*) from RevierMeldungen where revierabschnitt_id=?";
			if(onlyNotCorrected)
				sql += " and corrected=0";
			sql += " and (adate >? or adate = 0)";
		
			c = mDb.getDatabase(false).rawQuery(sql, new String[] { String.valueOf(abschnid),
																  String.valueOf(System.currentTimeMillis())});

			if (c.moveToFirst())
				count = c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzReviermeldung, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return count;
	}
	//------------------------------------------------------------------------------------	
	public int getAnzRevierMeldungUncorrected(int AtlasCategory_id){
		// Counts uncorrected, not yet expired reports of one atlas category; adate 0 counts as not
		// expired.
		Cursor c = null;
		int count = 0;

		try {
			String sql = "select count(*) from RevierMeldungen where " +
						"atlascategory_id=? and corrected=0 and (adate >? or adate = 0)";
		
			c = mDb.getDatabase(false).rawQuery(sql, new String[] { String.valueOf(AtlasCategory_id),
																  String.valueOf(System.currentTimeMillis())});

			if (c.moveToFirst())
				count = c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzRevierMeldungUncorrected, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return count;
	}

	//------------------------------------------------------------------------------------	  
	public void deleteRevierHinweise(SQLiteDatabase db, String objId, int typId) {
		// Deletes hints matching both objid and typ_id on the caller's handle.
		try {
			db.delete("Revierhinweise",
					"objid=? and typ_id=? ",
					new String[] { objId, String.valueOf(typId) });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteRevierHinweise, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------
	public boolean deleteRevierHinweise(SQLiteDatabase db, JSONArray hinweise) {
		// Deletes, for each JSON object, the hints matching its objid and typ_id. Returns false
		// for a null array, at the first null object or empty objid, and on SQLite or JSON errors;
		// deletes already run stay done unless the caller's transaction rolls back. An empty array
		// returns true.
		if(hinweise != null){
			int i = 0;
			int n = hinweise.length();
			try{
				for(i=0; i<n; i++){
					JSONObject jhinweis = hinweise.getJSONObject(i);
					if(jhinweis == null)
						return false;
					String objId = JSonHelper.getJasonString(jhinweis, "objid");
					int typId    = JSonHelper.getJasonInt(jhinweis, "typ_id");
					if(TextUtils.isEmpty(objId))
						return false;
					
					db.delete("Revierhinweise",
							"objid=? and typ_id=?",
							new String[] { objId, String.valueOf(typId) });
			
					
				}
			}catch (SQLiteException e) {
				Log.e(TAG, "deleteRevierHinweise, Fehler delete. " + e);
				return false;
			} catch (JSONException je) {
	            Log.e(TAG, je.getMessage()!=null ? "Error fetching Revierhinweise data from the web - server! "+je.getMessage() : "Error fetching Revierhinweise data from the web - server! ");
	            je.printStackTrace();
	            return false;
			}
		} else
			return false;
		
		return true;
	}
	//------------------------------------------------------------------------------------
	public void deleteRevierHinweise(int atlasId) {
		// Deletes the atlas's hints and then its images through MyApplication.dbRevierInfoImage;
		// if the hint delete throws, the image delete is skipped.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.delete("Revierhinweise",
					"atlasid=? ",
					new String[] { String.valueOf(atlasId) });
			MyApplication.dbRevierInfoImage.deleteRevierImages(atlasId);
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteRevierAbschnitte, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//------------------------------------------------------------------------------------
	public List<String> getRevierhinweisFotoFilenameListNotDownloaded(int atlasId){
		// Collects image names of the atlas's hints still to download: first rows with an image
		// and no image_downloaded, then rows whose image_downloaded differs from image. Rows are
		// built with fill mode 2 and empty names are skipped. Returns null, not an empty list, on
		// error.
		List<String> fileList = new ArrayList<String>();
		Cursor c = null;
		String sql = "SELECT * FROM Revierhinweise " +
			"where image IS NOT NULL and " +
	 			"image_downloaded IS NULL and " +
	 			"atlasid=" + atlasId;
		
		try {
			c = mDb.getDatabase(false).rawQuery(sql, null);
				
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						RevierHinweisTbl hinweis = new RevierHinweisTbl(c, 2);
						if(!TextUtils.isEmpty(hinweis.ImageFileName))
							fileList.add(hinweis.ImageFileName);
						
					} while (c.moveToNext());
					c.close();
				}
			} 
			c.close();
			// Second pass finds hints whose image changed after a download, because image no
			// longer equals the recorded image_downloaded.
			sql = "SELECT * FROM Revierhinweise " +
				"where image IS NOT NULL and " +
				"image_downloaded IS NOT NULL and " +
				"image_downloaded <> " +
				"image and " +
				"atlasid=" + atlasId;
			c = mDb.getDatabase(false).rawQuery(sql, null);
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						RevierHinweisTbl hinweis = new RevierHinweisTbl(c, 2);
						if(!TextUtils.isEmpty(hinweis.ImageFileName))
							fileList.add(hinweis.ImageFileName);
						
					} while (c.moveToNext());
					c.close();
				}
			} 			
			
		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierHinweisCursor, Fehler beim Cursor holen. " + e);
			c = null;
			return null;
		} catch (Exception e) {
			Log.e(TAG, "GetRevierHinweisCursor, Fehler beim Cursor holen. " + e);
			c = null;
			return null;
		} finally {
			if (c != null)
				c.close();
		} 
		return fileList;
	}
	//------------------------------------------------------------------------------------
	public List<String> getReviermeldungFotoFilenameListNotDownloaded(int categoryId){
		// Same two-pass rule as the hint version, applied to reports of one atlas category.
		List<String> fileList = new ArrayList<String>();
		Cursor c = null;
		String sql = "SELECT * FROM RevierMeldungen " +
			"where image IS NOT NULL and " +
	 				   "image_downloaded IS NULL and " +
	 				   "atlascategory_id=" + categoryId;
		
		try {
			c = mDb.getDatabase(false).rawQuery(sql, null);
				
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						RevierMeldungTbl revierMeldung = new RevierMeldungTbl(c);
						if(!TextUtils.isEmpty(revierMeldung.ImageFileName))
							fileList.add(revierMeldung.ImageFileName);
						
					} while (c.moveToNext());
					c.close();
				}
			} 
			c.close();
			// Second pass picks up reports whose stored image name differs from the one recorded
			// as downloaded.
			sql = "SELECT * FROM RevierMeldungen " +
				"where image IS NOT NULL and " +
				"image_downloaded IS NOT NULL and " +
				"image_downloaded <> " +
				"image and " +
				"atlascategory_id=" + categoryId;
			c = mDb.getDatabase(false).rawQuery(sql, null);
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						RevierMeldungTbl revierMeldung = new RevierMeldungTbl(c);
						if(!TextUtils.isEmpty(revierMeldung.ImageFileName))
							fileList.add(revierMeldung.ImageFileName);
						
					} while (c.moveToNext());
					c.close();
				}
			} 			
			
		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierMeldungCursor, Fehler beim Cursor holen. " + e);
			c = null;
			return null;
		} catch (Exception e) {
			Log.e(TAG, "GetRevierMeldungCursor, Fehler beim Cursor holen. " + e);
			c = null;
			return null;
		} finally {
			if (c != null)
				c.close();
		} 
		return fileList;
	}
	//------------------------------------------------------------------------------------
	public android.database.Cursor GetRevierHinweisCursor(int typId, boolean isFullRecord) {
		// A typId above 0 filters on it, 0 or less returns all hints. isFullRecord chooses
		// ALL_COLUMNS or BASE_COLUMNS, so rows read from the base cursor carry only that column
		// set. Sorted by typ_id descending.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Revierhinweise");
		String[] id = null;
		if(typId > 0){
			qb.appendWhere("typ_id=? ");
			id = new String[] { String.valueOf(typId)};
		}
		android.database.Cursor c = null;

		try {
			if(isFullRecord)
				c = qb.query(mDb.getDatabase(false),
					RevierHinweisTbl.ALL_COLUMNS,
					null, id, null, null, "typ_id DESC");
			else
				c = qb.query(mDb.getDatabase(false),
					RevierHinweisTbl.BASE_COLUMNS,
					null, id, null, null, "typ_id DESC");				

		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierHinweisCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------------
	public android.database.Cursor GetRevierHinweisAllgemeinCursor() {
		// Hints with type id 7 or 8 only, all columns, highest type first; the caller closes the
		// cursor.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Revierhinweise");

		qb.appendWhere("typ_id= 7" + " or "
				+ "typ_id= 8");

		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					RevierHinweisTbl.ALL_COLUMNS,
					null,
					null,
					null,
					null,
					"typ_id DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetRevierHinweisAllgemeinCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------------
	public RevierHinweisTbl getRevierHinweis(int id, int typId, int isFull){
		// Looks up a hint by uid and typ_id together; isFull is passed on to RevierHinweisTbl as
		// its fill mode. Null when absent or on error.
		RevierHinweisTbl rm = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query("Revierhinweise",
					RevierHinweisTbl.ALL_COLUMNS, 
					"uid=? and typ_id=? ", 
					new String[] { String.valueOf(id), String.valueOf(typId) },
					null, null, null);

			if (c.moveToFirst()) {
				rm = new RevierHinweisTbl(c, isFull);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return rm;
	}
	//-------------------------------------------------------------------------------------
	public long getSizOfNotDownloadedRevierhinweisFotos(int atlasid){
		// Adds the image sizes of never-downloaded hints to those whose image changed since
		// download. Example: unloaded sizes 100, 200 and 300 plus one changed image of 50 give
		// 650. The int sum is widened to long on return.
		int size = 0;
		Cursor c = null;
		String sql;
		
		try {
			sql = "SELECT sum(imagesize)" + 
				" FROM Revierhinweise " +
				"where image IS NOT NULL and " + 
				"image_downloaded IS NULL and " + 
				"atlasid=" + atlasid;
			c = mDb.getDatabase(false).rawQuery(sql, null);
				
			int first = 0;
			if (c.moveToFirst())
				first = c.getInt(0);
			c.close();
			sql = "SELECT sum(imagesize)" + 
				" FROM Revierhinweise " +
				"where image IS NOT NULL and " + 
				"image_downloaded IS NOT NULL and " +
				"image_downloaded <> " +
                "image and " + 
			    "atlasid=" + atlasid;
			c = mDb.getDatabase(false).rawQuery(sql, null);
			
			// the result is only taken over when both queries succeeded
			size = c.moveToFirst() ? first + c.getInt(0) : first;
			
		} catch (SQLiteException e) {
			Log.e(TAG, "getSizOfNotDownloadedLiegemoeglichkeitFotos, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return size;
	}
	//-------------------------------------------------------------------------------------
	public long getSizOfNotDownloadedReviermeldungFotos(int atlasid){
		// Resolves the atlas to its CategoryId first, because reports are keyed by category; an
		// unknown atlas returns 0. Then sums image sizes with the same two-part rule as for hints.
		int size = 0;
		Cursor c = null;
		AtlasTbl atlas = getAtlasById(atlasid);
		if(atlas == null)
			return 0;
		
		String sql;
		
		try {
			sql = "SELECT sum(imagesize)" + 
					 " FROM RevierMeldungen " +
					 "where image IS NOT NULL and " +
					 "image_downloaded IS NULL and " +
					 "atlascategory_id=" + atlas.CategoryId;
			c = mDb.getDatabase(false).rawQuery(sql, null);
				
			int first = 0;
			if (c.moveToFirst())
				first = c.getInt(0);
			c.close();
		
			sql = "SELECT sum(imagesize)" + 
					 " FROM RevierMeldungen " +
					 "where image IS NOT NULL and " +
					 "image_downloaded IS NOT NULL and " +
					 "image_downloaded <> " +
					 "image and " +
					 "atlascategory_id=" + atlas.CategoryId;
			c = mDb.getDatabase(false).rawQuery(sql, null);
			
			size = c.moveToFirst() ? first + c.getInt(0) : first;
		} catch (SQLiteException e) {
			Log.e(TAG, "getSizOfNotDownloadedRevierMeldungTblFotos, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return size;
	}
	//-------------------------------------------------------------------------------------
	public int getAnzRevierInfosWithFoto(int atlasid) {

		// Adds two different counts: all hints of the atlas that have an image, whether downloaded
		// or not, and the reports of its category with an image never downloaded. Returns 0 when
		// the atlas id is unknown.
		Cursor c = null;
		int count = 0;

		AtlasTbl atlas = getAtlasById(atlasid);
		if(atlas == null)
			return 0;
		
		try {
			String sql = "select count(*) from Revierhinweise " + 
						 "where image IS NOT NULL and " +
						 "atlasid=" + atlasid;
			
			c = mDb.getDatabase(false).rawQuery(sql, null);

			int first = 0;
			if (c.moveToFirst())
				first = c.getInt(0);
			c.close();
			sql = "select count(*) from RevierMeldungen " + 
			 	  "where image IS NOT NULL and " +
	 			  "image_downloaded IS NULL and " +
	 			  "atlascategory_id=" + atlas.CategoryId;
	
			c = mDb.getDatabase(false).rawQuery(sql, null);

			count = c.moveToFirst() ? first + c.getInt(0) : first;
			
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzImages, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return count;
	}
	//-------------------------------------------------------------------------------------
	public int getAnzRevierHinweisWithFotoNotDownloaded(int atlasid) {

		// Counts hints whose image was never downloaded plus hints whose image changed since
		// download; this is the count matching getRevierhinweisFotoFilenameListNotDownloaded.
		Cursor c = null;
		int count = 0;

		try {
			String sql = "select count(*) from Revierhinweise " +
					"where image IS NOT NULL and " +
					"image_downloaded IS NULL and " +
					"atlasid=" + atlasid;
			
			c = mDb.getDatabase(false).rawQuery(sql, null);

			int first = 0;
			if (c.moveToFirst())
				first = c.getInt(0);
			c.close();
			sql = "select count(*) from Revierhinweise " +
					"where image IS NOT NULL and " +
					"image_downloaded IS NOT NULL and " +
					"image_downloaded <> " +
					"image and " +
					"atlasid=" + atlasid;

			c = mDb.getDatabase(false).rawQuery(sql, null);

			count = c.moveToFirst() ? first + c.getInt(0) : first;
			
		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzImages, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return count;
	}
	//-------------------------------------------------------------------------------------
	public int getAnzRevierMeldungWithFotoNotDownloaded(int atlasid) {

		// Report counterpart of the hint count above, keyed by the atlas CategoryId; 0 when the
		// atlas is unknown.
		Cursor c = null;
		int anz = 0;
		AtlasTbl atlas = getAtlasById(atlasid);
		if(atlas == null)
			return 0;

		try {
			String sql = "select count(*) from RevierMeldungen " +
					"where image IS NOT NULL and " +
					"image_downloaded IS NULL and " +
					"atlascategory_id=" + atlas.CategoryId;
			
			c = mDb.getDatabase(false).rawQuery(sql, null);

			int first = 0;
			if (c.moveToFirst())
				first = c.getInt(0);
			
			c.close();
			sql = "select count(*) from RevierMeldungen " +
					"where image IS NOT NULL and " +
					"image_downloaded IS NOT NULL and " +
					"image_downloaded <> " +
					"image and " +
					"atlascategory_id=" + atlas.CategoryId;
			
			c = mDb.getDatabase(false).rawQuery(sql, null);

			anz = c.moveToFirst() ? first + c.getInt(0) : first;

		} catch (SQLiteException e) {
			Log.e(TAG, "getAnzImages, Fehler countRows. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return anz;
	}
	//-------------------------------------------------------------------------------------
	public RevierHinweisTbl getRevierHinweis(String imageFileName, int fillMode){
		// Finds the hint whose current image name matches; used to map a file name back to its
		// row. fillMode is passed to the constructor.
		RevierHinweisTbl rm = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query("Revierhinweise", 
									     RevierHinweisTbl.ALL_COLUMNS, 
									     "image=?", 
									     new String[] { imageFileName },
									     null, null, null);

			if (c.moveToFirst()) {
				rm = new RevierHinweisTbl(c, fillMode);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return rm;
	}
	//-------------------------------------------------------------------------------------
	public RevierMeldungTbl getRevierMeldung(int uid){
		// Direct lookup by uid; unlike GetRevierMeldung, a negative uid only matches rows with
		// that uid and otherwise returns null.
		RevierMeldungTbl rm = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query("RevierMeldungen", 
					RevierMeldungTbl.ALL_COLUMNS, 
					"uid=?", 
					new String[] { String.valueOf(uid) },
					null, null, null);
			if (c.moveToFirst()) {
				rm = new RevierMeldungTbl(c);
			} else
				  return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getRevierMeldung, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return rm;
	}
	//-------------------------------------------------------------------------------------
	public RevierMeldungTbl getRevierMeldung(String imageFileName){
		// Finds the report whose current image name matches, or null.
		RevierMeldungTbl rm = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query("RevierMeldungen", 
									     RevierMeldungTbl.ALL_COLUMNS, 
									     "image=?", 
									     new String[] { imageFileName },
									     null, null, null);

			if (c.moveToFirst()) {
				rm = new RevierMeldungTbl(c);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return rm;
	}
	
	//-------------------------------------------------------------------------------------
	public void updateRevierHinweisImageFileName(SQLiteDatabase db, int uid, int typ_id, String imageFileName) {
		// Records the downloaded file name; once it equals image, the hint drops out of both
		// not-downloaded queries. Runs on the caller's handle.
		ContentValues args = new ContentValues();
		args.put("image_downloaded", imageFileName);		
		try {
			db.update(	"Revierhinweise",
					args, 
					"uid=? and typ_id=? ",
					new String[] { String.valueOf(uid), String.valueOf(typ_id)});
		} catch (SQLiteException e) {
			Log.e(TAG, "updateRevierHinweis, Fehler beim Einfügen eines Datensatzes. " + e);
		}
	}
	//------------------------------------------------------------------------------------
	public void updateRevierMeldungImageFileName(SQLiteDatabase db, int uid, String imageFileName) {
		// Report counterpart: setting image_downloaded to the current image name removes the row
		// from the pending download counts and lists.
		ContentValues args = new ContentValues();
		args.put("image_downloaded", imageFileName);		
		try {
			db.update(	"RevierMeldungen",
					args, 
					"uid=?",
					new String[] { String.valueOf(uid)});
		} catch (SQLiteException e) {
			Log.e(TAG, "updateRevierMeldung, Fehler beim Einfügen eines Datensatzes. " + e);
		} 
	}

	//-------------------------------------------------------------------------------------
	public void setVersion(String key, int idFair, long value) {
		// Upsert into LoadVersion keyed by Key and IdFair: update first and insert only when no
		// row changed. Example: the first setVersion("Atlas", 0, 0) inserts, later calls overwrite
		// Value.
		ContentValues arg = new ContentValues();
		arg.put("Key", key);
		arg.put("Value", value);
		arg.put("IdFair", idFair);
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			int count = db.update("LoadVersion", 
								  arg, 
								  "IdFair=? and Key=?",
								  new String[] { String.valueOf(idFair), key });
			if (count == 0) {
				db.insertOrThrow("LoadVersion", null, arg);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "setVersion, Fehler beim aktualisieren eines Datensatzes. " + e);
		} finally {
		}
	}

	// -------------------------------------------
	public int getRowVersion(String sql) {
		// Runs caller-supplied SQL and returns the first column of the first row as an int; 0 when
		// there is no row or the query fails.
		Cursor c = null;
		int version = 0;

		try {
			c = mDb.getDatabase(false).rawQuery(sql, null);

			if (c.moveToFirst())
				version = (int) c.getInt(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getRowVersion, Fehler getVersion. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return version;
	}
	// -------------------------------------------
	public long getVersion(String key, int idFair, long defaultVersion) {
		// Returns the stored Value for key and idFair, or defaultVersion when no row exists or the
		// query fails.
		Cursor c = null;
		long version = defaultVersion;

		try {
			String sql = "select Value from LoadVersion where Key=? and IdFair=?";

			c = mDb.getDatabase(false).rawQuery(sql, new String[] { key, String.valueOf(idFair) });

			if (c.moveToFirst())
				version = (long) c.getLong(c
						.getColumnIndex("Value"));
		} catch (SQLiteException e) {
			Log.e(TAG, "getVersion, Fehler RawQuery " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return version;
	}
	//------------------------------------------------------------------------------------	
	//------------------------------------------------------------------------------------
	public SimplePolygon2D getPolygon(int idParent, int type){
		// Builds a polygon from PolyPoints of the parent and type, using LonE6 as x and LatE6 as
		// y, in descending polyorder. Returns an empty polygon, not null, when no points exist or
		// reading fails.
		android.database.Cursor cursor = null;
		SimplePolygon2D polygon = new SimplePolygon2D();
		try {
			cursor = GetPolyPointCursor(idParent, type);
			
			if(cursor != null && cursor.getCount() >= 1){
				if(cursor.moveToFirst()){
					PolyPointTbl pp = new PolyPointTbl(cursor);
					Point2D p = new Point2D(pp.LonE6, pp.LatE6);
					polygon.addVertex(p);
					while(cursor.moveToNext()){
						pp = new PolyPointTbl(cursor);
						p = new Point2D(pp.LonE6, pp.LatE6);
						polygon.addVertex(p);
					}					
				}
			}
			
		} catch (SQLiteException e) {
			Log.e(TAG, "getPolygon, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getPolygon, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		} 		
		return polygon;
	}
	//------------------------------------------------------------------------------------	
	public List<GeoPoint> getGeoPointsFromPolyPoints(int idParent, int type){
		// Same points and order as getPolygon, but each is returned as an osmdroid GeoPoint via
		// PolyPointTbl.getGeoPoint.
		android.database.Cursor cursor = null;
		List<GeoPoint> list = new ArrayList<GeoPoint>();
		try {
			cursor = GetPolyPointCursor(idParent, type);
			
			if(cursor != null && cursor.getCount() >= 1){
				if(cursor.moveToFirst()){
					PolyPointTbl pp = new PolyPointTbl(cursor); 
					list.add(pp.getGeoPoint());
					while(cursor.moveToNext()){
						pp = new PolyPointTbl(cursor);
						list.add(pp.getGeoPoint());
					}					
				}
			}
			
		} catch (SQLiteException e) {
			Log.e(TAG, "getGeoPointsFromPolyPoints, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getGeoPointsFromPolyPoints, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		} 		
		return list;
	}
	//------------------------------------------------------------------------------------	
	public android.database.Cursor GetPolyPointCursor(int idParent, int type) {
		// Points of one parent and type, sorted by polyorder descending; both getPolygon and
		// getGeoPointsFromPolyPoints rely on this order. The caller closes the cursor.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PolyPoints");
		String where = "idParent=? and " +
					   "type= ?";
		qb.appendWhere(where);
		String[] id = new String[] { String.valueOf(idParent), String.valueOf(type)};
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					PolyPointTbl.ALL_COLUMNS,
					null, id, null, null, "polyorder DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetPolyPointCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//------------------------------------------------------------------------------------
	void deletePolyPoints(int idParent, int type){
		// Removes all points of one parent and type; errors are logged.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.delete("PolyPoints",
					"idParent=? and " +
							"type= ?",
					new String[] { String.valueOf(idParent), String.valueOf(type)  });
		} catch (SQLiteException e) {
			Log.e(TAG, "deletePolyPoints, Fehler beim Löschen. " + e);
		} finally {
		}		
	}
	//------------------------------------------------------------------------------------
	public long addBanner(BannerTbl banner){
		// Skips the insert when a banner with the same Id and IdFair exists and then returns
		// banner.Id, not a row id; otherwise returns the new row id, or -1 on failure.
		if(getBanner(banner.Id, banner.IdFair) != null)
			return banner.Id;
		
		ContentValues arg = banner.getContentValues();

		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			long rowId = db.insertOrThrow("Banner", null, arg);
			Log.i(TAG, "Banner mit id=" + rowId + " erzeugt.");
			return rowId;
		} catch(SQLiteException e) {
			Log.e(TAG,"addBanner, Fehler beim Einfügen eines Datensatzes. " + e);
		} 		
		return -1;
	}
	//------------------------------------------------------------------------------------
	public void deleteBanner(int id, int idFair) {
		// Deletes by both Id and IdFair, the same key addBanner and getBanner use.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.delete("Banner",
					"Id=? and IdFair=?",
					new String[] { String.valueOf(id), String.valueOf(idFair)  });
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteBanner, Fehler delete. " + e);
		}
	}
	//-------------------------------------------------
	public BannerTbl getBanner(int id, int fairId){		 
		// Null when absent or on a SQLite error; other exceptions are not caught here.
		Cursor c = null;
		BannerTbl banner = null;
		try {
			c = mDb.getDatabase(false).query(
					"Banner",
					BannerTbl.ALL_COLUMNS, 
					"Id=? and IdFair=?", 
			        new String[] { String.valueOf(id), String.valueOf(fairId) },
					null, null, null);
			if (c.moveToFirst()) {
				banner = new BannerTbl(c);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getBanner, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return banner;
	}		
	
	// -------------------------------------------
	android.database.Cursor GetTrackOrRouteCursorMigration(int pposPointTypeId, int onlyVisible)
	{
		// onlyVisible of 0 or 1 filters on Visible; any other value, such as -1, ignores
		// visibility. Reads the migration column set, newest Created first; the caller closes the
		// cursor.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] id;
		qb.setTables("TrackOrRoute");
		if(onlyVisible == 1 || onlyVisible == 0 ){
			qb.appendWhere("PosPointTypeId=? and Visible=? "); 
		        	id = new String[] { String.valueOf(pposPointTypeId), String.valueOf(onlyVisible)};
		} else {
					qb.appendWhere("PosPointTypeId=?"); 
					id = new String[] { String.valueOf(pposPointTypeId)};
		}		
		
		android.database.Cursor c = null;
		try{
			c = qb.query(mDb.getDatabase(false),
					TrackOrRouteTbl.ALL_COLUMNS_MIGRATION,
					null, 
					id, 
					null, null, "Created DESC");
		} catch (SQLiteException e)
		{
			Log.e(TAG, "GetTrackOrRouteCursor, Migration Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//------------------------------------------------------------------
	public List<TrackOrRouteTbl> getListOfTrackOrRoutesMigration(int posPointTypeId, int onlyVisible){
		// Copies the route cursor into a list; a null cursor or an error yields an empty or
		// partial list.
		List<TrackOrRouteTbl> list = new ArrayList<TrackOrRouteTbl>();
		android.database.Cursor c = GetTrackOrRouteCursorMigration(posPointTypeId, onlyVisible);
		
		if(c == null){
			if (c != null)
				c.close();
			return list;
		}
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						TrackOrRouteTbl tr = new TrackOrRouteTbl(c);
						list.add(tr);
					} while (c.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfTrackOrRoutes, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfTrackOrRoutes, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}
	//-------------------------------------------------------------	
	public void deleteListOfTrackOrRoutesMigration(int posPointTypeId, int onlyVisible){
		// Each route goes through deleteTrackOrRouteMigration, which removes its points and their
		// pictures before the route row.
		try {
			List<TrackOrRouteTbl> list = getListOfTrackOrRoutesMigration(posPointTypeId, onlyVisible); 
			for(TrackOrRouteTbl t : list){
				deleteTrackOrRouteMigration(t.Guid);
			}				
			
		} catch (Exception e) {
			Log.e(TAG, "deleteListOfTrackOrRoutesMigration, Fehler delete. " + e);
		} finally {
		}
	}
	//-------------------------------------------------------------
	public void deleteListOfPosPointsMigration(String trackOrRouteGuid, int[] typeIds, int onlyVisible){
		// Deletes the selected points and their pictures inside one transaction that is committed
		// only if setTransactionSuccessful is reached. deletePosPointMigration logs its own SQLite
		// errors, so a single failing delete does not roll the others back.
		SQLiteDatabase db = mDb.getDatabase(true);
		try {
			db.beginTransaction();
			List<PosPointTbl> list = getListOfPosPointsMigration(trackOrRouteGuid, typeIds, onlyVisible,  
					   													  "Name COLLATE NOCASE ASC"); 
			
			for(PosPointTbl p : list){
				deletePosPointMigration(db, p.Guid);
			}	
			
			db.setTransactionSuccessful();			
			
		} catch (Exception e) {
			Log.e(TAG, "deleteListOfPosPoints, Fehler delete. " + e);
		} finally {
			if(db != null)
				db.endTransaction();
		}
	}
	// -------------------------------------------------------------------------------------
	void deletePosPointMigration(SQLiteDatabase db, String guid) {

		// Deletes a point's pictures before the point itself, on the caller's handle so it joins
		// the caller's transaction.
		try {
			getListOfPosPointPicturesMigration(guid);
			db.delete("PosPointPicture",
							"PosPointGuid=? ",
							new String[] { guid });


			db.delete("PosPoint",
							"Guid=? ",
							new String[] { guid });
		} catch (SQLiteException e) {
			Log.e(TAG, "deletePosPoint, Fehler delete. " + e);
		} finally {
		}
	}
	//----------------------------------------------------------------------------	
	public void deleteTrackOrRouteMigration(String Guid) {
		// Passing no type ids and -1 selects every point of the route regardless of type or
		// visibility; those are removed before the route row.
		SQLiteDatabase db = mDb.getDatabase(true);
		
		try {
			
			deleteListOfPosPointsMigration(Guid,  new int[] {}, -1);
			db.delete("TrackOrRoute",
						"Guid=? ",
						new String[] { String.valueOf(Guid) });				
			
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteTrackOrRoute, Fehler delete. " + e);
		} finally {
		}
	}	
	//---------------------------------------------------------------------	
	android.database.Cursor GetPosPointCursorMigration(String trackOrRouteGuid, int[] types, int onlyVisible, String order){

		// With a route guid, filters on TrackOrRouteGuid plus optional Visible and ignores types.
		// Without one, combines optional Visible with an OR list of type ids, bracketed only when
		// Visible is present. Example: empty guid, types {5, 7}, onlyVisible 1 binds 1, 5, 7 to
		// one Visible and two type placeholders. Empty guid, no types and -1 give no filter.
		// trackOrRouteGuid must not be null.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPoint");

		String where = "";
		List<String> args = new ArrayList<String>();

		if(trackOrRouteGuid.length()>0)  {
			if(onlyVisible == 1 || onlyVisible == 0 ){
				where = "TrackOrRouteGuid=?"; 
				args.add(String.valueOf(trackOrRouteGuid));
				where += " and ";
				where += "Visible=? ";
				args.add(String.valueOf(onlyVisible));
			} else {
				where = "TrackOrRouteGuid=?"; 
    			args.add(String.valueOf(trackOrRouteGuid));
			}
		} else {
	    	if(onlyVisible == 1 || onlyVisible == 0 ){
				where = "Visible=? "; 
				args.add(String.valueOf(onlyVisible));
			}
			if(types.length>0){
				if(onlyVisible == 1 || onlyVisible == 0 ){
					where += " and (";
				}			
					
				for(int i=0; i<types.length; i++){
					if(i>0)
						where += " or ";
					
					where += "PosPointTypeId=? ";
					args.add(String.valueOf(types[i]));
				}
				
				if(onlyVisible == 1 || onlyVisible == 0 ){	
					where += ")";
				}				
			}
		} 
		
		
		android.database.Cursor c = null;
		try{
			c = qb.query(mDb.getDatabase(false),
				PosPointTbl.ALL_COLUMNS_MIGRATION, 
				where, 
				args.toArray(new String[args.size()]), 
				null, null, order);
		} catch (SQLiteException e)
		{
			Log.e(TAG, "GetPosPointCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}	
	//----------------------------------------------------------------------------	
	public List<PosPointTbl> getListOfPosPointsMigration(String trackOrRouteGuid, int[] types, int onlyVisible, String order){
		// Copies the point cursor into a list in the requested order; empty list when the cursor
		// is null.
		List<PosPointTbl> list = new ArrayList<PosPointTbl>();
		android.database.Cursor c = GetPosPointCursorMigration(trackOrRouteGuid, types, onlyVisible, order);
		if(c == null){
			if (c != null)
				c.close();
			return list;
		}
		
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						PosPointTbl kp = new PosPointTbl(c);
						list.add(kp);
					} while (c.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}
	//------------------------------------------------------------------------------	
	public List<PosPointPictureTbl> getListOfPosPointPicturesMigration(List<String> posPointGuids){
		// Reads pictures of all given points in one query; empty list if the cursor cannot be
		// obtained.
		List<PosPointPictureTbl> list = new ArrayList<PosPointPictureTbl>();
		android.database.Cursor cursor = GetPosPointPictureCursorMigration(posPointGuids);
		
		if(cursor == null){
			if (cursor != null)
				cursor.close();
			return list;
		}
		
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						PosPointPictureTbl pp = new PosPointPictureTbl(cursor);
						list.add(pp);
						
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	//---------------------------------------------------------------------				
	public android.database.Cursor GetPosPointPictureCursorMigration(List<String> posPointGuids) {
		// Appends one "PosPointGuid=?" per guid joined by "or", so placeholders and the guid array
		// line up. Example: three guids give three placeholders bound in list order. Sorted by
		// Name descending, ignoring case.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("PosPointPicture");

		if(posPointGuids.size() == 1)
			qb.appendWhere("PosPointGuid=? ");
		else {
			qb.appendWhere("PosPointGuid=? ");
			for(int i=1; i<posPointGuids.size(); i++){
				qb.appendWhere("or PosPointGuid=? ");
			}
		}	
		
		String[] id = posPointGuids.toArray(new String[posPointGuids.size()]);
		android.database.Cursor c = null;

		try {
			c = qb.query(mDb.getDatabase(false),
					PosPointPictureTbl.ALL_COLUMNS,
					null, id, null, null, "Name COLLATE NOCASE DESC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetPosPointPictureCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}	
	//---------------------------------------------------------------------------	
	public List<PosPointTbl> getListOfTrackPointsMigration(List<TrackOrRouteTbl> trackOrRouteList){
		// For each route in list order, appends its points of type 5 in _id ascending order, so
		// the result keeps route order and insertion order within a route.
		List<PosPointTbl> list = new ArrayList<PosPointTbl>();
		List<PosPointTbl> trackPoints = new ArrayList<PosPointTbl>();
		try {
			for(TrackOrRouteTbl t : trackOrRouteList){
					list = this.getListOfPosPointsMigration(t.Guid,  new int[] {5}, -1,
																  "_id ASC");
					trackPoints.addAll(list);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPoints, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
		}
		return trackPoints;		
	}
	//----------------------------------------------------------------------------	
	public List<PosPointPictureTbl> getListOfPosPointPicturesMigration(String posPointGuid){
		// Single-guid form of the list version; wraps the guid in a one-element list for the same
		// cursor builder.
		List<PosPointPictureTbl> list = new ArrayList<PosPointPictureTbl>();
		List<String> guidList = new ArrayList<String>();
		guidList.add(posPointGuid);
		
		android.database.Cursor cursor = GetPosPointPictureCursorMigration(guidList);
		
		if(cursor == null){
			if (cursor != null)
				cursor.close();
			return list;
		}
		
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						PosPointPictureTbl pp = new PosPointPictureTbl(cursor);
						list.add(pp);
						
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getListOfPosPointPictures, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	//----------------------------------------------------------------------------
	public void deletePosPointPicturesMigration(String posPointGuid) {
		// No catch here, so SQLite errors reach the caller; deletePosPointMigration(String)
		// catches them and then skips the point delete.
		SQLiteDatabase db = mDb.getDatabase(true);
		db.delete("PosPointPicture",
						"PosPointGuid=? ",
						new String[] { posPointGuid });
	}
	// -------------------------------------------------------------------------------
	public void deletePosPointMigration(String Guid) {

		// Pictures first, then the point row, each on its own writable handle.
		try {
			deletePosPointPicturesMigration(Guid);
			mDb.getDatabase(true).delete("PosPoint",
								"Guid=? ",
								new String[] { Guid });
		} catch (SQLiteException e) {
			Log.e(TAG, "deletePosPoint, Fehler delete. " + e);
		} finally {
		}
	}
	//----------------------------------------------------------------------------
	public void deleteChartererRevierInfo(SQLiteDatabase db, int atlasId){
		// Clears charterer info, routes and hints by atlas_id and charterer points by their
		// account column compared with atlasId, then empties both charterer directories. If a
		// delete throws, the later deletes and the file cleanup are skipped.
		try {
			db.delete("CharterInfoTbl",
					"atlas_id=?", new String[] { String.valueOf(atlasId) });
			db.delete("ChartererRouteTbl",
					"atlas_id=?", new String[] { String.valueOf(atlasId) });
			db.delete("ChartererRevierHinweisTbl",
					"atlas_id=?", new String[] { String.valueOf(atlasId) });
			db.delete("ChartererPosPointTbl",
					"account=?", new String[] { String.valueOf(atlasId) });
			File file = new File(FileHelper.KARTENWERFT_CHARTERER_DIR(atlasId));
			FileHelper.deleteAllFilesInDir(file);
			file = new File(FileHelper.KARTENWERFT_CHARTERER_IMAGES_DIR(atlasId));
			FileHelper.deleteAllFilesInDir(file);
			
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteChartererRevierInfo, Fehler beim Löschen. " + e);
		} finally {
		}
	}
	//--------------------------------------------------------------------------
	public long updateChartererRevierHinweis(ChartererRevierHinweisTbl rh) {
		// Updates the hint matched on both Id and idAtlas; returns the changed-row count, or -1 on
		// error.
		long row = -1;
		SQLiteDatabase db = mDb.getDatabase(true);
		ContentValues args = rh.getContentValues();
		try {
			row = db.update("ChartererRevierHinweisTbl",
					args, 
					"id=? and atlas_id=?",
					new String[] { String.valueOf(rh.Id), String.valueOf(rh.idAtlas)});
			Log.i(TAG, "user mit id=" + row + " erzeugt.");
		} catch (SQLiteException e) {
			Log.e(TAG, "updateAtlas, Fehler beim Einfügen eines Datensatzes. " + e);
		}
		return row;
	}		
	//--------------------------------------------------------------------------
	public ChartererRevierHinweisTbl[] getChartererRevierHinweisArray(int atlasId) {
		// Sizes the array from getCount and fills it in type order; empty on a null cursor.
		int i;
		android.database.Cursor c = null;
		ChartererRevierHinweisTbl array[] = new ChartererRevierHinweisTbl[0];

		try {
			c = GetChartererRevierHinweisCursorForAtlas(atlasId);
			// ein element gefunden
			if (c != null) {
				array = new ChartererRevierHinweisTbl[c.getCount()];
				if (c.moveToFirst()) {
					i = 0;
					do {
						array[i] = new ChartererRevierHinweisTbl(c);
						i++;
					} while (c.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getChartererRevierHinweisArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getChartererRevierHinweisArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return array;
	}
	//-------------------------------------------------------------------------------
	public android.database.Cursor GetChartererRevierHinweisCursorForAtlas(int atlas) {
		// A non-negative atlas id filters on atlas_id; a negative one returns hints of every
		// atlas, ordered by type.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("ChartererRevierHinweisTbl");
		String[] id = null;
		if(atlas>=0){
			qb.appendWhere("atlas_id=?");
			id = new String[] { String.valueOf(atlas)};
		}
		android.database.Cursor c = null;

		try {
				c = qb.query(mDb.getDatabase(false),
						ChartererRevierHinweisTbl.ALL_COLUMNS,
						null, id, null, null, "type ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRevierHinweisCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------
	public android.database.Cursor GetChartererRevierHinweisCursorForChartererId(int idCharterer) {
		// Same as the atlas variant but filtered on the account column.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("ChartererRevierHinweisTbl");
		String[] id = null;
		if(idCharterer>=0){
			qb.appendWhere("account=?");
			id = new String[] { String.valueOf(idCharterer)};
		}
		android.database.Cursor c = null;

		try {
				c = qb.query(mDb.getDatabase(false),
						ChartererRevierHinweisTbl.ALL_COLUMNS,
						null, id, null, null, "type ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRevierHinweisCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//------------------------------------------------------------------------------------
	public ChartererRevierHinweisTbl GetChartererRevierHinweis(int id, int atlasId){
		// Returns the first row of GetChartererRevierHinweisCursorId; with a negative id that
		// cursor has no filter, so the first hint by type of the whole table is returned.
		ChartererRevierHinweisTbl rm = null;
		android.database.Cursor cursor = null;
		try {
			cursor = GetChartererRevierHinweisCursorId(id, atlasId);
			if(cursor.moveToFirst()){
				rm = new ChartererRevierHinweisTbl(cursor);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "GetChartererRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rm;
	}
	//-------------------------------------------------------------------------------------
	public ChartererRevierHinweisTbl getChartererRevierHinweis(String imageFileName){
		// Matches the images column against the file name; null when absent.
		ChartererRevierHinweisTbl rm = null;
		Cursor c = null;
		try {
			c = mDb.getDatabase(false).query("ChartererRevierHinweisTbl", 
									     ChartererRevierHinweisTbl.ALL_COLUMNS, 
									     "images=?", 
									     new String[] { imageFileName },
									     null, null, null);

			if (c.moveToFirst()) {
				rm = new ChartererRevierHinweisTbl(c);
			} else
				return null;
		} catch (SQLiteException e) {
			Log.e(TAG, "getChartererRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getChartererRevierHinweis, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return rm;
	}
	//-------------------------------------------------------------------------------
	public android.database.Cursor GetChartererRevierHinweisCursorId(int id, int atlas) {
		// Only a non-negative id adds the id and atlas_id filter; a negative id ignores the atlas
		// argument too.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("ChartererRevierHinweisTbl");
		String[] args = null;
		if(id>=0){
			qb.appendWhere("id=? and atlas_id=?");
			args = new String[] { String.valueOf(id), String.valueOf(atlas)};
		}
		android.database.Cursor c = null;

		try {
				c = qb.query(mDb.getDatabase(false),
						ChartererRevierHinweisTbl.ALL_COLUMNS,
						null, args, null, null, "type ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRevierHinweisCursorUid, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}	
	//--------------------------------------------------------------------------
	public ChartererInfoTbl[] getChartererInfoArray() {
		// Reads every charterer info row ordered by account into an array; empty when the cursor
		// is null.
		int i;
		android.database.Cursor c = null;
		ChartererInfoTbl array[] = new ChartererInfoTbl[0];

		try {
			c = GetChartererInfoCursor();
			// ein element gefunden
			if (c != null) {
				array = new ChartererInfoTbl[c.getCount()];
				if (c.moveToFirst()) {
					i = 0;
					do {
						array[i] = new ChartererInfoTbl(c);
						i++;
					} while (c.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getChartererInfoArray, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "getChartererInfoArray, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (c != null)
				c.close();
		}

		return array;
	}	
	//--------------------------------------------------------------------------
	public ChartererInfoTbl getChartererInfoForAtlasId(int atlasId) {
	    // Linear scan over all charterer info rows, returning the first whose IdAtlas matches, or
	    // null.
	    ChartererInfoTbl[] arr = getChartererInfoArray();
	    
	    for(ChartererInfoTbl ci : arr){
	    	if(ci.IdAtlas == atlasId)
	    		return ci;
	    }
	    return null;
	}	
	//-------------------------------------------------------------------------------
	public android.database.Cursor GetChartererInfoCursor() {
		// All charterer info rows ordered by account; the caller closes the cursor.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("CharterInfoTbl");				
		android.database.Cursor c = null;

		try {
				c = qb.query(mDb.getDatabase(false),
						ChartererInfoTbl.ALL_COLUMNS,
						null, null, null, null, "account ASC");
		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRevierHinweisCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------
	public android.database.Cursor GetChartererRouteCursor(int atlasId) {
		// Non-negative atlas id filters on atlas_id; negative returns all routes, ordered by
		// account.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("ChartererRouteTbl");
		String[] id = null;
		if(atlasId>=0){
			qb.appendWhere("atlas_id=?");
			id = new String[] { String.valueOf(atlasId)};
		}
		android.database.Cursor c = null;

		try {
					c = qb.query(mDb.getDatabase(false),
					ChartererRouteTbl.ALL_COLUMNS,
					null, id, null, null, "account ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRouteCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}
	//-------------------------------------------------------------------------------
	public android.database.Cursor GetChartererRoutePointsCursor(int routeId, int atlasId) {
		// Points of one route, matching route_id and comparing account with the atlas id, in
		// posorder ascending so the route can be drawn in sequence. A negative routeId returns
		// every point.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("ChartererPosPointTbl");
		String[] id = null;
		if(routeId>=0){
			qb.appendWhere("route_id=? and account=?");
			id = new String[] { String.valueOf(routeId), String.valueOf(atlasId)};
		}
		android.database.Cursor c = null;

		try {
					c = qb.query(mDb.getDatabase(false),
					ChartererPosPointsTbl.ALL_COLUMNS,
					null, id, null, null, "posorder ASC");

		} catch (SQLiteException e) {
			Log.e(TAG, "GetChartererRoutePointsCursor, Fehler beim Cursor holen. " + e);
			c = null;
		}
		return c;
	}	
	//------------------------------------------------------------------------------------
	public List<GeoPoint> getChartererRouteGeoPoints(int idRoute, int idAtlas){
		// Converts the route's points, in posorder, to GeoPoints; returns an empty or partial list
		// on error.
		android.database.Cursor cursor = null;
		List<GeoPoint> list = new ArrayList<GeoPoint>();
		try {
			cursor = GetChartererRoutePointsCursor(idRoute, idAtlas);
			
			if(cursor != null){
				cursor.getCount();
				if(cursor.moveToFirst()){
					do{
						ChartererPosPointsTbl rpt = new ChartererPosPointsTbl(cursor); 
						list.add(rpt.getGeoPoint());
					} while(cursor.moveToNext());			
				}
			}
			
		} catch (SQLiteException e) {
			Log.e(TAG, "ChartererPosPointsTbl, Fehler beim Holen eines Datensatzes. " + e);
		} catch (Exception e) {
			Log.e(TAG, "ChartererPosPointsTbl, Fehler beim Holen eines Datensatzes. " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		} 		
		return list;
	}
}
