/*
 * Shared base for rows that sync with a server. Each row carries the server Id, a version V and a
 * Deleted flag, filled from a JSON row or a cursor. Static helpers insert, delete and update rows
 * by that Id. They catch SQLite errors, log them and report failure through the return value
 * instead of throwing.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import de.zalrera.kartenwerft.utils.JSonHelper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseDataTable implements DataTableColumns {

	public int Id;
	public long Version;
	public int Deleted;
    public final static String TAG = "DataTableObject";
	/**
	 * Matches the server Id column, not the local _id.
	 */
	public final static String WHERE_ID_EQUALS = "Id=?";

	public BaseDataTable(int id) {
    	this.Id = id;
    	this.Version = 0;
    	this.Deleted = 0;
	}

	public BaseDataTable(JSONObject row) {
		this.Id = JSonHelper.getJasonInt(row,"Id");
		this.Version = JSonHelper.getJasonLong(row,"V");
		this.Deleted = JSonHelper.getJasonInt(row,"Deleted");
	}   
	public BaseDataTable(Cursor c) {
    	this.Id = c.getInt(c.getColumnIndex("Id"));
    	this.Version = c.getLong(c.getColumnIndex("V"));
    	this.Deleted = c.getInt(c.getColumnIndex("Deleted"));
		}   
	
	/**
	 * Returns null for a row marked Deleted=1 so callers skip it; otherwise the result holds only
	 * Deleted, Id and V.
	 */
	protected static ContentValues getBaseContentValues(JSONObject row) {
		int deleted = JSonHelper.getJasonInt(row,"Deleted");
		if (deleted==1) return null;
		ContentValues values = new ContentValues();
		values.put("Deleted", deleted);
		values.put("Id", JSonHelper.getJasonInt(row,"Id"));
		values.put("V", JSonHelper.getJasonLong(row,"V"));
		return values;		
	}
	
	/**
	 * insertOrThrow turns a failed insert into an SQLiteException, which is logged. The result is
	 * then -1; otherwise it is the new row id.
	 */
	public static long db_insert(SQLiteDatabase db, ContentValues values, String Tablename) {
		 long returnid = -1;
		 try {
			 returnid = db.insertOrThrow(Tablename, null, values);
			 Log.i(TAG, Tablename+" mit id=" + returnid + " erzeugt.");
		 } catch (SQLiteException ex) {
		 	 Log.e(TAG, "Fehler beim Einfügen " +Tablename+ ". " + ex);
		 }
		 return returnid;
	 }
	 
	/**
	 * With complete set, every row is removed and jsonarray is ignored. Otherwise each JSON row's
	 * Id is deleted in turn, and the loop stops with false at a null row, a negative Id or an
	 * error. Rows deleted before that point stay deleted.
	 */
	public static boolean db_delete(SQLiteDatabase db,JSONArray jsonarray, String Tablename, boolean complete) {
		 if (complete) {
			 try {
				 db.delete(Tablename, null, null);
				} catch (SQLiteException ex) {
					Log.e(TAG, "Fehler delete. " + Tablename + " " + ex);
					return false;
				}
		}
		else {
		    JSONObject row;
		    int Id;
			try {
		        if (jsonarray==null) return false;
		        for (int i=0;i<jsonarray.length();i++)
				{
		            row = jsonarray.getJSONObject(i);
		            if (row==null) return false;
		            Id = JSonHelper.getJasonInt(row,"Id"); 
		            if (Id<0) return false;
		            db.delete(Tablename, WHERE_ID_EQUALS, new String[]{String.valueOf(Id)});
				 }    
		    } catch (SQLiteException ex) {
			 	Log.e(TAG, "Fehler delete. " + ex);
				return false;
			 }
			 catch (JSONException e) {
				 String errmsg = "Error fetching " + Tablename + " data from the web - server! ";
				 if (e.getMessage()!=null) errmsg = errmsg + e.getMessage();
				 Log.e(TAG, errmsg);
				 e.printStackTrace();
				 return false;
			 }
		}
		return true;
	 }  
	 
	/**
	 * Returns true whenever no exception occurs, even if no row has that Id, because the count
	 * from update is not checked.
	 */
	public static boolean db_update(SQLiteDatabase db, String Tablename, ContentValues values, int Id) {
		boolean ok = false;
		 try
		 {
			 db.update(Tablename, values, WHERE_ID_EQUALS, new String[]{String.valueOf(Id)});                 
		     Log.i(TAG, Tablename+" aktualisiert.");
		     ok = true;
		 } catch (SQLiteException ex) {
			 	 Log.e(TAG, "Fehler beim aktualisieren eines Datensatzes. " + ex);
		 }
		return ok;
	 }	
	 
}
