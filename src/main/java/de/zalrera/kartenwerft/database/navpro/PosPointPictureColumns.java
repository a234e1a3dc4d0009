/*
 * Names the columns of the PosPointPicture table. PosPointPictureTbl implements this interface and
 * uses these same strings as SQLite column names, ContentValues keys and JSON keys.
 */
package de.zalrera.kartenwerft.database.navpro;

public interface PosPointPictureColumns
{
	public static final String KEY_GUID = "Guid";
	public static final String KEY_VERSION = "Version";
	public static final String KEY_POSPOINTGUID = "PosPointGuid";
	public static final String KEY_DELETED = "Deleted";
	public static final String KEY_NAME = "Name";
	public static final String KEY_DESCRIPTION = "Description";
	public static final String KEY_CREATED = "Created";
	public static final String KEY_VISIBLE = "Visible";
	public static final String KEY_FILESIZE = "FileSize";
	public static final String KEY_ORIENTATION = "Orientation";
}
