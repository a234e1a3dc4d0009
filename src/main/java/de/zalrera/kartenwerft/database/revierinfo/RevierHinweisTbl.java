/*
 * Defines the SQLite table Revierhinweise and the row object that mirrors it. SQL_CREATE and
 * SQL_DROP build and remove the table, and the WHERE, projection and sort strings feed queries.
 * getContentValues turns one server JSON object into a ContentValues row for insert or update, and
 * the Cursor constructor turns a query row back into an instance, filling more fields the higher
 * its detail level. The column lists, the schema and the constructor must stay in step, because
 * any column read at a given detail level has to be in the projection the query used. TypList
 * holds the fixed type master data, using ids from RevierHinweisTyp.
 */
package de.zalrera.kartenwerft.database.revierinfo;

import android.content.ContentValues;
import android.database.Cursor;

import de.zalrera.kartenwerft.utils.JSonHelper;

import org.json.JSONObject;

public class RevierHinweisTbl implements RevierHinweisColumns {
    /**
     * Schema version number for this table; nothing in this class reads it.
     */
    public static final int TableVersion = 1;

    public static final String TABLENAME = "Revierhinweise";

    /**
     * Projection sufficient for the Cursor constructor at detail levels 0 and 1, since it holds
     * every column those levels read. It lacks geoeffnet, mobil and the other detail-2 columns, so
     * a detail-2 read on it gets -1 from getColumnIndex and the read fails.
     */
    public static final String[] BASE_COLUMNS = { "_id", "uid",
    	"atlasid", "idmap", "typ_id", "name", "telefon", "gewaesser", "km", "www",
    	"lat", "lon", "objid", "version", "deleted", "sonstiges", "hidden" };

    /**
     * Projection covering every schema column, required for detail level 2. Its order matches
     * neither SQL_CREATE nor the constructor, which does not matter because every read looks the
     * column up by name.
     */
    public static final String[] ALL_COLUMNS = { "_id", "uid", "atlasid",
		"idmap", "typ_id", "name", "telefon", "gewaesser", "km", "www",
		"lat", "lon", "objid", "version", "deleted", "geoeffnet", "mobil",
		"sonstiges", "hidden", "tiefgang", "toilette", "dusche", "trinkwasser", "strom", "faekalien", "slipbahn", "kran", "wlan",
		"reparatur", "kraftstoffe", "kammer", "ukw", "lichtehoehe", "tiefen", "hoehen", "geschwindigkeit", "motorverbot", "motorverbot_t", "segelverbot", "segelverbot_t",
		"nachtfahrverbot", "nachtfahrverbot_t", "liegeverbot", "liegeverbot_t", "begegnungsverbot", "begegnungsverbot_t", "naturschutz", "naturschutz_t",
		"stroemung", "stroemung_t", "gezeiten", "gezeiten_t",
		"abschnitt", "bezugspegel", "image", "image_downloaded", "imagesize", "link", "link_description", "telefonansage", };

    // Wheres...
    public static final String WHERE_IDATLAS_EQUALS = "atlasid" + "=? ";
    /**
     * Placeholder filter on typ_id; bind the type id as the single selection argument.
     */
    public static final String WHERE_TYPE_EQUALS = "typ_id" + "=? ";
    /**
     * Matches Pegel (7) and Allgemein (8) notices with the ids inlined, so it takes no selection
     * arguments. The OR has no enclosing parentheses, so a caller that ANDs further conditions
     * onto it must bracket it, or the AND binds only to the second test.
     */
    public static final String WHERE_TYPE_EQUALS_ALLGEMEIN = "typ_id" + "= " + RevierHinweisTyp.RevierhinweisPegel
    		+ " or " + "typ_id"  + "= " + RevierHinweisTyp.RevierhinweisAllgemein;

    /**
     * Bind uid first, then typ_id.
     */
    public static final String WHERE_ID_AND_TYPE_EQUALS = "uid" + "=? and " + "typ_id" + "=? ";
    /**
     * Same shape as WHERE_ID_AND_TYPE_EQUALS but keyed on the text objid column; bind objid, then
     * typ_id.
     */
    public static final String WHERE_IDOBJ_AND_TYPE_EQUALS = "objid" + "=? and " + "typ_id" + "=? ";
    /**
     * Finds rows of one atlas and type whose image still has to be fetched. The first bracket
     * reduces to image IS NOT NULL, and the second accepts a missing download or one with a
     * different name. The explicit IS NULL is needed because <> against NULL yields NULL, not
     * true. Example: image 'a.jpg' with image_downloaded NULL or 'b.jpg' matches, but with 'a.jpg'
     * it does not. Bind atlasid, then typ_id.
     */
    public static final String WHERE_IMAGEAVAILABLE_IDATLAS_AND_TYPE_EQUALS =
    		"((" + "image" + " IS NOT NULL and " + "image_downloaded" + " IS NULL)" +
			" or (" + "image" + " IS NOT NULL and " + "image_downloaded" + " IS NOT NULL)) " +
    		" and (" + "image_downloaded" + " IS NULL or " + "image_downloaded" + " <> " + "image" + ")" +
    		" and " + "atlasid" + "=? and " + "typ_id" + "=? ";
    /**
     * Exact match on the image file name; one argument.
     */
    public static final String WHERE_IMAGEFILENAME_EQUALS = "image" + "=?";

    /**
     * Highest type id first, so an Allgemein notice (8) sorts before a Liegemoeglichkeit (1).
     */
    public static final String SORT_ORDER_DEFAULT = "typ_id" + " DESC";

    public static final String SQL_DROP =
        "DROP TABLE IF EXISTS " + TABLENAME;

	/**
	 * uid is the only NOT NULL column besides the autoincrement key, which is why MIN_INSERT can
	 * create a row from uid alone. Flag columns such as toilette and the *verbot columns are
	 * INTEGER, while their _t companions hold text. lat and lon are INTEGER, matching the int
	 * fields.
	 */
	public static final String SQL_CREATE =
		"CREATE TABLE " + TABLENAME + " (" +
        "_id" 	+ " INTEGER PRIMARY KEY AUTOINCREMENT," +
		"uid"	+ " INTEGER NOT NULL," +
        "atlasid"	+ " INTEGER," +
        "idmap" + " INTEGER," +
		"objid TEXT," +
        "typ_id" + " INTEGER," +
		"name" + " TEXT" + "," +
        "gewaesser" + " TEXT" + "," +
        "km" + " TEXT" + "," +
        "lat" + " INTEGER," +
        "lon" + " INTEGER," +
        "version" + " INTEGER," +
        "deleted" + " INTEGER," +
        "geoeffnet" + " TEXT" + "," +
        "telefon" + " TEXT" + "," +
        "mobil" + " TEXT" + "," +
        "www" + " TEXT" + "," +
        "sonstiges" + " TEXT" + "," +
        "hidden" + " INTEGER" + "," +
        "tiefgang" + " TEXT" + "," +
        "toilette" + " INTEGER" + "," +
        "dusche" + " INTEGER" + "," +
        "trinkwasser" + " INTEGER" + "," +
        "strom" + " INTEGER" + "," +
        "faekalien" + " INTEGER" + "," +
        "slipbahn" + " INTEGER" + "," +
        "kran" + " INTEGER" + "," +
        "wlan" + " INTEGER" + "," +
        "reparatur" + " INTEGER" + "," +
        "kraftstoffe" + " TEXT" + "," +
        "kammer" + " TEXT" + "," +
        "ukw" + " TEXT" + "," +
        "lichtehoehe" + " TEXT" + "," +
        "tiefen" + " TEXT" + "," +
        "hoehen" + " TEXT" + "," +
        "geschwindigkeit" + " TEXT" + "," +
        "motorverbot" + " INTEGER" + "," +
        "motorverbot_t" + " TEXT" + "," +
        "segelverbot" + " INTEGER" + "," +
        "segelverbot_t" + " TEXT" + "," +
        "nachtfahrverbot" + " INTEGER" + "," +
        "nachtfahrverbot_t" + " TEXT" + "," +
        "liegeverbot" + " INTEGER" + "," +
        "liegeverbot_t" + " TEXT" + "," +
        "begegnungsverbot" + " INTEGER" + "," +
        "begegnungsverbot_t" + " TEXT" + "," +
        "naturschutz" + " INTEGER" + "," +
        "naturschutz_t" + " TEXT" + "," +
        "stroemung" + " INTEGER" + "," +
        "stroemung_t" + " TEXT" + "," +
        "gezeiten" + " INTEGER" + "," +
        "gezeiten_t" + " TEXT" + "," +
        "abschnitt" + " TEXT" + "," +
        "bezugspegel" + " TEXT" + "," +
        "image" + " TEXT" + "," +
        "image_downloaded" + " TEXT" + "," +
        "imagesize" + " INTEGER" + "," +
        "link" + " TEXT" + "," +
        "link_description" + " TEXT" + "," +
        "telefonansage" + " TEXT" +
        ");";

    /**
     * Id is loaded from the uid column, not from the _id row key.
     */
    public int Id;
    public int IdAtlas;
    public int IdMap;
    public int Type;
    public int Latitude;
    public int Longitude;

    public String Name;
    public String ObjectId;
    public String Kilometer;
    public String GewaesserName;
    public String Sonstiges;

    public long Version;
    public int Deleted;
    public int Hidden;
    public int ImageSize;
    /**
     * ImageFileName, Link and LinkDescription start as empty strings and keep them below detail
     * level 2. At level 2 they take the cursor value, which can be null.
     */
    public String ImageFileName = "";
    public String ImageFileNameDownloaded;
    public String Url;
    public String Link = "";
    public String LinkDescription = "";
    public String Telefon;
    public String Oeffnungszeiten;
    public String TelefonMobil;
    public String Tiefgang;
    public int Toilette;
    public int Dusche;
    public int Trinkwasser;
    public int Stromanschluss;
    public int Faekalien;
    public int SlipBahn;
    public int Kran;
    public int Wlan;
    public int Reparatur;
    public String Kraftstoffe;
    public String SchleusenKammer;
    public String Ukw;
    public String LichteHoehe;
    public String TiefenBeschraenkung;
    public String HoehenBeschraenkung;
    public String GeschwindigkeitsBeschraenkung;
    public int MotorVerbot;
    public String MotorVerbotText;
    public int SegelVerbot;
    public String SegelverbotText;
    public int NachtfahrVerbot;
    public String NachtfahrVerbotText;
    public int Liegeverbot;
    public String LiegeverbotText;
    public int BegegnungsVerbot;
    public String BegegnungsVerbotText;
    public int Naturschutz;
    public String NaturschutzText;
    public int Stroemung;
    public String StroemungText;
    public int Gezeiten;
    public String GezeitenText;
    public String Abschnitt;
    public String BezugsPegel;
    public String TelefonAnsage;

	// Zusatzfelder:
	public int Distance;

	// Stammdaten:
	public static RevierHinweisTyp[] TypList = {
        new RevierHinweisTyp(1, "Liegem\u00f6glichkeiten", 0),
        new RevierHinweisTyp(2, "Bootstankstellen", 0),
        new RevierHinweisTyp(3, "Schleusen", 0),
        new RevierHinweisTyp(4, "Klappbr\u00FCcken", 0),
        new RevierHinweisTyp(5, "Wasserschutzpolizei", 0),
        new RevierHinweisTyp(RevierHinweisTyp.RevierhinweisLokal, "Revierhinweis lokal", 0),
        new RevierHinweisTyp(RevierHinweisTyp.RevierhinweisPegel, "Revierhinweis Pegel", 0),
        new RevierHinweisTyp(RevierHinweisTyp.RevierhinweisAllgemein, "Revierhinweis Allgemein", 0)
	};

	/**
	 * Builds a bare instance with only Id and Name set; every other field keeps its Java default
	 * or its initial empty string.
	 */
	public RevierHinweisTbl(int id, String name) {
		Id = id;
		Name = name;
	}

    /**
     * Reads the row the cursor currently points at, so the caller must have positioned it.
     * Detaillevel 0 fills uid, objid, name, position and type. Above 0 it adds atlas, map, km,
     * gewaesser, sonstiges, version and the deleted and hidden flags. Above 1 it adds every
     * remaining column. Example: Detaillevel 1 on a BASE_COLUMNS query works, while 2 needs
     * ALL_COLUMNS. Fields above the chosen level stay at their defaults.
     */
    public RevierHinweisTbl(Cursor cursor, int Detaillevel) {
        Id = cursor.getInt(cursor.getColumnIndex("uid"));
        ObjectId = cursor.getString(cursor.getColumnIndex("objid"));
		Name = cursor.getString(cursor.getColumnIndex("name"));

        Latitude = cursor.getInt(cursor.getColumnIndex("lat"));
        Longitude = cursor.getInt(cursor.getColumnIndex("lon"));
        Type = cursor.getInt(cursor.getColumnIndex("typ_id"));

		// The levels nest, so a higher level always includes the fields of the lower ones.
		if (Detaillevel > 0) {
			IdAtlas = cursor.getInt(cursor.getColumnIndex("atlasid"));
			IdMap = cursor.getInt(cursor.getColumnIndex("idmap"));
			Kilometer = cursor.getString(cursor.getColumnIndex("km"));
			GewaesserName = cursor.getString(cursor.getColumnIndex("gewaesser"));
			Sonstiges = cursor.getString(cursor.getColumnIndex("sonstiges"));
			Version = cursor.getLong(cursor.getColumnIndex("version"));
			Deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
			Hidden = cursor.getInt(cursor.getColumnIndex("hidden"));

			if (Detaillevel > 1) {
				Url = cursor.getString(cursor.getColumnIndex("www"));
                Telefon = cursor.getString(cursor.getColumnIndex("telefon"));
                Oeffnungszeiten = cursor.getString(cursor.getColumnIndex("geoeffnet"));
                TelefonMobil = cursor.getString(cursor.getColumnIndex("mobil"));

                Tiefgang = cursor.getString(cursor.getColumnIndex("tiefgang"));
                Toilette = cursor.getInt(cursor.getColumnIndex("toilette"));
                Dusche = cursor.getInt(cursor.getColumnIndex("dusche"));
                Trinkwasser = cursor.getInt(cursor.getColumnIndex("trinkwasser"));
                Stromanschluss = cursor.getInt(cursor.getColumnIndex("strom"));
                Faekalien = cursor.getInt(cursor.getColumnIndex("faekalien"));
                SlipBahn = cursor.getInt(cursor.getColumnIndex("slipbahn"));
                Kran = cursor.getInt(cursor.getColumnIndex("kran"));
                Wlan = cursor.getInt(cursor.getColumnIndex("wlan"));
                Reparatur = cursor.getInt(cursor.getColumnIndex("reparatur"));

                Kraftstoffe = cursor.getString(cursor.getColumnIndex("kraftstoffe"));
                SchleusenKammer = cursor.getString(cursor.getColumnIndex("kammer"));
                Ukw = cursor.getString(cursor.getColumnIndex("ukw"));

                LichteHoehe = cursor.getString(cursor.getColumnIndex("lichtehoehe"));
                TiefenBeschraenkung = cursor.getString(cursor.getColumnIndex("tiefen"));
                HoehenBeschraenkung = cursor.getString(cursor.getColumnIndex("hoehen"));
                GeschwindigkeitsBeschraenkung = cursor.getString(cursor.getColumnIndex("geschwindigkeit"));

                MotorVerbot = cursor.getInt(cursor.getColumnIndex("motorverbot"));
                MotorVerbotText = cursor.getString(cursor.getColumnIndex("motorverbot_t"));
                SegelVerbot = cursor.getInt(cursor.getColumnIndex("segelverbot"));
                SegelverbotText = cursor.getString(cursor.getColumnIndex("segelverbot_t"));
                NachtfahrVerbot = cursor.getInt(cursor.getColumnIndex("nachtfahrverbot"));
                NachtfahrVerbotText = cursor.getString(cursor.getColumnIndex("nachtfahrverbot_t"));
                Liegeverbot = cursor.getInt(cursor.getColumnIndex("liegeverbot"));
                LiegeverbotText = cursor.getString(cursor.getColumnIndex("liegeverbot_t"));
                BegegnungsVerbot = cursor.getInt(cursor.getColumnIndex("begegnungsverbot"));
                BegegnungsVerbotText = cursor.getString(cursor.getColumnIndex("begegnungsverbot_t"));
    			Naturschutz = cursor.getInt(cursor.getColumnIndex("naturschutz"));
    			NaturschutzText = cursor.getString(cursor.getColumnIndex("naturschutz_t"));
    			Stroemung = cursor.getInt(cursor.getColumnIndex("stroemung"));
    			StroemungText = cursor.getString(cursor.getColumnIndex("stroemung_t"));
    			Gezeiten = cursor.getInt(cursor.getColumnIndex("gezeiten"));
    			GezeitenText = cursor.getString(cursor.getColumnIndex("gezeiten_t"));
    			Abschnitt = cursor.getString(cursor.getColumnIndex("abschnitt"));
    			BezugsPegel = cursor.getString(cursor.getColumnIndex("bezugspegel"));
    			TelefonAnsage = cursor.getString(cursor.getColumnIndex("telefonansage"));
				ImageSize = cursor.getInt(cursor.getColumnIndex("imagesize"));
				ImageFileNameDownloaded = cursor.getString(cursor.getColumnIndex("image_downloaded"));
				ImageFileName = cursor.getString(cursor.getColumnIndex("image"));
				Link = cursor.getString(cursor.getColumnIndex("link"));
				LinkDescription = cursor.getString(cursor.getColumnIndex("link_description"));
            }
        }
    }

    /**
     * Builds values carrying only the name column. idAtlas does not enter the result, and neither
     * deleted nor hidden is checked here.
     */
    public static ContentValues getContentValuesCharererInfo(JSONObject jsonObject, int idAtlas) {
    	ContentValues values = new ContentValues();
        values.put("name", JSonHelper.getJasonString(jsonObject, "name"));
        return values;
    }

	/**
	 * Maps one JSON record onto every column except _id and image_downloaded. It returns null
	 * rather than empty values when deleted or hidden is 1, so callers must skip such records, and
	 * the stored deleted and hidden values are never 1. atlasid comes from the idAtlas argument,
	 * not from the JSON.
	 */
	public static ContentValues getContentValues(JSONObject jsonObject, int idAtlas) {
		ContentValues values = new ContentValues();
        int deleted = JSonHelper.getJasonInt(jsonObject, "deleted");
        if (deleted==1) return null;
        values.put("deleted", deleted);

        int hidden = JSonHelper.getJasonInt(jsonObject, "hidden");
        // Checked after deleted was already put, but the partly filled values are discarded with
        // the null return.
        if (hidden==1) return null;
        values.put("hidden", hidden);

        values.put("uid", JSonHelper.getJasonInt(jsonObject, "uid"));
		values.put("version", JSonHelper.getJasonLong(jsonObject, "version"));
        values.put("atlasid", idAtlas);
        values.put("idmap", JSonHelper.getJasonInt(jsonObject, "idmap"));
        values.put("typ_id", JSonHelper.getJasonInt(jsonObject, "typ_id"));
        values.put("name", JSonHelper.getJasonString(jsonObject, "name"));
        values.put("km", JSonHelper.getJasonString(jsonObject, "km"));
        values.put("gewaesser", JSonHelper.getJasonString(jsonObject, "gewaesser"));

        values.put("objid", JSonHelper.getJasonString(jsonObject, "objid"));
        values.put("lat", JSonHelper.getJasonInt(jsonObject, "lat"));
        values.put("lon", JSonHelper.getJasonInt(jsonObject, "lon"));
        values.put("geoeffnet", JSonHelper.getJasonString(jsonObject, "geoeffnet"));
		values.put("telefon", JSonHelper.getJasonString(jsonObject, "telefon"));
		values.put("mobil", JSonHelper.getJasonString(jsonObject, "mobil"));
		values.put("www", JSonHelper.getJasonString(jsonObject, "www"));
        values.put("sonstiges", JSonHelper.getJasonString(jsonObject, "sonstiges"));

        values.put("tiefgang", JSonHelper.getJasonString(jsonObject, "tiefgang"));
        values.put("toilette", JSonHelper.getJasonInt(jsonObject, "toilette"));
        values.put("dusche", JSonHelper.getJasonInt(jsonObject, "dusche"));
        values.put("trinkwasser", JSonHelper.getJasonInt(jsonObject, "trinkwasser"));
        values.put("strom", JSonHelper.getJasonInt(jsonObject, "strom"));
        values.put("faekalien", JSonHelper.getJasonInt(jsonObject, "faekalien"));
        values.put("slipbahn", JSonHelper.getJasonInt(jsonObject, "slipbahn"));
        values.put("kran", JSonHelper.getJasonInt(jsonObject, "kran"));
        values.put("wlan", JSonHelper.getJasonInt(jsonObject, "wlan"));
        values.put("reparatur", JSonHelper.getJasonInt(jsonObject, "reparatur"));

        values.put("kraftstoffe", JSonHelper.getJasonString(jsonObject, "kraftstoffe"));
        values.put("kammer", JSonHelper.getJasonString(jsonObject, "kammer"));
        values.put("ukw", JSonHelper.getJasonString(jsonObject, "ukw"));

        values.put("lichtehoehe", JSonHelper.getJasonString(jsonObject, "lichtehoehe"));
        values.put("tiefen", JSonHelper.getJasonString(jsonObject, "tiefen"));
        values.put("hoehen", JSonHelper.getJasonString(jsonObject, "hoehen"));
        values.put("geschwindigkeit", JSonHelper.getJasonString(jsonObject, "geschwindigkeit"));

        values.put("motorverbot", JSonHelper.getJasonInt(jsonObject, "motorverbot"));
        values.put("motorverbot_t", JSonHelper.getJasonString(jsonObject, "motorverbot_t"));
        values.put("segelverbot", JSonHelper.getJasonInt(jsonObject, "segelverbot"));
        values.put("segelverbot_t", JSonHelper.getJasonString(jsonObject, "segelverbot_t"));
        values.put("nachtfahrverbot", JSonHelper.getJasonInt(jsonObject, "nachtfahrverbot"));
        values.put("nachtfahrverbot_t", JSonHelper.getJasonString(jsonObject, "nachtfahrverbot_t"));
        values.put("liegeverbot", JSonHelper.getJasonInt(jsonObject, "liegeverbot"));
        values.put("liegeverbot_t", JSonHelper.getJasonString(jsonObject, "liegeverbot_t"));
        values.put("begegnungsverbot", JSonHelper.getJasonInt(jsonObject, "begegnungsverbot"));
        values.put("begegnungsverbot_t", JSonHelper.getJasonString(jsonObject, "begegnungsverbot_t"));
        values.put("naturschutz", JSonHelper.getJasonInt(jsonObject, "naturschutz"));
        values.put("naturschutz_t", JSonHelper.getJasonString(jsonObject, "naturschutz_t"));
        values.put("stroemung", JSonHelper.getJasonInt(jsonObject, "stroemung"));
        values.put("stroemung_t", JSonHelper.getJasonString(jsonObject, "stroemung_t"));
        values.put("gezeiten", JSonHelper.getJasonInt(jsonObject, "gezeiten"));
        values.put("gezeiten_t", JSonHelper.getJasonString(jsonObject, "gezeiten_t"));
        values.put("abschnitt", JSonHelper.getJasonString(jsonObject, "abschnitt"));
        values.put("bezugspegel", JSonHelper.getJasonString(jsonObject, "bezugspegel"));
        values.put("telefonansage", JSonHelper.getJasonString(jsonObject, "telefonansage"));

        // image, link and link_description are put only when non-empty. On an update this leaves
        // the stored value in place instead of blanking it. On an insert the column stays NULL,
        // which keeps the row out of WHERE_IMAGEAVAILABLE_IDATLAS_AND_TYPE_EQUALS, since that
        // filter needs image IS NOT NULL.
        String image = JSonHelper.getJasonString(jsonObject, "image");
        if (image.length()>0) {
            values.put("image", image);
        }

        String link = JSonHelper.getJasonString(jsonObject, "link");
        if (link.length()>0) {
            values.put("link", link);
        }
        String link_description = JSonHelper.getJasonString(jsonObject, "link_description");
        if (link_description.length()>0) {
            values.put("link_description", link_description);
        }

        // imagesize is put in every case, even when no image name was given.
        values.put("imagesize", JSonHelper.getJasonInt(jsonObject, "imagesize"));

        // image_downloaded is never set here, so the local download record survives updates. When
        // the server sends a new image name, the stored download name no longer matches and the
        // row qualifies for the image filter again.
        return values;
    }

    /**
     * Inserts a row holding only uid, the one required column; every other column starts NULL and
     * _id is assigned automatically. Bind uid as the single argument.
     */
    public static final String MIN_INSERT =
        "INSERT INTO " + TABLENAME + "(" + "uid" + ") VALUES (?)";

}
