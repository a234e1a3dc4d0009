/*
 * Robolectric tests of the main screen, started through AppRunner from the launcher intent. Native
 * graphics mode is used so drawn pixels can be read back. Before each test an App row is inserted,
 * and after each test the NavPro purchase is set back to not owned. The tests cover the drawn base
 * chart and its start position, the zoom buttons, a simulated GPS fix, the NavPro purchase path,
 * and a settings change that takes effect when the screen resumes.
 */
package de.zalrera.kartenwerft.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.dlg.NavProKaufenDlg;
import de.zalrera.kartenwerft.inappbilling.util.Store;
import de.zalrera.kartenwerft.map.RevierInfoOverlay;
import de.zalrera.kartenwerft.preferences.PreferencesRevierInfoActivity;
import de.zalrera.kartenwerftlib.map.osmdroidlib.MyLocationOverlay40Ex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.io.File;

/** The main screen as it starts, without a server: the app has synced before (its App row is kept). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void syncedBefore() {
        MyApplication.dbRevierInfo.insertAppData(new AppTbl(1), new ArrayList<>());
    }

    @After
    public void unpaid() {
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, false);
    }

    /** The middle of the chart on screen shows a base map tile, not osmdroid's grey loading pattern. */
    static boolean chartIsDrawn(MainActivity activity) throws Exception {
        // The screenshot is also saved as target/main.png, so a failed wait leaves the last drawn
        // screen to look at.
        Bitmap screen = AppRunner.screenshot(activity, "main.png");
        int[] at = new int[2];
        activity.extMapView.getLocationInWindow(at);
        // The centre of the map view in window coordinates: its position in the window plus half
        // its width and half its height.
        int x = at[0] + activity.extMapView.getWidth() / 2, y = at[1] + activity.extMapView.getHeight() / 2;
        int pixel = screen.getPixel(x, y);
        // Two equal pixels 3 px apart on each axis rule out the checkered loading pattern, and red
        // must exceed blue by more than 20. For example, (200, 190, 160) passes because 200 > 180,
        // while grey (204, 204, 204) fails because 204 is not above 224.
        return pixel == screen.getPixel(x + 3, y + 3) && Color.red(pixel) > Color.blue(pixel) + 20;
    }

    @Test
    public void startsFromTheLauncherToTheMainScreenWithTheBaseChart() throws Exception {
        MainActivity activity = AppRunner.start();
        // The base chart file must exist in the app folder right after the start; runUntil then
        // polls chartIsDrawn for up to 60 s while tiles load.
        assertTrue(new File(MyApplication.EXTERNAL_APPPATH, "base8.sqlite").exists());
        AppRunner.runUntil(() -> chartIsDrawn(activity));
        assertEquals(6, activity.extMapView.getZoomLevel());
        // The latitude is in micro degrees: 51500000 is 51.5°, with a tolerance of 100000, which
        // is 0.1°.
        assertEquals(51500000, activity.extMapView.getMapCenter().getLatitudeE6(), 100000);
        activity.findViewById(R.id.aboutMenuHeader).performClick();
        assertEquals("1.0.1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Version)).getText().toString());
    }

    @Test
    public void zoomButtonChangesTheZoomAndItsTitle() throws Exception {
        MainActivity activity = AppRunner.start();
        activity.ZoomPlusButton.performClick();
        // One plus click raises the start zoom from 6 to 7, and the title label follows.
        assertEquals(7, activity.extMapView.getZoomLevel());
        TextView title = (TextView) activity.findViewById(R.id.zoomlevelTitle);
        assertEquals("Zoom 7", title.getText().toString());
        activity.ZoomMinusButton.performClick();
        // Two minus clicks from 7 end at 6 and not 5, so the test expects the map not to zoom out
        // below 6.
        activity.ZoomMinusButton.performClick();
        assertEquals(6, activity.extMapView.getZoomLevel());
        assertEquals("Zoom 6", title.getText().toString());
    }

    @Test
    public void aLocationFixMovesTheOwnPositionAndSetsGpsTime() throws Exception {
        MainActivity activity = AppRunner.start();
        // GpsTime is still 0 after the start, so a value above 0 can only come from the fix
        // simulated below.
        assertEquals(0, MyApplication.GpsTime);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.9);
        fix.setLongitude(11.4);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation passes the fix to the listeners registered with the shadow
        // LocationManager; runUntil then waits until the app has recorded its time.
        shadowOf(lm).simulateLocation(fix);
        AppRunner.runUntil(() -> MyApplication.GpsTime > 0);
        assertEquals(fix, activity.LastKnownLocation);
        // The last MyLocationOverlay40Ex among the overlays is checked; 53.9° and 11.4° appear as
        // 53900000 and 11400000 micro degrees.
        MyLocationOverlay40Ex own = null;
        for (Overlay overlay : activity.extMapView.getOverlays())
            if (overlay instanceof MyLocationOverlay40Ex) own = (MyLocationOverlay40Ex) overlay;
        assertEquals(53900000, own.getMyLocation().getLatitudeE6());
        assertEquals(11400000, own.getMyLocation().getLongitudeE6());
    }

    @Test
    public void navProButtonOffersThePurchaseUnpaidAndOpensTheBoxWhenOwned() throws Exception {
        MainActivity activity = AppRunner.start();
        View box = activity.findViewById(R.id.NavProContainer);
        // With the purchase not owned in Store, the button opens the purchase dialog, and clicking
        // buy leaves NavPro off: the profile value is 0 and the box keeps a layout width of 0.
        activity.NavProButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NavProKaufenDlg);
        ShadowDialog.getLatestDialog().findViewById(R.id.navprokaufen).performClick();
        AppRunner.runUntil(() -> true);
        assertFalse(activity.isNavPro());
        assertEquals(0, MyApplication.getProfileInt("navpro", -1));
        assertEquals(0, box.getLayoutParams().width);

        // Once Store reports the purchase owned, the same button opens the box; runUntil waits
        // until it is laid out wider than 0 before the profile value is checked.
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, true);
        activity.NavProButton.performClick();
        AppRunner.runUntil(() -> box.getWidth() > 0);
        assertEquals(1, MyApplication.getProfileInt("navpro", -1));
        assertNotEquals(0, box.getLayoutParams().width);
    }

    /**
     * Counts the RevierInfoOverlay entries on the map so the resume test can compare the number
     * before and after a setting changes.
     */
    static int revierInfoOverlays(MainActivity activity) {
        int n = 0;
        for (Overlay overlay : activity.extMapView.getOverlays())
            if (overlay instanceof RevierInfoOverlay) n++;
        return n;
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aSettingsChangeReachesTheMapOnResume() throws Exception {
        MainActivity activity = AppRunner.start();
        int before = revierInfoOverlays(activity);
        activity.findViewById(R.id.settingsMenuHeader).performClick();
        ViewGroup settings = (ViewGroup) activity.findViewById(R.id.settingsMenu);
        View revierInfo = null;
        // Finds the settings row whose tag equals the localized RevierInfo header title; clicking
        // it starts that settings screen, which is read back as the next started intent.
        for (int i = 0; i < settings.getChildCount(); i++)
            if (activity.getString(R.string.pref_header_revierinfo).equals(settings.getChildAt(i).getTag()))
                revierInfo = settings.getChildAt(i);
        revierInfo.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The main screen is paused before the settings screen is built and resumed after the
        // change, the order Android uses when another activity covers it.
        AppRunner.controller.pause();
        // Any started class other than the RevierInfo screen gives buildActivity null, so the test
        // fails if the row starts a different screen.
        PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(started.getComponent().getClassName().equals(
                PreferencesRevierInfoActivity.class.getName()) ? PreferencesRevierInfoActivity.class : null, started).setup().get();
        ((CheckBoxPreference) screen.findPreference("revierhinweis_schleusen")).setChecked(false);
        AppRunner.controller.resume();
        // Turning off the locks category must remove exactly one RevierInfoOverlay from the map.
        assertEquals(before - 1, revierInfoOverlays(activity));
    }
}
