/*
 * Column names for the LoadVersion table defined in VersionTbl.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface VersionColumns {
	// Column keys
    static final String KEY_ID              = "IdFair";
	static final String KEY_KEY             = "Key";
	static final String KEY_VALUE           = "Value";
}
