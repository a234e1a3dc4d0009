/*
 * Column names for atlas records, one constant per column. Some names differ from their values:
 * KEY_FILE_VERSION is atlasversion and KEY_FILECREATION is fileversion, so code must use the
 * constants rather than guess the string.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface AtlasColumns {

    String KEY_DESCRIPTION = "description";
    String KEY_CATEGORYID = "category_id";
    String KEY_ATLASID = "atlasid";
    String KEY_VERSION = "version";
    String KEY_FILE_VERSION = "atlasversion";
    String KEY_VALIDFROM = "valid_from";
    String KEY_VALIDTO = "valid_to";
    String KEY_VALIDITYPERIOD = "validityperiod";
    String KEY_MINZOOMLEVEL = "minzoomlevel";
    String KEY_MAXZOOMLEVEL = "maxzoomlevel";
    String KEY_GETNOTIFY = "getnotify";
    String KEY_FILESIZE = "filesize";
    String KEY_NAME = "name";
    String KEY_FILENAME = "filename";
    String KEY_LAUFNUMMER = "laufnummer";
    String KEY_ATLASINSTALLED = "atlasInstalled";
    String KEY_FILECREATION = "fileversion";
    String KEY_DELETED = "deleted";
    String KEY_PRODUCTKEY = "productkey";
    String KEY_SHOPURL = "shopurl";
    String KEY_EXTENDSERVICEURL = "extendserviceurl";
}
