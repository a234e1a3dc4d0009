/*
 * Names the position point table's columns. The latitude and longitude names are also the JSON
 * keys that a point's coordinates are read from.
 */
package de.zalrera.kartenwerft.database.charterer;

public interface ChartererPosPointsColumns {

	public static final String	KEY_ID		= "id";
	public static final String	KEY_IDROUTE	= "route_id";
	public static final String	KEY_IDATLAS		= "account";

	public static final String	KEY_ORDER		= "posorder";

	public static final String	KEY_LATITUDE	= "y";
	public static final String	KEY_LONGITUDE	= "x";

}
