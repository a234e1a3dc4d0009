/*
 * Robolectric tests drive the NavPro box of the main screen end to end: markers, a marker or route
 * point as the active waypoint with the navigation info rows, route navigation with the
 * cross-track (XTE) alarm, and A-to-B measuring. Each test opens the box in startWithNavProBoxOpen
 * and then clicks through panels using the helpers. Expected texts are recomputed with
 * Location.distanceBetween and the same stringhelper formatters the screen uses, so the tests
 * check values rather than fixed strings. GPS fixes go in through the shadow LocationManager, and
 * each is awaited until the activity holds it. The route, waypoint and measurement models are
 * static singletons, so noTargets clears them before and after every test.
 */
package de.zalrera.kartenwerft.navpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.AppRunner;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.controls.ViewZoomLevelChooser;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.SymbolType;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.inappbilling.util.Store;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.MeasModel;
import de.zalrera.kartenwerft.map.MarkerOverlay;
import de.zalrera.kartenwerft.preferences.PreferencesAllgemeinActivity;
import de.zalrera.kartenwerft.utils.stringhelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * NavPro jobs from the main screen's box, without a server (the app has synced before): markers,
 * the active waypoint with the navigation rows, route navigation with the XTE alarm, measuring.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkerMeasNavigationTest {

    /**
     * Every row of the navigation info box; assertRows expects one shared visibility for all of
     * them, while the profile-switch test checks each row on its own.
     */
    static final int[] NAV_ROWS = {R.id.rngtableRow, R.id.vmgtableRow, R.id.brgtableRow, R.id.etatableRow, R.id.xtetableRow,
            R.id.ttgtableRow, R.id.disttableRow, R.id.etaroutetableRow, R.id.ttgroutetableRow};

    MainActivity activity;
    NavProBoxController box;

    /**
     * Order matters here: app data and the NavPro ownership are set before AppRunner.start so the
     * new activity starts with them, and the models are cleared before the NavPro button is
     * clicked so the box opens with no target. Waiting for a nonzero width ensures the box has
     * been laid out before any test clicks into it.
     */
    @Before
    public void startWithNavProBoxOpen() throws Exception {
        MyApplication.dbRevierInfo.insertAppData(new AppTbl(1), new ArrayList<>());
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, true);
        MyApplication.GpsTime = 0;
        activity = AppRunner.start();
        // The controller is read through a declared field with setAccessible, so the test can
        // reach it whatever its access modifier.
        Field f = MainActivity.class.getDeclaredField("navProBoxController");
        f.setAccessible(true);
        box = (NavProBoxController) f.get(activity);
        noTargets();
        activity.NavProButton.performClick();
        AppRunner.runUntil(() -> box.NavProContainer.getWidth() > 0);
    }

    /** The models and the GPS time are static and outlive a test's activity. */
    static void noTargets() {
        // Each model's target is set to null, and the static messageShown flag is reset to false,
        // so a waypoint, route or measurement left by one test cannot show up in the next.
        EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
        EditRouteModel.getInstance().ActiveWayPointNavBoxChanged(null);
        EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
        MeasModel.getInstance().SelectedMeasNavBoxChanged(null);
        NavProBoxController.messageShown = false;
    }

    /**
     * Undoes the static parts of setup, including revoking the test ownership, so later test
     * classes start unpaid with a zero GPS time.
     */
    @After
    public void unpaid() {
        noTargets();
        MyApplication.GpsTime = 0;
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, false);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    View panel(int id) {
        // The active panel is searched first, so an id used both there and elsewhere (title, list)
        // resolves to the panel's view. Ids outside the panel, such as the tab buttons, fall back
        // to the whole activity.
        View v = box.activeNavProLayout.findViewById(id);
        return v != null ? v : activity.findViewById(id);
    }

    /**
     * Clicks a view found through panel, then calls runUntil with a condition that is already true
     * before anything is read.
     */
    void click(int id) throws Exception {
        panel(id).performClick();
        AppRunner.runUntil(() -> true);
    }

    String text(int id) {
        return ((TextView) panel(id)).getText().toString();
    }

    /**
     * Unlike text, this always searches the whole activity, where the navigation info rows live.
     */
    String nav(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the ListView has laid out more than i children. getChildAt counts only the views
     * currently shown, so i matches the adapter position only while the list is at its top.
     */
    View row(int i) throws Exception {
        ListView list = (ListView) panel(R.id.list);
        AppRunner.runUntil(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants and is pressed on the most recent
     * dialog.
     */
    void confirm(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRunner.runUntil(() -> true);
    }

    /**
     * A dialog that was dismissed counts as no alarm. This is why the tests dismiss each alarm
     * before checking whether a later fix raises a new one.
     */
    String alarm() {
        AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
        return alarm != null && alarm.isShowing() ? shadowOf(alarm).getMessage().toString() : null;
    }

    /** A GPS fix; speed < 0 means none. */
    void fix(double lat, double lon, float speed, float bearing) throws Exception {
        // Moving the shadow clock 2 s per fix gives each fix a later wall-clock and elapsed time
        // than the last. When speed is negative, speed and bearing are never set, so the Location
        // reports no speed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (speed >= 0) {
            l.setSpeed(speed);
            l.setBearing(bearing);
        }
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The fix counts as delivered only once the activity's last known location equals it.
        AppRunner.runUntil(() -> l.equals(activity.LastKnownLocation));   // the app gets a copy
    }

    /**
     * r[0] is the distance in metres and r[1] the initial bearing, which distanceBetween gives in
     * the range -180..180. Adding 360 and taking the remainder maps it to 0..360, for example -90
     * to 270, while 45 stays 45.
     */
    static float[] distBrg(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        r[1] = (r[1] + 360) % 360;
        return r;
    }

    /**
     * Returns the first MarkerOverlay among the map's overlays, or null when the map has none.
     */
    MarkerOverlay markerOverlay() {
        for (Overlay o : activity.extMapView.getOverlays())
            if (o instanceof MarkerOverlay) return (MarkerOverlay) o;
        return null;
    }

    /**
     * Reads the stored points of the marker types with an empty search text in the default sort
     * order. This is the database side of what the marker list shows.
     */
    List<PosPointTbl> markers() {
        return MyApplication.dbNavPro.getListOfPosPoints("", MarkerList.MARKER_TYPES, -1, PosPointTbl.SORT_ORDER_DEFAULT);
    }

    /** A route stored as RouteList/MapViewEx store one: type 6, waypoints in order, distances. */
    TrackOrRouteTbl route(double... latLon) {
        // Each lat/lon pair becomes waypoint WP1, WP2 and so on, with its index as the order. For
        // example, 53.0, 11.0, 53.1, 11.0 gives two waypoints, and an odd trailing value is
        // dropped because the loop runs length / 2 times. The route's distances are then computed
        // and the route overlay rebuilt. The returned row is re-read from the database, so it
        // carries the stored values.
        TrackOrRouteTbl r = new TrackOrRouteTbl(UUID.randomUUID().toString());
        r.PosPointTypeId = 6;
        r.Name = "Route 1";
        r.Visible = 1;
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(r);
        for (int i = 0; i < latLon.length / 2; i++)
            MyApplication.dbNavPro.updateOrInsertPosPoint(PosPointTbl.createWayPoint("WP" + (i + 1), r.Guid,
                    new GeoPoint(latLon[2 * i], latLon[2 * i + 1]), 6, i));
        MyApplication.dbNavPro.updateDistanceOfRouteComplete(r.Guid);
        activity.extMapView.initRouteOverlay();
        return MyApplication.dbNavPro.getTrackOrRoute(r.Guid);
    }

    /** Route tab, first route's detail. */
    void openRouteDetail() throws Exception {
        // Opens the route tab and the detail of row 0, then waits until the box reports the route
        // detail panel.
        activity.findViewById(R.id.btn_showRoute).performClick();
        row(0).findViewById(R.id.detail).performClick();
        AppRunner.runUntil(() -> box.activeNaviViewId == box.ROUTEDETAIL);
    }

    /**
     * The Add button in the marker list creates a marker and switches straight to its detail, so
     * the detail's PosPoint is the new marker.
     */
    PosPointTbl addMarkerFromList() throws Exception {
        click(R.id.Add);
        assertEquals(box.MARKERDETAIL, box.activeNaviViewId);
        return box.markerDetail.PosPoint;
    }

    void assertRows(int visibility) {
        for (int id : NAV_ROWS)
            assertEquals(visibility, activity.findViewById(id).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------
    // markers

    @Test
    public void markersAreAddedListedFilteredAndShownOrHiddenOnTheMap() throws Exception {
        // Setup opens the box on the marker list. A new marker gets the current map centre and a
        // running name, and detailup goes back to the list.
        assertEquals(box.MARKERLIST, box.activeNaviViewId);
        PosPointTbl first = addMarkerFromList();
        assertEquals("Markierung 1", text(R.id.title));
        GeoPoint center = (GeoPoint) activity.extMapView.getMapCenter();
        assertEquals(center.getLatitudeE6(), first.LatitudeE6);
        assertEquals(center.getLongitudeE6(), first.LongitudeE6);
        click(R.id.detailup);
        addMarkerFromList();
        click(R.id.detailup);
        assertEquals(2, markers().size());
        assertEquals("Markierung 2", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals(2, markerOverlay().size());

        // The filter text is a substring of the second marker's name only, so the adapter drops to
        // one item. Cancelling the filter restores both.
        click(R.id.filter);
        assertEquals(View.VISIBLE, panel(R.id.Filterbar).getVisibility());
        ((EditText) panel(R.id.search_box)).setText("rung 2");
        ListView list = (ListView) panel(R.id.list);
        AppRunner.runUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Markierung 2", ((PosPointTbl) list.getAdapter().getItem(0)).Name);
        click(R.id.FilterButtonCancel);
        AppRunner.runUntil(() -> list.getAdapter().getCount() == 2);

        // Unticking row 0's visibility box stores Visible 0 for the first marker and removes it
        // from the map overlay. Ticking it again brings the overlay back to two.
        row(0).findViewById(R.id.checkBoxVisible).performClick();
        AppRunner.runUntil(() -> true);
        assertEquals(0, MyApplication.dbNavPro.getPosPoint(first.Guid).Visible);
        assertEquals(1, markerOverlay().size());
        row(0).findViewById(R.id.checkBoxVisible).performClick();
        AppRunner.runUntil(() -> true);
        assertEquals(2, markerOverlay().size());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void markerDetailEditsSymbolZoomLevelAndShowsThePositionInEachFormat() throws Exception {
        // Edit mode enables the name field and puts the marker on the map into edit mode. The
        // symbol dialog's radio button tagged "3" sets Symbol 3, and item 2 of the zoom-level list
        // sets VisibleMinZoomLevel 13. The button texts come from the same text tables.
        addMarkerFromList();
        MarkerDetail detail = box.markerDetail;
        click(R.id.edit);
        assertTrue(detail.EditMode);
        assertTrue(panel(R.id.editName).isEnabled());
        assertTrue(markerOverlay().getItem(0).isInEditMode());

        click(R.id.editmarkersymb);
        AlertDialog symbols = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = (RadioGroup) symbols.findViewById(R.id.radiogroup);
        ((RadioButton) group.findViewWithTag("3")).setChecked(true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, detail.PosPoint.Symbol);
        assertEquals(SymbolType.MarkerSymbolText[3], text(R.id.editmarkersymb));

        click(R.id.editmarkerview);
        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        levels.getListView().setItemChecked(2, true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(13, detail.PosPoint.VisibleMinZoomLevel);
        assertEquals(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[2], text(R.id.editmarkerview));

        // The position format is chosen by a long press on a coordinate (general settings).
        // stringhelper's degree sign and hemisphere letters are blanked, so only the format's
        // number parts are checked; these texts parse back to no valid position (see the report).
        for (int format = 0; format < 3; format++) {
            // The long press starts the general settings activity. The main activity is paused
            // while that screen sets position_format, and the coordinate texts are read only after
            // it resumes.
            panel(R.id.editlat).performLongClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PreferencesAllgemeinActivity.class.getName(), started.getComponent().getClassName());
            AppRunner.controller.pause();
            PreferenceActivity settings = Robolectric.buildActivity(PreferencesAllgemeinActivity.class, started).setup().get();
            ((ListPreference) settings.findPreference("position_format")).setValue(String.valueOf(format));
            AppRunner.controller.resume();
            String latText = text(R.id.editlat);
            String lonText = text(R.id.editlon);
            // 0 = degrees minutes ('), 1 = decimal degrees (","), 2 = degrees minutes seconds (")
            for (String pos : new String[] {latText, lonText}) {
                // Format 0 has an apostrophe without a trailing quote, and format 2 has both.
                // Format 1 has neither and must match the pattern: optional leading zeros, two
                // digits, a comma and more digits, such as "011,5".
                assertEquals(pos, format == 0 || format == 2, pos.contains("'"));
                assertEquals(pos, format == 2, pos.endsWith("\""));
                assertEquals(pos, format == 1, pos.matches("0*\\d{2},\\d+"));
            }
        }
    }

    @Test
    public void markerInEditModeIsDraggedOnTheMap() throws Exception {
        PosPointTbl marker = addMarkerFromList();
        click(R.id.edit);
        AppRunner.screenshot(activity, "navpro_marker_edit.png");
        // The new marker sits at the map centre, so a touch at the centre pixel lands on it and
        // starts the drag, which shows the marker_drag view.
        int x = activity.extMapView.getWidth() / 2, y = activity.extMapView.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        assertTrue(activity.extMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.marker_drag).getVisibility());
        activity.extMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 50, y, 0));
        activity.extMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 100, y, 0));
        AppRunner.runUntil(() -> true);

        // The expected longitude is the geo point under the release pixel x + 100. Latitude may
        // move by at most 20000 E6 units (0.02°), and longitude must grow by more than 1000000 E6
        // units (1°).
        GeoPoint dropped = (GeoPoint) activity.extMapView.getProjection().fromPixels(x + 100, y);
        PosPointTbl moved = MyApplication.dbNavPro.getPosPoint(marker.Guid);
        assertEquals(marker.LatitudeE6, moved.LatitudeE6, 20000);
        assertEquals(dropped.getLongitudeE6(), moved.LongitudeE6, 20000);
        assertTrue(moved.LongitudeE6 > marker.LongitudeE6 + 1000000);
        // the panel shows the new position
        assertEquals(stringhelper.getFormattedLonString(moved.LongitudeE6), text(R.id.editlon));
        AppRunner.screenshot(activity, "navpro_marker_dragged.png");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.marker_drag).getVisibility());
    }

    @Test
    public void markerIsDeletedAfterConfirming() throws Exception {
        PosPointTbl marker = addMarkerFromList();
        click(R.id.delete);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(MyApplication.dbNavPro.getPosPoint(marker.Guid));
        click(R.id.delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(MyApplication.dbNavPro.getPosPoint(marker.Guid));
        assertEquals(box.MARKERLIST, box.activeNaviViewId);
        assertEquals(0, ((ListView) panel(R.id.list)).getAdapter().getCount());
        assertEquals(0, markerOverlay().size());
    }

    @Test
    public void markerAsActiveWaypointFillsTheNavigationRowsFromTheOwnPosition() throws Exception {
        PosPointTbl marker = addMarkerFromList();
        click(R.id.nextwaypoint);
        assertEquals(marker.Guid, box.getActiveWayPoint().Guid);
        assertTrue(markerOverlay().getItem(0).isNextWayPoint());
        assertRows(View.VISIBLE);

        // The fix uses speed 5 and bearing 0. Range, bearing and VMG are then recomputed from the
        // fix to the marker. With a single target, the total distance equals the range.
        fix(51.0, 10.5, 5f, 0f);
        float[] rb = distBrg(51.0, 10.5, marker.getLatitude(), marker.getLongitude());
        assertEquals(stringhelper.getFormattedDistanceString(rb[0], 2), nav(R.id.rngvalue));
        assertEquals(stringhelper.number2Text(rb[1], 1) + " \u00b0", nav(R.id.brgvalue));
        // heading north towards a point due north: all the speed is made good
        assertEquals(stringhelper.getFormattedSpeedString(5 * Math.cos(Math.toRadians(rb[1])), 1), nav(R.id.vmgvalue));
        assertEquals(nav(R.id.rngvalue), nav(R.id.distvalue));
        assertEquals("0", nav(R.id.xtevalue));  // the leg starts at the first fix
        assertNotEquals("-", nav(R.id.ttgvalue));
        assertEquals("-", nav(R.id.trkdistvalue));   // no track is recorded
        // without speed there is no time to go
        fix(51.0, 10.5, -1, 0);
        assertEquals("-", nav(R.id.ttgvalue));
        assertEquals("-", nav(R.id.etavalue));
        assertEquals("-", nav(R.id.vmgvalue));

        click(R.id.nextwaypoint);
        assertNull(box.getActiveWayPoint());
        assertFalse(markerOverlay().getItem(0).isNextWayPoint());
        assertRows(View.GONE);
    }

    // ---------------------------------------------------------------------------------------------
    // routes

    @Test
    public void routeNavigationFromRouteDetailAdvancesAndWarnsOncePerLegBeyondTheXteTolerance() throws Exception {
        TrackOrRouteTbl route = route(53.0, 11.0, 53.1, 11.0, 53.2, 11.0);
        openRouteDetail();
        click(R.id.route_startstop);
        PosPointTbl wp1 = box.getActiveWayPoint();
        assertEquals("WP1", wp1.Name);
        assertTrue(EditRouteModel.getInstance().isActiveRoute(route.Guid));
        assertRows(View.VISIBLE);

        fix(52.95, 11.0, -1, 0);   // south of WP1: the first leg starts here
        float[] rb = distBrg(52.95, 11.0, 53.0, 11.0);
        assertEquals(stringhelper.getFormattedDistanceString(rb[0], 2), nav(R.id.rngvalue));
        // The total distance is the range to WP1 plus both remaining legs, so it is about 5.6 km +
        // 11.1 km + 11.1 km.
        double rest = distBrg(53.0, 11.0, 53.1, 11.0)[0] + distBrg(53.1, 11.0, 53.2, 11.0)[0];
        assertEquals(stringhelper.getFormattedDistanceString(rb[0] + rest, 2), nav(R.id.distvalue));

        // next_wpt moves the target to WP2, and the leg now runs WP1 to WP2. A fix at 53.05, 11.0
        // lies on it, so XTE is 0 and there is no alarm.
        click(R.id.next_wpt);
        assertEquals("WP2", box.getActiveWayPoint().Name);
        fix(53.05, 11.0, -1, 0);
        assertEquals(stringhelper.getFormattedDistanceString(distBrg(53.05, 11.0, 53.1, 11.0)[0], 2), nav(R.id.rngvalue));
        assertEquals("0", nav(R.id.xtevalue));   // on the leg WP1 -> WP2
        assertNull(alarm());

        fix(53.05, 11.0015, -1, 0);   // about 100 m east of the leg, tolerance 50 m
        // 0.0015° of longitude at 53.05° is 0.0015 × 111.32 km × cos 53.05° ≈ 100.5 m, which is
        // shown as 101 m.
        assertTrue(alarm(), alarm().contains("„WP2“: 101 m"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fix(53.06, 11.002, -1, 0);
        assertNull(alarm());   // once per waypoint

        // The new leg WP2 to WP3 also runs along 11.0, while the last fix is at 11.002. That gives
        // 0.002 × 111.32 km × cos 53.06° ≈ 134 m, so the alarm comes without a new fix. Stopping
        // the route clears the target and hides the rows.
        click(R.id.next_wpt);   // the leg WP2 -> WP3 is warned about at once
        assertTrue(alarm(), alarm().contains("„WP3“: 134 m"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(R.id.route_startstop);
        assertNull(box.getActiveWayPoint());
        assertRows(View.GONE);
    }

    @Test
    public void routePointDetailStartsNavigationAtThisPointAndStopsIt() throws Exception {
        // A marker is made the target first, then the route's second point is opened through the
        // waypoint list (row 1 is WP2).
        route(53.0, 11.0, 53.1, 11.0, 53.2, 11.0);
        click(R.id.btn_showMarker);
        PosPointTbl marker = addMarkerFromList();
        click(R.id.nextwaypoint);
        openRouteDetail();
        click(R.id.wpt_val);
        row(1).findViewById(R.id.detail).performClick();
        AppRunner.runUntil(() -> box.activeNaviViewId == box.ROUTEPOINTDETAIL);

        click(R.id.route_startstop);   // a marker is the target: asks before replacing it
        String question = alarm();
        assertTrue(question, question.contains("„" + marker.Name + "“") && question.contains("„WP2“"));
        // After confirming, WP2 replaces the marker, and the leg starts at the previous route
        // point WP1 rather than at the boat. A fix at 53.05, 11.0 lies on that leg, so XTE is 0.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("WP2", box.getActiveWayPoint().Name);
        assertFalse(EditPosPointModel.getInstance().isActiveWayPoint(marker.Guid));
        assertEquals(new GeoPoint(53.0, 11.0), box.getLocationAtStartNextWayPoint());   // the leg from WP1
        fix(53.05, 11.0, -1, 0);
        assertEquals("0", nav(R.id.xtevalue));
        assertRows(View.VISIBLE);

        click(R.id.route_startstop);
        assertNull(box.getActiveWayPoint());
        assertRows(View.GONE);
    }

    // ---------------------------------------------------------------------------------------------
    // measuring

    @Test
    public void measuringAToBSwapsAndMakesAMarkerAtB() throws Exception {
        // With no measurement, the distance shows " - ". A-to-B puts A at the map centre and B
        // north of it, so the bearings are 0° from A and 180° back. No time-to-go row is shown for
        // a measurement between two map points.
        click(R.id.btn_showMeas);
        assertEquals(" - ", text(R.id.dist_val));
        click(R.id.meas_a2b);
        GeoPoint a = MeasModel.getInstance().getMeas().getCenterPoint(), b = MeasModel.getInstance().getMeas().getBearingPoint();
        assertEquals(activity.extMapView.getMapCenter().getLatitudeE6(), a.getLatitudeE6());
        assertTrue(b.getLatitudeE6() > a.getLatitudeE6());
        float[] rb = distBrg(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        assertEquals(stringhelper.getFormattedDistanceString(rb[0], 2), text(R.id.dist_val));
        assertEquals(stringhelper.number2Text(0, 1) + " \u00b0", text(R.id.bearinga2b_val));
        assertEquals(stringhelper.number2Text(180, 1) + " \u00b0", text(R.id.bearingb2a_val));
        assertEquals(View.GONE, panel(R.id.ttgrow).getVisibility());
        String posA = text(R.id.posa_val);
        String posB = text(R.id.posb_val);

        // Swapping exchanges the position texts, turns the A-to-B bearing to 180°, and makes the
        // old A the bearing point.
        click(R.id.meas_change_a2b);
        assertEquals(posB, text(R.id.posa_val));
        assertEquals(posA, text(R.id.posb_val));
        assertEquals(stringhelper.number2Text(180, 1) + " \u00b0", text(R.id.bearinga2b_val));
        assertEquals(a, MeasModel.getInstance().getMeas().getBearingPoint());

        // The marker is placed at B, which after the swap is the old A, so its latitude equals
        // a's. The box then shows that marker's detail.
        click(R.id.meas2marker);
        assertEquals(box.MARKERDETAIL, box.activeNaviViewId);
        List<PosPointTbl> made = markers();
        assertEquals(1, made.size());
        assertEquals(a.getLatitudeE6(), made.get(0).LatitudeE6);
        assertEquals(made.get(0).Name, text(R.id.title));

        // The measurement survives leaving the tab. A second A-to-B press clears it back to null
        // and " - ".
        click(R.id.btn_showMeas);   // the measurement is kept; pressing A->B again removes it
        click(R.id.meas_a2b);
        assertNull(MeasModel.getInstance().getMeas());
        assertEquals(" - ", text(R.id.dist_val));
    }

    @Test
    public void measuringFromTheBoatFollowsTheFixesWithTimeToGo() throws Exception {
        // Without any fix, boat-to-B shows a toast and creates no measurement.
        click(R.id.btn_showMeas);
        click(R.id.meas_boat2b);
        assertEquals("Keine GPS - Position verfügbar!", ShadowToast.getTextOfLatestToast());
        assertNull(MeasModel.getInstance().getMeas());

        fix(53.0, 11.0, -1, 0);
        // Once a fix exists, the measurement gets Type 1 with A at the fix, and the time-to-go and
        // ETA rows appear.
        click(R.id.meas_boat2b);
        assertEquals(1, MeasModel.getInstance().getMeas().Type);
        assertEquals(new GeoPoint(53.0, 11.0), MeasModel.getInstance().getMeas().getCenterPoint());
        assertEquals(View.VISIBLE, panel(R.id.ttgrow).getVisibility());
        assertEquals(View.VISIBLE, panel(R.id.etarow).getVisibility());
        GeoPoint b = MeasModel.getInstance().getMeas().getBearingPoint();

        // Each new fix moves A to the boat while B stays put, and the distance is recomputed from
        // the new A. Time to go needs a speed: it is filled for the fix at 5 and back to "-" for a
        // fix without speed.
        fix(53.01, 11.0, 5f, 0f);
        assertEquals(new GeoPoint(53.01, 11.0), MeasModel.getInstance().getMeas().getCenterPoint());
        assertEquals(b, MeasModel.getInstance().getMeas().getBearingPoint());
        assertEquals(stringhelper.getFormattedDistanceString(distBrg(53.01, 11.0, b.getLatitude(), b.getLongitude())[0], 2),
                text(R.id.dist_val));
        assertNotEquals("-", text(R.id.ttg_val));
        fix(53.02, 11.0, -1, 0);
        assertEquals("-", text(R.id.ttg_val));
        assertEquals("-", text(R.id.eta_val));
    }

    // ---------------------------------------------------------------------------------------------
    // rules the jobs rest on

    /** getActiveWayPoint: a point waypoint goes before the route's waypoint; the rows follow it. */
    @Test
    public void aMarkerWaypointGoesBeforeTheRouteWaypoint() throws Exception {
        // The route's first point and a free marker are both set as targets. The marker wins, so
        // the range is measured to 52.0, about 111 km.
        TrackOrRouteTbl route = route(53.0, 11.0, 53.1, 11.0);
        PosPointTbl wp1 = MyApplication.dbNavPro.getFirstPosPointfromRoute(route.Guid);
        PosPointTbl marker = PosPointTbl.createMarker(1, "", new GeoPoint(52.0, 11.0), 6);
        EditRouteModel.getInstance().ActiveRouteNavBoxChanged(route);
        EditRouteModel.getInstance().ActiveWayPointNavBoxChanged(wp1);
        EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(marker);
        assertEquals(marker.Guid, box.getActiveWayPoint().Guid);
        fix(53.0, 11.0, -1, 0);
        assertEquals(stringhelper.getFormattedDistanceString(distBrg(53.0, 11.0, 52.0, 11.0)[0], 2), nav(R.id.rngvalue));

        // Once the marker is cleared, the route point takes over. The fix sits exactly on WP1, so
        // the range shows "0".
        EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
        assertEquals(wp1.Guid, box.getActiveWayPoint().Guid);
        fix(53.0, 11.0, -1, 0);
        assertEquals("0", nav(R.id.rngvalue));
    }

    /** updateActiveWayPoint: each row by its profile switch, also after settings, only while the info box is shown. */
    @Test
    public void navigationRowsFollowTheProfileSwitches() throws Exception {
        // With the XTE and route-ETA switches off, those two rows are hidden and the others are
        // shown for a marker target.
        MyApplication.writeProfileBoolean("navigation_show_xte", false);
        MyApplication.writeProfileBoolean("navigation_show_eta_route", false);
        PosPointTbl marker = PosPointTbl.createMarker(1, "", new GeoPoint(52.0, 11.0), 6);
        MyApplication.dbNavPro.updateOrInsertPosPoint(marker);
        box.updateActiveWayPoint(marker);
        for (int id : NAV_ROWS)
            assertEquals(id == R.id.xtetableRow || id == R.id.etaroutetableRow ? View.GONE : View.VISIBLE,
                    activity.findViewById(id).getVisibility());

        // SettingsChanged plus a pause and resume make the activity reapply the switches, so
        // turning off RNG hides its row.
        activity.SettingsChanged = true;                             // a settings screen unticks RNG
        MyApplication.writeProfileBoolean("navigation_show_rng", false);
        AppRunner.controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.rngtableRow).getVisibility());

        // A null target hides the rows only while the info container is visible. While it is
        // invisible, the rows keep their last state.
        activity.NavInfoContainer.setVisibility(View.INVISIBLE);   // the box hid it: rows stay
        box.updateActiveWayPoint(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vmgtableRow).getVisibility());
        activity.NavInfoContainer.setVisibility(View.VISIBLE);
        box.updateActiveWayPoint(null);
        assertRows(View.GONE);
    }

    /** The XTE alarm: only beyond route_xte_max (m) and only with its switch on. */
    @Test
    public void xteAlarmComesOnlyBeyondTheToleranceAndWithItsSwitchOn() throws Exception {
        // The tolerance is read by updateUnits, so it is called after the profile is written. The
        // first fix starts the leg towards the marker due north.
        MyApplication.writeProfileString("route_xte_max", "100");
        box.updateUnits();
        PosPointTbl marker = PosPointTbl.createMarker(1, "", new GeoPoint(53.1, 11.0), 6);
        EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(marker);
        box.updateActiveWayPoint(marker);
        fix(53.0, 11.0, -1, 0);   // the leg starts here
        // At 53.05°, 0.0012° of longitude ≈ 80 m, below 100, and 0.0018° ≈ 121 m, above it. Only
        // the second fix alarms, and the XTE row shows the same 121.
        fix(53.05, 11.0012, -1, 0);   // about 80 m off
        assertNull(alarm());
        fix(53.05, 11.0018, -1, 0);   // about 120 m off
        assertEquals("121", nav(R.id.xtevalue));
        assertTrue(alarm(), alarm().endsWith("121 m, erlaubt sind 100 m."));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the alarm switch off and the settings reloaded, even 0.01° off (about 670 m) raises
        // no dialog.
        MyApplication.writeProfileBoolean("navigation_show_xte_max_alarm", false);
        box.updateUnits();
        box.updateActiveWayPoint(marker);
        fix(53.05, 11.01, -1, 0);
        assertNull(alarm());
    }
}
