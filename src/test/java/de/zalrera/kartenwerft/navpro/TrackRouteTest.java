/*
 * Drives the NavPro box of the main screen through Robolectric and checks its track and route work
 * against the NavPro database. Each test calls open(), which starts the app, shows the box and
 * picks a tab, then acts through small helpers. Those helpers click panel views, feed GPS fixes
 * through the shadow LocationManager, or dispatch touches to the map, and each step ends in
 * settle() so the UI and background tasks have caught up. Results are read back from the panel
 * views, the map overlays and the database. The EditTrackModel, EditRouteModel and
 * EditPosPointModel singletons carry the active track, route and waypoint across tests, so the
 * @After method resets them.
 */
package de.zalrera.kartenwerft.navpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.AppRunner;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.inappbilling.util.Store;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.map.RouteOverlay;
import de.zalrera.kartenwerft.map.TrackPathOverlay;
import de.zalrera.kartenwerft.utils.stringhelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * NavPro tracks and routes run from the main screen's NavPro box, without a server (the app has
 * synced before): recording from location fixes, track points, routes drawn by tapping the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class TrackRouteTest {
    /**
     * Set by open() and read by every helper that looks up views, the map or the last location, so
     * a test must call open() (directly or through record() or route()) before using them.
     */
    MainActivity activity;

    // Fixes of the recorded track: 167 m north, then 196 m east.
    static final double[][] TRACK = {{54.0, 10.0, 5, -1}, {54.0015, 10.0, 8, 0}, {54.0015, 10.003, 4, 90}};

    /**
     * Runs before each test so the NavPro views are usable: the purchase is marked owned and an
     * app-data row is present, as after an earlier sync.
     */
    @Before
    public void paidAndSyncedBefore() {
        // Marks the NavPro SKU as owned so the NavPro box opens, and unpaidAndModelsCleared() sets
        // it back after the test.
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, true);
        // Writes an app-data row into the RevierInfo database, which stands for the earlier sync,
        // so start-up needs no server.
        MyApplication.dbRevierInfo.insertAppData(new AppTbl(1), new ArrayList<>());
    }

    /**
     * Runs after every test, because the purchase flag and the edit models outlive a single test
     * method.
     */
    @After
    public void unpaidAndModelsCleared() {
        // Takes the NavPro purchase away again so the next test starts from the state its own
        // @Before sets.
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, false);
        // the models are singletons: clear what this test left selected or active (this also
        // stops the route overlay's edit timer)
        EditTrackModel.getInstance().ActiveTrackNavBoxChanged(null);
        // Passing null deselects the route, which also ends the route overlay's edit timer
        // mentioned above.
        EditRouteModel.getInstance().SelectedRouteMapChanged(null);
        // Passing null clears any active waypoint, such as the one
        // aTrackPointBecomesTheActiveWaypoint sets.
        EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
    }

    // ---------------------------------------------------------------------------------------
    // the box, its panels and the map

    void open(int tab) throws Exception {
        // AppRunner starts MainActivity; every later helper reads this instance through the
        // activity field.
        activity = AppRunner.start();
        activity.NavProButton.performClick();
        View box = activity.findViewById(R.id.NavProContainer);
        // Waits until the box has been laid out with a width before a tab is clicked, since
        // clicking into an unmeasured box would leave the panels without a size.
        AppRunner.runUntil(() -> box.getWidth() > 0);
        activity.findViewById(tab).performClick();
        // Lets the tab's panel load its list before the test reads it.
        settle();
    }

    /** Runs the main looper until it and the app's background tasks are done. */
    static void settle() throws Exception {
        // The cast relies on AsyncTask's default executor being a ThreadPoolExecutor, which is
        // what exposes getActiveCount() and getQueue().
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three conditions are checked in one predicate, so a task that posts back to the
        // looper, or a looper message that starts a task, keeps the wait going until both sides
        // are quiet together.
        AppRunner.runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The panel the box shows now (the last child after the tab bar). */
    View panel() {
        // Relies on the tab bar coming first and the current panel being added last, so the last
        // child is the panel on show.
        ViewGroup box = (ViewGroup) activity.findViewById(R.id.NavProContainer);
        return box.getChildAt(box.getChildCount() - 1);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // Searches only the current panel, so ids that appear in several panels resolve to the
        // visible one; the unchecked cast fails at the call site if the view has a different type.
        return (T) panel().findViewById(id);
    }

    void click(int id) throws Exception {
        // Every click is followed by settle(), so assertions right after click() see the finished
        // result of any database work.
        view(id).performClick();
        settle();
    }

    String text(int id) {
        // Throws if the id is missing from the current panel; use shown() for views found through
        // the activity.
        return ((TextView) view(id)).getText().toString();
    }

    /** Text of a view the panels look up through the activity. */
    String shown(int id) {
        // Looks the id up from the whole activity, which is how the panels find their distance,
        // date and speed fields, instead of looking inside the current panel.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void answer(int button) throws Exception {
        // Only the dialog opened most recently is answered, so each call must directly follow the
        // click that opened the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /**
     * Returns the title of every row in the current panel's list, top to bottom.
     */
    List<String> rows() throws Exception {
        ListView list = view(R.id.list);
        // Waits until the ListView has created a child for every adapter item, so the titles cover
        // the whole list; this needs all rows to fit in the 800x480 screen from @Config.
        AppRunner.runUntil(() -> list.getChildCount() == list.getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * Opens the detail of the row at index i, counted from the top of the list.
     */
    void openRow(int i) throws Exception {
        ListView list = view(R.id.list);
        // Waits for row i to exist, since the list may still be filling after the panel changed.
        AppRunner.runUntil(() -> list.getChildCount() > i);
        // The row's detail view is clicked, not the row itself, because that view opens the detail
        // panel.
        list.getChildAt(i).findViewById(R.id.detail).performClick();
        settle();
    }

    /**
     * Feeds one GPS fix: latitude and longitude in degrees, speed in m/s, and a bearing, where a
     * negative bearing means the fix carries none.
     */
    void fix(double lat, double lon, double speed, double bearing) throws Exception {
        // a second apart, as the GPS delivers them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed((float) speed);
        // With bearing -1 setBearing is never called, so the fix has no bearing at all; this is
        // different from a bearing of 0, which means north.
        if (bearing >= 0) fix.setBearing((float) bearing);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp come from the advanced
        // Robolectric clock, so the two stay consistent.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits until the activity has taken this fix as its last known location, so the app has
        // handled the fix before settle() drains any work it started.
        AppRunner.runUntil(() -> fix.equals(activity.LastKnownLocation));
        settle();
    }

    /**
     * Sends one touch event to the map view at view coordinates, with the down time equal to the
     * event time, then runs the looper so the map handles the event.
     */
    void touch(int action, Point at) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the map view and so bypasses the panels lying on top of it.
        activity.extMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single tap is a down and an up at the same point, a second after any earlier input.
     */
    void tap(Point at) throws Exception {
        // The one-second pause keeps this tap apart in time from the previous touch, so repeated
        // taps in route() count as separate taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        settle();
    }

    /** Draws the screen as the next frame would (the overlays place their symbols there). */
    void draw() throws Exception {
        // The saved screenshot is a side effect; what matters is the drawing pass, after which the
        // overlays know where their symbols are for hit tests.
        AppRunner.screenshot(activity, "navpro.png");
    }

    /**
     * Converts a point's position into view coordinates that touch() can use.
     */
    Point screenOf(PosPointTbl p) throws Exception {
        // Draws first so the projection matches the current zoom and scroll.
        draw();
        MapView.Projection pj = activity.extMapView.getProjection();
        // The point's position in map pixels minus the map-pixel position of the view's top-left
        // corner gives its offset inside the view.
        Point at = pj.toPixels(p.getGeoPoint(), null), origin = pj.fromMapPixels(0, 0, null);
        return new Point(at.x - origin.x, at.y - origin.y);
    }

    /**
     * Compares exact E6 integers, so a waypoint must be stored at the very coordinate the
     * projection gave, with no rounding in between.
     */
    static void assertAt(IGeoPoint expected, PosPointTbl p) {
        assertEquals(expected.getLatitudeE6(), p.LatitudeE6);
        assertEquals(expected.getLongitudeE6(), p.LongitudeE6);
    }

    // ---------------------------------------------------------------------------------------
    // the NavPro database

    static List<PosPointTbl> points(String guid, String order) {
        // The empty type array and -1 are passed as the tests always use them; order is a raw SQL
        // ORDER BY such as "_id ASC" (insertion order) or "WayPointOrder ASC" (route order).
        return MyApplication.dbNavPro.getListOfPosPoints(guid, new int[0], -1, order);
    }

    /**
     * Gives the guids in list order, which lets tests compare order and identity without comparing
     * whole rows.
     */
    static List<String> guids(List<PosPointTbl> pts) {
        List<String> guids = new ArrayList<>();
        for (PosPointTbl p : pts) guids.add(p.Guid);
        return guids;
    }

    /**
     * Points of type 1 asked for with an empty track-or-route guid, in insertion order; the tests
     * count both markers and the active waypoint among these.
     */
    static List<PosPointTbl> markers() {
        return MyApplication.dbNavPro.getListOfPosPoints("", new int[]{1}, -1, "_id ASC");
    }

    static double dist(PosPointTbl a, PosPointTbl b) {
        // The database's own distance between two points, which assertChained() expects each
        // stored Distance to match.
        return MyApplication.dbNavPro.getDistanceBetweenPosPoints(a, b);
    }

    /**
     * Type 5 holds tracks and 6 holds routes, as the tests use them; asserts that exactly one
     * exists so a duplicate created by mistake fails the test.
     */
    static TrackOrRouteTbl only(int type) {
        // The -1 argument is passed as in the other list calls.
        List<TrackOrRouteTbl> all = MyApplication.dbNavPro.getListOfTrackOrRoutes(type, -1);
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Each point's Distance is that from its predecessor; orders run 0..n-1. Returns the sum. */
    static double assertChained(List<PosPointTbl> pts, boolean route) {
        double sum = 0;
        for (int i = 0; i < pts.size(); i++) {
            // Only routes keep a WayPointOrder; track points are checked in _id order without it.
            if (route) assertEquals(i, pts.get(i).getOrder());
            // The 0.01 m tolerance allows for floating-point error but catches any Distance left
            // stale after a point is inserted, moved, deleted or reversed.
            assertEquals(i == 0 ? 0 : dist(pts.get(i - 1), pts.get(i)), pts.get(i).Distance, 0.01);
            sum += pts.get(i).Distance;
        }
        return sum;
    }

    /** Lets the last track point look older, as if that much time had passed since it was written. */
    static void age(String trackGuid, int seconds) {
        // Only the last point is changed, because the recording rules compare a new fix with the
        // last point written.
        PosPointTbl last = MyApplication.dbNavPro.getLastPosPointfromTrack(trackGuid);
        ContentValues v = new ContentValues();
        // Created is stored as epoch milliseconds; for 31 seconds the value goes back by 31000.
        v.put("Created", last.Created.getTime() - seconds * 1000L);
        // Writes straight through the SQLite handle, bypassing the app's model, and matches the
        // row by the point's Guid.
        MyApplication.dbNavPro.mDb.getDatabase(true).update("PosPoint", v, "Guid=?", new String[]{last.Guid});
    }

    // ---------------------------------------------------------------------------------------
    // tracks

    /** Starts recording from the track list and records the three fixes of TRACK. */
    String record() throws Exception {
        // Opens the track list, then Add starts a new track that records right away.
        open(R.id.btn_showTrack);
        click(R.id.Add);
        // All three TRACK fixes are written: the first point is always kept, then 167 m north and
        // 196 m east each pass the 100 m default, so the track ends with 3 points.
        for (double[] f : TRACK) fix(f[0], f[1], f[2], f[3]);
        return EditTrackModel.getInstance().getActiveTrack().Guid;
    }

    /** A row in the RevierInfo tables that held the NavPro data before, with the old columns only. */
    static void oldRow(String table, Object... columnsAndValues) {
        ContentValues row = new ContentValues();
        // Steps by two, so an odd number of arguments would throw at the missing value.
        for (int i = 0; i < columnsAndValues.length; i += 2)
            row.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        // insertOrThrow makes a rejected insert fail the test instead of being skipped without
        // notice.
        MyApplication.dbRevierInfo.mDb.getDatabase(true).insertOrThrow(table, null, row);
    }

    static int oldRows(String table) {
        // The table name is joined into the SQL, so only fixed table names from the tests are
        // passed here.
        try (android.database.Cursor c = MyApplication.dbRevierInfo.mDb.getDatabase(false).rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Old NavPro rows sit in the RevierInfo tables before the app starts; opening the box must
     * show them in the NavPro lists and leave the old tables empty.
     */
    @Test
    public void oldNavProDataMovesIntoTheNavProListsAtStartUp() throws Exception {
        oldRow("TrackOrRoute", "Guid", "T1", "Name", "Elbe", "PosPointTypeId", 5, "Created", 1000, "Visible", 1);
        oldRow("TrackOrRoute", "Guid", "T2", "Name", "Havel", "PosPointTypeId", 5, "Created", 2000, "Visible", 1);
        // Points 0 to 2 belong to T1 and points 3 and 4 to T2, which the per-track counts below
        // rely on.
        for (int i = 0; i < 5; i++)
            oldRow("PosPoint", "Guid", "P" + i, "Name", "00000" + i, "PosPointTypeId", 5, "TrackOrRouteGuid", i < 3 ? "T1" : "T2",
                    "Latitude", 54000000 + 1000 * i, "Longitude", 10000000, "Created", 1000 + i, "Visible", 1);
        // Type ids 1 and 7 are the two points with no track; both are expected in the marker list.
        oldRow("PosPoint", "Guid", "M1", "Name", "Boje", "PosPointTypeId", 1, "Latitude", 54010000, "Longitude", 10010000, "Created", 3000, "Visible", 1);
        oldRow("PosPoint", "Guid", "M7", "Name", "MoB", "PosPointTypeId", 7, "Latitude", 54020000, "Longitude", 10020000, "Created", 4000, "Visible", 1);
        oldRow("PosPointPicture", "Guid", "F1", "PosPointGuid", "P1", "Name", "foto.jpg");

        open(R.id.btn_showTrack);
        // The track list shows the newest first: Havel was created at 2000, after Elbe at 1000.
        assertEquals(Arrays.asList("Havel", "Elbe"), rows());
        assertEquals(3, points("T1", "_id ASC").size());
        assertEquals(2, points("T2", "_id ASC").size());
        assertEquals("foto.jpg", MyApplication.dbNavPro.getListOfPosPointPictures("P1").get(0).Name);
        activity.findViewById(R.id.btn_showMarker).performClick();
        settle();
        assertEquals(Arrays.asList("Boje", "MoB"), rows());
        // All three old tables must be empty after the move, so the rows are not imported a second
        // time at the next start.
        for (String table : new String[]{"TrackOrRoute", "PosPoint", "PosPointPicture"})
            assertEquals(table, 0, oldRows(table));
    }

    /**
     * Covers the 100 m default: a 56 m fix on the same course within a second is dropped, while
     * 167 m from the first point is kept.
     */
    @Test
    public void aTrackIsRecordedFromTheFixesUntilItIsStopped() throws Exception {
        open(R.id.btn_showTrack);
        click(R.id.Add);
        assertEquals("Track 1", text(R.id.title));
        assertTrue(shown(R.id.date).startsWith("Aktiv seit"));
        fix(54.0, 10.0, 5, -1);
        assertEquals("1 Trackpunkt", text(R.id.tpt_val));
        fix(54.0005, 10.0, 6, 0);                 // 56 m on, same course, a second later
        assertEquals("1 Trackpunkt", text(R.id.tpt_val));
        fix(54.0015, 10.0, 8, 0);
        assertEquals("2 Trackpunkte", text(R.id.tpt_val));
        assertEquals("167", shown(R.id.dist_val));
        fix(54.0015, 10.003, 4, 90);
        assertEquals("3 Trackpunkte", text(R.id.tpt_val));
        assertEquals("364", shown(R.id.dist_val));

        // Stopping recording ends the track, so the later fix at 54.01 adds nothing.
        click(R.id.trackpoint_startstop);
        assertFalse(shown(R.id.date).startsWith("Aktiv"));
        fix(54.01, 10.01, 5, 45);
        assertEquals("3 Trackpunkte", text(R.id.tpt_val));

        TrackOrRouteTbl track = only(5);
        List<PosPointTbl> pts = points(track.Guid, "_id ASC");
        assertEquals(3, pts.size());
        assertEquals(assertChained(pts, false), 364, 1);
        // The fastest point went 8 m/s, times 3.6 gives 28.8 km/h; the mean of 5, 8 and 4 m/s is
        // 17/3, about 5.67 m/s or 20.4 km/h.
        assertEquals("28.8 km/h", shown(R.id.maxspeed_val));
        assertEquals("20.4 km/h", shown(R.id.avgspeed_val));
        assertEquals(stringhelper.DateTime2Txt(pts.get(0).Created), shown(R.id.start_val));
        assertEquals(stringhelper.DateTime2Txt(pts.get(2).Created), shown(R.id.end_val));
        assertEquals(3, track.getNumberOfPosPoints());
        assertEquals("364", track.getDistance(2));
        assertEquals(8.0, track.getMaxSpeed(), 0.001);
        assertEquals(17 / 3.0, track.getAverageSpeed(), 0.001);
        assertEquals(pts.get(2).Created, track.getEndDateTime());
        // North and east come from the last fix, south and west from the first, because TRACK only
        // goes north and then east.
        assertEquals("N:54001500; E:10003000; S:54000000; W:10000000", track.getBoundingBox().toString());
        // The points drawn by every TrackPathOverlay are added up, so the track must appear on the
        // map with all 3 points.
        int drawn = 0;
        for (Overlay o : activity.extMapView.getOverlays())
            if (o instanceof TrackPathOverlay) drawn += ((TrackPathOverlay) o).getNumberOfPoints();
        assertEquals(3, drawn);
    }

    /**
     * Track points are named by their running number; editing one gives it a name, a note and a
     * visible title.
     */
    @Test
    public void trackPointsAreListedAndEdited() throws Exception {
        String guid = record();
        click(R.id.tpt_val);
        assertEquals(Arrays.asList("000001", "000002", "000003"), rows());
        openRow(1);
        assertEquals("000002", text(R.id.title));
        // Row 1 is the second fix of TRACK, recorded at 8 m/s, shown as 28.8 km/h.
        assertEquals("28.8 km/h", text(R.id.sog_val));
        assertEquals("167", shown(R.id.start_val));
        assertEquals("197", shown(R.id.end_val));
        // The first click opens edit mode and the second one saves the typed fields.
        click(R.id.edit);
        ((EditText) view(R.id.editName)).setText("Boje");
        ((EditText) view(R.id.editmarkerNote)).setText("rot");
        click(R.id.edit);
        assertEquals("Boje", text(R.id.title));
        PosPointTbl edited = points(guid, "_id ASC").get(1);
        assertEquals("Boje", edited.Name);
        assertEquals("rot", edited.Description);
        // Saving a name sets ShowTitle to 1, so the point's title is shown.
        assertEquals(1, edited.ShowTitle);
        click(R.id.detailup);
        assertEquals(Arrays.asList("000001", "Boje", "000003"), rows());
    }

    /**
     * A point added by hand is taken at the last known fix even though the track is stopped, and
     * the name typed into the edit field is saved as well.
     */
    @Test
    public void aTrackPointIsAddedByHand() throws Exception {
        String guid = record();
        click(R.id.trackpoint_startstop);
        // 54.0025 lies 0.001 degrees, about 111 m, north of the last point, which brings the track
        // from 364 to 475 m.
        fix(54.0025, 10.003, 3, 0);               // not recorded: the track is stopped
        click(R.id.edit);
        ((EditText) view(R.id.editName)).setText("Peene");
        click(R.id.add_tpt);                      // the typed name is kept
        assertEquals("Peene", ((EditText) view(R.id.editName)).getText().toString());
        assertEquals("Peene", only(5).Name);
        assertEquals("4 Trackpunkte", text(R.id.tpt_val));
        List<PosPointTbl> pts = points(guid, "_id ASC");
        // Points added by hand get the prefix "TPT" in front of their running number and have
        // their title shown.
        assertEquals("TPT 000004", pts.get(3).Name);
        assertEquals(1, pts.get(3).ShowTitle);
        assertEquals(54002500, pts.get(3).LatitudeE6);
        assertEquals("475", shown(R.id.dist_val));
        assertEquals(assertChained(pts, false), 475, 1);
        assertEquals(4, only(5).getNumberOfPosPoints());
    }

    /**
     * Deleting the middle point joins the first and third; the third's Distance and the track
     * total must be worked out again over the straight line between them.
     */
    @Test
    public void aTrackPointIsDeleted() throws Exception {
        String guid = record();
        click(R.id.tpt_val);
        openRow(1);
        click(R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("000001", "000003"), rows());
        List<PosPointTbl> pts = points(guid, "_id ASC");
        double sum = assertChained(pts, false);
        click(R.id.detailup);
        assertEquals("2 Trackpunkte", text(R.id.tpt_val));
        // Panel and track must both show the new total in the same two-decimal format.
        assertEquals(stringhelper.getFormattedDistanceString(sum, 2), shown(R.id.dist_val));
        assertEquals(stringhelper.getFormattedDistanceString(sum, 2), MyApplication.dbNavPro.getTrackOrRoute(guid).getDistance(2));
    }

    /**
     * Turning the last track point into a marker creates "Markierung 1" at the same coordinates
     * and selects it.
     */
    @Test
    public void aTrackPointBecomesAMarker() throws Exception {
        String guid = record();
        click(R.id.tpt_val);
        openRow(2);
        click(R.id.tpt2mrk);
        assertEquals("Markierung 1", text(R.id.title));
        assertEquals(1, markers().size());
        assertAt(points(guid, "_id ASC").get(2).getGeoPoint(), markers().get(0));
        assertEquals(markers().get(0).Guid, EditPosPointModel.getInstance().getSelectedPosPoint().Guid);
    }

    /**
     * The first track point becomes the active waypoint; a new point is written for it, and it is
     * the only point of type 1.
     */
    @Test
    public void aTrackPointBecomesTheActiveWaypoint() throws Exception {
        String guid = record();
        click(R.id.tpt_val);
        openRow(0);
        click(R.id.tpt2wpt);
        PosPointTbl active = EditPosPointModel.getInstance().getActiveWayPoint();
        assertAt(points(guid, "_id ASC").get(0).getGeoPoint(), active);
        assertEquals(active.Name, text(R.id.title));
        assertEquals(guids(markers()), Arrays.asList(active.Guid));
    }

    // ---------------------------------------------------------------------------------------
    // routes

    Point[] spots;
    /**
     * Filled by route() with the geo points worked out from spots just before each tap, in tap
     * order.
     */
    List<IGeoPoint> tapped = new ArrayList<>();

    /** Creates a route from the route list (zoomed in) and taps three waypoints into the map. */
    String route() throws Exception {
        open(R.id.btn_showRoute);
        // Seven zoom steps bring the three taps close together in metres, so they stay separate
        // points at this screen size.
        for (int i = 0; i < 7; i++) activity.ZoomPlusButton.performClick();
        click(R.id.Add);
        int w = activity.extMapView.getWidth(), h = activity.extMapView.getHeight();
        // Three spots: the left quarter and the right quarter at half height, and the middle at a
        // third of the height, so the route bends upward.
        spots = new Point[]{new Point(w / 4, h / 2), new Point(w / 2, h / 3), new Point(3 * w / 4, h / 2)};
        for (Point p : spots) {
            // The geo point is read before the tap, while the map still shows the same view, so it
            // can be compared exactly with the stored waypoint.
            tapped.add(activity.extMapView.getProjection().fromPixels(p.x, p.y));
            tap(p);
        }
        return only(6).Guid;
    }

    /**
     * A new route stays in edit mode, so each map tap adds a waypoint at the tapped position, in
     * tap order.
     */
    @Test
    public void aRouteIsCreatedByTappingTheMap() throws Exception {
        String guid = route();
        assertEquals("Route 1", ((EditText) view(R.id.editName)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.editName).getVisibility());   // still in edit mode
        List<PosPointTbl> pts = points(guid, "WayPointOrder ASC");
        assertEquals(3, pts.size());
        for (int i = 0; i < 3; i++) assertAt(tapped.get(i), pts.get(i));
        double sum = assertChained(pts, true);
        assertEquals("3 Wegpunkte", text(R.id.wpt_val));
        assertEquals(stringhelper.getFormattedDistanceString(sum, 2), shown(R.id.dist_val));
        // The items of all RouteOverlays are added up; one symbol per waypoint is expected.
        int items = 0;
        for (Overlay o : activity.extMapView.getOverlays())
            if (o instanceof RouteOverlay) items += ((RouteOverlay) o).size();
        assertEquals(3, items);
    }

    /**
     * Inserting puts the new point halfway between its neighbours in the route order, and the
     * waypoint names are numbered again to match.
     */
    @Test
    public void waypointsAreInsertedBeforeAndBehind() throws Exception {
        String guid = route();
        List<PosPointTbl> abc = points(guid, "WayPointOrder ASC");
        click(R.id.wpt_val);
        openRow(1);
        click(R.id.addwptbehind);                 // between B and C
        List<PosPointTbl> pts = points(guid, "WayPointOrder ASC");
        assertEquals(4, pts.size());
        PosPointTbl x = pts.get(2);
        assertEquals(Arrays.asList(abc.get(0).Guid, abc.get(1).Guid, x.Guid, abc.get(2).Guid), guids(pts));
        // The latitude of X must be the mean of B and C, within one micro-degree of rounding.
        assertEquals((abc.get(1).LatitudeE6 + abc.get(2).LatitudeE6) / 2.0, x.LatitudeE6, 1);
        assertEquals("Wegpunkt 3", text(R.id.title));
        // Inserting before X splits the leg between B and X, so a new point now sits third, ahead
        // of X.
        click(R.id.addwptbefore);                 // before X: between B and X
        pts = points(guid, "WayPointOrder ASC");
        assertEquals(Arrays.asList(abc.get(0).Guid, abc.get(1).Guid, pts.get(2).Guid, x.Guid, abc.get(2).Guid), guids(pts));
        double sum = assertChained(pts, true);
        // the route export reads them in the same order
        assertEquals(guids(pts), guids(MyApplication.dbNavPro.getListOfTrackOrRoutePoints(
                Arrays.asList(only(6)), 6, PosPointTbl.SORT_ORDER_WAYPOINT_ASC)));
        // The list is back to five points, named "Wegpunkt 1" to "Wegpunkt 5" in route order.
        click(R.id.detailup);
        assertEquals(Arrays.asList("Wegpunkt 1", "Wegpunkt 2", "Wegpunkt 3", "Wegpunkt 4", "Wegpunkt 5"), rows());
        assertEquals(stringhelper.getFormattedDistanceString(sum, 2), shown(R.id.detail));
    }

    /**
     * A long press puts a waypoint into edit mode, and dragging it then moves it to where the
     * finger is lifted; nothing is added.
     */
    @Test
    public void aWaypointIsMovedByDraggingItOnTheMap() throws Exception {
        String guid = route();
        click(R.id.edit);                         // the route leaves edit mode: taps add no points
        PosPointTbl b = points(guid, "WayPointOrder ASC").get(1);
        // The target is 40 px right and 80 px down from B; its geo point is taken before any touch
        // so it can be compared exactly.
        Point at = screenOf(b), to = new Point(at.x + 40, at.y + 80);
        IGeoPoint target = activity.extMapView.getProjection().fromPixels(to.x, to.y);
        // Drawing again makes the overlay's symbol positions current before the press is
        // hit-tested.
        draw();
        touch(MotionEvent.ACTION_DOWN, at);       // long press: the point goes into edit mode
        // Holding the press for a second makes it a long press, which selects B as "Wegpunkt 2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, at);
        settle();
        assertEquals("Wegpunkt 2", text(R.id.title));
        draw();
        touch(MotionEvent.ACTION_DOWN, at);
        // One move halfway, then the up at the target, which is where the point must end.
        touch(MotionEvent.ACTION_MOVE, new Point(at.x + 20, at.y + 40));
        touch(MotionEvent.ACTION_UP, to);
        settle();
        List<PosPointTbl> pts = points(guid, "WayPointOrder ASC");
        assertEquals(3, pts.size());
        assertAt(target, pts.get(1));
        assertChained(pts, true);
    }

    /**
     * Deleting B leaves A and C, named again as "Wegpunkt 1" and "Wegpunkt 2", with C's Distance
     * taken from A.
     */
    @Test
    public void aWaypointIsDeleted() throws Exception {
        String guid = route();
        List<PosPointTbl> abc = points(guid, "WayPointOrder ASC");
        click(R.id.wpt_val);
        openRow(1);
        click(R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Wegpunkt 1", "Wegpunkt 2"), rows());
        List<PosPointTbl> pts = points(guid, "WayPointOrder ASC");
        assertEquals(Arrays.asList(abc.get(0).Guid, abc.get(2).Guid), guids(pts));
        double sum = assertChained(pts, true);
        assertEquals(stringhelper.getFormattedDistanceString(sum, 2), shown(R.id.detail));
    }

    /**
     * Reversing turns A, B, C into C, B, A and rewrites WayPointOrder and every Distance.
     */
    @Test
    public void aRouteIsReversed() throws Exception {
        String guid = route();
        List<PosPointTbl> abc = points(guid, "WayPointOrder ASC");
        click(R.id.wpt_val);
        click(R.id.reverseroute);
        List<PosPointTbl> pts = points(guid, "WayPointOrder ASC");
        assertEquals(Arrays.asList(abc.get(2).Guid, abc.get(1).Guid, abc.get(0).Guid), guids(pts));
        assertChained(pts, true);
    }

    // ---------------------------------------------------------------------------------------
    // the rules the jobs rest on

    @Test
    public void fixesAreRecordedByDistanceTimeOrCourseAsTheTrackSettingsSay() throws Exception {
        open(R.id.btn_showTrack);
        click(R.id.Add);                          // defaults: 100 m, 30 s, 90 degrees
        String guid = EditTrackModel.getInstance().getActiveTrack().Guid;
        int count = 0;
        double[][] fixes = {                      // latitude, bearing, seconds since, recorded
                {54.0, 10, 0, 1},                 // the first point is always written
                {54.00036, 350, 0, 0},            // 40 m, 20 degrees across north: too little
                {54.00072, 110, 0, 1},            // 80 m, turned by 100 degrees
                {54.00108, 110, 0, 0},            // 40 m on the same course
                {54.0011, 110, 31, 1},            // 42 m, 31 s after the last point
                {54.00245, -1, 0, 0},             // no bearing: 150 m but too soon
                {54.00155, -1, 31, 0},            // no bearing: time reached, 50 m too short
                {54.00245, -1, 0, 1}};            // no bearing: 150 m and time reached
        for (double[] f : fixes) {
            // Ageing happens before the fix, so the time rule sees the gap when the fix comes in.
            if (f[2] > 0) age(guid, (int) f[2]);
            fix(f[0], 10.0, 5, f[1]);
            count += (int) f[3];
            assertEquals("after the fix at " + f[0], count, points(guid, "_id ASC").size());
        }
        assertEquals(count + " Trackpunkte", text(R.id.tpt_val));
    }

    /**
     * Fixes go to the track that is recording, while a point added by hand goes to the track whose
     * detail is on show; the totals of each must add up apart.
     */
    @Test
    public void runningTotalsGoToTheTrackThePointWasAddedTo() throws Exception {
        open(R.id.btn_showTrack);
        click(R.id.Add);
        fix(54.0, 10.0, 5, -1);
        click(R.id.trackpoint_startstop);         // Track 1 stopped after one point
        click(R.id.detailup);
        click(R.id.Add);                          // Track 2 records
        String two = EditTrackModel.getInstance().getActiveTrack().Guid;
        fix(54.001, 10.0, 6, -1);
        click(R.id.detailup);
        openRow(rows().indexOf("Track 1"));       // Track 1's detail is shown meanwhile
        assertEquals("Track 1", text(R.id.title));
        // 54.0025 is about 167 m past Track 2's 54.001, so Track 2 records it; the by-hand point
        // puts the same spot into Track 1.
        fix(54.0025, 10.0, 7, 0);
        click(R.id.add_tpt);                      // by hand into Track 1, at the same fix
        fix(54.004, 10.0, 8, 0);
        assertEquals("2 Trackpunkte", text(R.id.tpt_val));
        // Track 1 now goes from 54.0 to 54.0025, 0.0025 degrees or about 278 m, and the next fix
        // does not change it.
        assertEquals("278", shown(R.id.dist_val));
        for (TrackOrRouteTbl t : MyApplication.dbNavPro.getListOfTrackOrRoutes(5, -1)) {
            List<PosPointTbl> pts = points(t.Guid, "_id ASC");
            assertEquals(t.Name, t.Guid.equals(two) ? 3 : 2, t.getNumberOfPosPoints());
            assertEquals(t.Name, stringhelper.getFormattedDistanceString(assertChained(pts, false), 2), t.getDistance(2));
            // Every fix lies further north than the last one, so the first point is the south edge
            // and the last point the north edge.
            assertEquals(t.Name, pts.get(pts.size() - 1).LatitudeE6, t.getBoundingBox().getLatNorthE6());
            assertEquals(t.Name, pts.get(0).LatitudeE6, t.getBoundingBox().getLatSouthE6());
        }
    }

    /**
     * New tracks are numbered from 1; pressing Add while a track records first asks, where No
     * keeps the count and Yes starts the next track.
     */
    @Test
    public void tracksAreNamedOnFromOneAndANewOneWhileRecordingIsAskedFor() throws Exception {
        open(R.id.btn_showTrack);
        click(R.id.Add);
        assertEquals("Track 1", text(R.id.title));
        click(R.id.detailup);
        click(R.id.Add);                          // Track 1 still records: asked first
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The refused Add created nothing: there is still one track.
        assertEquals(1, MyApplication.dbNavPro.getAnzTrackOrRoutes(5, -1));
        click(R.id.Add);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Track 2", text(R.id.title));
        assertEquals("Track 2", EditTrackModel.getInstance().getActiveTrack().Name);
        click(R.id.detailup);
        assertEquals(Arrays.asList("Track 2", "Track 1"), rows());
    }

    /**
     * After reversing, a tap at C's spot appends a waypoint at the end of the route, which is the
     * start point; at either end of the list nothing can be inserted further out.
     */
    @Test
    public void waypointsFollowTheRouteOrderAtItsEnds() throws Exception {
        String guid = route();
        click(R.id.wpt_val);
        click(R.id.reverseroute);                 // C, B, A
        click(R.id.detailup);
        click(R.id.edit);                         // edit mode: back to the route's start by a tap
        tap(spots[2]);
        List<PosPointTbl> pts = points(guid, "WayPointOrder ASC");
        assertEquals(4, pts.size());
        // The new fourth point stands exactly where the first point (C) stands.
        assertAt(pts.get(0).getGeoPoint(), pts.get(3));
        assertChained(pts, true);

        click(R.id.wpt_val);
        openRow(0);
        click(R.id.addwptbefore);                 // nothing lies before the first point
        assertEquals("Einfügen vor dem ersten Wegpunkt nicht möglich!", ShadowToast.getTextOfLatestToast());
        // Deleting the first point makes the old second point the start, and orders and distances
        // are worked out again from 0.
        click(R.id.delete);                       // the first point goes: B starts the route
        answer(AlertDialog.BUTTON_POSITIVE);
        pts = points(guid, "WayPointOrder ASC");
        assertEquals(3, pts.size());
        assertChained(pts, true);
        openRow(2);
        click(R.id.addwptbehind);                 // nothing lies behind the last point
        assertEquals("Einfügen nach dem letzten Wegpunkt nicht möglich!", ShadowToast.getTextOfLatestToast());
        // Ordering by _id counts all stored points, so the two refused inserts must not have
        // written any row.
        assertEquals(3, points(guid, "_id ASC").size());
    }
}
