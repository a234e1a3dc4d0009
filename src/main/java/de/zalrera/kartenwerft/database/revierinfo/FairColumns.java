/*
 * Column names of the Fairs table, also used as the JSON keys read from server items.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface FairColumns
{
	public static final String KEY_NAME = "Name";
	public static final String KEY_STATE = "State";
	public static final String KEY_DATE = "Date";
	public static final String KEY_DATETO = "DateTo";
	public static final String KEY_LOCATION = "Location";
	/**
	 * KEY_DESCRIPTION and KEY_DESCRIPTION_DE hold the same string, so both refer to one column.
	 */
	public static final String KEY_DESCRIPTION = "Description";
	public static final String KEY_DESCRIPTION_DE = "Description";
	/**
	 * The localized descriptions use the suffixes en, sv, nb, pl, fr and da; the SE key maps to
	 * "sv" and the NO key maps to "nb".
	 */
	public static final String KEY_DESCRIPTION_EN = "Description_en";
	public static final String KEY_DESCRIPTION_SE = "Description_sv";
	public static final String KEY_DESCRIPTION_NO = "Description_nb";
	public static final String KEY_DESCRIPTION_PL = "Description_pl";
	public static final String KEY_DESCRIPTION_FR = "Description_fr";
	public static final String KEY_DESCRIPTION_DA = "Description_da";
	/**
	 * OpeningHours and TicketPrices are TEXT columns, read and written only in the extended form.
	 */
	public static final String KEY_OPENINGHOURS = "OpeningHours";
	public static final String KEY_TICKETPRICES = "TicketPrices";
	public static final String KEY_REMOVEAFTER = "RemoveAfter";
	public static final String KEY_LATESTNEWS = "LatestNews";
	public static final String KEY_WANTBANNER = "WantBanner";
	public static final String KEY_WANTLOGO = "WantLogo";
	public static final String KEY_URL = "Url";
	public static final String KEY_EMAIL = "EMail";
	public static final String KEY_ADDRESS = "Address";	// Die Adresse in einer Textzeile
	public static final String KEY_LATITUDE = "Latitude";	// die Geokoordinaten
	public static final String KEY_LONGITUDE = "Longitude";
	/**
	 * ExFrom and ExTo are INTEGER columns holding millisecond dates, like Date and DateTo.
	 */
	public static final String KEY_EXFROM = "ExFrom";
	public static final String KEY_EXTO = "ExTo";
	/**
	 * The Has* flags, along with WantBanner and WantLogo, are INTEGER columns copied as ints from
	 * JSON and from the cursor.
	 */
	public static final String KEY_HASEVENTS = "HasEvents";
	public static final String KEY_HASNEWS = "HasNews";
	public static final String KEY_HASEXHIBITORS = "HasExhibitors";
	public static final String KEY_HASBOOKMARKS = "HasBookmarks";
	public static final String KEY_HASIMPRESSIONS = "HasImpressions";
	public static final String KEY_HASSOUND = "HasSound";
}
