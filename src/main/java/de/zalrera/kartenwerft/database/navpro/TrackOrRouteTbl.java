/*
 * Maps one row of the TrackOrRoute table to and from Android's SQLite types: it holds the table's
 * schema text and column lists, fills its fields from a Cursor, and turns them back into
 * ContentValues. Summary values such as point count, bounding box, start and end time, speeds and
 * distance are derived from the stored points through MyApplication.dbNavPro. updateTrackValues
 * recomputes them in full, and updateTrackValuesAfterAddPoint updates them one point at a time;
 * both then write the row back through updateOrInsertTrackOrRoute. For KWX files, call
 * updateTimeStampsforKwxExport before writing and updateDatesforKwxImport after reading, because
 * only the long timestamp fields carry the dates there.
 */
package de.zalrera.kartenwerft.database.navpro;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.utils.Constants;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.BoundingBoxE6;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TrackOrRouteTbl implements TrackOrRouteColumns {
    private static final String TAG = "TrackOrRouteTbl";

    public final static String TABLENAME = "TrackOrRoute";

    public static final int DEFAULT_MIN_ZOOM_LEVEL = 13;

    public static String TrackListFileName = "TRK";
    public static String TrackPunktListFileName = "TRKPT";
    public static String RouteListFileName = "RTE";
    public static String RoutePunktListFileName = "RTEPT";

    /**
     * The ten columns from numberofpospoints to distance are not in this statement. A table made
     * by it has them only after the SQL_UPDATE_VERSION2 statements have run.
     */
    public final static String SQL_CREATE =
        "CREATE TABLE " + TABLENAME + " (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "Guid TEXT NOT NULL," +
        "UserId INTEGER," +
        "Name TEXT," +
        "Description TEXT," +
        "Created INTEGER," +
        "Changed INTEGER," +
        "Rgb TEXT," +
        "LineType INTEGER," +
        "Symbol INTEGER," +
        "Visible INTEGER," +
        "VisibleMinZoomLevel INTEGER," +
        "CreatorDevice TEXT," +
        "PosPointTypeId INTEGER," +
        "IsActive INTEGER," +
        "Version INTEGER," +
        "Deleted INTEGER" +
        ");";

    public final static String SQL_DROP =
        "DROP TABLE IF EXISTS " + TABLENAME;

    /**
     * Each statement adds one of the ten later columns that ALL_COLUMNS lists after CreatorDevice.
     * Because each is a separate ALTER TABLE, running one twice on the same table fails on the
     * duplicate column.
     */
    public final static String SQL_UPDATE_VERSION2_1 =    // Anzahl PosPoints
            "ALTER TABLE " + TABLENAME + " add column numberofpospoints INTEGER";
    public final static String SQL_UPDATE_VERSION2_2 =    // Falls Zeiten gespeichert wurden
            "ALTER TABLE " + TABLENAME + " add column startdatetime INTEGER";
    public final static String SQL_UPDATE_VERSION2_3 =
            "ALTER TABLE " + TABLENAME + " add column enddatetime INTEGER";
    public final static String SQL_UPDATE_VERSION2_4 =
            "ALTER TABLE " + TABLENAME + " add column north INTEGER";
    public final static String SQL_UPDATE_VERSION2_5 =
            "ALTER TABLE " + TABLENAME + " add column south INTEGER";
    public final static String SQL_UPDATE_VERSION2_6 =
            "ALTER TABLE " + TABLENAME + " add column west INTEGER";
    public final static String SQL_UPDATE_VERSION2_7 =
            "ALTER TABLE " + TABLENAME + " add column east INTEGER";
    public final static String SQL_UPDATE_VERSION2_8 =
            "ALTER TABLE " + TABLENAME + " add column maxspeed REAL";
    public final static String SQL_UPDATE_VERSION2_9 =
            "ALTER TABLE " + TABLENAME + " add column averagespeed REAL";
    public final static String SQL_UPDATE_VERSION2_10 =
            "ALTER TABLE " + TABLENAME + " add column distance REAL";

    /**
     * Holds the same seventeen columns as SQL_CREATE, for reading a table before the version 2
     * columns exist. The Cursor constructor detects this set by the missing numberofpospoints
     * column.
     */
    public final static String[] ALL_COLUMNS_MIGRATION = new String[]{
            "_id",
            "Guid",
            "UserId",
            "Version",
            "Deleted",
            "Name",
            "Description",
            "Created",
            "Changed",
            "Rgb",
            "LineType",
            "Symbol",
            "Visible",
            "VisibleMinZoomLevel",
            "PosPointTypeId",
            "IsActive",
            "CreatorDevice"
    };

    public final static String[] ALL_COLUMNS = new String[]{
            "_id",
            "Guid",
            "UserId",
            "Version",
            "Deleted",
            "Name",
            "Description",
            "Created",
            "Changed",
            "Rgb",
            "LineType",
            "Symbol",
            "Visible",
            "VisibleMinZoomLevel",
            "PosPointTypeId",
            "IsActive",
            "CreatorDevice",
            "numberofpospoints",
            "startdatetime",
            "enddatetime",
            "north",
            "south",
            "west",
            "east",
            "maxspeed",
            "averagespeed",
    		"distance"
    };

    public final static String SORT_ORDER_DEFAULT =
        "Created DESC";
    public final static String SORT_ORDER_ALPHABETIC =
            "Name COLLATE NOCASE ASC";

    public static final String WHERE_GUID_EQUALS =
        "Guid=? ";

    public static final String WHERE_ID_EQUALS =
            "_id=? ";

    public static final String WHERE_TYPE_EQUALS =
            "PosPointTypeId=?";

    /**
     * Needs two bind arguments in this order: the type id, then the Visible flag.
     */
    public static final String WHERE_TYPE_EQUALS_VISIBLE =
            "PosPointTypeId=? and Visible=? ";

    /**
     * Creates a row with only the NOT NULL Guid column set, so every other column starts as NULL.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(Guid) VALUES (?)";

    public final static int TableVersion = 1;

    public int Id;
    public int UserId;
    public String Guid;
    public long Version;
    public String Name;
    public int Deleted;
    public String Description;  // in DB mit "" gespeichert
    public Date Created;
    public long CreatedTimeStamp;
    public Date Changed;
    public long ChangedTimeStamp;
    public String Rgb;
    public int LineType;
    public int Symbol;
    public int Visible;
    public int VisibleMinZoomLevel;
    public int PosPointTypeId;
    public String CreatorDevice;
    public int IsActive;

    /**
     * The four bounds hold latitude and longitude as integer microdegrees (E6). They come from the
     * points' LatitudeE6 and LongitudeE6 and are passed straight to BoundingBoxE6.
     */
    private int numberOfPosPoints,
            north,
            east,
            south,
            west;
    private Date startDateTime,
            endDateTime;
    private double maxSpeed,
            averageSpeed,
            distance;

    /**
     * Lives only in memory: neither getContentValues nor the Cursor constructor touches it.
     */
    private int _mode;

    /**
     * Sets only the Guid and the defaults. Created and Changed stay null, so getContentValues
     * leaves them out until they are set.
     */
    public TrackOrRouteTbl(String guid) {
        Guid = guid;
        VisibleMinZoomLevel = DEFAULT_MIN_ZOOM_LEVEL;
        Description = "";
        Version = new Date().getTime();  // Achtung: Timestamp
        Visible = 1;    // default
        Rgb = "";       // default
        CreatorDevice = Constants.UID_STRING;  // default
    }

    /**
     * The cursor contains the columns of ALL_COLUMNS, or those of ALL_COLUMNS_MIGRATION; then the
     * values of the version 2 columns stay empty.
     */
    public TrackOrRouteTbl(Cursor c) {
        // Every column is looked up by name, so the cursor's column order does not matter. A
        // missing column among the first seventeen makes getColumnIndex return -1, and the read
        // then fails.
        Guid = c.getString(c.getColumnIndex("Guid"));
        Id = c.getInt(c.getColumnIndex("_id"));
        UserId = c.getInt(c.getColumnIndex("UserId"));
        Name = c.getString(c.getColumnIndex("Name"));
        Version = c.getLong(c.getColumnIndex("Version"));
        Deleted = c.getInt(c.getColumnIndex("Deleted"));
        Description = c.getString(c.getColumnIndex("Description"));  // in DB mit "" gespeichert
        long timestamp = c.getLong(c.getColumnIndex("Created"));
        Created = Utility.Timestamp2Date(timestamp);
        timestamp = c.getLong(c.getColumnIndex("Changed"));
        Changed = Utility.Timestamp2Date(timestamp);
        Rgb = c.getString(c.getColumnIndex("Rgb"));
        // A NULL Rgb becomes "", the same default the Guid constructor sets.
        if(Rgb == null) {
            Rgb = "";
        }
        LineType = c.getInt(c.getColumnIndex("LineType"));
        Symbol = c.getInt(c.getColumnIndex("Symbol"));
        Visible = c.getInt(c.getColumnIndex("Visible"));
        VisibleMinZoomLevel = c.getInt(c.getColumnIndex("VisibleMinZoomLevel"));
        PosPointTypeId = c.getInt(c.getColumnIndex("PosPointTypeId"));
        CreatorDevice = c.getString(c.getColumnIndex("CreatorDevice"));
        IsActive = c.getInt(c.getColumnIndex("IsActive"));

        // With an old-layout cursor the constructor stops here, so count, bounds and speeds stay 0
        // and the start and end dates stay null.
        if (c.getColumnIndex("numberofpospoints") < 0) return;
        numberOfPosPoints = c.getInt(c.getColumnIndex("numberofpospoints"));
        timestamp = c.getLong(c.getColumnIndex("startdatetime"));
        startDateTime = Utility.Timestamp2Date(timestamp);
        timestamp = c.getLong(c.getColumnIndex("enddatetime"));
        endDateTime = Utility.Timestamp2Date(timestamp);
        north = c.getInt(c.getColumnIndex("north"));
        south = c.getInt(c.getColumnIndex("south"));
        west = c.getInt(c.getColumnIndex("west"));
        east = c.getInt(c.getColumnIndex("east"));

        maxSpeed = c.getDouble(c.getColumnIndex("maxspeed"));
        averageSpeed = c.getDouble(c.getColumnIndex("averagespeed"));
        distance = c.getDouble(c.getColumnIndex("distance"));
    }

    // Die aktuellen Datumswerte nach long konvertieren für den Export
    // nach KWX, vor dem Schreiben in die Datei aufrufen
    public void updateTimeStampsforKwxExport() {
        // Created and Changed must be non-null here, or getTime throws a NullPointerException.
        CreatedTimeStamp = Created.getTime();
        ChangedTimeStamp = Changed.getTime();
    }

    // Nach dem Einlesen der KWX die Datumsfelder neu setzen, das werden sonst
    // "sinnlose" Datumswerte
    public void updateDatesforKwxImport() {
        // Only a positive timestamp replaces a date. A zero, for example from a file written
        // without these fields, leaves the current Created or Changed as it is.
        if(CreatedTimeStamp > 0) {
            Created = Utility.Timestamp2Date(CreatedTimeStamp);
        }
        if(ChangedTimeStamp > 0) {
            Changed = Utility.Timestamp2Date(ChangedTimeStamp);
        }
    }
    /**
     * A null Created, Changed, startDateTime or endDateTime is left out rather than written as
     * NULL. An insert or update built from these values then does not set that column at all.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("Guid", Guid);
        values.put("Name", Name);
        values.put("UserId", UserId);
        values.put("Version", Version);
        values.put("Deleted", Deleted);
        values.put("Description", Description);
        if(Created != null) {
            values.put("Created", Created.getTime());
        }
        if(Changed != null) {
            values.put("Changed", Changed.getTime());
        }
        values.put("Rgb", Rgb);
        values.put("LineType", LineType);
        values.put("Symbol", Symbol);
        values.put("Visible", Visible);
        values.put("VisibleMinZoomLevel", VisibleMinZoomLevel);
        values.put("PosPointTypeId", PosPointTypeId);
        values.put("CreatorDevice", CreatorDevice);
        values.put("IsActive", IsActive);

        values.put("numberofpospoints", numberOfPosPoints);
        if(startDateTime != null) {
            values.put("startdatetime", startDateTime.getTime());
        }
        if(endDateTime != null) {
            values.put("enddatetime", endDateTime.getTime());
        }
        values.put("north", north);
        values.put("south", south);
        values.put("west", west);
        values.put("east", east);

        values.put("maxspeed", maxSpeed);
        values.put("averagespeed", averageSpeed);
        values.put("distance", distance);

        return values;
    }

    public String updateTrackValues(boolean refreshDistance) {
		// refreshDistance: true, wenn die Einzelpunkt-Distanzen der ganzen Strecke
		// neu ermittelt werden sollen.
    	
        String ret = "";
        // Any exception is caught: the method returns its localized message, or "" on success, and
        // the row is not saved in that case.
        try {
            if(MyApplication.dbNavPro.checkTrackValuesNeedsUpdate(this)) {
                // Cleared first so that a track without points keeps no start date, and
                // getStartDateTime falls back to Created.
                startDateTime = null;
                numberOfPosPoints = MyApplication.dbNavPro.getAnzTrackOrRoutePoints(Guid);
                // With fewer than two points, distance, speeds and end date are cleared, since
                // they need at least one step between points.
                if (numberOfPosPoints < 2) {
                    emptyTrackValues();
                }
                if(numberOfPosPoints > 0) {
                    startDateTime = MyApplication.dbNavPro.getTrackStartDateTime(Guid);
                    north = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Latitude", "max");
                    south = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Latitude", "min");
                    east = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Longitude", "max");
                    west = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Longitude", "min");
                }
                if (numberOfPosPoints > 1) {
                    endDateTime = MyApplication.dbNavPro.getTrackEndDateTime(Guid);
                    maxSpeed = MyApplication.dbNavPro.getTrackPointsPropDouble(Guid, "Sog", "max");
                    // The per-point distances must be recomputed before the sum on the next line,
                    // or the total would add up the old values.
                    if(refreshDistance) {
                        MyApplication.dbNavPro.updateDistanceOfTrackComplete(Guid);
                    }
                    distance = MyApplication.dbNavPro.getTrackPointsPropDouble(Guid, "Distance", "sum");
                    // The average is the plain mean of the points' Sog values. For example, a sum
                    // of 30 over 4 points gives 7.5.
                    averageSpeed = MyApplication.dbNavPro.getTrackPointsPropDouble(Guid, "Sog", "sum") / numberOfPosPoints;
                }
                // Geänderte Werte in der DB speichern
                MyApplication.dbNavPro.updateOrInsertTrackOrRoute(this);
            }
        } catch (Exception e) {
            ret = e.getLocalizedMessage();
            Log.e(TAG, "TrackOrRouteValues updateValues, Fehler. " + e);
        }
        return ret;
    }

    public void updateTrackValuesAfterAddPoint(PosPointTbl pospoint) {
        // Wenn ein Trackpunkt neu hinzugefügt wurde, Rahmen, Distanz und
        // Geschwindigkeit aktualisieren
        try {
            // Only points with type id 5 change the summary; any other type returns without
            // saving.
            if(pospoint.PosPointTypeId != 5) {
                return;
            }
            numberOfPosPoints++;
            // The first point sets the box to a single spot and becomes the start time. The
            // emptyTrackValues call here leaves the count at 1, because it only resets counts
            // above one.
            if(numberOfPosPoints == 1) {
                // zu Beginn noch nicht bekannte Werte aus Punkt übernehmen
                emptyTrackValues();
                startDateTime = pospoint.Created;
                north = south = pospoint.LatitudeE6;
                east = west = pospoint.LongitudeE6;
            }
            if(numberOfPosPoints > 1) {
                // The box only grows. For example, with north at 54000000, a new point at 54100000
                // raises north, while one at 53900000 leaves it as it is.
                north = Math.max(pospoint.LatitudeE6, north);
                south = Math.min(pospoint.LatitudeE6, south);
                east = Math.max(pospoint.LongitudeE6, east);
                west = Math.min(pospoint.LongitudeE6, west);
                PosPointTbl previousPoint = null;
                if(pospoint.PosPointTypeId == 5) {
                    previousPoint = MyApplication.dbNavPro.getPreviousTrackPoint(pospoint);
                }
                else if(pospoint.PosPointTypeId == 6) {
                    previousPoint = MyApplication.dbNavPro.getPreviousWayPoint(pospoint);
                }
                if(previousPoint != null) {
                    // The distance grows by the new point's Distance from its predecessor; if no
                    // previous point is found, the total stays the same.
                    distance += pospoint.Distance;
                }
                endDateTime = pospoint.Created;
                maxSpeed = Math.max(pospoint.Sog, maxSpeed);
                // The Sog sum is read from the database, so the new point counts only if it is
                // already stored. The divisor is the in-memory count, which must match the stored
                // points.
                averageSpeed = MyApplication.dbNavPro.getTrackPointsPropDouble(Guid, "Sog", "sum") / numberOfPosPoints;
            }
            MyApplication.dbNavPro.updateOrInsertTrackOrRoute(this);
        } catch (Exception e) {
            Log.e(TAG, "TrackOrRouteValues updateValues, Fehler. " + e);
        }
    }

    /**
     * Shifts every point after prevPoint's order down by one position, then puts pospoint
     * directly after prevPoint. The list index is used as the old order, so this assumes the
     * stored orders run 0..n-1 with no gaps.
     */
    public void insertPosPointIntoRoute(PosPointTbl pospoint, PosPointTbl prevPoint) {
        List<PosPointTbl> routePoints = MyApplication.dbNavPro.getListOfPosPoints(pospoint.TrackOrRouteGuid,
                new int[0], -1, "WayPointOrder ASC");
        // For example, with points at orders 0 to 4 and prevPoint at order 2, the point at index 3
        // becomes order 4 and index 4 becomes order 5. The new point then takes order 3.
        for (int i = prevPoint.getOrder() + 1; i < routePoints.size(); i++) {
            PosPointTbl point = routePoints.get(i);
            point.setOrder(i + 1);
            MyApplication.dbNavPro.updateOrInsertPosPoint(point);
        }
        pospoint.setOrder(prevPoint.getOrder() + 1);
        MyApplication.dbNavPro.updateOrInsertPosPoint(pospoint);
    }

    public String getRouteDistance(int formatTypePreference) {
        // Overwrites the cached distance with the stored sum, so a later getDistance returns this
        // value too. The sum is not saved to the row here.
        distance = MyApplication.dbNavPro.getTrackPointsPropDouble(Guid, "Distance", "sum");
        return stringhelper.getFormattedDistanceString(distance, formatTypePreference);
    }

    /**
     * Only the derived values are reset. The bounds and startDateTime are left as they are.
     */
    void emptyTrackValues() {
        distance = 0;
        averageSpeed = 0;
        maxSpeed = 0;
        endDateTime = null;
        if(numberOfPosPoints > 1) {
            numberOfPosPoints = 0;
        }
    }

    public BoundingBoxE6 getBoundingBox() {
        // North and south both being 0 counts as "no bounds yet" and gives null. This also applies
        // to a track that lies exactly on the equator.
        if(north != 0 || south != 0) {
            // A single point would give a box with no area, so the south and west edges move out
            // by 10 microdegrees.
            if(MyApplication.dbNavPro.getAnzTrackOrRoutePoints(Guid) == 1) {
                // Nur ein Punkt
                return new BoundingBoxE6(north, east, south - 10, west - 10);
            } else {
                return new BoundingBoxE6(north, east, south, west);
            }
        }
        return null;
    }

    /**
     * Unlike getBoundingBox, this reads the bounds fresh from the stored points and overwrites the
     * fields, but it does not save the row.
     */
    public BoundingBoxE6 calcBoundingBox() {
        int anz = MyApplication.dbNavPro.getAnzTrackOrRoutePoints(Guid);
        if(anz == 0) {
            return null;
        }
        north = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Latitude", "max");
        south = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Latitude", "min");
        east = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Longitude", "max");
        west = MyApplication.dbNavPro.getTrackPointsPropInt(Guid, "Longitude", "min");
        if(anz == 1) {
            // Nur ein Punkt
            return new BoundingBoxE6(north, east, south - 10, west - 10);
        } else {
            return new BoundingBoxE6(north, east, south, west);
        }
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    /**
     * Falls back to the row's creation date when no point time is known, so it can still return
     * null if Created was never set.
     */
    public Date getStartDateTime() {
        if(startDateTime != null) {
            return startDateTime;
        }
        else {
            return Created;
        }
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public int getNumberOfPosPoints() {
        return numberOfPosPoints;
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        this._mode = mode;
    }

    /**
     * The result is in milliseconds. For example, a start at 1000 and an end at 61000 give 60000.
     * If either date is missing, it returns 0.
     */
    public long getElapsedTime() {
        if(startDateTime != null && endDateTime != null) {
            return (endDateTime.getTime() - startDateTime.getTime());
        }
        return 0;
    }

    /**
     * Formats the cached distance without querying the database. It reflects the last recompute,
     * load or added point.
     */
    public String getDistance(int formatTypePreference) {
        return stringhelper.getFormattedDistanceString(distance, formatTypePreference);
    }

    public static ContentValues getContentValues(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        return values;
    }
}
