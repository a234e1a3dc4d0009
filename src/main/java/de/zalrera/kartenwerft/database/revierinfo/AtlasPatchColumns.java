/*
 * Names shared by atlas and patch records, used as SQLite columns and, in AtlasPatchTbl, as JSON
 * keys from the server. Values differ from names: KEY_VERSION is tstamp and KEY_DESCRIPTION is
 * info.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface AtlasPatchColumns {
    String KEY_UID = "uid";
    String KEY_DESCRIPTION = "info";
    String KEY_ATLASID = "atlasId";
    String KEY_VERSION = "tstamp";
    String KEY_VALIDFROM ="valid_from";
    String KEY_VALIDTO ="valid_to";
    String KEY_MINZOOMLEVEL ="minzoomlevel";
    String KEY_MAXZOOMLEVEL ="maxzoomlevel";
    String KEY_GETNOTIFY ="getnotify";
    String KEY_FILESIZE = "Size";
    String KEY_FILENAME = "Name";
    String KEY_CODE = "code";
    String KEY_CREATION = "Creation";
    String KEY_PATCHINSTALLED = "patchInstalled";
    String KEY_TYPE = "Type";
}
