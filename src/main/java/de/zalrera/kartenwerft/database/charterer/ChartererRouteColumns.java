/*
 * Names the charterer route table's columns. Title and description are also JSON keys of a route,
 * and color and width are keys inside its style object.
 */
package de.zalrera.kartenwerft.database.charterer;

public interface ChartererRouteColumns {

	public static final String	KEY_ID							= "id";
	public static final String	KEY_IDATLAS					= "atlas_id";
	public static final String	KEY_IDCHARTERER				= "account";
	public static final String	KEY_TYPE							= "type";
	public static final String	KEY_TITLE						= "name";
	public static final String	KEY_DESCRIPTION			= "description";

	public static final String	KEY_COLOR						= "color";
	public static final String	KEY_WIDTH						= "width";

}
