package de.zalrera.kartenwerft;

import de.zalrera.kartenwerft.database.revierinfo.VersionTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;

/**
 * Image database of the region notes and reports (ImageTbl with the picture BLOBs), opened
 * through net.sqlcipher like the RevierInfo database.
 */
public class RevierInfoImageDatabase extends RevierInfoDatabase {

	static final String DATABASE_NAME = "revierinfo_img.db";

	public RevierInfoImageDatabase() {
		// VersionTbl is listed because isNew checks for its table. Without it, every open would
		// run ImageTbl.SQL_CREATE again.
		super(DATABASE_NAME, new String[] { ImageTbl.SQL_CREATE, VersionTbl.SQL_CREATE });
	}
}
