/*
 * Maps rows of server-synced tables between cursors, server JSON objects and ContentValues, and
 * wraps SQLCipher insert, update and delete calls. These calls log SQLiteException failures and
 * report them through their return values. The constructors fill the shared id, version and
 * deleted fields. getBaseContentValues produces values for those three columns, ready for
 * db_insert or db_update.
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

public class BaseDataTableKartenwerft implements DataTableKartenwerftColumns
{
	public static final String TAG = "DataTableObject";

	/**
	 * Selects one row by the "id" column; db_update fills the placeholder from a one-element
	 * argument array.
	 */
	public static final String WHERE_ID_EQUALS = KEY_ID + "=?";
		
	public int Id;
	public long Version;
	public int Deleted;
	
	/**
	 * The cursor must be positioned on a row whose projection includes the id, version and deleted
	 * columns.
	 */
	public BaseDataTableKartenwerft (Cursor cursor)
	{
		Id = cursor.getInt( cursor.getColumnIndex( KEY_ID ) );
		Version = cursor.getLong( cursor.getColumnIndex( KEY_VERSION ) );
		Deleted = cursor.getInt( cursor.getColumnIndex( KEY_DELETED ) );
	}
	
	public BaseDataTableKartenwerft (JSONObject Item)
	{
		Id = JSonHelper.getJasonInt( Item, KEY_ID );
		Version = JSonHelper.getJasonLong( Item, KEY_VERSION );
		Deleted = JSonHelper.getJasonInt( Item, KEY_DELETED );
	}

	public BaseDataTableKartenwerft (int id)
	{
		Id = id;
		Version = 0;
		Deleted = 0;
	}
	
	/**
	 * Returns null when the item's deleted flag is 1, so callers must null-check and skip such
	 * items; any other flag value is stored as given.
	 */
	protected static ContentValues getBaseContentValues (JSONObject item )
	{
    	 int Deleted = JSonHelper.getJasonInt( item, KEY_DELETED );

    	 if ( Deleted == 1 )
		 {
    		 return null;
		 }

		ContentValues values = new ContentValues();
		values.put( KEY_DELETED, Deleted );
		
		values.put( KEY_ID, JSonHelper.getJasonInt( item, KEY_ID ) );
		values.put( KEY_VERSION, JSonHelper.getJasonLong( item, KEY_VERSION ) );
		return values;
	}
	
	// Sonstiges ---------------------------------------------------------------------------------
	
	public static long db_insert ( SQLiteDatabase db, ContentValues values, String TABLENAME )
	{
		// Stays -1 when insertOrThrow raises an SQLiteException, which gives callers a failure
		// marker alongside the logged error.
		long newId = -1;
		try
		{
			newId = db.insertOrThrow( TABLENAME, null, values );
			Log.i( TAG, TABLENAME + " mit id=" + newId + " erzeugt." );
		}
		catch ( SQLiteException e )
		{
		    Log.e(TAG, "Fehler beim Einfügen " + TABLENAME + ". " + e );
		}
		return newId;
	}
	
	public static boolean db_update ( SQLiteDatabase db, String TABLENAME, ContentValues values, int id )
	{
		try
		{
			// The count of changed rows is ignored, so an id that matches no row still returns
			// true.
			db.update( TABLENAME, values, WHERE_ID_EQUALS, new String[]{ String.valueOf( id ) } );
			Log.i( TAG, TABLENAME + " aktualisiert." );
			return true;
		}
		catch ( SQLiteException e )
		{
			Log.e( TAG, "Fehler beim aktualisieren eines Datensatzes. " + e );
			return false;
		}
	}
	
	/**
	 * With bDeletAll the whole table is emptied and jaRecords is ignored. Otherwise each record's
	 * Index value selects rows to delete; for example, records carrying 7 and 9 delete the rows
	 * where Index is 7 or 9. A null array returns false.
	 */
	public static boolean db_delete ( SQLiteDatabase db, JSONArray jaRecords, String TABLENAME, String Index, boolean bDeletAll )
	{
		if ( bDeletAll )
		{
			try
			{
				db.delete( TABLENAME, null, null);
				return true;
			}
			catch ( SQLiteException e )
			{
				Log.e( TAG, "Fehler delete. " + TABLENAME + " " + e );
			}
		}
		else if ( jaRecords != null )
		{
			try
			{
				JSONObject joRecord;
				for( int i = 0, len = jaRecords.length(); i < len; ++i )
				{
					joRecord = jaRecords.getJSONObject( i );
					// An early false return leaves rows already deleted for earlier records
					// deleted, since no transaction is opened here.
					if ( joRecord == null ) return false;
					int indexID = JSonHelper.getJasonInt( joRecord, Index );
					if ( indexID < 0 ) return false;
					db.delete( TABLENAME, Index + "=?", new String[]{ String.valueOf( indexID ) } );
				}
				
				return true;
			}
			catch ( SQLiteException e )
			{
				Log.e( TAG, "Fehler delete. " + e );
			}
			catch (JSONException e)
	    	{
	        	String errorMsg = "Error fetching " + TABLENAME + " data from the web - server! ";
	            
	        	if (e.getMessage() != null)
	        	{
	        		errorMsg += e.getMessage();
	        	}
	            
	        	Log.e( TAG, errorMsg );
				e.printStackTrace();
	    	}
		}
		
		return false;
	}
}
