/*
 * Lists the column and key names for Reviermeldung records as string constants for implementing
 * classes to share. Some differ from the names RevierHinweisTbl uses for similar data: longitude
 * is "long" here but "lon" there, so the two sets cannot be swapped.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface RevierMeldungColumns {
	String KEY_ID = "uid";
	String KEY_VERSION = "version";
    String KEY_TITLE = "title";
    String KEY_ABSTRACT = "short";
    String KEY_LATITUDE = "lat";
    String KEY_LONGITUDE = "long";
    String KEY_CREATIONDATE = "crdate";
    String KEY_ARCHIVDATE = "adate";
    String KEY_IDREVIERABSCHNITT = "revierabschnitt_id";
    String KEY_IDATLASCATEGORY = "atlascategory_id";
	String KEY_IMAGEFILENAME = "image";
	String KEY_IMAGEFILENAME_DOWNLOADED = "image_downloaded";
    String KEY_IMAGESIZE = "imagesize";
    String KEY_LINK = "link";
    String KEY_LINKDESCRIPTION = "link_description";
    String KEY_BODY = "bodytext";
    String KEY_DELETED = "deleted";
    String KEY_HASBEENREAD = "hasbeenread";
    String KEY_CORRECTED = "corrected";
}
