/*
 * Robolectric tests that drive the main screen's atlas side menu and DownloadAtlasDlg against
 * StandInServer, then check three things: the app database, the map file in the app's external
 * folder and the colour the chart draws at chosen tile centres. Each test gets a fresh server from
 * startServer before it runs. Tests that need altered server data call copyData, rewrite zips in
 * the copy and then call startServer again so that a new server serves the copy; stopServer
 * deletes the copy afterwards. menuEntry, openDownloadDialog, clickAndWait and chartAt wrap the UI
 * steps. chartAt closes any open dialog and the side menu first, so it can run between dialog
 * steps.
 */
package de.zalrera.kartenwerft.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.AppRunner;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo._DbRevierInfo;
import de.zalrera.kartenwerft.dlg.DownloadAtlasDlg;
import de.zalrera.kartenwerft.dlg.RegisterUserDlg;
import de.zalrera.kartenwerft.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Atlas download, uninstall and photo download from the main screen's atlas menu through
 * DownloadAtlasDlg, against the stand-in servers (API over HTTP, map zips over FTP).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtlasDownloadTest {
    /**
     * DEMO is the demo atlas id taken from AtlasTbl. KIEL is an atlas that downloads only while
     * the server grants KIEL_KEY to the user.
     */
    static final int DEMO = AtlasTbl.DemoAtlasId, KIEL = 20;
    /**
     * The download dialog shows the first block of this key in its key1 field, as the last test
     * checks.
     */
    static final String KIEL_KEY = "K1EL-2024-ABCD-EF01";
    /** Colours of the stand-in's atlas and patch tiles (stubs/server/data/README.md). */
    static final int ATLAS_COLOUR = 0xFFC83CA0, PATCH_COLOUR = 0xFFFF9600;
    /** Centres of zoom-12 tiles of the demo atlas: one only the atlas covers, one its patch covers. */
    static final double[] ATLAS_SPOT = {53.4095, 12.788, 12}, PATCH_SPOT = {53.47, 12.612, 12};
    /**
     * Centre of a zoom-10 tile of atlas KIEL, given as {lat, lon, zoom}; once KIEL is installed
     * the chart there is ATLAS_COLOUR.
     */
    static final double[] KIEL_SPOT = {54.47, 10.371, 10};
    /**
     * File names of a hint photo and a notice photo of the demo atlas. The revier tables hold rows
     * for them only while the atlas is installed, and the image database holds their bitmaps once
     * the photos are downloaded.
     */
    static final String HINT_PHOTO = "rh_stadthafen_waren.jpg", NOTICE_PHOTO = "rm_sperrung_reeck.png";

    /**
     * Replaced on each start attempt in startServer, and again when a test restarts the server
     * after copyData.
     */
    StandInServer server;
    MainActivity activity;
    /**
     * Null unless the test called copyData; stopServer deletes this folder only when it is set.
     */
    Path data;

    @Before
    public void startServer() throws Exception {
        // The loop below retries every 2 s until FTP runs or 300000 ms (five minutes) have passed,
        // and the assert then fails the test if it still does not run.
        server = StandInServer.start();
        // only one JVM at a time can hold the FTP port 21
        for (long end = System.currentTimeMillis() + 300000; !server.ftpRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(2000);
            server = StandInServer.start();
        }
        assertTrue("FTP stand-in not running", server.ftpRunning());
        // Has to come before AppRunner.start, because the app's start-up sync already talks to the
        // server; the key test relies on this.
        server.pointAppAt();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Cleared so that the next test's server reads the default data again unless that test
        // copies it anew.
        System.clearProperty("standin.data");
        if (data != null)
            try (Stream<Path> files = Files.walk(data)) {
                // Reverse order visits children before their folders, because File.delete fails on
                // a folder that still has content.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /** Makes a copy of the stand-in's data for the test to change; startServer() then serves it. */
    void copyData() throws Exception {
        data = Files.createTempDirectory("standin-data");
        Path from = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(from)) {
            // The cast turns the stream's iterator method into an Iterable so the stream can be
            // walked with for-each inside try-with-resources.
            for (Path p : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(p))
                    Files.copy(p, Files.createDirectories(data.resolve(from.relativize(p)).getParent()).resolve(p.getFileName()));
        }
        // The server started by @Before already serves the original data, so a test must call
        // startServer after this for its changes to be served.
        System.setProperty("standin.data", data.toString());
    }

    Path mapZip(String name) {
        // Needs copyData first; with data still null this throws NullPointerException.
        return data.resolve("SQLite_Dateien").resolve(name);
    }

    /** Writes a zip with the given entries (a null content makes a folder entry). */
    static void writeZip(Path zip, Object... namesAndContents) throws Exception {
        // Arguments alternate name, content. For example ("a/", null, "a/b.encrypted", bytes)
        // writes a folder entry and then a file in it, in that order, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                if (namesAndContents[i + 1] != null)
                    out.write((byte[]) namesAndContents[i + 1]);
                out.closeEntry();
            }
        }
    }

    static byte[] firstEntry(Path zip) throws Exception {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // Only the first entry in the zip's order is read, and nextElement throws
            // NoSuchElementException on a zip without entries.
            return z.getInputStream(z.entries().nextElement()).readAllBytes();
        }
    }

    static _DbRevierInfo db() {
        // The application-wide database handle, which is usable only once AppRunner.start has
        // created the app.
        return MyApplication.dbRevierInfo;
    }

    static File mapFile(int atlasId) {
        // The map file of an atlas in the app's external folder; its name comes from
        // MapFileNameProvider.
        return new File(MyApplication.EXTERNAL_APPPATH, MapFileNameProvider.getMapFileName(atlasId));
    }

    /** Opens the side menu with its atlas list and returns a view of the atlas' row. */
    View menuEntry(int atlasId, int viewId) {
        // The menu button toggles the side menu, so it is clicked only while the menu is hidden; a
        // second click would close it again.
        if (activity.findViewById(R.id.lmenu).getVisibility() != View.VISIBLE)
            activity.findViewById(R.id.menuButton).performClick();
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.atlasMenu);
        // The header also toggles, and the atlas rows exist only after it has been clicked, so it
        // is clicked only while the list is empty.
        if (menu.getChildCount() == 0)
            activity.findViewById(R.id.atlasMenuHeader).performClick();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // Rows are matched by the tag of their R.id.atlas view. Comparing through
            // Integer.valueOf(atlasId).equals is false for a missing tag instead of throwing.
            if (Integer.valueOf(atlasId).equals(row.findViewById(R.id.atlas).getTag()))
                return row.findViewById(viewId);
        }
        throw new AssertionError("no menu row for atlas " + atlasId);
    }

    DownloadAtlasDlg openDownloadDialog(int atlasId) {
        menuEntry(atlasId, R.id.atlasdownload).performClick();
        // The download button opens the dialog synchronously, so the latest dialog is the one it
        // opened.
        return (DownloadAtlasDlg) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog and lets its task run until the progress bar is gone. */
    static void clickAndWait(Dialog dlg, int buttonId) throws Exception {
        dlg.findViewById(buttonId).performClick();
        // The dialog hides the progress bar when its background task ends, and runUntil keeps
        // running the app until that is true.
        AppRunner.runUntil(() -> dlg.findViewById(R.id.progressbar_dwonload).getVisibility() == View.GONE);
    }

    /** The message the dialog shows ("" if none). */
    static String message(Dialog dlg) {
        TextView tv = (TextView) dlg.findViewById(R.id.tvmessage);
        // The dialog's message view is read only while visible, so a hidden view left with old
        // text reads as "".
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    static String text(Dialog dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    DownloadAtlasDlg downloadDemoAtlas() throws Exception {
        DownloadAtlasDlg dlg = openDownloadDialog(DEMO);
        clickAndWait(dlg, R.id.download);
        return dlg;
    }

    /** Closes the open dialog and the side menu, shows the spot {lat, lon, zoom} and returns the chart's colour there. */
    int chartAt(double[] spot) throws Exception {
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing())
            dlg.findViewById(R.id.close).performClick();
        if (activity.findViewById(R.id.lmenu).getVisibility() == View.VISIBLE)
            activity.findViewById(R.id.menuButton).performClick();
        activity.extMapView.setMapViewZoomLevel((int) spot[2]);
        // Converts degrees to the integer microdegrees the map view takes, e.g. 53.4095 becomes
        // 53409500.
        activity.extMapView.setMapViewCenter((int) (spot[0] * 1e6), (int) (spot[1] * 1e6));
        // A one-element array, because the lambda cannot assign a local variable but has to hand
        // out the pixel it sampled.
        int[] colour = new int[1];
        AppRunner.runUntil(() -> {
            Bitmap screen = AppRunner.screenshot(activity, "atlas.png");
            int[] at = new int[2];
            activity.extMapView.getLocationInWindow(at);
            // Window coordinates of the map's centre, which is the sampled tile's centre after
            // setMapViewCenter.
            int x = at[0] + activity.extMapView.getWidth() / 2, y = at[1] + activity.extMapView.getHeight() / 2;
            colour[0] = screen.getPixel(x, y);
            // a loaded tile is one colour here; osmdroid's loading pattern is grey lines on grey
            return colour[0] == screen.getPixel(x + 3, y + 3) && colour[0] == screen.getPixel(x - 3, y - 3)
                    && Color.red(colour[0]) != Color.blue(colour[0]);
        });
        return colour[0];
    }

    @Test
    public void downloadingTheDemoAtlasPutsItsTilesAndItsPatchOnTheChart() throws Exception {
        activity = AppRunner.start();
        // Before any download the atlas tile does not appear; the base map is drawn there.
        assertNotEquals(ATLAS_COLOUR, chartAt(ATLAS_SPOT));

        DownloadAtlasDlg dlg = openDownloadDialog(DEMO);
        // A battery broadcast of charging over USB while the dialog is open; the dialog answers
        // with a toast of the charging state.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // A condition that is true at once, so the queued main-thread work (the broadcast
        // receiver) runs exactly once.
        AppRunner.runUntil(() -> true);
        // plugged = 2 is the value of BatteryManager.BATTERY_PLUGGED_USB.
        assertEquals("USB = true\nAC = false\nisCharging = true\nplugged = 2", ShadowToast.getTextOfLatestToast());
        clickAndWait(dlg, R.id.download);
        assertEquals(activity.getString(R.string.dlg_kartenErfolgreichGeladen), message(dlg));
        // After the install the same button offers uninstalling.
        assertTrue(text(dlg, R.id.download).startsWith(activity.getString(R.string.dlg_atlasDeInstallieren)));
        assertTrue(db().isAtlasInstalled(DEMO));
        assertEquals("atlas62_patch1.zip", db().getAtlasPatchInstalledArray(DEMO, "Patch").get(0).FileName);
        // The patch came with the atlas download, so none is left pending.
        assertTrue(db().getAtlasPatchArrayNotDownloaded(DEMO).isEmpty());
        assertNotNull(db().getRevierHinweis(HINT_PHOTO, 2));
        assertNotNull(db().getRevierMeldung(NOTICE_PHOTO));
        // Asserts that the server's FTP folder has no file of this name.
        assertFalse(Files.exists(server.ftpFolder().resolve("atlas62_demo_v1.zip")));

        assertEquals(ATLAS_COLOUR, chartAt(ATLAS_SPOT));
        assertEquals(PATCH_COLOUR, chartAt(PATCH_SPOT));
    }

    @Test
    public void uninstallingRemovesTheMapFilePatchRowsAndHintsAndTheChartShowsTheBaseMapAgain() throws Exception {
        activity = AppRunner.start();
        // The base map colour is remembered so the last step can prove the chart returns to it.
        int baseMap = chartAt(ATLAS_SPOT);
        downloadDemoAtlas();
        assertEquals(ATLAS_COLOUR, chartAt(ATLAS_SPOT));

        DownloadAtlasDlg dlg = openDownloadDialog(DEMO);
        // When the atlas is installed this button first asks for confirmation in an AlertDialog.
        dlg.findViewById(R.id.download).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_atlasDeInstallierenFrage), ((ShadowAlertDialog) Shadow.extract(confirm)).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming runs the uninstall, and the download dialog closes when it is done.
        AppRunner.runUntil(() -> !dlg.isShowing());

        assertFalse(mapFile(DEMO).exists());
        assertFalse(db().isAtlasInstalled(DEMO));
        assertTrue(db().getAtlasPatchInstalledArray(DEMO, "").isEmpty());
        assertNull(db().getRevierHinweis(HINT_PHOTO, 2));
        assertNull(db().getRevierMeldung(NOTICE_PHOTO));
        // The menu row's button goes back to offering the install.
        assertEquals(activity.getString(R.string.dlg_atlasInstallieren), ((TextView) menuEntry(DEMO, R.id.atlasdownload)).getText().toString());
        assertEquals(baseMap, chartAt(ATLAS_SPOT));
    }

    @Test
    public void downloadingTheAtlasPhotosStoresThemAndTheDialogNoLongerOffersThem() throws Exception {
        activity = AppRunner.start();
        // Installs the atlas and closes the dialog, so the photo check starts from a freshly
        // opened dialog.
        downloadDemoAtlas().findViewById(R.id.close).performClick();

        DownloadAtlasDlg dlg = openDownloadDialog(DEMO);
        // The photo button shows only after the atlas itself is installed.
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.installFotos).getVisibility());
        clickAndWait(dlg, R.id.installFotos);
        assertEquals(activity.getString(R.string.dlg_FotosErfolgreichGeladen), message(dlg));
        assertEquals(View.GONE, dlg.findViewById(R.id.installFotos).getVisibility());
        assertNotNull(MyApplication.dbRevierInfoImage.getImageTblBitmap(HINT_PHOTO));
        assertNotNull(MyApplication.dbRevierInfoImage.getImageTblBitmap(NOTICE_PHOTO));
        dlg.findViewById(R.id.close).performClick();

        // A newly opened dialog also hides the button, so the state comes from stored data and not
        // from the earlier dialog.
        assertEquals(View.GONE, openDownloadDialog(DEMO).findViewById(R.id.installFotos).getVisibility());
    }

    @Test
    public void aNonDemoAtlasDownloadsOnlyWhileTheServerGrantsItsKey() throws Exception {
        server.setAtlasKeyForUser(KIEL, KIEL_KEY, 0);
        activity = AppRunner.start();
        // the start-up sync brought the key: the row offers the download, which first asks for registration
        menuEntry(KIEL, R.id.atlasdownload).performClick();
        // Without a registered user the download button opens RegisterUserDlg first, and
        // registering leads on to DownloadAtlasDlg.
        RegisterUserDlg register = (RegisterUserDlg) ShadowDialog.getLatestDialog();
        ((EditText) register.findViewById(R.id.email)).setText("skipper@example.com");
        register.findViewById(R.id.register).performClick();
        AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadAtlasDlg);
        DownloadAtlasDlg dlg = (DownloadAtlasDlg) ShadowDialog.getLatestDialog();
        assertEquals("K1EL", text(dlg, R.id.key1));

        // The grant is revoked after the dialog has shown the key, so the failure comes from the
        // download request itself.
        server.removeAtlasKey(null, KIEL);
        clickAndWait(dlg, R.id.download);
        // Error code 11 is shown with its string resource, and nothing is installed or written.
        assertEquals("FehlerCode: 11, " + activity.getString(R.string.getAtlasCode11), message(dlg));
        assertFalse(db().isAtlasInstalled(KIEL));
        assertFalse(mapFile(KIEL).exists());

        // Granting again lets the same dialog succeed without reopening it.
        server.setAtlasKeyForUser(KIEL, KIEL_KEY, 0);
        clickAndWait(dlg, R.id.download);
        assertEquals(activity.getString(R.string.dlg_kartenErfolgreichGeladen), message(dlg));
        assertTrue(db().isAtlasInstalled(KIEL));
        assertEquals(ATLAS_COLOUR, chartAt(KIEL_SPOT));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aMissingServerFileOrAZipWithoutTheMapEntryShowsItsErrorAndInstallsNothing() throws Exception {
        // The server data is copied so the map zip can be removed for this test only.
        copyData();
        Path zip = mapZip("atlas62_demo_v1.zip");
        // The map bytes are saved before deleting, so the second part can repack them.
        byte[] map = firstEntry(zip);
        Files.delete(zip);
        // Restarts the server so it serves the copy without the zip.
        startServer();
        activity = AppRunner.start();
        DownloadAtlasDlg dlg = downloadDemoAtlas();
        // The message names the missing server path.
        assertEquals("Download Fehler, Datei nicht vorhanden: /SQLite_Dateien/atlas62_demo_v1.zip", message(dlg));
        assertFalse(db().isAtlasInstalled(DEMO));

        // the map packed in a folder of the zip is not imported
        writeZip(zip, "atlas62_demo_v1/", null, "atlas62_demo_v1/atlas62_demo_v1.encrypted", map);
        // The server is not restarted, because the copy is served as it changes on disk.
        clickAndWait(dlg, R.id.download);
        assertTrue(message(dlg).startsWith("Karte konnte nicht importiert werden!"));
        assertFalse(db().isAtlasInstalled(DEMO));
        assertFalse(mapFile(DEMO).exists());
        // The button still offers the install, so the user can try again.
        assertTrue(text(dlg, R.id.download).startsWith(activity.getString(R.string.dlg_atlasInstallieren)));
    }

    @Test
    public void aPatchThatFailsToImportStaysPendingAndIsInstalledLaterByItsOwnButton() throws Exception {
        copyData();
        Path zip = mapZip("atlas62_patch1.zip");
        byte[] patch = firstEntry(zip);
        // The patch zip keeps its bytes but gets an entry name that does not end in .encrypted.
        writeZip(zip, "atlas62_patch1.sqlite", patch);      // not the expected *.encrypted entry
        startServer();
        activity = AppRunner.start();
        DownloadAtlasDlg dlg = downloadDemoAtlas();
        // The message is also passed as the assert text, so a failure shows what the dialog said.
        assertTrue(message(dlg), message(dlg).startsWith("Patch konnte nicht importiert werden!"));
        // The atlas is installed even though its patch failed.
        assertTrue(db().isAtlasInstalled(DEMO));
        assertTrue(db().getAtlasPatchInstalledArray(DEMO, "Patch").isEmpty());
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.installPatches).getVisibility());
        // Without the patch, the patch tile still shows the atlas colour.
        assertEquals(ATLAS_COLOUR, chartAt(PATCH_SPOT));

        // The corrected zip is written under the same name, and only the patch button is used to
        // install it.
        writeZip(zip, "atlas62_patch1.encrypted", patch);
        dlg = openDownloadDialog(DEMO);
        clickAndWait(dlg, R.id.installPatches);
        assertEquals(activity.getString(R.string.dlg_kartenUpdateErfolgreichGeladen), message(dlg));
        assertEquals(View.GONE, dlg.findViewById(R.id.installPatches).getVisibility());
        assertEquals(1, db().getAtlasPatchInstalledArray(DEMO, "Patch").size());
        assertEquals(PATCH_COLOUR, chartAt(PATCH_SPOT));
    }

    @Test
    public void aBrokenMapFileIsDeletedWithItsRevierDataAtTheNextStart() throws Exception {
        activity = AppRunner.start();
        downloadDemoAtlas();
        assertEquals(ATLAS_COLOUR, chartAt(ATLAS_SPOT));
        // Ends the first activity, so the next AppRunner.start goes through app start-up again.
        AppRunner.controller.pause().stop().destroy();
        try (RandomAccessFile f = new RandomAccessFile(mapFile(DEMO), "rw")) {
            f.setLength(0);     // e.g. the storage was full
        }

        // At this start the app finds the empty map file and removes it along with the atlas row,
        // hints and notices.
        activity = AppRunner.start();
        assertFalse(mapFile(DEMO).exists());
        assertFalse(db().isAtlasInstalled(DEMO));
        assertNull(db().getRevierHinweis(HINT_PHOTO, 2));
        assertNull(db().getRevierMeldung(NOTICE_PHOTO));
        // The atlas colour is gone from the chart.
        assertNotEquals(ATLAS_COLOUR, chartAt(ATLAS_SPOT));
    }
}
