/*
 * Column names for the Map table, which MapTbl uses in its schema, queries and JSON reads.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface MapColumns
{
	// Spaltennamen in der Tabelle
	public static final String KEY_ID = "category_id";
	public static final String KEY_IDATLASCATEGORY = "idAtlasCategory";
	public static final String KEY_IDREVIERABSCHNITT = "idRevierAbschnitt";
	public static final String KEY_NAME = "Name";
	public static final String KEY_MINZOOMLEVEL = "minzoomlevel";
	public static final String KEY_MAXZOOMLEVEL = "maxzoomlevel";
	public static final String KEY_MAPVERSION = "mapversion";
	public static final String KEY_LAUFNUMMER = "laufnummer";
	public static final String KEY_VERSION = "version";
	public static final String KEY_DELETED = "deleted";
}
