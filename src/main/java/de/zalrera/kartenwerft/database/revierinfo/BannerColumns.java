/*
 * Column names shared by the Banner table's schema, queries and ContentValues.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface BannerColumns {
	String KEY_ID = "Id";
	String KEY_IDFAIR = "IdFair";
	String KEY_IMG = "Img";
	String KEY_URL = "Url";
	String KEY_HASH = "Hash";
}
