/*
 * Key names for RevierHinweis records: identifiers, position, type, contact numbers, harbour
 * facilities, flow and tide data, restrictions with optional text partners, water location, image
 * names, and the version and deleted fields. Interface fields are implicitly public, static and
 * final, so mixing "public static final" with "public final static" makes no difference.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface RevierHinweisColumns
{
    /**
     * KEY_ID here is "uid", while RevierAbschnittColumns defines KEY_ID as "category_id"; a class
     * implementing both interfaces could not use KEY_ID unqualified, because the reference would
     * be ambiguous.
     */
    public static final String KEY_ID = "uid";
    public static final String KEY_IDATLAS = "atlasid";
    public static final String KEY_IDMAP = "idmap";
    public static final String KEY_IDOBJ = "objid";
    public static final String KEY_NAME = "name";
    /**
     * These are the same "lat" and "lon" strings that PolyPointsColumns uses for point
     * coordinates.
     */
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_TYPE = "typ_id";
    public static final String KEY_TELEFON_FESTNETZ = "telefon";
    public static final String KEY_TELEFON_MOBIL = "mobil";
    public static final String KEY_TELEFONANSAGE = "telefonansage";

    public static final String KEY_KRAN = "kran";
    public static final String KEY_SLIPBAHN = "slipbahn";
    public static final String KEY_REPARATURMOEGLICHKEIT = "reparatur";
    public static final String KEY_KRAFTSTOFFE = "kraftstoffe";
    public static final String KEY_STROMANSCHLUSS = "strom";
    public static final String KEY_TRINKWASSER = "trinkwasser";
    public static final String KEY_DUSCHE = "dusche";
    public static final String KEY_TOILETTE = "toilette";


    public static final String KEY_OEFFNUNGSZEITEN = "geoeffnet";
    public static final String KEY_FAEKALIENENTSORGUNG = "faekalien";
    public static final String KEY_WLAN = "wlan";

    public static final String KEY_STROEMUNG = "stroemung";
    public static final String KEY_GEZEITEN = "gezeiten";
    public static final String KEY_BEZUGSPEGEL = "bezugspegel";

    /**
     * Each "_t" key pairs a text field with the key of the same stem; stroemung, gezeiten,
     * naturschutz and the restriction keys below follow this pattern, while bezugspegel has no
     * partner.
     */
    public static final String KEY_STROEMUNG_TEXT = "stroemung_t";
    public static final String KEY_GEZEITEN_TEXT = "gezeiten_t";

    public static final String KEY_UKW = "ukw";
    public static final String KEY_URL = "www";
    public static final String KEY_HIDDEN = "hidden";
    public final static String KEY_IMAGEFILENAME = "image";
    /**
     * A separate key from "image", kept alongside it.
     */
    public final static String KEY_IMAGEFILENAME_DOWNLOADED = "image_downloaded";

    public final static String KEY_IMAGESIZE = "imagesize";

    public static final String KEY_NACHTVERBOT = "nachtfahrverbot";
    public static final String KEY_NACHTVERBOT_TEXT = "nachtfahrverbot_t";
    public static final String KEY_MOTORVERBOT = "motorverbot";
    public static final String KEY_MOTORVERBOT_TEXT = "motorverbot_t";
    public static final String KEY_SEGELVERBOT = "segelverbot";
    public static final String KEY_SEGELVERBOT_TEXT = "segelverbot_t";
    public static final String KEY_LIEGEVERBOT = "liegeverbot";
    public static final String KEY_LIEGEVERBOT_TEXT = "liegeverbot_t";
    public static final String KEY_BEGEGNUNGSVERBOT = "begegnungsverbot";
    public static final String KEY_BEGEGNUNGSVERBOT_TEXT = "begegnungsverbot_t";

    public static final String KEY_GEWAESSERNAME = "gewaesser";
    public static final String KEY_ABSCHNITT = "abschnitt";
    public static final String KEY_KILOMETER = "km";
    public static final String KEY_LINK = "link";
    public static final String KEY_LINKDESCRIPTION = "link_description";
    /**
     * These are the same strings as the version and deleted keys of RevierAbschnittColumns.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_TIEFGANG = "tiefgang";
    public static final String KEY_LICHTE_HOEHE = "lichtehoehe";
    public static final String KEY_TIEFENBESCHRAENKUNG = "tiefen";
    public static final String KEY_GESCHWINDIGKEITSBESCHRAENKUNG = "geschwindigkeit";
    public static final String KEY_HOEHENBESCHRAENKUNG = "hoehen";
    public static final String KEY_SCHLEUSENKAMMER = "kammer";
    public final static String KEY_SONSTIGES = "sonstiges";

    public final static String KEY_NATURSCHUTZ = "naturschutz";
    public final static String KEY_NATURSCHUTZ_TEXT = "naturschutz_t";

}
