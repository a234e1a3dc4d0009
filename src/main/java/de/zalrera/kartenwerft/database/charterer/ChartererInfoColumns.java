/*
 * Names the charterer info table's columns, which are also the JSON keys its text values are read
 * from.
 */
package de.zalrera.kartenwerft.database.charterer;

public interface ChartererInfoColumns {

	public static final String	KEY_ID			= "account";
	public static final String	KEY_IDATLAS		= "atlas_id";
	public static final String	KEY_NAME			= "name";
	public static final String	KEY_DESCRIPTION	= "description";
	public static final String	KEY_HASH			= "hash";

}
