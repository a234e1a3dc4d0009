/*
 * Names the fields of a position point record as string constants, for implementing classes to use
 * as column names or keys. Most constants spell their stored name, but two differ, so code must
 * refer to the constants rather than retype the strings.
 */
package de.zalrera.kartenwerft.database.navpro;

public interface PosPointColumns
{
	public static final String KEY_USERID = "UserId";
	public static final String KEY_GUID = "Guid";
	public static final String KEY_TRACKORROUTEGUID = "TrackOrRouteGuid";
	public static final String KEY_VERSION = "Version";
	public static final String KEY_CHANGED = "Changed";
	public static final String KEY_NAME = "Name";
	public static final String KEY_DESCRIPTION = "Description";
	public static final String KEY_DEPTH = "Depth";
	public static final String KEY_CREATED = "Created";
	public static final String KEY_VISIBLE = "Visible";
	/**
	 * The stored name is ShowTrackPointTitle even though the constant is KEY_SHOWTITLE.
	 */
	public static final String KEY_SHOWTITLE = "ShowTrackPointTitle";
	public static final String KEY_VISIBLEMINZOOMLEVEL = "VisibleMinZoomLevel";
	public static final String KEY_ISLOGBOOK = "IsLogBook";
	public static final String KEY_LAT = "Latitude";
	public static final String KEY_LON = "Longitude";
	public static final String KEY_POSPOINTTYPEID = "PosPointTypeId";
	public static final String KEY_SYMBOL = "Symbol";
	public static final String KEY_DELETED = "Deleted";
	public static final String KEY_ALARMTYPE = "AlarmType";
	public static final String KEY_ALARMRADIUS = "AlarmRadius";

	/**
	 * The stored name is WayPointOrder even though the constant is KEY_ORDER.
	 */
	public static final String KEY_ORDER = "WayPointOrder";

	public static final String KEY_SOG = "Sog";// SpeedOverGround
	public static final String KEY_COG = "Cog";// CourseOverGround
	public static final String KEY_BEARING = "Bearing";
	public static final String KEY_ETA = "ETA";
	public static final String KEY_DISTANCE = "Distance";
}
