/*
 * Holds one fair record and converts it between three forms: a database row read through a Cursor,
 * the in-memory fields, and ContentValues. The ContentValues are built either from those fields or
 * directly from a server JSON item. The isExtended flag picks a short form (name, dates, location,
 * feature flags, coordinates) or a full form that adds descriptions, contact data, address and
 * exhibition dates. A cursor read with isExtended true must come from a query over ALL_COLUMNS.
 * getFairSorting supplies ORDER BY strings for queries on the table.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class FairTbl extends BaseDataTable implements FairColumns
{
	public static final String TABLENAME = "Fairs";		
    public static final int TableVersion = 1;
	
    /**
     * Projection for full reads, paired with isExtended true in the cursor constructor; "_id" is
     * the local autoincrement key, separate from the server id in KEY_ID.
     */
    final static public String ALL_COLUMNS[] =
   	{
		"_id", KEY_ID, KEY_NAME, KEY_DATE, KEY_STATE, KEY_LATESTNEWS, KEY_REMOVEAFTER, KEY_DATETO, KEY_LOCATION, KEY_DESCRIPTION, KEY_DESCRIPTION_DE, KEY_DESCRIPTION_EN, KEY_DESCRIPTION_NO, KEY_DESCRIPTION_PL, KEY_DESCRIPTION_SE, KEY_DESCRIPTION_DA, KEY_DESCRIPTION_FR, KEY_OPENINGHOURS, KEY_TICKETPRICES, KEY_VERSION, KEY_DELETED, KEY_WANTBANNER, KEY_URL, KEY_EMAIL, KEY_ADDRESS, KEY_LATITUDE, KEY_LONGITUDE, KEY_EXFROM, KEY_EXTO, KEY_HASEVENTS, KEY_HASNEWS, KEY_HASBOOKMARKS, KEY_HASSOUND, KEY_WANTLOGO, KEY_HASEXHIBITORS, KEY_HASIMPRESSIONS
    };

    /**
     * Projection for short reads; it covers every column the cursor constructor itself reads when
     * isExtended is false.
     */
    final  static public String NOTEXTENDED_COLUMNS[] =
   	{
    	"_id", KEY_ID, KEY_NAME, KEY_DATE, KEY_STATE, KEY_LATESTNEWS, KEY_REMOVEAFTER, KEY_DATETO, KEY_LOCATION, KEY_VERSION, KEY_LATITUDE, KEY_LONGITUDE, KEY_DELETED, KEY_HASEVENTS, KEY_HASNEWS, KEY_HASBOOKMARKS, KEY_HASIMPRESSIONS, KEY_HASSOUND, KEY_HASEXHIBITORS, KEY_WANTBANNER
    };
    
    /**
     * Only the server id and Name are NOT NULL, matching the two columns MIN_INSERT fills. Date
     * columns are INTEGER and hold millisecond values, while coordinates are REAL.
     */
    final static public String SQL_CREATE = 
    	"CREATE TABLE " + TABLENAME + " (" +
		    	"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
	    	KEY_ID + " INTEGER NOT NULL," +
	    	KEY_NAME + " TEXT NOT NULL," +
	    	KEY_STATE + " INTEGER," +
	    	KEY_LATESTNEWS + " INTEGER," +
	    	KEY_REMOVEAFTER + " INTEGER," +
	    	KEY_DATE + " INTEGER," +
	    	KEY_DATETO + " INTEGER," +
	    	KEY_LOCATION + " TEXT," +
	    	KEY_DESCRIPTION_DE + " TEXT," +
	    	KEY_DESCRIPTION_EN + " TEXT," +
	    	KEY_DESCRIPTION_NO + " TEXT," +
	    	KEY_DESCRIPTION_PL + " TEXT," +
	    	KEY_DESCRIPTION_SE + " TEXT," +
	    	KEY_DESCRIPTION_DA + " TEXT," +
	    	KEY_DESCRIPTION_FR + " TEXT," +
	    	KEY_OPENINGHOURS + " TEXT," +
	    	KEY_TICKETPRICES + " TEXT," +
	    	KEY_VERSION + " INTEGER," + 
			KEY_DELETED + " INTEGER," + 
	    	KEY_WANTBANNER + " INTEGER, " +
	    	KEY_URL + " TEXT, " + 
	    	KEY_EMAIL + " TEXT, " +
	    	KEY_ADDRESS + " TEXT," + 
	    	KEY_LATITUDE + " REAL," + 
	    	KEY_LONGITUDE + " REAL," + 
	    	KEY_EXFROM + " INTEGER," + 
	    	KEY_EXTO + " INTEGER," + 
	    	KEY_HASEVENTS + " INTEGER," + 
	    	KEY_HASNEWS + " INTEGER," + 
	    	KEY_HASBOOKMARKS + " INTEGER," + 
	    	KEY_HASIMPRESSIONS + " INTEGER," + 
	    	KEY_HASSOUND + " INTEGER," + 
	    	KEY_WANTLOGO + " INTEGER," + 
	    	KEY_HASEXHIBITORS + " INTEGER" + 
    	");";
    
    final static public String SQL_DROP = 
			    	"DROP TABLE IF EXISTS " + TABLENAME;

	  
	// Eigenschaften -----------------------------------------------
	public String Name;
	public Date Date;
	public Date DateTo;
	public int State;
	public String Location;
	public String Description_de;
	public String Description_en;
	public String Description_se;
	public String Description_no;
	public String Description_pl;
	public String Description_da;
	/**
	 * Filled from the column named by getDescriptionKey, falling back to KEY_DESCRIPTION when that
	 * value is null or empty.
	 */
	public String Description;
	public String OpeningHours;
	public String TicketPrices;
	/**
	 * The static getContentValues stores the newer of the server value and a value the caller
	 * already knows.
	 */
	public long LatestNews;
	public int RemoveAfter;
	public int HasEvents;
	public int HasNews;
	public int HasExhibitors;
	public int HasBookmarks;
	public int HasImpressions;
	public int HasSound;
	public int WantBanner;
	public String Url;
	public String EMail;
	public String Address;
	public double Latitude;
	public double Longitude;
	public Date ExFrom;
	public Date ExTo;
	public int WantLogo;
		
	/**
	 * Creates an unsaved fair with empty strings for most text fields. Dates, the Description_*
	 * fields and unset flags keep Java defaults (null or 0), and getContentValues leaves out null
	 * dates.
	 */
	public FairTbl( int id, String name )
	{
		super( id );
		Name = name;	
		Id = id;
		Url = "";
		EMail = "";
		Location = "";
		Description = "";
		OpeningHours = "";
		TicketPrices = "";
		WantBanner = 0;
		Version = 0;
		Deleted = 0;
		State = 0;
		Latitude = 0;
		Longitude = 0;
		Address = "";
		WantLogo = 0;
		RemoveAfter = 0;		
	}
	
	public FairTbl( Cursor cursor, boolean isExtended )
	{
		super( cursor );
		Name = cursor.getString( cursor.getColumnIndex( KEY_NAME ) );
		// Each date column is read as a long and converted through stringhelper.Timestamp2Date.
		Long timestamp = cursor.getLong( cursor.getColumnIndex( KEY_DATE ) );
		Date = stringhelper.Timestamp2Date( timestamp );
		timestamp = cursor.getLong( cursor.getColumnIndex( KEY_DATETO ) );
		DateTo = stringhelper.Timestamp2Date( timestamp );
		Location = cursor.getString( cursor.getColumnIndex( KEY_LOCATION ) );
		State = cursor.getInt( cursor.getColumnIndex( KEY_STATE ) );	    		
		LatestNews = cursor.getLong( cursor.getColumnIndex( KEY_LATESTNEWS ) );
		RemoveAfter = cursor.getInt( cursor.getColumnIndex( KEY_REMOVEAFTER ) );
		WantBanner = cursor.getInt( cursor.getColumnIndex( KEY_WANTBANNER ) );
		HasEvents = cursor.getInt( cursor.getColumnIndex( KEY_HASEVENTS ) );
		HasExhibitors = cursor.getInt( cursor.getColumnIndex( KEY_HASEXHIBITORS ) );
		HasNews = cursor.getInt( cursor.getColumnIndex( KEY_HASNEWS ) );	
		HasBookmarks = cursor.getInt( cursor.getColumnIndex( KEY_HASBOOKMARKS ) );
		HasImpressions = cursor.getInt( cursor.getColumnIndex( KEY_HASIMPRESSIONS ) );
		HasSound = cursor.getInt( cursor.getColumnIndex( KEY_HASSOUND ) );
		Latitude = cursor.getDouble(cursor.getColumnIndex( KEY_LATITUDE ) );
		Longitude = cursor.getDouble(cursor.getColumnIndex( KEY_LONGITUDE) );
		
		// These columns exist only in ALL_COLUMNS; with a NOTEXTENDED_COLUMNS cursor,
		// getColumnIndex finds none of them.
		if ( isExtended )
		{
			Address = cursor.getString( cursor.getColumnIndex( KEY_ADDRESS ) );			
			Description = cursor.getString( cursor.getColumnIndex( getDescriptionKey() ) );	    		
			if ( Description == null || Description.length() == 0 )
			{
				Description = cursor.getString( cursor.getColumnIndex( KEY_DESCRIPTION ) );
			}
			OpeningHours = cursor.getString( cursor.getColumnIndex( KEY_OPENINGHOURS ) );
			TicketPrices = cursor.getString( cursor.getColumnIndex( KEY_TICKETPRICES ) );
			// Kontaktparameter
			EMail = cursor.getString( cursor.getColumnIndex( KEY_EMAIL ) );
			Url = cursor.getString( cursor.getColumnIndex( KEY_URL ) );
			// sonstige Informationen
			timestamp = cursor.getLong( cursor.getColumnIndex( KEY_EXFROM ) );
			ExFrom = stringhelper.Timestamp2Date( timestamp );
			timestamp = cursor.getLong( cursor.getColumnIndex( KEY_EXTO ) );
			ExTo = stringhelper.Timestamp2Date( timestamp );
			WantLogo = cursor.getInt( cursor.getColumnIndex( KEY_WANTLOGO ) );
		}
	}	
	
	@SuppressWarnings("deprecation")
	public ContentValues getContentValues( boolean isExtended )
	{
		ContentValues values = new ContentValues();
		values.put( KEY_ID, Id );
		values.put( KEY_NAME, Name );
		values.put( KEY_STATE, State );
		values.put( KEY_LATESTNEWS, LatestNews );
		values.put( KEY_REMOVEAFTER, RemoveAfter );
		values.put( KEY_DELETED, Deleted );
		values.put( KEY_LOCATION, Location );
		values.put( KEY_VERSION, Version );
		values.put( KEY_WANTBANNER, WantBanner );
		values.put( KEY_HASEVENTS, HasEvents );
		values.put( KEY_HASNEWS, HasNews );
		values.put( KEY_HASEXHIBITORS, HasExhibitors );
		values.put( KEY_HASBOOKMARKS, HasBookmarks );
		values.put( KEY_HASIMPRESSIONS, HasImpressions );
		values.put( KEY_HASSOUND, HasSound );
		// Null dates are left out of the values, so an update keeps the stored column and an
		// insert leaves it NULL. Set dates go in as Date.getTime() milliseconds.
		if ( Date != null )	values.put( KEY_DATE, Date.getTime() );
		if ( DateTo != null )	values.put( KEY_DATETO, DateTo.getTime() );
		values.put( KEY_LATITUDE, Latitude );
		values.put( KEY_LONGITUDE, Longitude );
		if ( isExtended )
		{
			values.put( KEY_DESCRIPTION, Description );
			values.put( KEY_DESCRIPTION_EN, Description_en );
			values.put( KEY_DESCRIPTION_DA, Description_da );
			values.put( KEY_DESCRIPTION_NO, Description_no );
			values.put( KEY_DESCRIPTION_SE, Description_se );
			values.put( KEY_DESCRIPTION_PL, Description_pl );
			values.put( KEY_OPENINGHOURS, OpeningHours );
			values.put( KEY_TICKETPRICES, TicketPrices );
			values.put( KEY_ADDRESS, Address );
			values.put( KEY_URL, Url );
			values.put( KEY_EMAIL, EMail );
			if ( ExFrom != null )	values.put( KEY_EXFROM, ExFrom.getTime() );
			if ( ExTo != null )	values.put( KEY_EXTO, ExTo.getTime() );
			values.put( KEY_WANTLOGO, WantLogo );
		}
		
		return values;			
	}

	/**
	 * Names the column the cursor constructor reads the description from; it always returns
	 * KEY_DESCRIPTION_DE.
	 */
	public static String getDescriptionKey()
	{
		return KEY_DESCRIPTION_DE;	    	        
	}
	
	/**
	 * Inserts a row with only Name and Id filled, the two NOT NULL columns.
	 */
	public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(" + KEY_NAME + "," + KEY_ID + ") VALUES (?,?)";
	
	/**
	 * Maps a sort choice to an ORDER BY clause. NAME gives "Name", which SQLite sorts ascending by
	 * default, and DATE_DESC gives "Date DESC". Null, STANDARD and DATE_ASC all give
	 * SORT_ORDER_DEFAULT, which is "Date ASC".
	 */
	public static String getFairSorting ( FairSorting nSortOrder )
	{
		String sortOrder = SORT_ORDER_DEFAULT;
		
		if ( nSortOrder != null )
		{
			switch( nSortOrder )
			{
				case NAME:
					sortOrder = KEY_NAME;
					break;
				case DATE_DESC:
					sortOrder = SORT_ORDER_DATE_DESC;
					break;
				default:
					break;					 
			}
		}
		
		return sortOrder;
	}
	
	/**
	 * These are compile-time constants, so getFairSorting can use them even though they are
	 * declared after it.
	 */
	public static final String SORT_ORDER_DEFAULT = KEY_DATE + " ASC";
	public static final String SORT_ORDER_DATE_DESC =  KEY_DATE + " DESC";

	/**
	 * Builds values straight from a server item without creating a FairTbl, and returns null when
	 * deleted is 1 so the caller can skip that item. LatestNewsAll maps server fair ids to
	 * latest-news values the caller already knows, and may be null.
	 */
	public static ContentValues getContentValues (JSONObject item, Map<Integer,Long> LatestNewsAll, boolean isExtended )
	{
		ContentValues values = new ContentValues();
    	int Deleted = JSonHelper.getJasonInt( item, KEY_DELETED );
    		    	
    	if ( Deleted == 1 )
		{
    		return null;
		}
    	values.put( KEY_DELETED, Deleted );

		values.put( KEY_ID, JSonHelper.getJasonInt( item, KEY_ID ) );
		// The version is stored only for extended items. A short import therefore leaves the
		// version column untouched on update and NULL on insert.
		long Version = JSonHelper.getJasonLong( item, KEY_VERSION );
		if ( isExtended )
		{
			values.put( KEY_VERSION, Version );
		}		
		values.put( KEY_STATE, JSonHelper.getJasonInt( item, KEY_STATE ) );			
		// The JSON value is multiplied by 1000 to match the millisecond values written from
		// Date.getTime(); for example, 1500 is stored as 1500000.
		values.put( KEY_DATETO, JSonHelper.getJasonLong( item, KEY_DATETO ) * 1000 );		
		values.put( KEY_REMOVEAFTER, JSonHelper.getJasonInt( item, KEY_REMOVEAFTER ) );
		values.put( KEY_DATE, JSonHelper.getJasonLong( item, KEY_DATE ) * 1000 );			
		values.put( KEY_NAME, JSonHelper.getJasonString( item, KEY_NAME ) );
		// LatestNews: den neueren Wert aus Server und bekanntem Stand übernehmen
		long iLatestNews = JSonHelper.getJasonLong( item, KEY_LATESTNEWS );
		int iFairId = JSonHelper.getJasonInt( item, KEY_ID );			
		// Example: with a map entry 42→500 and a server value of 300, 500 is stored; with no entry
		// for 42, the server value 300 is stored.
		if ( LatestNewsAll != null && LatestNewsAll.containsKey( iFairId ) )
		{
			long iLNMax = LatestNewsAll.get( iFairId );
			values.put( KEY_LATESTNEWS, Math.max( iLNMax, iLatestNews ) );
		}
		else
		{								
			values.put( KEY_LATESTNEWS, iLatestNews );
		}
	
		values.put( KEY_LOCATION, JSonHelper.getJasonString( item, KEY_LOCATION ) );
		values.put( KEY_WANTBANNER, JSonHelper.getJasonInt( item, KEY_WANTBANNER ) );
		values.put( KEY_HASEVENTS, JSonHelper.getJasonInt( item, KEY_HASEVENTS ) );
		values.put( KEY_HASNEWS, JSonHelper.getJasonInt( item, KEY_HASNEWS ) );
		values.put( KEY_HASEXHIBITORS, JSonHelper.getJasonInt( item, KEY_HASEXHIBITORS ) );
		values.put( KEY_HASBOOKMARKS, JSonHelper.getJasonInt( item, KEY_HASBOOKMARKS ) );
		values.put( KEY_HASIMPRESSIONS, JSonHelper.getJasonInt( item, KEY_HASIMPRESSIONS ) );
		values.put( KEY_HASSOUND, JSonHelper.getJasonInt( item, KEY_HASSOUND ) );
		
		values.put( KEY_LATITUDE, JSonHelper.getJasonDouble( item, KEY_LATITUDE ) );
		values.put( KEY_LONGITUDE, JSonHelper.getJasonDouble( item, KEY_LONGITUDE ) );
		
		if ( isExtended )
		{
			values.put( KEY_DESCRIPTION, JSonHelper.getJasonString( item, KEY_DESCRIPTION ) );
			values.put( KEY_DESCRIPTION_EN, JSonHelper.getJasonString( item, KEY_DESCRIPTION_EN ) );
			values.put( KEY_DESCRIPTION_DA, JSonHelper.getJasonString( item, KEY_DESCRIPTION_DA ) );
			values.put( KEY_DESCRIPTION_NO, JSonHelper.getJasonString( item, KEY_DESCRIPTION_NO ) );
			values.put( KEY_DESCRIPTION_SE, JSonHelper.getJasonString( item, KEY_DESCRIPTION_SE ) );
			values.put( KEY_DESCRIPTION_PL, JSonHelper.getJasonString( item, KEY_DESCRIPTION_PL ) );
			values.put( KEY_DESCRIPTION_FR, JSonHelper.getJasonString( item, KEY_DESCRIPTION_FR ) );
			values.put( KEY_OPENINGHOURS, JSonHelper.getJasonString( item, KEY_OPENINGHOURS ) );
			values.put( KEY_TICKETPRICES, JSonHelper.getJasonString( item, KEY_TICKETPRICES ) );
			values.put( KEY_ADDRESS, JSonHelper.getJasonString( item, KEY_ADDRESS ) );
			values.put( KEY_URL, JSonHelper.getJasonString( item, KEY_URL ) );
			values.put( KEY_EMAIL, JSonHelper.getJasonString( item, KEY_EMAIL ) );
			
			// Exhibition dates get the same ×1000 scaling as Date and DateTo.
			values.put( KEY_EXFROM, JSonHelper.getJasonLong( item, KEY_EXFROM ) * 1000 );			
			values.put( KEY_EXTO, JSonHelper.getJasonLong( item, KEY_EXTO ) * 1000 );		
			values.put( KEY_WANTLOGO, JSonHelper.getJasonInt( item, KEY_WANTLOGO ) );
		}
		
		return values;
	}
}
