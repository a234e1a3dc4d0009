/*
 * Defines the Map table's schema and builds ContentValues from a server JSON item. The
 * idAtlasCategory and idRevierAbschnitt values are taken from the caller rather than from the
 * item. The WHERE strings select rows by either of those ids, and SORT_ORDER_DEFAULT orders rows
 * by the laufnummer column ascending.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;

import de.zalrera.kartenwerft.utils.JSonHelper;

import org.json.JSONObject;

public class MapTbl implements MapColumns
{
	public static final String TABLENAME = "Map";		
    public static final int TableVersion = 1;
    
    final static public String ALL_COLUMNS[] =
   	{
		"_id", KEY_ID, KEY_IDATLASCATEGORY, KEY_IDREVIERABSCHNITT, KEY_NAME, KEY_MINZOOMLEVEL, KEY_MAXZOOMLEVEL, KEY_MAPVERSION, KEY_LAUFNUMMER, KEY_VERSION, KEY_DELETED
    };

    final static public String SQL_CREATE = 
    	"CREATE TABLE " + TABLENAME + " (" +
		    	"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
	    	KEY_ID + " INTEGER NOT NULL," +
	    	KEY_IDATLASCATEGORY + " INTEGER," +
	    	KEY_IDREVIERABSCHNITT + " INTEGER," +
	    	KEY_NAME + " TEXT," +
	    	KEY_MINZOOMLEVEL + " INTEGER," +
	    	KEY_MAXZOOMLEVEL + " INTEGER," +
	    	KEY_MAPVERSION + " INTEGER," +
	    	KEY_LAUFNUMMER + " INTEGER," +
	    	KEY_VERSION + " INTEGER," + 
	    	KEY_DELETED + " INTEGER" + 
    	");";
    
    final static public String SQL_DROP = 
			    	"DROP TABLE IF EXISTS " + TABLENAME;
    
	// alle Felder einer Zeile in der Tabelle Map 	
	public int Id;
	public int idAtlasCategory;
	public int idRevierAbschnitt; 
	public String Name;
	public int MinZoomLevel;
	public int MaxZoomLevel; 
	public int MapVersion;
	public int LaufNummer;
	public long Version;
	public int Deleted;
	
	/**
	 * Sets only Id; every other field keeps its Java default of 0 or null.
	 */
	public MapTbl( int id )
	{
		Id = id;
	}
	
	/**
	 * Returns null when the item's deleted flag is 1 so the caller skips it. The two parent ids
	 * come from the parameters, and the item's own values for those keys are never read.
	 */
	public static ContentValues getContentValues (JSONObject item, int idAtlasCategory, int idRevierAbschnitt )
	{
		ContentValues values = new ContentValues();
    	int Deleted = JSonHelper.getJasonInt( item, KEY_DELETED );
    		    	
    	if ( Deleted == 1 )
		{
    		return null;
		}
    	values.put( KEY_DELETED, Deleted );
    	
    	// Die Info, welcher Atlaskategorie - welche Revierkategorie zugeordnet wird
    	values.put( KEY_ID, JSonHelper.getJasonInt( item, KEY_ID ) );
    	values.put( KEY_IDATLASCATEGORY, idAtlasCategory );
    	values.put( KEY_IDREVIERABSCHNITT, idRevierAbschnitt );
    	
    	// Versionsinfo etc
		values.put( KEY_VERSION, JSonHelper.getJasonLong( item, KEY_VERSION ) );	
		values.put( KEY_NAME, JSonHelper.getJasonString( item, KEY_NAME ) );
		values.put( KEY_MAPVERSION, JSonHelper.getJasonInt( item, KEY_MAPVERSION ) );		
		values.put( KEY_LAUFNUMMER, JSonHelper.getJasonInt( item, KEY_LAUFNUMMER ) );
		values.put( KEY_MAXZOOMLEVEL, JSonHelper.getJasonInt( item, KEY_MAXZOOMLEVEL ) );
		values.put( KEY_MINZOOMLEVEL, JSonHelper.getJasonInt( item, KEY_MINZOOMLEVEL ) );
		
		return values;
	}

	/**
	 * Fills only the NOT NULL column; every other column stays NULL until a later update.
	 */
	public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(" + KEY_ID + ") VALUES (?)";
	public static final String SORT_ORDER_DEFAULT = KEY_LAUFNUMMER + " ASC";
	
	/**
	 * Each string has one placeholder, filled from a single selectionArgs entry.
	 */
	public static final String WHERE_IDATLASCATEGORY_EQUALS = KEY_IDATLASCATEGORY + "=? ";
	public static final String WHERE_IDREVIERABSCHNITT_EQUALS = KEY_IDREVIERABSCHNITT + "=? ";
}
