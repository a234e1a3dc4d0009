/*
 * Robolectric tests that store markers, tracks and routes in the navigation database and read them
 * back, and that round-trip markers through a KWX file and a track through GPX text. Each round
 * trip deletes the stored data before the import, so the later assertions can only pass on what
 * the file brought back. The helpers at the top write tracks and points through
 * MyApplication.dbNavPro and are shared by several tests. Two more tests create the atlas tables
 * in an in-memory database, and turn the bundled base-map asset into a map database that must
 * answer a tile.
 */
package de.zalrera.kartenwerft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchInstalledTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchTbl;
import de.zalrera.kartenwerft.database.revierinfo.FairTbl;
import de.zalrera.kartenwerft.navpro.GpxHelper;
import de.zalrera.kartenwerft.navpro.KwxHelper;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import microsoft.mappoint.TileSystem;

/** The databases, the KWX and GPX files and the base map, as the app itself uses them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Type filter for getListOfPosPoints, deleteListOfPosPoints and getAnzPosPoints; the tests
     * count the points it selects as the markers made by createMarker.
     */
    static final int[] MARKER = {1};

    /**
     * The row is read back by its Guid, so the caller holds what the database stored rather than
     * the object it built.
     */
    static TrackOrRouteTbl saveTrackOrRoute(int type, String name) {
        TrackOrRouteTbl t = new TrackOrRouteTbl(UUID.randomUUID().toString());
        t.PosPointTypeId = type;
        t.Name = name;
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(t);
        return MyApplication.dbNavPro.getTrackOrRoute(t.Guid);
    }

    /**
     * Points are created from a Location, so latitude 54.01 is expected back as LatitudeE6
     * 54010000, the degrees times one million.
     */
    static PosPointTbl saveTrackPoint(TrackOrRouteTbl track, double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        PosPointTbl p = PosPointTbl.createTrackPoint("P", location);
        p.TrackOrRouteGuid = track.Guid;
        MyApplication.dbNavPro.updateOrInsertPosPoint(p);
        p.Created = new java.util.Date(time);   // the insert stamps the time of recording
        // The second write stores the given time over the stamp set by the first, so tests can fix
        // exact, ordered times.
        MyApplication.dbNavPro.updateOrInsertPosPoint(p);
        return p;
    }

    @Test
    public void navProDatabaseKeepsMarkerTrackAndRoute() {
        // An empty name with number 1 yields the generated name checked next.
        PosPointTbl marker = PosPointTbl.createMarker(1, "", new GeoPoint(54.1, 10.2), 13);
        assertEquals("Markierung 1", marker.Name);

        TrackOrRouteTbl track = saveTrackOrRoute(5, "Track");
        saveTrackPoint(track, 54.0, 10.0, 1000000L);
        saveTrackPoint(track, 54.01, 10.0, 2000000L);

        TrackOrRouteTbl route = saveTrackOrRoute(6, "Route");
        MyApplication.dbNavPro.updateOrInsertPosPoint(PosPointTbl.createWayPoint("W1", route.Guid, new GeoPoint(54.0, 10.0), 13, 1));
        MyApplication.dbNavPro.updateOrInsertPosPoint(PosPointTbl.createWayPoint("W2", route.Guid, new GeoPoint(54.5, 10.5), 13, 2));

        MyApplication.dbNavPro.close();   // the data is on file, and the connection reopens

        // No explicit insert follows createMarker, so finding exactly one point here shows the
        // marker was stored, and that the track points and waypoints fall outside this filter.
        List<PosPointTbl> markers = MyApplication.dbNavPro.getListOfPosPoints("", MARKER, -1, "_id ASC");
        assertEquals(1, markers.size());
        assertEquals(54100000, markers.get(0).LatitudeE6);
        assertEquals(2, MyApplication.dbNavPro.getAnzTrackOrRoutePoints(track.Guid));
        // Of the two track points, the later one holds latitude 54.01, so it is the one returned
        // as last.
        assertEquals(54010000, MyApplication.dbNavPro.getLastPosPointfromTrack(track.Guid).LatitudeE6);
        assertEquals("W1", MyApplication.dbNavPro.getFirstPosPointfromRoute(route.Guid).Name);
        assertEquals("W2", MyApplication.dbNavPro.getLastPosPointfromRoute(route.Guid).Name);
        // Types 5 and 6 each count one row, which keeps the track and the route apart.
        assertEquals(1, MyApplication.dbNavPro.getAnzTrackOrRoutes(5, -1));
        assertEquals(1, MyApplication.dbNavPro.getAnzTrackOrRoutes(6, -1));
    }

    @Test
    public void kwxExportIsReadBackByTheImport() {
        PosPointTbl marker = PosPointTbl.createMarker(1, "Hafen & Steg", new GeoPoint(53.5, 9.9), 9);
        List<PosPointTbl> markers = MyApplication.dbNavPro.getListOfPosPoints("", MARKER, -1, "_id ASC");
        // The picture list is empty, so only the marker rows go into the file.
        File kwx = KwxHelper.exportMarkerListToKwx(markers, new ArrayList<PosPointPictureTbl>());
        assertNotNull(kwx);
        assertTrue(kwx.getPath().startsWith(FileHelper.KARTENWERFTPRO_SHARE_DIR()));

        // After this delete the database holds no marker at all, and the helper reports none of
        // the file's markers as present.
        MyApplication.dbNavPro.deleteListOfPosPoints("", MARKER, -1);
        assertEquals(0, MyApplication.dbNavPro.getAnzPosPoints("", MARKER, -1));
        assertEquals(0, KwxHelper.getAnzMarkerKwxFileInDatabase(kwx.getPath()));

        // The import returns the count of markers read, and the marker keeps its Guid, so it can
        // be fetched as before.
        assertEquals(1, KwxHelper.importMarkerListFromKwx(RuntimeEnvironment.getApplication(), kwx.getPath()));
        PosPointTbl back = MyApplication.dbNavPro.getPosPoint(marker.Guid);
        // The ampersand in the name shows that the export escapes it and the import restores it.
        assertEquals("Hafen & Steg", back.Name);
        assertEquals(53500000, back.LatitudeE6);
        assertEquals(9900000, back.LongitudeE6);
        assertEquals(9, back.VisibleMinZoomLevel);
    }

    @Test
    public void gpxExportOfATrackIsReadBackInUtc() throws Exception {
        TrackOrRouteTbl track = saveTrackOrRoute(5, "Elbe");
        long t1 = 1700000000000L;
        saveTrackPoint(track, 53.55, 9.95, t1);
        saveTrackPoint(track, 53.56, 9.97, t1 + 60000);
        String gpx = GpxHelper.exportTrackListToGpx(Collections.singletonList(track));
        // The time is written in UTC with a Z suffix, so the expected text does not depend on the
        // time zone of the machine.
        assertTrue(gpx, gpx.contains("<time>2023-11-14T22:13:20Z</time>"));

        // This File names the same directory and name that the next line writes to.
        File file = new File(FileHelper.KARTENWERFTPRO_SHARE_DIR(), "elbe.gpx");
        FileHelper.writeStringToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), "elbe.gpx", gpx);
        // Deleting the track leaves no type 5 row, so the first one listed after the import is the
        // imported track.
        MyApplication.dbNavPro.deleteTrackOrRoute(track.Guid);
        assertEquals(0, MyApplication.dbNavPro.getAnzTrackOrRoutes(5, -1));

        assertEquals(1, GpxHelper.importTrackListFromGPX(file.getPath()));
        TrackOrRouteTbl imported = MyApplication.dbNavPro.getListOfTrackOrRoutes(5, -1).get(0);
        assertEquals("Elbe", imported.Name);
        List<PosPointTbl> points = MyApplication.dbNavPro.getListOfPosPoints(imported.Guid, new int[]{5}, -1, "_id ASC");
        assertEquals(2, points.size());
        // Both times come back to the millisecond, and in their original order, when sorted by
        // _id.
        assertEquals(t1, points.get(0).Created.getTime());
        assertEquals(t1 + 60000, points.get(1).Created.getTime());
        assertEquals(53560000, points.get(1).LatitudeE6);
    }

    @Test
    public void minimalInsertsFillEveryRequiredColumn() {
        // A null path gives an in-memory database, so nothing is left on disk.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
        db.execSQL(AtlasPatchTbl.SQL_CREATE);
        // Each MIN_INSERT binds only its listed values, so the insert fails if any other required
        // column lacks a default.
        db.execSQL(AtlasPatchTbl.MIN_INSERT, new Object[]{7, 62});
        db.execSQL(AtlasPatchInstalledTbl.SQL_CREATE);
        db.execSQL(AtlasPatchInstalledTbl.MIN_INSERT, new Object[]{"atlas62.sqlite", 62});
        db.execSQL(FairTbl.SQL_CREATE);
        db.execSQL(FairTbl.MIN_INSERT, new Object[]{"Boot", 3});
        for (String table : new String[]{AtlasPatchTbl.TABLENAME, AtlasPatchInstalledTbl.TABLENAME, FairTbl.TABLENAME})
            assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, table));
        db.close();
    }

    @Test
    public void baseMapAssetImportedByTheUtilityHelpersAnswersATile() throws Exception {
        String dir = MyApplication.EXTERNAL_APPPATH;
        // The asset is copied under a .sqlite name before the helper imports it into base8.sqlite.
        Utility.copyFileFromAssets(RuntimeEnvironment.getApplication(), "basic_map.mp4", dir, "basic_map.sqlite");
        Utility.ImportUnencryptedDatabase(dir, "basic_map.sqlite", "base8.sqlite");
        File base = new File(dir, "base8.sqlite");
        assertTrue(Utility.checkMapDatabaseFile(base));

        IArchiveFile archive = ArchiveFileFactory.getArchiveFile(base);
        // The source spans zoom 6 to 18 with 256-pixel tiles, and the .png ending matches the
        // header that is checked below.
        XYTileSource source = new XYTileSource("kartenwerft", ResourceProxy.string.offline_mode, 6, 18, 256, ".png", new String[0]);
        // Latitude 51.5, longitude 10.5 at zoom 8 becomes a pixel, and that pixel becomes the tile
        // that holds it.
        android.graphics.Point pixel = TileSystem.LatLongToPixelXY(51.5, 10.5, 8, null);
        android.graphics.Point tile = TileSystem.PixelXYToTileXY(pixel.x, pixel.y, null);
        try (InputStream in = archive.getInputStream(source, new MapTile(8, tile.x, tile.y))) {
            assertNotNull(in);
            byte[] header = new byte[8];
            assertEquals(8, in.read(header));
            // A PNG signature has P as its second byte, so the tile data is an image and not
            // empty.
            assertEquals('P', header[1]);
        }
    }
}
