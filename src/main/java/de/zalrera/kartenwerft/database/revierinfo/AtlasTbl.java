/*
 * Models one atlas row of the Atlas table. It holds the SQL schema and query fragments, fills its
 * public fields from a cursor, and turns itself, a server JSON row or a downloaded patch into
 * ContentValues for writing. Times from JSON arrive in seconds and are stored as milliseconds,
 * which the cursor constructor reads back into Date fields. The status methods compare ValidTo
 * with the current time and, together with counts from MyApplication.dbRevierInfo, choose the icon
 * and text of a menu TextView. The key checks work on ProductKey and ValidityPeriod, where a
 * positive period marks a rental key.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class AtlasTbl implements AtlasColumns {
    public static final String TAG = "AtlasTbl";
    public static final String TABLENAME = "Atlas";
    /**
     * _id is the local row key, while atlasid holds the atlas number that the WHERE constants and
     * the constructors use.
     */
    public static final String SQL_CREATE = "CREATE TABLE Atlas (_id INTEGER PRIMARY KEY AUTOINCREMENT,atlasid INTEGER NOT NULL,category_id INTEGER,name TEXT,description TEXT,filename TEXT,filesize INTEGER,productkey TEXT,getnotify INTEGER,shopurl TEXT,extendserviceurl TEXT,minzoomlevel INTEGER,maxzoomlevel INTEGER,laufnummer INTEGER,atlasversion INTEGER,atlasInstalled INTEGER,valid_from INTEGER,valid_to INTEGER,fileversion INTEGER,version INTEGER,deleted INTEGER,validityperiod INTEGER);";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS Atlas";
    /**
     * Holds the same column names as SQL_CREATE but in a different order, so a cursor over them
     * must be read by name, as the cursor constructor does.
     */
    public static final String[] ALL_COLUMNS = {"_id", "atlasid", "category_id", "name", "description", "filename",
            "filesize", "getnotify", "productkey", "shopurl", "extendserviceurl", "minzoomlevel", "maxzoomlevel",
            "atlasversion", "laufnummer", "atlasInstalled", "valid_from", "valid_to", "validityperiod", "fileversion",
            "version", "deleted"};

    public static final int TableVersion = 1;

    public int AtlasId;
    public int CategoryId;
    public long Version;
    public int Deleted; 
    public String Name; 
	public String Description;
	public String ProductKey;
	public String ShopUrl;
	public String ExtendServiceUrl;
	/**
	 * Holds milliseconds from the fileversion column; JSON seconds are multiplied by 1000 on
	 * import.
	 */
	public long FileCreation;
	/**
	 * Positive only for a rental key; zero or less means a normal key, which changes
	 * getRevierServiceStatus and the key checks.
	 */
	public int ValidityPeriod;
	public int GetNotify;
	public int MinZoomLevel;
	public int MaxZoomLevel;
    public String FileName; 
    /**
     * Stored in the atlasversion column, not in a column of its own name.
     */
    public int FileUid;
    public int FileSize;
    /**
     * Used as the sort key by SORT_ORDER_DEFAULT.
     */
    public int LaufNummer;
    public Date ValidFrom;
    public Date ValidTo;
	static final int defaultNotify = 1;
	public static final String WHERE_ATLASID_EQUALS = "atlasid=? ";
	public static final String WHERE_CATEGORIEID_EQUALS = "category_id=? ";
	public static final String SORT_ORDER_DEFAULT = "laufnummer ASC";
    /**
     * Creates a row carrying only atlasid; every other column stays NULL until an update fills it.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(atlasid) VALUES (?)";
    /**
     * Matches product keys of two or more characters, so empty and one-character keys are left
     * out.
     */
    public static final String WHERE_PRODKEYLENGTH_GT_NULL = "length(productkey)>1";
	public boolean isDownloading;
	public static int DemoAtlasId = 62;
	public static String DemoAtlasKey = "0000-0000-0000-0000";
	public final static int AnzDemoAtlas = 1;
	    
    /**
     * Returns true for a key of 11 or more characters; the empty key from the name constructor
     * gives false.
     */
    public boolean IsMyAtlas() {
    	return (ProductKey.length()>10);
    }

    /**
     * Only a rental key with a known end date can expire. A ValidTo equal to now already counts as
     * expired, because after() is then false. The method also stores the current time in today.
     */
    public boolean isExpiredChartererAtlas() {
    	if (ValidityPeriod<=0) return false;		// es ist kein Mietschlüssel
    	if (ValidTo==null) return false;			// kein Gueltigkeitsdatum bekannt
    	today = new Date();
    	return ValidTo.after(today)==false;
    }

    public boolean IsChartererKey() {
    	return ValidityPeriod>0;
    }

    /**
     * The account check and the fixed keys come first, so they return true for any key type. The
     * two patterns after the rental check need atlas 7 or 8, and only they upper-case the key, so
     * the earlier comparisons are case-sensitive.
     */
    public boolean HasChartererRevierInfos() {
    	if (MyApplication.getProfileString("google_user_account","").equalsIgnoreCase("tester@mail.example") &&
    			(AtlasId==7 || AtlasId==8)) return true;
    	if (ProductKey.equals("8B1D-73B6-81E6-F45A")) return true;
    	if (ProductKey.equals("63F8-F2F2-A9B7-85D4")) return true;
    	if (ProductKey.equals("8A8B-0536-4701-3FCF")) return true;
    	// matches() must cover the whole key, and each '.' stands for exactly one character of any
    	// kind.
    	if (ProductKey.matches("571.-D792-4059-...6")) return true;
    	if (IsChartererKey()==false) return false;					// alle weiteren nur wenn es Chartererschlüssel
    	if (AtlasId==7 && ProductKey.toUpperCase().matches("07V.-....-.K..-....")) return true;
		if (AtlasId==8 && ProductKey.toUpperCase().matches("08V.-....-.K..-....")) return true;
    	return false;
    }
    
    /**
     * Asks the database on each call rather than reading the atlasInstalled column into a field.
     */
    public boolean isInstalled() {
    	return MyApplication.dbRevierInfo.isAtlasInstalled(AtlasId);		
    }
    
	/*
	 * Wert -1 - Ich habe keinen RevierService
	 *      -2 - Ich hatte einen RevierService, der ist seit mehr als drei Monaten abgelaufen.
	 *       0 - Mein RevierService ist abgelaufen (innerhalb der letzten drei Monate)
	 *       1 - Ich habe den Revier Service bis ... (in den nächsten 30 Tagen, kein Mietschlüssel)
	 *       2 - Ich habe einen aktiven RevierService
	 */
    public int getRevierServiceStatus() {
		// The checks run in order and the first match wins. ValidTo four months ago gives -2 and
		// two months ago gives 0. Ten days ahead gives 1 with a normal key, but a rental key falls
		// through to 2. Forty days ahead gives 2. A zero timestamp is treated like a missing date.
		Calendar cal = Calendar.getInstance();
		Date jetzt = new Date();
    	if (ValidTo==null || ValidTo.getTime()==0) return -1;
		cal.setTime(jetzt);
    	// Months are subtracted first and then one day, leaving month lengths to Calendar instead
    	// of a fixed day count.
    	cal.add(Calendar.MONTH, -3);
    	cal.add(Calendar.DAY_OF_MONTH, -1);	// wir nehmen einen Tag vorher
    	Date days90  = cal.getTime();  // also heute vor drei Monaten und einem Tag
    	if (ValidTo.before(days90)) return -2;
		// cal still holds the past boundary, so it is reset to now before the 30 days are added.
		cal.setTime(jetzt);
    	cal.add(Calendar.DAY_OF_MONTH, 30);
    	Date days30  = cal.getTime();  // also heute + 30 Tage
    	// A ValidTo exactly at now fails after() and ends as 0, not 1.
    	if (ValidTo.before(days30) && ValidTo.after(jetzt) && ValidityPeriod<=0) return 1;
    	if (ValidTo.after(jetzt)) return 2;
		return 0;
    }

    /**
     * Leaves the view untouched when it is null or the atlas is not installed. Both update checks
     * run before the switch, but only cases 1 and 2 use the result to pick an icon variant. The
     * values -1, -2 and 0 all show the expired icon and text.
     */
    public void setMenuTextViewForRevierServiceStatus(TextView textview) {
    	if (textview!=null && isInstalled()) {
    		boolean HasUpdate = isRevierInfoFotoAvailableForDownload() || 
    							isPatchAvailableForDownload(false,"");
    		switch (getRevierServiceStatus())
    		{
    		case 0:
    			textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_revierservice_abgelaufen, 0, 0, 0);
    			textview.setText(R.string.revierservice_abgelaufen_menu);
    			break;
    		case 1:
    			if (HasUpdate==false) textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_revierservice_30tage, 0, 0, 0);
    			else textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_revierservice_30tage_update, 0, 0, 0);
    			textview.setText(R.string.revierservice_aktiv_menu);
    			break;
    		case 2:
    			if (HasUpdate==false) textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_revierservice_aktiv, 0, 0, 0);
    			else textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_revierservice_aktiv_update, 0, 0, 0);
    			textview.setText(R.string.revierservice_aktiv_menu);
    			break;
    		default:
    			textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_revierservice_abgelaufen, 0, 0, 0);
    			textview.setText(R.string.revierservice_abgelaufen_menu);
    			break;
    		}
    	}
    }

    /*
     * zu downloadende Artikel vorhanden
     */
    public boolean isPatchAvailableForDownload(boolean IsNew, String kuerzel) {
    	// IsNew lets an atlas that is not installed still be checked; kuerzel goes unchanged to
    	// the count query.
    	if (isInstalled()==false && IsNew==false) return false;
    	return MyApplication.dbRevierInfo.getAnzAtlasPatchNotDownloaded(AtlasId,kuerzel) > 0;
    }
    
    public boolean isRevierInfoFotoAvailableForDownload() {
    	// Returns true when the two counts together are non-zero.
    	return MyApplication.dbRevierInfo.getAnzRevierHinweisWithFotoNotDownloaded(AtlasId) +
    		   MyApplication.dbRevierInfo.getAnzRevierMeldungWithFotoNotDownloaded(AtlasId) != 0;
    }
    
	/**
	 * Written only by isExpiredChartererAtlas, which sets it to the time of its call.
	 */
	Date today;
	/**
	 * ProductKey starts empty so the key checks compare strings instead of null, and GetNotify
	 * takes the default 1. ValidTo stays null, so getRevierServiceStatus gives -1 and
	 * isExpiredChartererAtlas gives false.
	 */
	public AtlasTbl(int atlasid, int catid, String name) {
		AtlasId = atlasid;
		CategoryId = catid;
	    Version = 0;	
	    Deleted = 0;
	    Name = getAtlasName(atlasid,name);
		GetNotify = defaultNotify;
		ProductKey = "";
	}
	
	// Hilfsfunktion fuer die Anzeigenamen einzelner Atlanten
	String getAtlasName(int atlasid, String name) {
		// Fixed names exist for ids 7, 8, 9 and 11. Otherwise every '|' becomes a line break, so
		// 'A|B|C' gives three lines. Without a '|', only the first '- ' is replaced, so 'Atlas 5 -
		// Rhein' becomes 'Atlas 5 ' and 'Rhein' on two lines.
		if (atlasid==7) return "BINNENKARTEN ATLAS 2\nMecklenburgische Seenplatte";
		if (atlasid==8) return "BINNENKARTEN ATLAS 3\nBerlin und Brandenburg";
		if (atlasid==11) return "BINNENKARTEN ATLAS 6\nMittellandkanal";
		if (atlasid==9) return "BINNENKARTEN ATLAS 4\nElbe - Hamburg";
		if (name.contains("|"))	{
			return name.replace("|", "\n");
		}
		else return name.replaceFirst("- ", "\n");
	}
	
    /**
     * Reads every field by column name, so the cursor must include these columns but may order
     * them freely. Name passes through getAtlasName, the two dates go through
     * Utility.Timestamp2Date, and isDownloading is not loaded.
     */
    public AtlasTbl(Cursor c) {
    	this.AtlasId = c.getInt(c.getColumnIndex("atlasid"));
        this.CategoryId = c.getInt(c.getColumnIndex("category_id"));
    	this.Version = c.getLong(c.getColumnIndex("version"));
        this.Deleted = c.getInt(c.getColumnIndex("deleted"));
        this.Name=getAtlasName(AtlasId,c.getString(c.getColumnIndex("name")));
    	this.Description = c.getString(c.getColumnIndex("description"));
    	this.ProductKey = c.getString(c.getColumnIndex("productkey"));
    	this.ShopUrl = c.getString(c.getColumnIndex("shopurl"));
    	this.MaxZoomLevel = c.getInt(c.getColumnIndex("maxzoomlevel"));
    	this.MinZoomLevel = c.getInt(c.getColumnIndex("minzoomlevel"));
		this.GetNotify = c.getInt(c.getColumnIndex("getnotify"));		
		this.LaufNummer = c.getInt(c.getColumnIndex("laufnummer"));		
        this.FileName = c.getString(c.getColumnIndex("filename"));
        this.FileUid = c.getInt(c.getColumnIndex("atlasversion"));
        this.FileSize = c.getInt(c.getColumnIndex("filesize"));
     	this.ValidFrom = Utility.Timestamp2Date(c.getLong(c.getColumnIndex("valid_from")));
       	this.ValidTo = Utility.Timestamp2Date(c.getLong(c.getColumnIndex("valid_to")));
    	// Read with getLong because the column holds milliseconds from the JSON import.
    	this.FileCreation = c.getLong(c.getColumnIndex("fileversion"));
    	this.ExtendServiceUrl = c.getString(c.getColumnIndex("extendserviceurl"));
    	this.ValidityPeriod = c.getInt(c.getColumnIndex("validityperiod"));
    }

    /**
     * Name is written in its line-broken display form. Description, deleted and atlasInstalled are
     * not put, and each date is put only when set, so a null date leaves that column out.
     */
    public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("atlasid", AtlasId);
		values.put("category_id", CategoryId);
		values.put("version", Version);
		values.put("productkey", ProductKey);
		values.put("name", Name);
		values.put("shopurl", ShopUrl);
		values.put("extendserviceurl", ExtendServiceUrl);
		values.put("validityperiod", ValidityPeriod);
		values.put("maxzoomlevel", MaxZoomLevel);
		values.put("minzoomlevel", MinZoomLevel);
		values.put("getnotify", GetNotify);
		values.put("laufnummer", LaufNummer);
		values.put("atlasversion", FileUid);
		values.put("filename", FileName);
		values.put("filesize", FileSize);
		if (ValidFrom!=null) values.put("valid_from", ValidFrom.getTime());
		if (ValidTo!=null) values.put("valid_to", ValidTo.getTime());
		values.put("fileversion", FileCreation);
		return values;
    }

    /**
     * A row flagged deleted=1 yields null, so callers must check before writing; any other flag
     * value is stored. Notify is forced to the default and atlasInstalled to 0 for each imported
     * row.
     */
    public static ContentValues getContentValues(JSONObject row) {
		ContentValues values = new ContentValues();
		int deleted = JSonHelper.getJasonInt(row,"deleted");
		if (deleted==1) return null;
		values.put("deleted", deleted);
        values.put("atlasid", JSonHelper.getJasonInt(row,"atlasid"));
        values.put("category_id", JSonHelper.getJasonInt(row,"category_id"));
        values.put("version", JSonHelper.getJasonLong(row,"version"));
        values.put("name", JSonHelper.getJasonString(row,"name"));
        values.put("description", JSonHelper.getJasonString(row,"description"));
        values.put("productkey", JSonHelper.getJasonString(row,"productkey"));
        values.put("shopurl", JSonHelper.getJasonString(row,"shopurl"));
        values.put("extendserviceurl", JSonHelper.getJasonString(row,"extendserviceurl"));
        values.put("minzoomlevel", JSonHelper.getJasonInt(row,"minzoomlevel"));
        values.put("laufnummer", JSonHelper.getJasonInt(row,"laufnummer"));
        values.put("maxzoomlevel", JSonHelper.getJasonInt(row,"maxzoomlevel"));
		values.put("getnotify", defaultNotify);
		values.put("atlasInstalled",0);
        values.put("filename", JSonHelper.getJasonString(row,"filename"));
        values.put("filesize", JSonHelper.getJasonInt(row,"filesize"));
        values.put("atlasversion", JSonHelper.getJasonInt(row,"atlasversion"));
        // The 1000L factor makes the product a long, so a large seconds value does not overflow
        // int; for example, 86400 s becomes 86400000 ms.
        values.put("fileversion", JSonHelper.getJasonInt(row,"fileversion")*1000L);	// aus Sekunden in Millisekunden
     	values.put("valid_from", JSonHelper.getJasonLong(row,"valid_from")*1000L);
     	values.put("valid_to", JSonHelper.getJasonLong(row,"valid_to")*1000L);
     	values.put("validityperiod", JSonHelper.getJasonInt(row,"validityperiod"));		// Mieterschlüssel
		return values;		
	}

    /**
     * Changes and returns the same ContentValues. Creation is copied without scaling, and a null
     * patch date keeps the value already in values.
     */
    public static ContentValues updateContentValuesForAtlasFile(ContentValues values,AtlasPatchTbl atlaspatch) {
		values.put("filename", atlaspatch.FileName);
		values.put("filesize", atlaspatch.FileSize);
		values.put("atlasversion", atlaspatch.Uid);
		values.put("fileversion", atlaspatch.Creation);
		if (atlaspatch.ValidFrom != null) values.put("valid_from",atlaspatch.ValidFrom.getTime());
		if (atlaspatch.ValidTo != null) values.put("valid_to",atlaspatch.ValidTo.getTime());
    	return values;
    }

    /**
     * Builds a German message from Name and ValidTo, formatted by stringhelper.
     */
    public String getAtlasAbgelaufenString() {
    	return "Der RevierService für " + Name + " ist seit dem " + stringhelper.Date2Txt(ValidTo) + " abgelaufen.";
    }
    
}
