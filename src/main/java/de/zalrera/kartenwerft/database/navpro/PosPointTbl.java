/*
 * Represents one map position point, such as a marker, waypoint or track point, and maps it to and
 * from the PosPoint SQLite table. The static strings hold the schema, its upgrade statement and
 * the WHERE and ORDER BY fragments that database code fills with '?' arguments. Points are built
 * from a Cursor or by the factory methods, which give each new point a random UUID as Guid.
 * getContentValues turns a point into column values, and getContentValues2 turns a JSON sync
 * record into column values directly. Coordinates are kept as integer degrees times one million,
 * and dates as Date objects stored as millisecond timestamps, with parallel long fields used for
 * KWX export and import.
 */
package de.zalrera.kartenwerft.database.navpro;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class PosPointTbl implements PosPointColumns {

    public final static String TABLENAME = "PosPoint";
    /**
     * Zoom thresholds that setminZoomLevel snaps VisibleMinZoomLevel to; 13 is also the default
     * for new points.
     */
    public static final int MIN_ZOOM_LEVEL_9 = 9;
    public static final int MIN_ZOOM_LEVEL_6 = 6;
    public static final int MIN_ZOOM_LEVEL_DEFAULT_13 = 13;

    public static final String SORT_ORDER_DEFAULT = "Name COLLATE NOCASE ASC";
    /**
     * Sorting by _id follows insertion order, since _id is AUTOINCREMENT.
     */
    public static final String SORT_ORDER_TRACKPOINT_CREATED_DESC = "_id DESC";
    public static final String SORT_ORDER_TRACKPOINT_CREATED_ASC = "_id ASC";
    public static final String SORT_ORDER_WAYPOINT_DESC = "WayPointOrder DESC";
    public static final String SORT_ORDER_WAYPOINT_ASC = "WayPointOrder ASC";

    public static final String WHERE_ID_EQUALS = "_id =? ";
    public static final String WHERE_GUID_EQUALS = "Guid=? ";
    public static final String WHERE_VISIBLE_EQUALS = "Visible=? ";
    public static final String WHERE_TRACKORROUTEGUID_EQUALS = "TrackOrRouteGuid=?";
    /**
     * Correlated subquery that keeps the rows of the bound track or route whose Created equals the
     * earliest Created in that same group; a tie on Created returns more than one row. The MAX
     * variant below does the same for the latest point.
     */
    public static final String WHERE_TRACKORROUTEGUID_MINCREATED_EQUALS = 
            WHERE_TRACKORROUTEGUID_EQUALS + " and Created = (SELECT MIN(p2.Created) FROM " + TABLENAME
            + " p2 WHERE p2.TrackOrRouteGuid = " + TABLENAME + ".TrackOrRouteGuid)";
    public static final String WHERE_TRACKORROUTEGUID_MAXCREATED_EQUALS =
            WHERE_TRACKORROUTEGUID_EQUALS + " and Created = (SELECT MAX(p2.Created) FROM " + TABLENAME
            + " p2 WHERE p2.TrackOrRouteGuid = " + TABLENAME + ".TrackOrRouteGuid)";
    /**
     * Takes a _id as second argument, splitting a track's points into those after that row and
     * those up to and including it.
     */
    public static final String WHERE_TRACKORROUTEGUID_EQUALS_ID_GT =
            WHERE_TRACKORROUTEGUID_EQUALS + " and _id  >?";
    public static final String WHERE_TRACKORROUTEGUID_EQUALS_ID_LESSEQUAL =
            WHERE_TRACKORROUTEGUID_EQUALS + " and _id  <=?";

    public static final String WHERE_TRACKORROUTEGUID_EQUALS_VISIBLE =
            WHERE_TRACKORROUTEGUID_EQUALS + " and Visible=? ";

    /**
     * The second argument must be a millisecond value, as Created is stored via Date.getTime().
     */
    public static final String WHERE_TRACKORROUTEGUID_EQUALS_BEFORE_POSPOINT = 
            WHERE_TRACKORROUTEGUID_EQUALS + "  and Created<?";

    /**
     * Same split as the _id variants above, but by waypoint position within a route.
     */
    public static final String WHERE_TRACKORROUTEGUID_EQUALS_ORDER_GT =
            WHERE_TRACKORROUTEGUID_EQUALS + " and WayPointOrder >?";
    public static final String WHERE_TRACKORROUTEGUID_EQUALS_ORDER_LESSEQUAL =
            WHERE_TRACKORROUTEGUID_EQUALS + " and WayPointOrder <=?";

    /**
     * Matches type ids 0 to 4 in PosPointType (DistBear, Marker, Depth, Obstackle, AnkerPlace), so
     * track points, waypoints and MoB points (5, 6, 7) are left out.
     */
    public static final String WHERE_TYPE_EQUALS_ONEPOS =
            "PosPointTypeId< 5 ";

    public static final String WHERE_TYPE_EQUALS_ONEPOS_VISIBLE =
            "PosPointTypeId< 5 and Visible=? ";

    /**
     * Coordinates are INTEGER micro-degrees, and Created, Changed and ETA are INTEGER
     * milliseconds. WayPointOrder is not part of this statement; it comes from
     * SQL_UPDATE_VERSION3_7, which must also run on a freshly created table before rows from
     * getContentValues, which always include WayPointOrder, can be written.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLENAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "Guid TEXT NOT NULL,"
            + "UserId INTEGER,"
            + "Name TEXT,"
            + "Latitude INTEGER,"
            + "Longitude INTEGER,"
            + "Description TEXT,"
            + "Created INTEGER,"
            + "Changed INTEGER,"
            + "PosPointTypeId INTEGER,"
            + "TrackOrRouteGuid INTEGER,"
            + "ETA INTEGER,"
            + "IsLogBook INTEGER,"
            + "Sog REAL,"
            + "Cog REAL,"
            + "Depth REAL,"
            + "Distance REAL,"
            + "Bearing REAL,"
            + "AlarmType INTEGER,"
            + "Visible INTEGER,"
            + "VisibleMinZoomLevel INTEGER,"
            + "Symbol INTEGER,"
            + "ShowTrackPointTitle INTEGER,"
            + "AlarmRadius REAL,"
            + "Version INTEGER,"
            + "Deleted INTEGER"
            + ");";

    public static final String SQL_UPDATE_VERSION3_7 = "ALTER TABLE " + TABLENAME + " add column WayPointOrder INTEGER";

    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLENAME;
    /**
     * Index on Guid so that WHERE_GUID_EQUALS lookups need not scan the table.
     */
    public static final String SQL_CREATEINDEX = "CREATE INDEX IF NOT EXISTS GUID_INDEX ON " + TABLENAME + "(Guid)";

    /**
     * Inserts a row holding only the NOT NULL Guid; every other column starts as NULL and _id is
     * assigned by AUTOINCREMENT.
     */
    public static final String MIN_INSERT = "INSERT INTO " + TABLENAME + "(Guid) VALUES (?)";

    /**
     * Column projection for queries; every name here is read by the Cursor constructor.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            "_id",
            "Guid",
            "UserId",
            "Version",
            "Deleted",
            "Name",
            "Latitude",
            "Longitude",
            "Description",
            "Created",
            "Changed",
            "PosPointTypeId",
            "TrackOrRouteGuid",
            "ETA",
            "IsLogBook",
            "Sog",
            "Cog",
            "Depth",
            "Distance",
            "Bearing",
            "AlarmType",
            "AlarmRadius",
            "Visible",
            "VisibleMinZoomLevel",
            "Symbol",
            "WayPointOrder",
            "ShowTrackPointTitle"
    };

    /**
     * Same projection without WayPointOrder, so it can query a table that lacks that column; the
     * Cursor constructor then leaves the order at 0.
     */
    public static final String[] ALL_COLUMNS_MIGRATION = new String[]{
            "_id",
            "Guid",
            "UserId",
            "Version",
            "Deleted",
            "Name",
            "Latitude",
            "Longitude",
            "Description",
            "Created",
            "Changed",
            "PosPointTypeId",
            "TrackOrRouteGuid",
            "ETA",
            "IsLogBook",
            "Sog",
            "Cog",
            "Depth",
            "Distance",
            "Bearing",
            "AlarmType",
            "AlarmRadius",
            "Visible",
            "VisibleMinZoomLevel",
            "Symbol",
            "ShowTrackPointTitle",
    };
    public int Id;
    public int UserId;
    public long Version;
    public int Deleted;
    public String Guid;
    public String Name;
    /**
     * Latitude in degrees times 1,000,000, e.g. 53.5 degrees is 53500000; stored in the Latitude
     * column.
     */
    public int LatitudeE6;
    public int LongitudeE6;
    public String Description;
    /**
     * Millisecond mirrors of Created, Changed and ETA, filled by updateTimeStampsforKwxExport and
     * turned back into dates by updateDatesforKwxImport.
     */
    public long CreatedTimeStamp;//für KWX
    public long ChangedTimeStamp;
    public long ETATimeStamp;
    public Date Created;
    public Date Changed;
    /**
     * One of the PosPointType constants.
     */
    public int PosPointTypeId;
    /**
     * Guid of the owning track or route; empty for points built by the constructors below until a
     * caller sets it.
     */
    public String TrackOrRouteGuid;
    public Date ETA;
    public int IsLogBook;
    public double Sog;
    public double Cog;
    public double Depth;
    public double Distance;
    public double Bearing;
    public double AlarmRadius;
    public int AlarmType;
    public int Visible;
    public int VisibleMinZoomLevel;
    public int Symbol;
    /**
     * Persisted in the ShowTrackPointTitle column.
     */
    public int ShowTitle;
    /**
     * UI state only, never written to the table: 0 unselected, 1 selected, 2 edit, 3 active, as
     * tested by the Is...Mode methods.
     */
    private int _mode;
    /**
     * Position of a waypoint within its route, persisted as WayPointOrder.
     */
    private int _order;//DB ab 3.7
    
    public static String MarkerListFileName = "MRK";
    public static String TrackPointListFileName = "TRKPTS";
    public static String TrackPointFileName = "TRKPT";
    public static String RoutePointListFileName = "RTEPTS";
    public static String RoutePointFileName = "RTEPT";

    /**
     * Created and Changed stay null, so getContentValues leaves those columns out; PosPointTypeId
     * stays 0 (DistBear) until a caller sets it.
     */
    public PosPointTbl(String guid, String name) {
        super();

        Guid = guid;
        this.TrackOrRouteGuid = "";
        Name = name;
        Description = "";
        ETA = new Date();
        Version = new Date().getTime();
        VisibleMinZoomLevel = PosPointTbl.MIN_ZOOM_LEVEL_DEFAULT_13;//default
        Visible = 1;
        ShowTitle = 0;

    }

    /**
     * Snaps any zoom level down to the nearest of 13, 9 or 6: 15 gives 13, 11 gives 9, and 5 or
     * any lower value gives 6.
     */
    void setminZoomLevel(int zoomLevel) {
        if (zoomLevel >= PosPointTbl.MIN_ZOOM_LEVEL_DEFAULT_13) {
            this.VisibleMinZoomLevel = PosPointTbl.MIN_ZOOM_LEVEL_DEFAULT_13;
        } else if (zoomLevel >= PosPointTbl.MIN_ZOOM_LEVEL_9) {
            this.VisibleMinZoomLevel = PosPointTbl.MIN_ZOOM_LEVEL_9;
        } else {
            this.VisibleMinZoomLevel = PosPointTbl.MIN_ZOOM_LEVEL_6;
        }
    }
    
    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        _mode = mode;
    }

    public boolean IsEditMode() {
        return _mode == 2;
    }

    public boolean IsSelectedMode() {
        return _mode == 1;
    }
    
    public boolean IsActivMode() {
        return _mode == 3;
    }

    public boolean IsUnselectedMode() {
        return _mode == 0;
    }

    /**
     * WayPointOrder is read only where the cursor has it; ALL_COLUMNS_MIGRATION lacks it. Created,
     * Changed and ETA are read back as millisecond timestamps.
     */
    public PosPointTbl(Cursor theCursor) {
        super();
        Id = theCursor.getInt(theCursor.getColumnIndex("_id"));
        Guid = theCursor.getString(theCursor.getColumnIndex("Guid"));
        UserId = theCursor.getInt(theCursor.getColumnIndex("UserId"));
        Name = theCursor.getString(theCursor.getColumnIndex("Name"));
        LatitudeE6 = theCursor.getInt(theCursor.getColumnIndex("Latitude"));
        LongitudeE6 = theCursor.getInt(theCursor.getColumnIndex("Longitude"));
        Version = theCursor.getLong(theCursor.getColumnIndex("Version"));
        Deleted = theCursor.getInt(theCursor.getColumnIndex("Deleted"));
        Description = theCursor.getString(theCursor.getColumnIndex("Description"));
        long z = theCursor.getLong(theCursor.getColumnIndex("Created"));
        Created = Utility.Timestamp2Date(z);
        z = theCursor.getLong(theCursor.getColumnIndex("Changed"));
        Changed = Utility.Timestamp2Date(z);
        PosPointTypeId = theCursor.getInt(theCursor.getColumnIndex("PosPointTypeId"));
        this.TrackOrRouteGuid = theCursor.getString(theCursor.getColumnIndex("TrackOrRouteGuid"));
        z = theCursor.getLong(theCursor.getColumnIndex("ETA"));
        ETA = Utility.Timestamp2Date(z);
        IsLogBook = theCursor.getInt(theCursor.getColumnIndex("IsLogBook"));
        Sog = theCursor.getDouble(theCursor.getColumnIndex("Sog"));
        Cog = theCursor.getDouble(theCursor.getColumnIndex("Cog"));
        Depth = theCursor.getDouble(theCursor.getColumnIndex("Depth"));
        Distance = theCursor.getDouble(theCursor.getColumnIndex("Distance"));
        Bearing = theCursor.getDouble(theCursor.getColumnIndex("Bearing"));
        AlarmRadius = theCursor.getDouble(theCursor.getColumnIndex("AlarmRadius"));
        AlarmType = theCursor.getInt(theCursor.getColumnIndex("AlarmType"));
        Visible = theCursor.getInt(theCursor.getColumnIndex("Visible"));
        VisibleMinZoomLevel = theCursor.getInt(theCursor.getColumnIndex("VisibleMinZoomLevel"));
        Symbol = theCursor.getInt(theCursor.getColumnIndex("Symbol"));
        ShowTitle = theCursor.getInt(theCursor.getColumnIndex("ShowTrackPointTitle"));
        if (theCursor.getColumnIndex("WayPointOrder") >= 0)
            _order = theCursor.getInt(theCursor.getColumnIndex("WayPointOrder"));
    }

    /**
     * Builds an unsaved track point from a device fix. Degrees are scaled by one million and
     * truncated toward zero by the int cast. Sog and Cog remain 0 when the fix carries no speed or
     * bearing, and a null fix leaves the point at 0,0.
     */
    PosPointTbl(String guid, String name, Location point) {
        Guid = guid;
        Name = name;
        this.TrackOrRouteGuid = "";

        Description = "";
        ETA = new Date();
        Version = new Date().getTime();
        VisibleMinZoomLevel = PosPointTbl.MIN_ZOOM_LEVEL_DEFAULT_13;//default
        Visible = 1;
        PosPointTypeId = PosPointType.TrackPoint;
        if (point != null) {
            LatitudeE6 = (int) (point.getLatitude() * 1E6);
            LongitudeE6 = (int) (point.getLongitude() * 1E6);

            if (point.hasSpeed()) {
                Sog = point.getSpeed();
            }
            if (point.hasBearing()) {
                Cog = point.getBearing();
            }
        }
    }

    /**
     * Converts back from micro-degrees: 53500000 gives 53.5.
     */
    public double getLatitude() {
        return LatitudeE6 / 1E6;
    }

    public double getLongitude() {
        return LongitudeE6 / 1E6;
    }

    /**
     * Hands the stored micro-degree integers to GeoPoint's int constructor.
     */
    public GeoPoint getGeoPoint() {
        return new GeoPoint(LatitudeE6, LongitudeE6);
    }

    /**
     * Uses an empty provider name; only position, bearing and speed are filled, with Cog and Sog
     * narrowed to float.
     */
    public Location getLocation() {
        Location l = new Location("");
        l.setLatitude(getLatitude());
        l.setLongitude(getLongitude());
        l.setBearing((float) Cog);
        l.setSpeed((float) Sog);
        return l;
    }
    
    public int getOrder() {
        return _order;
    }
    
    /**
     * Returns the value so the call can be used inside an expression.
     */
    public int setOrder(int value) {
        _order = value;
        return value;
        
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        LatitudeE6 = geoPoint.getLatitudeE6();
        LongitudeE6 = geoPoint.getLongitudeE6();
    }

    /**
     * Falls back to a name built from the order, counting from one: order 0 shows as Wegpunkt 1.
     */
    public String getWaypointName() {
        if (!TextUtils.isEmpty(this.Name)) {
            return this.Name;
        }
        return "Wegpunkt " + (getOrder() + 1);
    }

    /**
     * Returns an empty string for an unnamed point, and the generated order-based name when the
     * point has a name of its own.
     */
    public String getWaypointDefaultNameWhenDifferent() {
        //wenn leer ==> ""
        if (TextUtils.isEmpty(this.Name)) {
            return "";
        } else {
            return "Wegpunkt " + (getOrder() + 1);
        }
    }

    /**
     * Comparing with getWaypointName means that entering the displayed default, e.g. Wegpunkt 3
     * for order 2, leaves Name empty, so the point keeps deriving its name from its order. Null
     * and empty input both clear Name to an empty string.
     */
    public void setWaypointName(String name) {
        if (TextUtils.equals(name, getWaypointName()) == true) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            this.Name = "";
        } else {
            this.Name = name;
        }
    }

    /**
     * Only builds the point; it is not saved here.
     */
    public static PosPointTbl createTrackPoint(String name, Location mylocation) {
        String guid = UUID.randomUUID().toString();
        PosPointTbl pospoint = new PosPointTbl(guid, name, mylocation);
        return pospoint;
    }

    /**
     * Creates and saves a point of the given type; name must not be null, as its length is read.
     * Only an empty name gets a default: MoB uses the current time, while Marker and WayPoint add
     * one to the count getAnzPosPoints returns for that type, so a count of 3 gives Markierung 4;
     * other types keep the empty name. Returns null when updateOrInsertPosPoint reports a negative
     * id.
     */
    public static PosPointTbl createMarker(int postyp, String name, IGeoPoint geocoord, int zoomLevel) {
        String guid = UUID.randomUUID().toString();
        String defaultName = name;
        if (name.length() == 0) {
            if (postyp == PosPointType.MoB) {
                defaultName = "MOB, " + stringhelper.DateTime2Txt(new Date());
            }
            if (postyp == PosPointType.Marker) {
                defaultName = "Markierung "
                        + (MyApplication.dbNavPro.getAnzPosPoints("", new int[]{postyp}, -1) + 1);
            }
            if (postyp == PosPointType.WayPoint && TextUtils.isEmpty(name)) {
                defaultName = "Wegpunkt "
                        + (MyApplication.dbNavPro.getAnzPosPoints("", new int[]{postyp}, -1) + 1);
            }
            name = defaultName;
        }
        PosPointTbl pospoint = new PosPointTbl(guid, name);
        pospoint.LatitudeE6 = geocoord.getLatitudeE6();
        pospoint.LongitudeE6 = geocoord.getLongitudeE6();
        pospoint.PosPointTypeId = postyp;
        pospoint.Visible = 1; //immer
        pospoint.setminZoomLevel(zoomLevel);

        long id = MyApplication.dbNavPro.updateOrInsertPosPoint(pospoint);
        if (id < 0) {
            return null;
        }
        return pospoint;
    }
    
    /**
     * Builds a route waypoint without saving it. PrevWayPointOrder is stored unchanged as the
     * order, and an empty name is left empty so that getWaypointName derives one.
     */
    public static PosPointTbl createWayPoint(String name, String parentGuid, IGeoPoint geocoord, 
            int zoomLevel, int PrevWayPointOrder) {
        String guid = UUID.randomUUID().toString();
        PosPointTbl pospoint = new PosPointTbl(guid, name);
        pospoint.TrackOrRouteGuid = parentGuid;
        pospoint.LatitudeE6 = geocoord.getLatitudeE6();
        pospoint.LongitudeE6 = geocoord.getLongitudeE6();
        pospoint.PosPointTypeId = PosPointType.WayPoint;
        pospoint.Visible = 1; //immer
        pospoint.setminZoomLevel(zoomLevel);
        pospoint.setOrder(PrevWayPointOrder);
        return pospoint;
    }

    /**
     * Created, Changed and ETA must all be non-null here; the (guid, name) constructors leave
     * Created and Changed null, which would make this throw NullPointerException.
     */
    public void updateTimeStampsforKwxExport() {
        this.CreatedTimeStamp = this.Created.getTime();
        this.ChangedTimeStamp = this.Changed.getTime();
        this.ETATimeStamp = this.ETA.getTime();
    }

    /**
     * Zero or negative timestamps keep the current date, so a value absent from the import does
     * not overwrite an existing one.
     */
    public void updateDatesforKwxImport() {
        if (CreatedTimeStamp > 0) {
            this.Created = Utility.Timestamp2Date(this.CreatedTimeStamp);
        }
        if (ChangedTimeStamp > 0) {
            this.Changed = Utility.Timestamp2Date(this.ChangedTimeStamp);
        }
        if (ETATimeStamp > 0) {
            this.ETA = Utility.Timestamp2Date(this.ETATimeStamp);
        }
    }

    /**
     * _id is never put, so an insert gets a new AUTOINCREMENT id and an update keeps the row's id.
     * A null date is left out, so that column keeps its stored value on update or stays NULL on
     * insert.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("Guid", this.Guid);
        cv.put("UserId", this.UserId);
        cv.put("Name", this.Name);
        
        cv.put("Latitude", this.LatitudeE6);
        cv.put("Longitude", this.LongitudeE6);
        
        cv.put("Version", this.Version);
        cv.put("Deleted", this.Deleted);
        cv.put("Description", this.Description);

        Date datum = this.Created;
        if (datum != null) {
            cv.put("Created", this.Created.getTime());
        }

        datum = this.Changed;
        if (datum != null) {
            cv.put("Changed", this.Changed.getTime());
        }
        cv.put("PosPointTypeId", this.PosPointTypeId);
        cv.put("TrackOrRouteGuid", this.TrackOrRouteGuid);

        datum = this.ETA;
        if (datum != null) {
            cv.put("ETA", this.ETA.getTime());
        }

        cv.put("IsLogBook", this.IsLogBook);
        cv.put("Sog", this.Sog);
        cv.put("Cog", this.Cog);
        cv.put("Depth", this.Depth);
        cv.put("Distance", this.Distance);
        cv.put("Bearing", this.Bearing);
        cv.put("AlarmRadius", this.AlarmRadius);

        cv.put("AlarmType", this.AlarmType);
        cv.put("Visible", this.Visible);
        cv.put("VisibleMinZoomLevel", this.VisibleMinZoomLevel);
        cv.put("Symbol", this.Symbol);
        // Needs the WayPointOrder column added by SQL_UPDATE_VERSION3_7.
        cv.put("WayPointOrder", this._order);
        cv.put("ShowTrackPointTitle",this.ShowTitle);
        return cv;
    }

    /**
     * Converts a synced JSON record into column values. Returns null for a record whose Deleted is
     * 1, so callers must skip a null result. WayPointOrder is not set.
     */
    public static ContentValues getContentValues2(JSONObject obj) {
        ContentValues cv = new ContentValues();
        int Deleted = JSonHelper.getJasonInt(obj, "Deleted");
        if (Deleted == 1) {
            return null; //ungültiger Datensatz 
        } else {
            cv.put("Deleted", Deleted);
        }
        String guid = JSonHelper.getJasonString(obj, "Guid");
        cv.put("Guid", guid);
        cv.put("UserId", JSonHelper.getJasonInt(obj, "UserId"));
        
        cv.put("Latitude", JSonHelper.getJasonInt(obj, "Latitude"));
        cv.put("Longitude", JSonHelper.getJasonInt(obj, "Longitude"));

        cv.put("Name", JSonHelper.getJasonString(obj, "Name"));
        cv.put("Description", JSonHelper.getJasonString(obj, "Description"));
        cv.put("Version", JSonHelper.getJasonLong(obj, "Version"));
        //Datumswerte in Sekunden, gespeichert in Millisekunden
        String sZ = JSonHelper.getJasonString(obj, "Created");
        if (sZ != null && sZ.length() > 0) {
            cv.put("Created", 1000 * (Long.parseLong(sZ.trim())));
        }
        sZ = JSonHelper.getJasonString(obj, "Changed");
        if (sZ != null && sZ.length() > 0) {
            cv.put("Changed", 1000 * (Long.parseLong(sZ.trim())));
        }
        cv.put("PosPointTypeId", JSonHelper.getJasonInt(obj, "PosPointTypeId"));
        cv.put("TrackOrRouteGuid", JSonHelper.getJasonString(obj, "TrackOrRouteGuid"));

        // ETA is copied as read, without the seconds-to-milliseconds scaling applied to Created
        // and Changed.
        cv.put("ETA", JSonHelper.getJasonLong(obj, "ETA"));

        cv.put("IsLogBook", JSonHelper.getJasonInt(obj, "IsLogBook"));
        cv.put("Visible", JSonHelper.getJasonInt(obj, "Visible"));
        cv.put("VisibleMinZoomLevel", JSonHelper.getJasonInt(obj, "VisibleMinZoomLevel"));
        cv.put("Symbol", JSonHelper.getJasonInt(obj, "Symbol"));
        int pospointTitle = JSonHelper.getJasonInt(obj, "ShowTrackPointTitle");
        cv.put("ShowTrackPointTitle", pospointTitle);
   
        double dZ = JSonHelper.getJasonDouble(obj, "Sog");
        cv.put("Sog", dZ);
        dZ = JSonHelper.getJasonDouble(obj, "Cog");
        cv.put("Cog", dZ);
        dZ = JSonHelper.getJasonDouble(obj, "Depth");
        cv.put("Depth", dZ);
        dZ = JSonHelper.getJasonDouble(obj, "Distance");
        cv.put("Distance", dZ);
        dZ = JSonHelper.getJasonDouble(obj, "Bearing");
        cv.put("Bearing", dZ);
        int iZ = JSonHelper.getJasonInt(obj, "AlarmType");
        cv.put("AlarmType", iZ);
        dZ = JSonHelper.getJasonDouble(obj, "AlarmRadius");
        cv.put("AlarmRadius", dZ);

        return cv;
    }

}
