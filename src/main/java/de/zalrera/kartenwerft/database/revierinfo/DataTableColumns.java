/*
 * Column names spelled "Id", "V" and "Deleted", with capital letters.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface DataTableColumns
{
	public static final String KEY_ID = "Id";
	public static final String KEY_VERSION = "V";
	public static final String KEY_DELETED = "Deleted";
}
