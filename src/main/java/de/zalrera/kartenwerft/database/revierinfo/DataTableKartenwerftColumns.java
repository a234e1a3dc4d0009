/*
 * Lowercase id, version and deleted column names that BaseDataTableKartenwerft implements.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface DataTableKartenwerftColumns
{
	public static final String KEY_ID = "id";
	public static final String KEY_VERSION = "version";
	public static final String KEY_DELETED = "deleted";
}
