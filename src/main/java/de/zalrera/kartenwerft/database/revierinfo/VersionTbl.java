/*
 * Schema constants for the LoadVersion table, which stores text key/value pairs under an integer
 * IdFair id; the fields mirror one row, but no code here fills them.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public class VersionTbl implements VersionColumns {
	public final static String[] ALL_COLUMNS = new String[] { 
			KEY_ID, 
			KEY_KEY, 
			KEY_VALUE };
	
	public static final String TABLENAME = "LoadVersion";
	public static final int TableVersion = 1;
    /**
     * Arguments go in order: id, then key.
     */
    public static final String WHERE_IDATLAS_AND_KEY_EQUALS = KEY_ID + "=? and " + KEY_KEY + "=?";
    public static final String WHERE_KEY_EQUALS = KEY_KEY + "=?";
	
	public static final String SQL_CREATE = "CREATE TABLE " + 
			TABLENAME + " (" + 
				KEY_ID + " INTEGER," + 
				KEY_KEY + " TEXT," + 
				KEY_VALUE + " TEXT);";
	
	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;
	
	// Members
	public String id;
	public String key;
	public String value;
}
