/*
 * Names of columns and keys for user data. The first group names the columns of the User table in
 * UserTbl; the later groups name keys that UserTbl never stores in that table.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public // DB Column
interface UserColumns {

	// UserTable
	static final String KEY_GOOGLEMAIL              = "Googlemail";
	static final String KEY_REGUSERCODE             = "RegUserCode";
	static final String KEY_APPISREGISTERED         = "AppIsRegistered";
	static final String KEY_APPSHOPURL              = "ShopUrl";
	static final String KEY_NUMREGDEVICES           = "NumRegDevices";

	// kommt vom Portal, nicht in der lokalen DB
	static final String KEY_NAME                    = "Name";
	static final String KEY_PWD                     = "Password";
	static final String KEY_FIRSTNAME    	        = "Firstname";

	// nicht in der DB
	static final String KEY_VORNAME 	            = "vorname";
	static final String KEY_NACHNAME 	            = "nachname";
	static final String KEY_SCHIFFSNAME 	        = "schiffsname";
	static final String KEY_SCHIFFSTYP 	            = "schiffstyp";
	static final String KEY_HEIMATHAFEN             = "heimathafen";
	static final String KEY_TEL 	                = "telefon";
	static final String KEY_MOBIL                   = "mobil";
	static final String KEY_STRASSE                 = "strasse";
	static final String KEY_PLZ 	                = "plz";
	static final String KEY_ORT 	                = "ort";
	static final String KEY_LAND                    = "land";
}
