/*
 * Column names of the RevierAbschnitt table, which RevierAbschnittTbl also reads as JSON keys.
 * KEY_ID holds the category id and is distinct from the table's _ID primary key.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface RevierAbschnittColumns
{
    public static final String KEY_GETNOTIFY = "getnotify";
    public static final String KEY_ID = "category_id";
    public static final String KEY_LAUFNUMMER = "laufnummer";
    public static final String KEY_NAME = "name";
    public static final String KEY_IDATLASCATEGORY = "idAtlas";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_VERSION = "version";

}
