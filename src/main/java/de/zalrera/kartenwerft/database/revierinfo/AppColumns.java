/*
 * Column names for the app table, shared by AppTbl through its implements clause, so the same
 * constants name columns in SQL_CREATE, ALL_COLUMNS, cursor reads and ContentValues keys. Each
 * value is the literal SQLite column name, so a changed value no longer matches a table already
 * created with the old name.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface AppColumns {
    String KEY_IDAPP = "IdApp";
    String KEY_NAME = "Name";
    String KEY_DESCRIPTION = "Description";
    String KEY_DESCRIPTION_DE = "Description_de";
    String KEY_DESCRIPTION_EN = "Description_en";
    String KEY_DESCRIPTION_DA = "Description_da";
    /**
     * The column suffix differs from the constant's suffix: KEY_DESCRIPTION_NO names
     * Description_nb and KEY_DESCRIPTION_SE names Description_sv.
     */
    String KEY_DESCRIPTION_NO = "Description_nb";
    String KEY_DESCRIPTION_SE = "Description_sv";
    String KEY_DESCRIPTION_PL = "Description_pl";
    String KEY_DESCRIPTION_FR = "Description_fr";
    String KEY_FON = "Fon";
    String KEY_FAX = "Fax";
    String KEY_EMAIL = "EMail";
    String KEY_URL = "Url";
    String KEY_ADDRESS = "Address";
    String KEY_URLIMPRINT = "UrlImprint";
    String KEY_IMPRINT = "Imprint";
    String KEY_LATITUDE = "Latitude";
    String KEY_LONGITUDE = "Longitude";
    String KEY_VERSION = "V";
    String KEY_DELETED = "Deleted";
    String KEY_VERSIONANDROID = "VersionAndroid";
    String KEY_VIDEOURL = "VideoUrl";
    String KEY_VIDEOTITLE = "VideoTitle";
    String KEY_DIALOGIMPRINTURL = "DialogImprintUrl";
    String KEY_HASCLUBWEBSITE = "hasClubWebSite";
    String KEY_HASFAIR = "hasFair";
    String KEY_HASBOARD = "hasBoard";
    String KEY_HASHOWTOBEHAVE = "hasHowToBehave";
    String KEY_HASSCORES= "hasScores";
    String KEY_HASSTATUTE = "hasStatute";
    String KEY_CONSTITUTION = "Constitution";
    String KEY_POLICY= "Policy";
    String KEY_PRINCIPLE = "Principle";
    String KEY_MEMBERS = "Members";
}
