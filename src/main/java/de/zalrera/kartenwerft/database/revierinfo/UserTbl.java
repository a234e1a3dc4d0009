/*
 * Holds the local user record: five columns stored in the User table, plus personal profile fields
 * that are never stored there. The database fields travel through the Cursor constructor and
 * getContentValues. The profile fields come from app profile strings, through getUserFromProfile
 * or the Cursor constructor, or from a server JSON object in getUserProfileFromJson. isRegistered
 * decides registration from the stored mail and code.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.utils.JSonHelper;

import org.json.JSONObject;

public class UserTbl implements UserColumns {

	public final static String[] ALL_COLUMNS = new String[] { KEY_GOOGLEMAIL, KEY_APPISREGISTERED, KEY_APPSHOPURL, KEY_REGUSERCODE, KEY_NUMREGDEVICES };
		
	public static final String TABLENAME = "User";
	public static final int TableVersion = 1;
    /**
     * Rows are matched by mail address; the table has no primary key column.
     */
    public static final String WHERE_GOOGLEMAIL_EQUALS = KEY_GOOGLEMAIL + "=? ";
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(" + KEY_GOOGLEMAIL + ") VALUES (?)";

	public static final String SQL_CREATE = "CREATE TABLE " + 
		TABLENAME + " (" +
			KEY_GOOGLEMAIL + " TEXT," + 
			KEY_APPSHOPURL + " TEXT," + 
			KEY_APPISREGISTERED + " INTEGER," + 
			KEY_REGUSERCODE + " INTEGER," + 
			KEY_NUMREGDEVICES + " INTEGER);"; 
	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;
	
	// Members
	public String googleMail;
	public int appIsRegistered;
	public String appShopUrl;
	public int numRegDevices;
	public int regUserCode;

	public String Vorname;
    public String Nachname;
    public String Schiffsname;
    public String Schiffstyp;
    public String Heimathafen;
    public String Tel;
    public String Mobil;
    public String Strasse;
    public String Plz;
    public String Ort;
    public String Land;

    // für das Erzeugen eines neuen UserObjekts
	public UserTbl(String gMail,  boolean loadProfile)
	{
		// Only the mail and the registration fields get values here; regUserCode and numRegDevices
		// stay 0, so isRegistered() is false for a fresh object.
		googleMail = gMail;
		appIsRegistered = 0;
		appShopUrl = "";
		if(loadProfile) {
			getUserFromProfile();
		} else {
			// Without the profile, only the two name fields become empty strings; the other
			// profile fields stay null.
			Nachname = "";
			Vorname = "";
		}
	}

	/**
	 * Reads eleven profile strings, each with "" as the default argument; the Cursor constructor
	 * repeats the same reads.
	 */
	void getUserFromProfile() {
		Vorname = MyApplication.getProfileString("kartenwerft_user_firstname", "");
		Nachname = MyApplication.getProfileString("kartenwerft_user_name", "");
		Schiffsname = MyApplication.getProfileString("kartenwerft_user_schiffsname", "");
		Schiffstyp = MyApplication.getProfileString("kartenwerft_user_schiffstyp", "");
		Heimathafen = MyApplication.getProfileString("kartenwerft_user_heimathafen", "");
		Tel = MyApplication.getProfileString("kartenwerft_user_telefon", "");
		Mobil = MyApplication.getProfileString("kartenwerft_user_mobil", "");
		Strasse = MyApplication.getProfileString("kartenwerft_user_strasse", "");
		Plz = MyApplication.getProfileString("kartenwerft_user_plz", "");
		Ort = MyApplication.getProfileString("kartenwerft_user_ort", "");
		Land = MyApplication.getProfileString("kartenwerft_user_land", "");
	}

    public static UserTbl getUserProfileFromJson(JSONObject row_user) {
		// The user is tied to the mail in the google_user_account profile entry; when it is empty,
		// null is returned whatever the JSON holds.
		String gMail = MyApplication.getProfileString("google_user_account", "");
        if(TextUtils.isEmpty(gMail)) {
            return (null);
        }

        // Passing false skips the profile read, since every profile field is overwritten from JSON
        // below; the database fields keep the constructor values.
        UserTbl user = new UserTbl(gMail, false);
        user.Vorname = JSonHelper.getJasonString(row_user, "vorname");
        user.Nachname = JSonHelper.getJasonString(row_user, "nachname");
        user.Schiffsname = JSonHelper.getJasonString(row_user, "schiffsname");
        user.Schiffstyp = JSonHelper.getJasonString(row_user, "schiffstyp");
        user.Heimathafen = JSonHelper.getJasonString(row_user, "heimathafen");
        user.Tel = JSonHelper.getJasonString(row_user, "telefon");
        user.Mobil = JSonHelper.getJasonString(row_user, "mobil");
        user.Strasse = JSonHelper.getJasonString(row_user, "strasse");
        user.Plz = JSonHelper.getJasonString(row_user, "plz");
        user.Ort = JSonHelper.getJasonString(row_user, "ort");
        user.Land = JSonHelper.getJasonString(row_user, "land");
        return (user);
    }

    public boolean isRegistered() {
        // An empty mail means not registered, whatever the code.
        if(googleMail.length()==0) {
            return false;
        }
        // Only codes 10 and 13 count: 13 gives true, 12 gives false.
        return (regUserCode == 10 || regUserCode == 13);
    }

	public UserTbl(Cursor cursor)
	{
		// Database columns come from the cursor, but the profile fields below come from app
		// profile strings, not from the row.
		googleMail = cursor.getString(cursor.getColumnIndex(KEY_GOOGLEMAIL));
		appIsRegistered = cursor.getInt(cursor.getColumnIndex(KEY_APPISREGISTERED));
        numRegDevices = cursor.getInt(cursor.getColumnIndex(KEY_NUMREGDEVICES));
        appShopUrl = cursor.getString(cursor.getColumnIndex(KEY_APPSHOPURL));
        regUserCode = cursor.getInt(cursor.getColumnIndex(KEY_REGUSERCODE));

		Vorname = MyApplication.getProfileString("kartenwerft_user_firstname", "");
		Nachname = MyApplication.getProfileString("kartenwerft_user_name", "");
		Schiffsname = MyApplication.getProfileString("kartenwerft_user_schiffsname", "");
		Schiffstyp = MyApplication.getProfileString("kartenwerft_user_schiffstyp", "");
		Heimathafen = MyApplication.getProfileString("kartenwerft_user_heimathafen", "");
		Tel = MyApplication.getProfileString("kartenwerft_user_telefon", "");
		Mobil = MyApplication.getProfileString("kartenwerft_user_mobil", "");
		Strasse = MyApplication.getProfileString("kartenwerft_user_strasse", "");
		Plz = MyApplication.getProfileString("kartenwerft_user_plz", "");
		Ort = MyApplication.getProfileString("kartenwerft_user_ort", "");
		Land = MyApplication.getProfileString("kartenwerft_user_land", "");
	}
		
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// Only the five table columns are written; profile fields are not persisted by this
		// method.
		values.put(KEY_GOOGLEMAIL, googleMail);
		values.put(KEY_APPISREGISTERED, appIsRegistered);
		values.put(KEY_APPSHOPURL, appShopUrl);
		values.put(KEY_REGUSERCODE, regUserCode);
		values.put(KEY_NUMREGDEVICES, numRegDevices);
		return values;
	}
}
