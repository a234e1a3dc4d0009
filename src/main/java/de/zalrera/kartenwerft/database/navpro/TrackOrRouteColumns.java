/*
 * Collects string keys for tracks and routes, grouped into owner and naming data, drawing style,
 * identity and visibility, lifecycle flags, bounding box and summary statistics. The interface
 * only declares constants, so classes use them either by implementing it or by naming it directly.
 */
package de.zalrera.kartenwerft.database.navpro;

public interface TrackOrRouteColumns
{
	public static final String KEY_USERID = "UserId";
	public static final String KEY_NAME = "Name";
	public static final String KEY_DESCRIPTION = "Description";
	
	public static final String KEY_RGB = "Rgb";
	public static final String KEY_SYMBOL = "Symbol";
	public static final String KEY_LINETYPE = "LineType";
	
	public static final String KEY_GUID = "Guid";
	public static final String KEY_VERSION = "Version";
	public static final String KEY_VISIBLE = "Visible";
	public static final String KEY_VISIBLEMINZOOMLEVEL = "VisibleMinZoomLevel";
	
	public static final String KEY_CREATED = "Created";
	public static final String KEY_CHANGED = "Changed";
	public static final String KEY_DELETED = "Deleted";
	public static final String KEY_CREATORDEVICE = "CreatorDevice";
	public static final String KEY_POSPOINTTYPEID = "PosPointTypeId";
	public static final String KEY_ISACTIVE = "IsActive";
	
	/**
	 * The bounding-box and statistics keys are lowercase, while the earlier keys are capitalized,
	 * so wherever names are compared case-sensitively, this exact spelling must be used.
	 */
	public static final String KEY_NORTH = "north";
	public static final String KEY_SOUTH = "south";
	public static final String KEY_EAST = "east";
	public static final String KEY_WEST = "west";

	public static final String KEY_NUMBEROFPOSPOINTS = "numberofpospoints";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_MAXSPEED = "maxspeed";
	public static final String KEY_AVERAGESPEED = "averagespeed";
	public static final String KEY_STARTDATETIME = "startdatetime";
	public static final String KEY_ENDDATETIME = "enddatetime";
}
