/*
 * Names the columns of ChartererRevierHinweisTbl. Title, description and coordinates are also the
 * JSON keys an entry is read from. Each of the icon and the image has two columns: one for its
 * download path and one for its local file name.
 */
package de.zalrera.kartenwerft.database.charterer;

public interface ChartererRevierHinweisColumns {

	public static final String	KEY_ID							= "id";
	public static final String	KEY_IDATLAS					= "atlas_id";
	public static final String	KEY_IDCHARTERER				= "account";
	public static final String	KEY_TYPE							= "type";
	public static final String	KEY_TITLE						= "name";
	public static final String	KEY_DESCRIPTION			= "description";
	public static final String	KEY_LATITUDE					= "y";
	public static final String	KEY_LONGITUDE					= "x";
	public static final String	KEY_IMAGEFILENAME			= "image";
	public static final String	KEY_IMAGEDOWNLOADPATH	= "images";
	public static final String	KEY_ICONFILENAME			= "iconfile";
	public static final String	KEY_ICONDOWNLOADPATH		= "href";
}
