/*
 * Robolectric tests of the hints, notices and charterer infos of installed atlases. They install
 * an atlas through the side menu and the download dialog, then check the chart's RevierInfoOverlay
 * items, the dialogs a finger tap opens, the general list dialog, the notices menu and the upload
 * of corrected states to StandInServer. Other tests call Web2DatabaseBridge directly against rows
 * changed in the database, to check version-based fetching and how deleted, hidden and charterer
 * records are handled. install, items and tap are the shared helpers; tap centres the chart on an
 * item, so the item is under the simulated finger.
 */
package de.zalrera.kartenwerft.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.AppRunner;
import de.zalrera.kartenwerft.activities.FotoActivity;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.BaseDataTableKartenwerft;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.database.revierinfo._DbRevierInfo;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;
import de.zalrera.kartenwerft.dlg.DownloadAtlasDlg;
import de.zalrera.kartenwerft.dlg.RegisterUserDlg;
import de.zalrera.kartenwerft.dlg.RevierHinweisDlg;
import de.zalrera.kartenwerft.dlg.RevierInfosAllgemeinListeDlg;
import de.zalrera.kartenwerft.dlg.RevierMeldungListeDlg;
import de.zalrera.kartenwerft.dlg.ReviermeldungenLocalAdapter;
import de.zalrera.kartenwerft.map.ChartererRouteOverlay;
import de.zalrera.kartenwerft.map.RevierInfoOverlay;
import de.zalrera.kartenwerft.map.RevierInfoOverlayItem;
import de.zalrera.kartenwerft.server_api.Web2DatabaseBridge;
import de.zalrera.kartenwerft.standin.StandInServer;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Revier hints, notices and charterer infos of installed atlases, from the stand-in server to the map, lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RevierInfoTest {
    /**
     * DEMO_CAT is the id under which the demo atlas's notices are versioned and fetched, as the
     * getVersion and getRevierMeldung calls use it.
     */
    static final int DEMO = AtlasTbl.DemoAtlasId, DEMO_CAT = 620;
    /**
     * Seconds per day, matching now(), so 365 * DAY is 31536000 s.
     */
    static final long DAY = 86400;
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        // port 21 is shared with other test JVMs on this machine: wait until it is free
        for (int i = 0; ; i++) {
            // At most 151 attempts 2 s apart, about five minutes. Each failed server is stopped
            // before the next attempt.
            server = StandInServer.start();
            if (server.ftpRunning() || i >= 150) break;
            server.stop();
            Thread.sleep(2000);
        }
        assertTrue("FTP port 21 stays busy", server.ftpRunning());
        // Has to come before AppRunner.start so the app's start-up sync reaches this server.
        server.pointAppAt();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static long now() {
        // Unix time in seconds, the unit the server calls for service ends and key validity take.
        return System.currentTimeMillis() / 1000;
    }

    /** Installs an atlas as the user does: MENÜ → Atlanten → its row → (registration) → download dialog → install → close. */
    static void install(MainActivity a, int atlasId) throws Exception {
        // Opens the side menu and its atlas list. It assumes both are closed, since both clicks
        // toggle.
        a.findViewById(R.id.menuButton).performClick();
        a.findViewById(R.id.atlasMenuHeader).performClick();
        ViewGroup menu = (ViewGroup) a.findViewById(R.id.atlasMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View d = menu.getChildAt(i).findViewById(R.id.atlasdownload);
            // Here the tag sits on the download button itself. Hidden buttons are skipped, and
            // every shown button whose tag matches is clicked.
            if (d.isShown() && Integer.valueOf(atlasId).equals(d.getTag())) d.performClick();
        }
        // The registration dialog appears only when no user is registered yet; otherwise the
        // download dialog is already the latest.
        if (ShadowDialog.getLatestDialog() instanceof RegisterUserDlg) {
            Dialog reg = ShadowDialog.getLatestDialog();
            ((TextView) reg.findViewById(R.id.email)).setText("skipper@mail.example");
            reg.findViewById(R.id.register).performClick();
            AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadAtlasDlg);
        }
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof DownloadAtlasDlg);
        View download = dlg.findViewById(R.id.download);
        download.performClick();
        // Waits for the installed row and for the button to become clickable again, which happens
        // when the download task ends.
        AppRunner.runUntil(() -> MyApplication.dbRevierInfo.isAtlasInstalled(atlasId) && download.isClickable());
        dlg.findViewById(R.id.close).performClick();
        // The menu button toggles, so it is clicked only while the menu is still shown.
        if (a.findViewById(R.id.lmenu).isShown()) a.findViewById(R.id.menuButton).performClick();   // closes the menu
        // Runs the queued main-thread work once, so the overlays reflect the new atlas before
        // callers inspect them.
        AppRunner.runUntil(() -> true);
    }

    static List<RevierInfoOverlayItem> items(MainActivity a, int type) {
        List<RevierInfoOverlayItem> found = new ArrayList<>();
        // Items of the given type from every RevierInfoOverlay on the map, in overlay order and
        // then item order.
        for (Overlay o : a.extMapView.getOverlays())
            if (o instanceof RevierInfoOverlay)
                for (int i = 0; i < ((RevierInfoOverlay) o).size(); i++)
                    if (((RevierInfoOverlay) o).getItem(i).Type == type) found.add(((RevierInfoOverlay) o).getItem(i));
        return found;
    }

    /** Centres the chart on a point at zoom 16 and taps the middle of the chart with a finger; returns the dialog that opened. */
    static Dialog tap(MainActivity a, IGeoPoint at) throws Exception {
        // Remembered, so the wait below can tell when a new dialog has opened.
        Dialog before = ShadowDialog.getLatestDialog();
        a.extMapView.setMapViewZoomLevel(16);
        a.extMapView.setMapViewCenter(at.getLatitudeE6(), at.getLongitudeE6());
        View screen = a.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));   // on screen before the finger comes
        int[] win = new int[2];
        a.extMapView.getLocationInWindow(win);
        // The centre of the map view, which after setMapViewCenter is the item's point.
        float x = win[0] + a.extMapView.getWidth() / 2f, y = win[1] + a.extMapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same spot 40 ms apart form a tap rather than a long press.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Main-looper time has to pass the double-tap timeout before the gesture is reported as a
        // single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));   // single tap confirmed
        // Waits until the tap has opened a dialog other than the one that was latest before.
        AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void hintsOfEachTypeAreOnTheChartAndOpenTheirDialogWithPhoto() throws Exception {
        MainActivity a = AppRunner.start();
        install(a, DEMO);

        // type → {hint uid, its layout's own field, expected text}
        Object[][] hints = {
                {1, 101, R.id.tvmaxtiefgang, "2,0 m", R.string.liegemoeglichkeit},
                {2, 102, R.id.tvkraftstoff, "Diesel, Super E5", R.string.bootstankstelle},
                {3, 103, R.id.tvschleusenabmessungen, "28,0 x 5,0 m", R.string.schleuse},
                {4, 104, R.id.tvlichtehoehe, "2,40 m (geschlossen)", R.string.klappbruecke},
                {5, 105, R.id.tvtelefon, "03991 000105", R.string.wasserschutzpolizei},
                {6, 106, R.id.tvsegelverbot, "Segeln im Kanal verboten", R.string.revierhinweisLokal}};
        // The berth dialog stays open for the photo steps; the others are dismissed.
        Dialog berth = null;
        for (Object[] h : hints) {
            int type = (Integer) h[0], uid = (Integer) h[1];
            List<RevierInfoOverlayItem> onMap = items(a, type);
            // Exactly one item of each type is on the chart.
            assertEquals("type " + type, 1, onMap.size());
            assertEquals(uid, onMap.get(0).Id);
            Dialog d = tap(a, onMap.get(0).getPoint());
            assertTrue(d instanceof RevierHinweisDlg);
            assertEquals(uid, ((RevierHinweisDlg) d).RevierHinweis.Id);
            assertEquals(a.getString((Integer) h[4]), text(d, R.id.title));
            assertEquals(h[3], text(d, (Integer) h[2]));
            if (uid == 101) berth = d;
            else d.dismiss();
        }
        // Types 7 and 8 have no items on the chart.
        assertTrue(items(a, 7).isEmpty() && items(a, 8).isEmpty());   // general hints only in the list

        // the berth has a photo: download it into the image DB, then open it full screen
        Dialog shown = berth;
        assertEquals("Stadthafen Waren", text(berth, R.id.titledescription));
        // The photo container stays hidden until the photo has been downloaded.
        assertEquals(View.GONE, berth.findViewById(R.id.fotoContainer).getVisibility());
        berth.findViewById(R.id.downloadFoto).performClick();
        AppRunner.runUntil(() -> shown.findViewById(R.id.fotoContainer).getVisibility() == View.VISIBLE);
        // The image row is looked up by hint uid 101 together with the second argument 1.
        ImageTbl image = MyApplication.dbRevierInfoImage.getImageTbl(101, 1);
        assertEquals("rh_stadthafen_waren.jpg", image.FileName);
        assertTrue(MyApplication.dbRevierInfoImage.imageTblHasFile(image));
        assertEquals(View.GONE, berth.findViewById(R.id.downloadFoto).getVisibility());

        berth.findViewById(R.id.fullscreenfoto).performClick();
        // The full-screen button starts FotoActivity with the image file name as an extra.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(FotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rh_stadthafen_waren.jpg", started.getStringExtra("imagefilename"));
        // The activity is built from that intent to check it loads the image from the image
        // database.
        FotoActivity foto = Robolectric.buildActivity(FotoActivity.class, started).setup().get();
        // The image view is the first child of the first child of the content view.
        ImageView picture = (ImageView) ((ViewGroup) ((ViewGroup) foto.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(96, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals("Stadthafen Waren", foto.getTitle().toString());
    }

    @Test
    public void generalHintsAndLocalNoticesOfTheVisibleAreaAreListed() throws Exception {
        // A service end one year ahead keeps the revier service active, so the notices are shown.
        server.setServiceValidTo(null, DEMO, now() + 365 * DAY);
        MainActivity a = AppRunner.start();
        install(a, DEMO);
        a.extMapView.setMapViewZoomLevel(10);
        // Microdegrees, i.e. 53.51 N, 12.68 E at zoom 10.
        a.extMapView.setMapViewCenter(53510000, 12680000);   // in the gauge's area; the park lies east of it, the notices around
        // The list dialog collects the infos of the visible chart area.
        a.ShowAllRevierInfosButton.performClick();
        AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof RevierInfosAllgemeinListeDlg);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView hints = (ListView) d.findViewById(R.id.revierhinweiselistview);
        assertEquals(2, hints.getAdapter().getCount());
        // The list is ordered so that the hint whose area contains the centre comes first.
        assertEquals("Pegel Waren", ((RevierHinweisTbl) hints.getAdapter().getItem(0)).Name);   // the centre lies in its area: first
        assertEquals("Nationalpark Müritz, Ostufer", ((RevierHinweisTbl) hints.getAdapter().getItem(1)).Name);
        // The adapter's row view shows the park hint's restriction text.
        assertEquals("Uferzone 100 m gesperrt", ((TextView) hints.getAdapter().getView(1, null, hints).findViewById(R.id.tvnaturschutz)).getText().toString());

        // Switches the dialog from hints to notices; the hint list is hidden and its toggle
        // unchecked.
        d.findViewById(R.id.btnreviermeldungen).performClick();
        ExpandableListView notices = (ExpandableListView) d.findViewById(R.id.reviermeldungenlistview);
        AppRunner.runUntil(() -> notices.getVisibility() == View.VISIBLE);
        // The notices of the visible area come from the local database adapter.
        assertTrue(notices.getExpandableListAdapter() instanceof ReviermeldungenLocalAdapter);
        assertFalse(((CompoundButton) d.findViewById(R.id.btnrevierhinweise)).isChecked());
        assertEquals(View.GONE, hints.getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < notices.getExpandableListAdapter().getGroupCount(); i++)
            titles.add(((TextView) notices.getExpandableListAdapter().getGroupView(i, false, null, notices).findViewById(R.id.title)).getText().toString());
        // All three notices of the area are groups of the list.
        assertEquals(3, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Reeckkanal gesperrt", "Tonne R4 vertrieben", "Stromsäule Ostkai defekt")));
    }

    /**
     * Index of the menu row whose section view carries the given section id under the tag key
     * R.string.tag_revierabschnittid, or -1 if no row does.
     */
    static int sectionRow(ViewGroup menu, int sectionId) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View sub = menu.getChildAt(i).findViewById(R.id.subatlas);
            // Rows without a section view, such as the atlas row, are skipped by the null check.
            if (sub != null && Integer.valueOf(sectionId).equals(sub.getTag(R.string.tag_revierabschnittid))) return i;
        }
        return -1;
    }

    @Test
    public void noticesMenuListsTheNoticesOfASectionAndACorrectionReachesTheServer() throws Exception {
        server.setServiceValidTo(null, DEMO, now() + 365 * DAY);
        MainActivity a = AppRunner.start();
        install(a, DEMO);
        // Removes notice 502 locally, so the test sees the header click fetch it again.
        MyApplication.dbRevierInfo.deleteRevierMeldung(MyApplication.dbRevierInfo.mDb.getDatabase(true), 502);
        a.findViewById(R.id.menuButton).performClick();
        a.findViewById(R.id.revierMeldungMenuHeader).performClick();   // downloads the notices (502 comes again), then one row per installed atlas
        ViewGroup menu = (ViewGroup) a.findViewById(R.id.revierMeldungMenu);
        // One row, because only one atlas is installed.
        AppRunner.runUntil(() -> menu.getChildCount() == 1);
        TextView atlas = (TextView) menu.getChildAt(0).findViewById(R.id.atlas), service = (TextView) menu.getChildAt(0).findViewById(R.id.revierservice);
        assertEquals("DEMO-ATLAS\nMüritz", atlas.getText().toString());
        assertEquals(a.getString(R.string.revierservice_aktiv_menu), service.getText().toString());

        atlas.performClick();   // its sections, with the number of notices and (red) of open corrections
        // One atlas row plus its two section rows.
        assertEquals(3, menu.getChildCount());
        TextView nord = (TextView) menu.getChildAt(sectionRow(menu, 6201)).findViewById(R.id.subatlas);
        // Two notices and one open correction, which also turns the text red.
        assertEquals("Müritz Nord (2,1)", nord.getText().toString());
        assertEquals(Color.RED, nord.getCurrentTextColor());
        assertEquals("Müritz Süd (1)", ((TextView) menu.getChildAt(sectionRow(menu, 6202)).findViewById(R.id.subatlas)).getText().toString());

        nord.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RevierMeldungListeDlg);
        assertEquals("Müritz Nord", text(d, R.id.titlerevier));
        ExpandableListView list = (ExpandableListView) d.findViewById(R.id.revierlistview);
        ExpandableListAdapter notices = list.getExpandableListAdapter();
        assertEquals(2, notices.getGroupCount());
        int open = -1;
        for (int i = 0; i < 2; i++)
            if (((Cursor) notices.getGroup(i)).getInt(((Cursor) notices.getGroup(i)).getColumnIndex("uid")) == 501) open = i;
        assertEquals("Reeckkanal gesperrt", ((TextView) notices.getGroupView(open, false, null, list).findViewById(R.id.title)).getText().toString());
        list.expandGroup(open);
        // The child view of the expanded notice holds the corrected checkbox.
        CheckBox corrected = (CheckBox) notices.getChildView(open, 0, true, null, list).findViewById(R.id.checkBoxCorrected);
        assertEquals(View.VISIBLE, corrected.getVisibility());
        assertFalse(corrected.isChecked());

        corrected.performClick();   // marked corrected: uploaded, then the notices are fetched again
        // The open-correction count disappears from the section text once the upload and refetch
        // are done.
        AppRunner.runUntil(() -> "Müritz Nord (2)".equals(nord.getText().toString()));
        assertEquals(1, server.correctedState(501));
        assertEquals(1, MyApplication.dbRevierInfo.GetRevierMeldung(501).Corrected);
        // With no open correction left the section text is no longer red.
        assertNotEquals(Color.RED, nord.getCurrentTextColor());
        assertEquals("DEMO-ATLAS\nMüritz", atlas.getText().toString());   // the menu rows keep their texts
        assertEquals(a.getString(R.string.revierservice_aktiv_menu), service.getText().toString());
    }

    @Test
    public void chartererHintAndRouteOfAnAtlasWithACharterKey() throws Exception {
        // a rental key of the pattern AtlasTbl.HasChartererRevierInfos accepts for atlas 7
        server.setAtlasKeyForUser(null, 7, "07VA-1234-5K67-8901", now(), now() + 30 * DAY, 30);
        MainActivity a = AppRunner.start();
        // Installing atlas 7 with this key also fetches its charterer hint, icon, picture and
        // route.
        install(a, 7);

        // Type 20 is the charterer hint on the chart.
        List<RevierInfoOverlayItem> hint = items(a, 20);
        assertEquals(1, hint.size());
        assertEquals("Charterstützpunkt Mirow", hint.get(0).getTitle());
        ChartererRevierHinweisTbl row = MyApplication.dbRevierInfo.getChartererRevierHinweisArray(7)[0];
        // The stored icon file is decoded and has the marker width from
        // R.dimen.ItemOverlayChartererMarkerSize.
        assertEquals((int) a.getResources().getDimension(R.dimen.ItemOverlayChartererMarkerSize), BitmapFactory.decodeFile(row.IconFileName).getWidth());   // downloaded, scaled
        int routes = 0;
        for (Overlay o : a.extMapView.getOverlays())
            if (o instanceof ChartererRouteOverlay) routes++;
        assertEquals(1, routes);
        // Route 1 of atlas 7 has four points.
        assertEquals(4, MyApplication.dbRevierInfo.getChartererRouteGeoPoints(1, 7).size());

        Dialog d = tap(a, hint.get(0).getPoint());
        assertTrue(d instanceof RevierHinweisDlg);
        assertEquals("Yachtcharter Kleinseenplatte", text(d, R.id.title));
        assertEquals("Charterstützpunkt Mirow", text(d, R.id.titledescription));
        assertEquals("Übergabe samstags 14-17 Uhr.", text(d, R.id.message));
        // Charterer hints have no corrected checkbox.
        assertEquals(View.GONE, d.findViewById(R.id.checkBoxCorrected).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.fotoContainer).getVisibility());   // its picture came with the fetch
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void hintFetchSendsItsStoredVersionAndAppliesDeletedAndHiddenRecords() throws Exception {
        MainActivity a = AppRunner.start();
        install(a, DEMO);
        _DbRevierInfo db = MyApplication.dbRevierInfo;
        // The writable database, used to change rows directly between fetches.
        SQLiteDatabase w = db.mDb.getDatabase(true);
        assertEquals(110, db.getVersion("Revierhinweise", DEMO, 0));   // the highest version sent, deleted and hidden ones included
        assertEquals(204, db.getVersion("RevierMeldungen", DEMO_CAT, 0));
        // Arguments are uid, type and a third value that is 2 in every call of this file.
        assertNull(db.getRevierHinweis(109, 6, 2));   // hidden: not inserted
        assertNull(db.getRevierHinweis(110, 2, 2));   // deleted
        assertNotNull(db.getRevierHinweis(108, 8, 2));

        // while version 110 is sent, nothing older comes again: a hint missing locally stays missing
        db.deleteRevierHinweise(w, "RH-62-102", 2);
        AtlasTbl atlas = db.getAtlasById(DEMO);
        // Fetches with the stored version 110.
        assertEquals("", Web2DatabaseBridge.getRevierHinweis(atlas));
        assertNull(db.getRevierHinweis(102, 2, 2));

        // from version 0 everything comes; a deleted record removes the row of its objid and type
        BaseDataTableKartenwerft.db_insert(w, RevierHinweisTbl.getContentValues(new JSONObject(
                "{uid:110, objid:'RH-62-110', typ_id:2, name:'Tankstelle Rechlin', lat:53365000, lon:12725000}"), DEMO), "Revierhinweise");
        // Version 0 makes the next fetch send every record again.
        db.setVersion("Revierhinweise", DEMO, 0);
        assertEquals("", Web2DatabaseBridge.getRevierHinweis(atlas));
        assertNotNull(db.getRevierHinweis(102, 2, 2));
        assertNull(db.getRevierHinweis(110, 2, 2));
        // After the full fetch the stored version is again the highest one sent.
        assertEquals(110, db.getVersion("Revierhinweise", DEMO, 0));

        // notices: a record sent with deleted:1 removes the stored notice
        BaseDataTableKartenwerft.db_insert(w, RevierMeldungTbl.getContentValues(new JSONObject(
                "{uid:504, revierabschnitt_id:6202, title:'Brückensperrung Rechlin', lat:53370000, long:12730000}"), DEMO_CAT), "RevierMeldungen");
        assertNotNull(db.GetRevierMeldung(504));
        assertEquals("", Web2DatabaseBridge.getRevierMeldung(DEMO_CAT));
        assertNull(db.GetRevierMeldung(504));
        // Only the server's three notices remain: two in section 6201 and one in 6202.
        assertEquals(3, db.getReviermeldungArray(6201).length + db.getReviermeldungArray(6202).length);
    }

    /**
     * Ids of the chart's items of one type, in overlay order.
     */
    static List<Integer> overlayIds(MainActivity a, int type) {
        List<Integer> ids = new ArrayList<>();
        for (RevierInfoOverlayItem it : items(a, type)) ids.add(it.Id);
        return ids;
    }

    @Test
    public void correctedStatesShowOnTheChartAndInTheNoticeDialog() throws Exception {
        server.setServiceValidTo(null, DEMO, now() + 365 * DAY);
        MainActivity a = AppRunner.start();
        install(a, DEMO);
        // -1 (none): plain notice marker; 0 (open): correction marker, drawn above; 1 (done): not on the chart
        List<RevierInfoOverlay> noticeOverlays = new ArrayList<>();
        // Collects the overlays whose first item is a notice (type 99); plain and correction
        // markers sit in separate overlays.
        for (Overlay o : a.extMapView.getOverlays())
            if (o instanceof RevierInfoOverlay && ((RevierInfoOverlay) o).size() > 0 && ((RevierInfoOverlay) o).getItem(0).Type == 99) noticeOverlays.add((RevierInfoOverlay) o);
        // Two overlays: plain notice 502 first and open correction 501 second, so 501 is drawn
        // above.
        assertEquals(2, noticeOverlays.size());
        assertEquals(502, noticeOverlays.get(0).getItem(0).Id);
        assertEquals(501, noticeOverlays.get(1).getItem(0).Id);

        // The plain notice has no corrected checkbox.
        Dialog plain = tap(a, noticeOverlays.get(0).getItem(0).getPoint());
        assertEquals("Tonne R4 vertrieben", text(plain, R.id.reviermeldung_title));
        assertEquals(View.GONE, plain.findViewById(R.id.checkBoxCorrected).getVisibility());
        plain.dismiss();

        Dialog d = tap(a, noticeOverlays.get(1).getItem(0).getPoint());
        assertEquals("Reeckkanal gesperrt", text(d, R.id.reviermeldung_title));
        CheckBox corrected = (CheckBox) d.findViewById(R.id.checkBoxCorrected);
        TextView subtitle = (TextView) d.findViewById(R.id.subtitle);
        assertEquals(View.VISIBLE, corrected.getVisibility());
        assertFalse(corrected.isChecked());
        // An open correction shows its subtitle in red.
        assertEquals(Color.RED, subtitle.getCurrentTextColor());

        // Setting the checkbox uploads state 1, and the waiting ends when the subtitle leaves red.
        corrected.performClick();   // set
        AppRunner.runUntil(() -> subtitle.getCurrentTextColor() != Color.RED);
        assertEquals(1, server.correctedState(501));
        assertEquals(1, MyApplication.dbRevierInfo.GetRevierMeldung(501).Corrected);
        // A done correction leaves the chart, and only 502 remains.
        assertEquals(Collections.singletonList(502), overlayIds(a, 99));

        // Unsetting uploads 0 and brings 501 back onto the chart.
        corrected.performClick();   // unset
        AppRunner.runUntil(() -> subtitle.getCurrentTextColor() == Color.RED);
        assertEquals(0, server.correctedState(501));
        assertEquals(0, MyApplication.dbRevierInfo.GetRevierMeldung(501).Corrected);
        assertTrue(overlayIds(a, 99).contains(501));
    }

    @Test
    public void withTheRevierServiceEndedNoNoticesShowOnTheChartInTheMenuOrInTheList() throws Exception {
        server.setServiceValidTo(null, DEMO, now() - 10 * DAY);   // ended ten days ago: status 0
        MainActivity a = AppRunner.start();
        install(a, DEMO);
        // A service that ended gives the atlas service status 0.
        assertEquals(0, MyApplication.dbRevierInfo.getAtlasById(DEMO).getRevierServiceStatus());
        assertEquals(2, MyApplication.dbRevierInfo.getReviermeldungArray(6201).length);   // stored, but not shown:
        assertTrue(items(a, 99).isEmpty());

        a.findViewById(R.id.menuButton).performClick();
        a.findViewById(R.id.revierMeldungMenuHeader).performClick();
        ViewGroup menu = (ViewGroup) a.findViewById(R.id.revierMeldungMenu);
        AppRunner.runUntil(() -> menu.getChildCount() == 1);
        // The menu row shows the ended-service text.
        assertEquals(a.getString(R.string.revierservice_abgelaufen_menu), ((TextView) menu.getChildAt(0).findViewById(R.id.revierservice)).getText().toString());
        menu.getChildAt(0).findViewById(R.id.atlas).performClick();
        // Clicking the atlas adds no section rows.
        assertEquals(1, menu.getChildCount());   // no sections

        // Closes the side menu before the chart is moved.
        a.findViewById(R.id.menuButton).performClick();
        a.extMapView.setMapViewZoomLevel(10);
        // Microdegrees, 53.47 N, 12.73 E, near the stored notices.
        a.extMapView.setMapViewCenter(53470000, 12730000);
        a.ShowAllRevierInfosButton.performClick();
        AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof RevierInfosAllgemeinListeDlg);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnreviermeldungen).performClick();
        AppRunner.runUntil(() -> ((CompoundButton) d.findViewById(R.id.btnreviermeldungen)).isChecked());
        // The list shows the no-notices text instead of the stored notices.
        assertEquals(a.getString(R.string.dlg_keineRevierMeldungen), text(d, R.id.tvnodata));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvnodata).getVisibility());
    }

    @Test
    public void chartererInfosComeOnlyForTheKeysTheAppAccepts() throws Exception {
        // the rental pattern of atlas 7 as a plain (non-rental) key: not accepted
        server.setAtlasKeyForUser(null, 7, "07VA-1234-5K67-8901", now(), now() + 30 * DAY, 0);
        AppRunner.start();
        _DbRevierInfo db = MyApplication.dbRevierInfo;
        // The app's own check on the atlas row rejects this key as a charterer key.
        assertFalse(db.getAtlasById(7).HasChartererRevierInfos());
        // A direct fetch without charterer access stores the plain hints, such as 701, but no
        // charterer info.
        Web2DatabaseBridge.getRevierHinweis(db.getAtlasById(7));
        assertNull(db.getChartererInfoForAtlasId(7));
        assertNotNull(db.getRevierHinweis(701, 1, 2));

        server.setAtlasKeyForUser(null, 7, "5710-D792-4059-0006", 0);   // a key pattern accepted for any atlas
        // Refreshes the atlas metadata, so the new key reaches the atlas row before the check.
        Web2DatabaseBridge.getAtlasMeta(false);
        assertTrue(db.getAtlasById(7).HasChartererRevierInfos());
        Web2DatabaseBridge.getRevierHinweis(db.getAtlasById(7));
        assertEquals("Yachtcharter Kleinseenplatte", db.getChartererInfoForAtlasId(7).Name);
        // Both the icon and the picture files are downloaded to the paths stored in the row.
        assertTrue(new File(db.getChartererRevierHinweisArray(7)[0].IconFileName).exists());
        assertTrue(new File(db.getChartererRevierHinweisArray(7)[0].ImageFileName).exists());
    }
}
