/*
 * Robolectric tests that drive the NavPro box through its buttons, list rows and dialogs, then
 * check the database, the files written and the intents the app starts. Each test begins with
 * open, which waits for the box to be laid out before clicking a tab. click, answer, export and
 * importFrom each end with a runUntil pass, so queued main-thread work runs before the next step.
 * The helpers in the middle block build data directly in the NavPro database and read GPX back as
 * XML and KWX back as zip. Setup owns NavPro, turns on the file Uri check and clears the
 * FileProvider root cache; teardown turns off the purchase and the policy and restores the default
 * time zone.
 */
package de.zalrera.kartenwerft.navpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.AppRunner;
import de.zalrera.kartenwerft.activities.FotoActivity;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.inappbilling.util.Store;
import de.zalrera.kartenwerft.utils.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * NavPro export, import and photos, run from the main screen's NavPro box as the user does: the
 * files land in the share folder and go to Android's share sheet, imports come from the download
 * folder, the share folder or the file picker. NavPro is owned; the app has synced before.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Base time for recorded points; the second point is 60500 ms later, so its half second shows
     * whether a format keeps or drops milliseconds.
     */
    static final long T1 = 1700000000000L;   // 2023-11-14T22:13:20Z
    /**
     * Contains &, < and >, which must be escaped in GPX and come back unchanged after parsing.
     */
    static final String NAME = "Hafen & <Steg>";
    /**
     * The toast text expected when a KWX file claims a table version newer than the app reads.
     */
    static final String NEWER = "Datei hat eine neue Version, bitte Kartenwerft App update im Playstore laden.";
    /**
     * Taken when the test object is built and restored after each test, because one test changes
     * the default zone.
     */
    final TimeZone zone = TimeZone.getDefault();
    MainActivity activity;
    ViewGroup box;

    @Before
    public void ownedAndSyncedBefore() throws Exception {
        MyApplication.dbRevierInfo.insertAppData(new AppTbl(1), new ArrayList<>());
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, true);
        // as Android does for an app that targets API 24 or later: a file:// Uri handed to
        // another app throws FileUriExposedException
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        // the FileProvider caches its roots statically: they would still name an earlier test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void unpaid() {
        Store.setOwnedForTest(MainActivity.NAVPRO_SKU, false);
        // LAX removes the file Uri check, so later tests in the same process run without it.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        TimeZone.setDefault(zone);
    }

    // ---------------------------------------------------------------------------------------
    // the user's steps

    /** Starts the app, opens the NavPro box and its tab. */
    void open(int tab) throws Exception {
        activity = AppRunner.start();
        box = (ViewGroup) activity.findViewById(R.id.NavProContainer);
        activity.NavProButton.performClick();
        // The tab is clicked only after the box has a width above 0, that is, after it has been
        // laid out open.
        AppRunner.runUntil(() -> box.getWidth() > 0);
        click(tab);
    }

    void click(int id) throws Exception {
        box.findViewById(id).performClick();
        // runUntil with a condition that is always true idles the main looper once, so whatever
        // the click queued has run before the next step.
        AppRunner.runUntil(() -> true);
    }

    /** Clicks the detail arrow of the list row showing the name. */
    void openRow(String name) throws Exception {
        ListView list = (ListView) box.findViewById(R.id.list);
        // Rows appear after the adapter has loaded, so this waits until the name is shown; indexOf
        // takes the first row with that name.
        AppRunner.runUntil(() -> titles(list).contains(name));
        list.getChildAt(titles(list).indexOf(name)).findViewById(R.id.detail).performClick();
        AppRunner.runUntil(() -> true);
    }

    static List<String> titles(ListView list) {
        // Only the laid-out child views are read, so rows scrolled out of view are not included.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** The titles of the list's rows, once it shows that many rows. */
    List<String> listed(int rows) throws Exception {
        ListView list = (ListView) box.findViewById(R.id.list);
        // Both counts must match: the adapter count shows the data is loaded, and the child count
        // shows the rows are laid out. Importing two markers, for example, gives 2 and 2.
        AppRunner.runUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return titles(list);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Checks the item of the latest dialog's list (an index or its text; null: no list) and answers yes. */
    void answer(Object item) throws Exception {
        AlertDialog d = dialog();
        if (item != null) {
            ListView items = d.getListView();
            // An Integer is taken as the index; any other item is looked up by equality among the
            // adapter items, and if nothing matches, at stays -1 and the assertion fails.
            int at = item instanceof Integer ? (Integer) item : -1;
            for (int i = 0; i < items.getAdapter().getCount(); i++)
                if (items.getAdapter().getItem(i).equals(item)) at = i;
            assertTrue(item + " offered", at >= 0);
            // The row is checked in the list view without a click, and the positive button then
            // confirms the choice.
            items.setItemChecked(at, true);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.runUntil(() -> true);
    }

    /** Export button, "which ones" (all), then the format: 0 GPX, 1 KWX, 2 KWX with pictures. */
    void export(int format) throws Exception {
        click(R.id.export);
        // The which-ones dialog has no list and is confirmed as it is; when the export opens the
        // format list directly, this step is skipped.
        if (dialog().getListView() == null)
            answer(null);
        answer(format);
    }

    /** Import button, folder 0 download or 1 share, then the file by name. */
    void importFrom(int folder, File file) throws Exception {
        click(R.id.importbtn);
        answer(folder);
        answer(file.getName());
    }

    /** The share sheet that was started: its file is in the share folder, handed on as content Uri. */
    File shared() throws Exception {
        // getNextStartedActivity removes the intent it returns, so consecutive exports are each
        // checked once and in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The last path segment is the file name. With the path check, this ties the Uri to a file
        // in the share folder; for MRK.gpx the path must be /files/KartenwerftPro/Share/MRK.gpx.
        File file = new File(FileHelper.KARTENWERFTPRO_SHARE_DIR(), uri.getLastPathSegment());
        assertEquals("/files/KartenwerftPro/Share/" + file.getName(), uri.getPath());
        assertTrue(file.length() > 0);
        return file;
    }

    void waitForToast(String text) throws Exception {
        // showedToast looks at every toast shown so far, not only the latest, so an earlier
        // matching toast also ends the wait.
        AppRunner.runUntil(() -> ShadowToast.showedToast(text));
    }

    // ---------------------------------------------------------------------------------------
    // the files and the data

    static Document gpx(File file) throws Exception {   // throws when the file is not well-formed
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    static String text(Document gpx, String tag, int index) {
        // Elements are counted across the whole document, so index 0 of name is the first one
        // anywhere, for example a track's name before those of its points.
        return gpx.getElementsByTagName(tag).item(index).getTextContent();
    }

    static String lat(Document gpx, String tag) {
        // The attribute is returned as written, so tests compare the exact text, such as 54.100000
        // with six decimals.
        return gpx.getElementsByTagName(tag).item(0).getAttributes().getNamedItem("lat").getNodeValue();
    }

    static Set<String> entries(File kwx) throws Exception {
        try (ZipFile zip = new ZipFile(kwx)) {
            Set<String> names = new HashSet<>();
            // A set, so tests compare entry names in any order.
            zip.stream().forEach(e -> names.add(e.getName()));
            return names;
        }
    }

    static String entry(File kwx, String name) throws Exception {
        try (ZipFile zip = new ZipFile(kwx)) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A copy of the KWX file whose KwxMeta.json claims table version 2 for the field. */
    static File newer(File kwx, String field) throws Exception {
        File copy = new File(FileHelper.DOWNLOAD_DIR, "neu_" + kwx.getName());
        // Each entry is copied by reading and writing it as ISO-8859-1, which maps every byte to
        // one char and back, so only the replaced version number changes.
        try (ZipFile zip = new ZipFile(kwx); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String data = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
                if (e.getName().equals("KwxMeta.json")) {
                    // The meta file must contain the field at version 1; otherwise the test fails
                    // instead of writing an unchanged copy.
                    assertTrue(data, data.contains("\"" + field + "\":1"));
                    data = data.replace("\"" + field + "\":1", "\"" + field + "\":2");
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return copy;
    }

    static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static File write(String dir, String name, String text) {
        return FileHelper.writeStringToPathFile(dir, name, text);
    }

    static PosPointTbl marker(String name) {
        PosPointTbl m = PosPointTbl.createMarker(1, name, new GeoPoint(54.1, 10.2), 13);
        // The description holds < and & so that escaping is tested in the exported files as well
        // as the name.
        m.Description = "Steg < 3 & frei";
        MyApplication.dbNavPro.updateOrInsertPosPoint(m);
        return m;
    }

    /** A track (type 5) or route (6) with the points P<0>, P<1> or W<0>, W<1>, recorded at T1 and 60.5 s later. */
    static TrackOrRouteTbl trackOrRoute(int type, String name) {
        TrackOrRouteTbl t = new TrackOrRouteTbl(UUID.randomUUID().toString());
        t.PosPointTypeId = type;
        t.Name = name;
        t.Description = "Elbe & Alster";
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(t);
        for (int i = 0; i < 2; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(53.5 + i);
            fix.setLongitude(9.95);
            // Track points take their position from the fix (latitudes 53.5 and 54.5); route
            // waypoints take it from a GeoPoint (54.5 and 55.5), with the loop index as their
            // order.
            PosPointTbl p = type == 5 ? PosPointTbl.createTrackPoint("P<" + i + ">", fix)
                    : PosPointTbl.createWayPoint("W<" + i + ">", t.Guid, new GeoPoint(54.5 + i, 10.0), 13, i);
            p.TrackOrRouteGuid = t.Guid;
            MyApplication.dbNavPro.updateOrInsertPosPoint(p);
            // The second save replaces the insert time, giving T1 for index 0 and T1 + 60500 for
            // index 1.
            p.Created = new Date(T1 + i * 60500L);   // the insert stamps the time of recording
            MyApplication.dbNavPro.updateOrInsertPosPoint(p);
        }
        return MyApplication.dbNavPro.getTrackOrRoute(t.Guid);
    }

    static List<PosPointTbl> points(TrackOrRouteTbl t) {
        // Track points come in insertion order and waypoints in WayPointOrder, so get(1) is the
        // second point in both cases.
        return MyApplication.dbNavPro.getListOfPosPoints(t.Guid, new int[]{t.PosPointTypeId}, -1,
                t.PosPointTypeId == 5 ? "_id ASC" : "WayPointOrder ASC");
    }

    static List<TrackOrRouteTbl> all(int type) {
        return MyApplication.dbNavPro.getListOfTrackOrRoutes(type, -1);
    }

    static List<PosPointTbl> markers() {
        // Sorted by _id, so get(0) is the first marker inserted.
        return MyApplication.dbNavPro.getListOfPosPoints("", new int[]{1}, -1, "_id ASC");
    }

    // ---------------------------------------------------------------------------------------
    // export

    @Test
    public void markersExportFromTheListAsGpxAndFromTheDetailAsKwxAndAreShared() throws Exception {
        PosPointTbl m = marker(NAME);
        open(R.id.btn_showMarker);
        // From the list, format 0 writes MRK.gpx; parsing it shows that the escaped name and
        // description come back unchanged.
        export(0);
        File file = shared();
        assertEquals("MRK.gpx", file.getName());
        Document doc = gpx(file);
        assertEquals(NAME, text(doc, "name", 0));
        assertEquals("Steg < 3 & frei", text(doc, "desc", 0));
        assertEquals("54.100000", lat(doc, "wpt"));

        openRow(NAME);
        // The same dialog, opened from the marker's detail, writes KWX: a zip with the meta file
        // and MRK.json, which holds the marker's Guid.
        export(1);
        File kwx = shared();
        assertEquals("MRK.kwx", kwx.getName());
        assertEquals(Set.of("KwxMeta.json", "MRK.json"), entries(kwx));
        assertTrue(entry(kwx, "KwxMeta.json").contains("\"Type\":\"PosPoint\""));
        assertTrue(entry(kwx, "MRK.json").contains(m.Guid));
    }

    @Test
    public void tracksExportFromTheListAsKwxAndFromTheDetailAsGpxAndAreShared() throws Exception {
        TrackOrRouteTbl track = trackOrRoute(5, "Elbe");
        open(R.id.btn_showTrack);
        export(1);
        File kwx = shared();
        assertEquals(Set.of("KwxMeta.json", "TRK.json", "TRKPT.json"), entries(kwx));
        // The second point's Guid in TRKPT.json shows that the points are exported with the track.
        assertTrue(entry(kwx, "TRKPT.json").contains(points(track).get(1).Guid));

        openRow("Elbe");
        export(0);
        Document doc = gpx(shared());
        // Exported from the detail, the file holds only this track: one trk with its two trkpt.
        assertEquals(1, doc.getElementsByTagName("trk").getLength());
        assertEquals(2, doc.getElementsByTagName("trkpt").getLength());
        assertEquals("Elbe", text(doc, "name", 0));
    }

    @Test
    public void routesExportFromTheListAsGpxAndFromTheDetailAsKwxAndAreShared() throws Exception {
        trackOrRoute(6, "Schlei");
        open(R.id.btn_showRoute);
        export(0);
        Document doc = gpx(shared());
        assertEquals(2, doc.getElementsByTagName("rtept").getLength());
        // Index 1, because the route's own name comes first in document order and W<0> follows it.
        assertEquals("W<0>", text(doc, "name", 1));

        openRow("Schlei");
        export(1);
        assertEquals(Set.of("KwxMeta.json", "RTE.json", "RTEPT.json"), entries(shared()));
    }

    /** These two lists built their own share intent with a file:// Uri, which Android refuses. */
    @Test
    public void pointListsAndATrackPointExportAsGpxAndAreSharedThroughTheFileProvider() throws Exception {
        TrackOrRouteTbl track = trackOrRoute(5, "Elbe");
        trackOrRoute(6, "Schlei");
        open(R.id.btn_showTrack);
        openRow("Elbe");
        // tpt_val opens the track's point list; its export button shares a GPX directly, with no
        // format dialog.
        click(R.id.tpt_val);
        click(R.id.export);
        File file = shared();
        assertEquals("ElbeTRKPT.gpx", file.getName());
        assertEquals(2, gpx(file).getElementsByTagName("trkpt").getLength());

        // The single point P<1> is exported as a wpt; its lat is 54.500000 because its fix was at
        // 53.5 + 1.
        openRow("P<1>");
        click(R.id.export);
        Document doc = gpx(shared());
        assertEquals("54.500000", lat(doc, "wpt"));
        assertEquals(points(track).get(1).Name, text(doc, "name", 0));

        // The route tab and its waypoint list are checked along the same path.
        click(R.id.btn_showRoute);
        openRow("Schlei");
        click(R.id.wpt_val);
        click(R.id.export);
        file = shared();
        assertEquals("SchleiRTEPT.gpx", file.getName());
        assertEquals(2, gpx(file).getElementsByTagName("rtept").getLength());
    }

    // ---------------------------------------------------------------------------------------
    // import

    @Test
    public void markersImportFromAGpxInTheDownloadFolder() throws Exception {
        // Two waypoints: the first has an escaped name, a symbol and a time in whole seconds; the
        // second has no name and a time with milliseconds.
        File file = write(FileHelper.DOWNLOAD_DIR, "marinas.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
                + "<wpt lat=\"54.5\" lon=\"10.25\"><name>Kiel &amp; Holtenau</name><sym>3</sym><time>2023-11-14T22:13:20Z</time></wpt>"
                + "<wpt lat=\"54.6\" lon=\"10.3\"><time>2023-11-14T22:14:20.500Z</time></wpt></gpx>");
        open(R.id.btn_showMarker);
        importFrom(0, file);
        assertEquals("2 Markierungen wurden importiert.", ShadowToast.getTextOfLatestToast());
        // A marker without a name is listed by its position, here 54.6:10.3.
        assertTrue(listed(2).containsAll(List.of("Kiel & Holtenau", "54.6:10.3")));
        PosPointTbl kiel = markers().get(0);
        assertEquals(54500000, kiel.LatitudeE6);
        assertEquals(3, kiel.Symbol);
        // T1 and T1 + 60500 show that both time forms are read as UTC and that the second keeps
        // its 500 ms.
        assertEquals(T1, kiel.Created.getTime());
        assertEquals(T1 + 60500L, markers().get(1).Created.getTime());   // with fractional seconds
    }

    @Test
    public void tracksImportFromAKwxPickedWithTheFilePicker() throws Exception {
        TrackOrRouteTbl track = trackOrRoute(5, "Elbe");
        List<PosPointTbl> recorded = points(track);
        // The KWX is written before the track is deleted, so the import meets no existing item and
        // asks no overwrite question.
        File kwx = KwxHelper.exportTrackListToKwx(List.of(track), recorded, null);
        MyApplication.dbNavPro.deleteTrackOrRoute(track.Guid);
        open(R.id.btn_showTrack);
        click(R.id.importbtn);
        // Option 2 of the folder dialog starts the system file picker instead of showing a file
        // list.
        answer(2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker result hands back a file Uri to the KWX, as a picker app would return it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kwx)));
        waitForToast(activity.getString(R.string.FileImportOneTrackImportedMessage));
        assertEquals(List.of("Elbe"), listed(1));
        List<PosPointTbl> back = points(all(5).get(0));
        assertEquals(2, back.size());
        // The 500 ms survive the KWX round trip, whereas the GPX test below gets whole seconds
        // back.
        assertEquals(T1 + 60500L, back.get(1).Created.getTime());
        assertEquals(recorded.get(1).LatitudeE6, back.get(1).LatitudeE6);
    }

    @Test
    public void routesImportFromAGpxAndAKwxInTheShareFolder() throws Exception {
        TrackOrRouteTbl route = trackOrRoute(6, "Schlei");
        // Both files of the same route go to the share folder; the route is then deleted, so each
        // import has to create it again.
        File gpxFile = write(FileHelper.KARTENWERFTPRO_SHARE_DIR(), "RTE.gpx", GpxHelper.exportRouteListToGpx(List.of(route)));
        File kwx = KwxHelper.exportRouteListToKwx(List.of(route), points(route), null);
        MyApplication.dbNavPro.deleteTrackOrRoute(route.Guid);
        open(R.id.btn_showRoute);
        importFrom(1, gpxFile);
        waitForToast("Eine Route wurde importiert.");
        importFrom(1, kwx);
        // The GPX import and the KWX import each add a route, so the list shows two rows named
        // Schlei.
        assertEquals(List.of("Schlei", "Schlei"), listed(2));
        for (TrackOrRouteTbl r : all(6)) {
            assertEquals("W<0>", points(r).get(0).Name);
            // 55500000 is the second waypoint, at 54.5 + 1 degrees, in micro degrees.
            assertEquals(55500000, points(r).get(1).LatitudeE6);
        }
        assertEquals("Schlei", MyApplication.dbNavPro.getTrackOrRoute(route.Guid).Name);   // the KWX keeps the Guid
    }

    @Test
    public void aKwxOfANewerVersionOrOfTheWrongKindIsRefused() throws Exception {
        marker(NAME);
        TrackOrRouteTbl track = trackOrRoute(5, "Elbe");
        File markerKwx = KwxHelper.exportMarkerListToKwx(markers(), null);
        // The newer copies are written to the download folder with the prefix neu_, so
        // importFrom(0, …) finds them there.
        File newerMarkers = newer(markerKwx, "KwxPosPointTblVersion");
        File newerTracks = newer(KwxHelper.exportTrackListToKwx(List.of(track), points(track), null), "KwxTrackOrRouteTblVersion");
        MyApplication.dbNavPro.deleteListOfPosPoints("", new int[]{1}, -1);
        MyApplication.dbNavPro.deleteTrackOrRoute(track.Guid);

        open(R.id.btn_showMarker);
        importFrom(0, newerMarkers);
        // Right after the marker import, the latest toast is the version message, and no marker
        // has been stored.
        assertEquals(NEWER, ShadowToast.getTextOfLatestToast());
        assertEquals(0, markers().size());

        click(R.id.btn_showTrack);
        importFrom(0, newerTracks);
        // For tracks, a no-track toast follows the version toast, so the wait is for the later one
        // and showedToast still finds the earlier one.
        waitForToast(activity.getString(R.string.FileImportNoTrackImportedMessage));
        assertTrue(ShadowToast.showedToast(NEWER));
        assertEquals(0, all(5).size());

        click(R.id.btn_showRoute);
        // A marker KWX imported on the route tab is refused as the wrong kind, with the route
        // message and not the track message.
        importFrom(1, markerKwx);
        waitForToast("Es wurde keine Route importiert.");
        assertTrue(ShadowToast.showedToast("Datei enthält keine Routen"));
        assertFalse(ShadowToast.showedToast("Datei enthält keine Tracks"));
    }

    // ---------------------------------------------------------------------------------------
    // photos

    @Test
    public void aGalleryPhotoIsKeptWithTheMarkerAndShownFullScreen() throws Exception {
        PosPointTbl m = marker(NAME);
        open(R.id.btn_showMarker);
        openRow(NAME);
        click(R.id.gallery);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        filled(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver returns the JPEG bytes when the app opens this Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        AppRunner.runUntil(() -> true);

        List<PosPointPictureTbl> pictures = MyApplication.dbNavPro.getListOfPosPointPictures(m.Guid);
        assertEquals(1, pictures.size());
        File kept = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), pictures.get(0).Guid);
        // The same length as the JPEG shows the file is kept as it was picked.
        assertEquals(jpeg.size(), kept.length());
        Bitmap shown = ((BitmapDrawable) ((ImageView) box.findViewById(R.id.markerFoto)).getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Blue above 200 and red below 60 allow for JPEG colour error at the centre pixel.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        assertEquals(View.VISIBLE, box.findViewById(R.id.fullscreenfoto).getVisibility());

        click(R.id.fullscreenfoto);
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FotoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(kept.getAbsolutePath(), full.getStringExtra("imagepath"));
        assertEquals(NAME, full.getStringExtra("name"));
    }

    @Test
    public void aCameraPhotoTravelsInTheKwxWithPicturesAndTheImportRestoresIt() throws Exception {
        PosPointTbl m = marker(NAME);
        open(R.id.btn_showMarker);
        // The device is made to report a camera before the detail opens, so the camera button
        // starts an image capture.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openRow(NAME);
        click(R.id.camera);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result carries the bitmap in the data extra, the way a capture without an output Uri
        // returns it.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", filled(Color.RED)));
        AppRunner.runUntil(() -> true);
        PosPointPictureTbl picture = MyApplication.dbNavPro.getListOfPosPointPictures(m.Guid).get(0);
        File kept = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), picture.Guid);
        byte[] photo = Files.readAllBytes(kept.toPath());
        assertTrue(photo.length > 0);

        // detailup goes back to the list, where export(2) writes KWX with pictures.
        click(R.id.detailup);
        export(2);
        File kwx = shared();
        // The picture is stored in the zip under its Guid, next to the list that links pictures to
        // markers.
        assertEquals(Set.of(picture.Guid, "KwxMeta.json", "MRK.json", "MarkerPicture_Liste.json"), entries(kwx));

        // The picture row, the image file and the marker are all removed, so the import has to
        // restore each of them from the zip.
        MyApplication.dbNavPro.deletePosPointPictures(m.Guid);
        kept.delete();
        MyApplication.dbNavPro.deleteListOfPosPoints("", new int[]{1}, -1);
        importFrom(1, kwx);
        assertEquals("Eine Markierung wurde importiert.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(NAME), listed(1));
        assertEquals(picture.Guid, MyApplication.dbNavPro.getListOfPosPointPictures(m.Guid).get(0).Guid);
        // The restored file matches the photo saved before the export byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(kept.toPath()));
    }

    // ---------------------------------------------------------------------------------------
    // the rules

    /** Times go out in UTC whatever the device's zone and come in with or without fractional seconds. */
    @Test
    public void gpxTimesAreUtcAndEscapedNamesComeBackFromTheTrackList() throws Exception {
        // Berlin is ahead of UTC, so times formatted in local time would not match the UTC strings
        // checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        TrackOrRouteTbl track = trackOrRoute(5, NAME);
        File fractional = write(FileHelper.DOWNLOAD_DIR, "log.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Log</name><trkseg>"
                + "<trkpt lat=\"53.5\" lon=\"9.9\"><time>2023-11-14T22:13:20Z</time></trkpt>"
                + "<trkpt lat=\"53.6\" lon=\"9.9\"><time>2023-11-14T22:14:20.500Z</time></trkpt></trkseg></trk></gpx>");
        open(R.id.btn_showTrack);
        export(0);
        File file = shared();
        Document doc = gpx(file);
        assertEquals(NAME, text(doc, "name", 0));
        assertEquals("Elbe & Alster", text(doc, "desc", 0));
        // Index 0 is the track's own time and index 1 is P<0>'s, so index 2 is P<1>; its extra 500
        // ms are cut to whole seconds.
        assertEquals("2023-11-14T22:14:20Z", text(doc, "time", 2));   // after the track's own time

        MyApplication.dbNavPro.deleteTrackOrRoute(track.Guid);
        importFrom(1, file);
        waitForToast(activity.getString(R.string.FileImportOneTrackImportedMessage));
        TrackOrRouteTbl back = all(5).get(0);
        assertEquals(NAME, back.Name);
        assertEquals("Elbe & Alster", back.Description);
        assertEquals("P<1>", points(back).get(1).Name);
        // T1 + 60000 and not T1 + 60500, because the GPX export wrote whole seconds.
        assertEquals(T1 + 60000L, points(back).get(1).Created.getTime());   // whole seconds

        importFrom(0, fractional);
        assertTrue(listed(2).contains("Log"));
        // The order of the two tracks is not fixed here, so Log is picked by name.
        TrackOrRouteTbl log = all(5).get(all(5).get(0).Name.equals("Log") ? 0 : 1);
        assertEquals(T1, points(log).get(0).Created.getTime());
        assertEquals(T1 + 60500L, points(log).get(1).Created.getTime());
    }

    @Test
    public void aKwxImportAsksBeforeItOverwritesItemsThatExist() throws Exception {
        PosPointTbl m = marker(NAME);
        // The KWX holds the marker under its first name; renaming it afterwards makes the database
        // row with the same Guid differ from the file.
        File kwx = KwxHelper.exportMarkerListToKwx(markers(), null);
        m.Name = "Umbenannt";
        MyApplication.dbNavPro.updateOrInsertPosPoint(m);
        TrackOrRouteTbl track = trackOrRoute(5, "Elbe");
        File trackKwx = KwxHelper.exportTrackListToKwx(List.of(track), points(track), null);
        open(R.id.btn_showMarker);

        importFrom(1, kwx);
        assertEquals("Markierungen aus dieser Datei sind bereits vorhanden. Sollen sie überschrieben werden?",
                shadowOf(dialog()).getMessage().toString());
        // No keeps the row as it is, so the name stays Umbenannt.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.runUntil(() -> true);
        assertEquals("Umbenannt", MyApplication.dbNavPro.getPosPoint(m.Guid).Name);

        importFrom(1, kwx);
        // Yes overwrites the row: the list shows the file's name again, and there is still one
        // marker, not two.
        answer(null);
        assertEquals(List.of(NAME), listed(1));
        assertEquals(1, markers().size());

        click(R.id.btn_showTrack);
        importFrom(1, trackKwx);
        // The track was never deleted, so its KWX import asks the same question for tracks; after
        // yes there is one track with two points, without duplicates.
        assertEquals(activity.getString(R.string.FileImportKwxTracksOverwriteExistingQuestion), shadowOf(dialog()).getMessage().toString());
        answer(null);
        waitForToast(activity.getString(R.string.FileImportOneTrackImportedMessage));
        assertEquals(1, all(5).size());
        assertEquals(2, points(all(5).get(0)).size());
    }
}
