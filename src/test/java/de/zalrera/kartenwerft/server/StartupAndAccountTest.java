/*
 * Runs the app under Robolectric against StandInServer, which is started before each test and set
 * as the app's server, and checks these flows end to end: start-up sync, the atlas menu rows,
 * registration, atlas activation, the banner and service extension. Helpers recreate the state of
 * an earlier run (a registered device, a map file unpacked into the app folder), open the atlas
 * menu and type keys. apiAnswers points the API address at a second local HttpServer that returns
 * one fixed body to every request, so the app's parsing can be fed codes the StandInServer never
 * sends. Waits go through AppRunner.runUntil on visible UI state, and the @After method stops
 * whichever of the two servers exists.
 */
package de.zalrera.kartenwerft.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.SettingsAndFotoTest;
import de.zalrera.kartenwerft.activities.AppRunner;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.UserTbl;
import de.zalrera.kartenwerft.dlg.ActivateAtlasDlg;
import de.zalrera.kartenwerft.dlg.DownloadAtlasDlg;
import de.zalrera.kartenwerft.dlg.ExtendServiceDlg;
import de.zalrera.kartenwerft.dlg.RegisterUserDlg;
import de.zalrera.kartenwerft.preferences.PreferencesProfileActivity;
import de.zalrera.kartenwerft.server_api.Web2DatabaseBridge;
import de.zalrera.kartenwerft.standin.StandInServer;
import de.zalrera.kartenwerft.utils.Constants;
import de.zalrera.kartenwerft.utils.ResultMsgExtendService;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Start-up sync, atlas menu, registration, activation, banner and the revier service against the
 * stand-in servers (a licence server that refuses every key it did not give out itself).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupAndAccountTest {
    /**
     * KEY20 has four dash-separated groups because typeKey splits a key into exactly four fields.
     * SEEKARTE and BINNENKARTE are the atlas ids 20 and 7 that the menu and database assertions
     * look up.
     */
    static final String MAIL = "hanna.kranz@example.org";
    static final String KEY20 = "SK20-4711-0815-AB12";
    static final int SEEKARTE = 20, BINNENKARTE = 7;

    StandInServer standIn;
    HttpServer fixed;            // a server with one fixed answer, for codes the stand-in never sends
    /**
     * Volatile because the test thread writes it and the HttpServer handler thread reads it on
     * each request. An empty value makes the handler answer HTTP 500 with no body.
     */
    volatile String fixedAnswer = "";

    @Before
    public void serversUp() throws Exception {
        // The server must be running before pointAppAt, so that the app is set to a live instance
        // for the whole test.
        standIn = StandInServer.start();
        standIn.pointAppAt();
    }

    @After
    public void serversDown() {
        StandInServer.stopCurrent();
        // fixed is only created by apiAnswers, so it stays null in tests that never call it and
        // must not be stopped then.
        if (fixed != null) fixed.stop(0);
    }

    // ------------------------------------------------------------------ helpers

    /** The state an earlier run left: the user registered this device with the server. */
    static void registeredBefore() {
        // The helper fails the test unless the server answers 10, the code the registration test
        // shows as its success toast.
        assertEquals(10, (int) Web2DatabaseBridge.regUser(MAIL));
    }

    /** The map file of an atlas lies in the app folder, as an earlier download left it. */
    static void mapFileOnDevice(int atlasId, String zip) throws Exception {
        // Reads the zip from the server data folder and writes its content to the file name
        // MapFileNameProvider gives for the atlas id. Both streams are closed by
        // try-with-resources.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get("stubs/server/data/SQLite_Dateien", zip)));
             OutputStream out = new FileOutputStream(new File(MyApplication.EXTERNAL_APPPATH, MapFileNameProvider.getMapFileName(atlasId)))) {
            // ZipInputStream yields no bytes until an entry is opened, so this call is needed
            // before transferTo. Only the first entry is copied and any further entries are
            // ignored.
            in.getNextEntry();
            in.transferTo(out);
        }
    }

    /** MENÜ, then the "Atlanten" header; returns the freshly filled atlas rows. */
    static ViewGroup openAtlasMenu(MainActivity activity) {
        // The menu button is clicked only while the side menu is not visible, so a menu that is
        // already open is left as it is.
        if (activity.findViewById(R.id.lmenu).getVisibility() != View.VISIBLE)
            activity.findViewById(R.id.menuButton).performClick();
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.atlasMenu);
        // When rows are already present, the header gets one extra click first. The final click
        // then starts from an empty list, and the returned rows are rebuilt from the current
        // database.
        if (menu.getChildCount() > 0)
            activity.findViewById(R.id.atlasMenuHeader).performClick();
        activity.findViewById(R.id.atlasMenuHeader).performClick();
        return menu;
    }

    /**
     * Scans the rows for one whose R.id.atlas view carries the atlas id as an Integer tag.
     * Integer.equals never matches a null tag or a tag of another type. When no row matches, an
     * AssertionError names the id, so the failure points at the missing atlas.
     */
    static View atlasRow(ViewGroup menu, int atlasId) {
        for (int i = 0; i < menu.getChildCount(); i++)
            if (Integer.valueOf(atlasId).equals(menu.getChildAt(i).findViewById(R.id.atlas).getTag()))
                return menu.getChildAt(i);
        throw new AssertionError("no menu row for atlas " + atlasId);
    }

    static String text(Dialog dialog, int id) {
        // Casts to TextView, so an id that belongs to another kind of view fails with a
        // ClassCastException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void typeKey(Dialog dialog, String key) {
        // Example: KEY20 splits into SK20, 4711, 0815 and AB12, which go into key1 to key4. A key
        // with fewer than four groups throws ArrayIndexOutOfBoundsException, and any groups past
        // the fourth are dropped.
        String[] part = key.split("-");
        int[] ids = {R.id.key1, R.id.key2, R.id.key3, R.id.key4};
        for (int i = 0; i < 4; i++) ((EditText) dialog.findViewById(ids[i])).setText(part[i]);
    }

    /** Waits until the dialog's message shows something other than its "working" text. */
    static String messageAfter(Dialog dialog, String working) throws Exception {
        // The wait ends only when the message is visible and its text differs from working.
        // Callers pass the text currently shown (a working text or the previous answer), so the
        // returned text is the one the new answer produced.
        AppRunner.runUntil(() -> dialog.findViewById(R.id.tvmessage).getVisibility() == View.VISIBLE
                && !text(dialog, R.id.tvmessage).equals(working));
        return text(dialog, R.id.tvmessage);
    }

    static String str(int id) {
        return MyApplication.getAppContext().getString(id);
    }

    static AtlasTbl atlas(int id) {
        return MyApplication.dbRevierInfo.getAtlasById(id);
    }

    /** Points the API at a server that answers body (empty: HTTP 500, no body) to every call. */
    void apiAnswers(String body) throws Exception {
        // The server is created once per test and reused. Port 0 lets the system pick a free port,
        // which is read back from getAddress for the API URL.
        if (fixed == null) {
            fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fixed.createContext("/", ex -> {
                // fixedAnswer is read at request time, so later calls to apiAnswers only need to
                // change the field, not the server.
                byte[] b = fixedAnswer.getBytes(StandardCharsets.UTF_8);
                // An empty body gives status 500 with length -1, which means no body; any other
                // body gives 200 with its exact byte length.
                ex.sendResponseHeaders(b.length == 0 ? 500 : 200, b.length == 0 ? -1 : b.length);
                if (b.length > 0) ex.getResponseBody().write(b);
                // Closing the exchange ends the response so the client's call returns.
                ex.close();
            });
            fixed.start();
        }
        fixedAnswer = body;
        // The "/" context matches every path, so each API call reaches this server whatever query
        // the app appends.
        Web2DatabaseBridge.KARTENWERFT_URL_API2 = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/index.php?id=149";
    }

    static String code(int code) {
        // Example: code(316) yields {"response":{"Code":316}}, the smallest answer the app's
        // parsing reads a code from.
        return "{\"response\":{\"Code\":" + code + "}}";
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void startupSyncFillsAppFairAndAtlasDataSwitchesTheApiAndImportsTheBaseMap() throws Exception {
        // Port 1 on loopback is not expected to accept connections, so the final API address must
        // come from the start-up sync, which the next assertion checks.
        Web2DatabaseBridge.KARTENWERFT_URL_API2 = "http://127.0.0.1:1/index.php?id=149";   // not yet known
        AppRunner.start();

        assertEquals(standIn.apiUrl(), Web2DatabaseBridge.KARTENWERFT_URL_API2);   // fair Location id=82 → 149
        assertEquals(standIn.baseUrl() + "/index.php?id=82", MyApplication.dbRevierInfo.getFair().Location);
        AppTbl app = MyApplication.dbRevierInfo.getApp(Constants.AppId);
        assertEquals("Kartenwerft", app.Name);
        assertEquals("Kartenwerft in 2 Minuten", app.VideoTitle);
        assertEquals("Datenschutz: Beispieltext.", app.Policy);
        // Reads the social network link for app id 1 with a raw query, and try-with-resources
        // closes the cursor.
        try (Cursor c = MyApplication.dbRevierInfo.mDb.getDatabase(false).rawQuery("select Link from SocialNetworks where IdApp=?", new String[]{"1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("https://social.example/kartenwerft", c.getString(0));
        }
        List<Integer> ids = new ArrayList<>();
        // Collects the ids in the order getAtlasArray returns them, so the assertion checks both
        // which atlases are present and their order.
        for (AtlasTbl a : MyApplication.dbRevierInfo.getAtlasArray(0)) ids.add(a.AtlasId);
        assertEquals(List.of(62, 7, 20), ids);                                   // deleted atlas 5 left out
        assertEquals(AtlasTbl.DemoAtlasKey, atlas(62).ProductKey);
        assertEquals("SEEKARTEN ATLAS 1\nKieler Bucht", atlas(SEEKARTE).Name);
        assertFalse(atlas(SEEKARTE).IsMyAtlas());
        // The base map must have been imported to base8.sqlite in the app folder, and
        // checkMapDatabaseFile must accept it.
        assertTrue(Utility.checkMapDatabaseFile(new File(MyApplication.EXTERNAL_APPPATH, "base8.sqlite")));
        // Zero toasts shows that the sync ran without any error message.
        assertEquals(0, ShadowToast.shownToastCount());                          // no error message
    }

    @Test
    public void atlasMenuListsOwnInstalledOwnAndNotActivatedAtlases() throws Exception {
        // The service end is in seconds: now plus 200 * 86400 = 17,280,000 s, about 200 days
        // ahead. The L suffix keeps the product in long arithmetic.
        standIn.setAtlasKeyForUser(SEEKARTE, KEY20, System.currentTimeMillis() / 1000 + 200 * 86400L);
        // With the map file present, the own atlas row shows its service state rather than an
        // install offer.
        mapFileOnDevice(SEEKARTE, "atlas20_kieler_bucht_v2.zip");
        MainActivity activity = AppRunner.start();
        ViewGroup menu = openAtlasMenu(activity);

        // Three rows in the same order as the start-up sync stored them: 62, 7, 20.
        assertEquals(3, menu.getChildCount());
        String[] names = {"DEMO-ATLAS\nMüritz", "BINNENKARTEN ATLAS 2\nMecklenburgische Seenplatte", "SEEKARTEN ATLAS 1\nKieler Bucht"};
        for (int i = 0; i < 3; i++) assertEquals(names[i], ((TextView) menu.getChildAt(i).findViewById(R.id.atlas)).getText().toString());
        View demo = atlasRow(menu, 62), own = atlasRow(menu, SEEKARTE), other = atlasRow(menu, BINNENKARTE);
        // The demo atlas counts as registered without a key and offers installation.
        assertEquals(View.VISIBLE, demo.findViewById(R.id.atlas_registered).getVisibility());
        assertEquals(View.GONE, demo.findViewById(R.id.atlas_notregistered).getVisibility());
        assertEquals(str(R.string.dlg_atlasInstallieren), ((TextView) demo.findViewById(R.id.atlasdownload)).getText().toString());
        // The atlas with a key, a future service end and a map file shows the active-service text.
        assertEquals(View.GONE, own.findViewById(R.id.atlas_notregistered).getVisibility());
        assertEquals(str(R.string.revierservice_aktiv_menu), ((TextView) own.findViewById(R.id.atlasdownload)).getText().toString());
        assertEquals(View.GONE, other.findViewById(R.id.atlas_registered).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.atlas_notregistered).getVisibility());
        assertEquals("Atlas aktivieren", ((TextView) other.findViewById(R.id.atlasactivate)).getText().toString());
        // The activate button carries the atlas id as its tag, and clicking it depends on that tag
        // to know which atlas to activate.
        assertEquals(BINNENKARTE, other.findViewById(R.id.atlasactivate).getTag());
    }

    @Test
    public void registeringFromAnAtlasRowRefusesAMistypedAddressRegistersAProperOneAndGoesOnToActivation() throws Exception {
        MainActivity activity = AppRunner.start();
        // A user who is not registered and clicks activate gets RegisterUserDlg first, as the next
        // assertion checks.
        atlasRow(openAtlasMenu(activity), SEEKARTE).findViewById(R.id.atlasactivate).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        assertTrue(register instanceof RegisterUserDlg);

        ((EditText) register.findViewById(R.id.email)).setText("hanna.kranz@example");
        // An address whose domain has no dot fails the dialog's check. The button stays disabled,
        // no message appears and the server never receives the address.
        assertFalse(register.findViewById(R.id.register).isEnabled());         // the dialog's own check
        assertEquals(View.GONE, register.findViewById(R.id.tvmessage).getVisibility());
        assertTrue(standIn.registeredDevices("hanna.kranz@example").isEmpty());

        ((EditText) register.findViewById(R.id.email)).setText(MAIL);
        assertTrue(register.findViewById(R.id.register).isEnabled());
        register.findViewById(R.id.register).performClick();
        // After a successful registration the app opens ActivateAtlasDlg for the same atlas, so
        // the wait ends only when that dialog is the latest and showing.
        AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ActivateAtlasDlg && ShadowDialog.getLatestDialog().isShowing());

        assertFalse(register.isShowing());
        // Code 10 leads to its toast, the device UID on the server, the user row in the database
        // and the address in the profile key google_user_account.
        assertTrue(ShadowToast.showedToast(str(R.string.regUserCode10)));
        assertTrue(standIn.registeredDevices(MAIL).contains(Constants.UID_STRING));
        assertTrue(MyApplication.UserIsRegistered());
        assertEquals(MAIL, MyApplication.dbRevierInfo.getUser().googleMail);
        assertEquals(MAIL, MyApplication.getProfileString("google_user_account", ""));
        assertEquals("SEEKARTEN ATLAS 1\nKieler Bucht", text(ShadowDialog.getLatestDialog(), R.id.atlasname));

        ShadowDialog.getLatestDialog().dismiss();
        // A second registration with the same address is answered with code 13. That code is
        // stored in regUserCode, and the server still lists one device for the address.
        RegisterUserDlg again = new RegisterUserDlg(activity);
        again.show();
        ((EditText) again.findViewById(R.id.email)).setText(MAIL);
        again.findViewById(R.id.register).performClick();
        AppRunner.runUntil(() -> !again.isShowing());
        assertTrue(ShadowToast.showedToast(str(R.string.regUserCode13)));
        assertEquals(13, MyApplication.dbRevierInfo.getUser().regUserCode);
        assertEquals(1, standIn.registeredDevices(MAIL).size());
    }

    @Test
    public void activatingWithAKeyTheLicenceServerRefusesShowsItsMessageAndLeavesTheAtlasNotActivated() throws Exception {
        // Activation is only reached by a registered user, so the device is registered on the
        // server before the app starts.
        registeredBefore();
        MainActivity activity = AppRunner.start();
        atlasRow(openAtlasMenu(activity), SEEKARTE).findViewById(R.id.atlasactivate).performClick();
        Dialog activate = ShadowDialog.getLatestDialog();
        assertTrue(activate instanceof ActivateAtlasDlg);

        // A key the licence server never issued. Its refusal shows the getAtlasCode11 text, and
        // the dialog stays open.
        typeKey(activate, "AB12-CD34-EF56-GH78");
        activate.findViewById(R.id.activate).performClick();
        assertEquals(str(R.string.getAtlasCode11), messageAfter(activate, str(R.string.dlg_aktiviereAtlas)));

        assertTrue(activate.isShowing());
        assertFalse(atlas(SEEKARTE).IsMyAtlas());
        activate.findViewById(R.id.close).performClick();
        // Reopening the menu rebuilds the rows, so the row state is read from the database after
        // the refusal.
        View row = atlasRow(openAtlasMenu(activity), SEEKARTE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.atlas_notregistered).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.atlas_registered).getVisibility());
    }

    @Test
    public void bannerShowsTheServersImageAndOpensItsUrl() throws Exception {
        MainActivity activity = AppRunner.start();
        ImageView banner = (ImageView) activity.findViewById(R.id.banner);
        // The banner becomes visible only after its image has loaded, so the test waits for that.
        AppRunner.runUntil(() -> banner.getVisibility() == View.VISIBLE);

        // Compares the shown bitmap's size with the size decoded from the served JPEG, not its
        // pixels. The cast assumes the banner holds a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        byte[] jpg = Files.readAllBytes(Paths.get("stubs/server/data/images/banner/banner_5.jpg"));
        Bitmap served = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(served.getWidth(), shown.getWidth());
        assertEquals(served.getHeight(), shown.getHeight());
        banner.performClick();
        // The click starts an ACTION_VIEW intent, which Robolectric records instead of launching.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.mapyard.example/shop/demo-atlas", browser.getDataString());
    }

    /** Registered user, atlas 20 with a key and the given service end installed; opens ExtendServiceDlg from its menu row. */
    ExtendServiceDlg openExtendService(long validToSec, String menuText) throws Exception {
        // The device is registered and atlas 20 gets KEY20 for this address with the given service
        // end, in seconds; 0 is used for a service that never started. The map file makes the row
        // offer the service instead of an install.
        registeredBefore();
        standIn.setAtlasKeyForUser(MAIL, SEEKARTE, KEY20, validToSec);
        mapFileOnDevice(SEEKARTE, "atlas20_kieler_bucht_v2.zip");
        MainActivity activity = AppRunner.start();
        TextView service = (TextView) atlasRow(openAtlasMenu(activity), SEEKARTE).findViewById(R.id.atlasdownload);
        // The menu text is checked before clicking, so the caller states which service state it
        // expects.
        assertEquals(menuText, service.getText().toString());
        service.performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadAtlasDlg);
        // The download dialog must offer the extension button before the test can reach
        // ExtendServiceDlg.
        assertEquals(View.VISIBLE, download.findViewById(R.id.extendService).getVisibility());
        download.findViewById(R.id.extendService).performClick();
        assertTrue(activity.extendServiceDialog.isShowing());
        // The activity keeps the dialog in a field, and the tests read it from there.
        return activity.extendServiceDialog;
    }

    @Test
    public void extendingTheServiceWithAKeyShowsTheRefusalAndKeepsTheServiceEnd() throws Exception {
        // A service end of 0 makes the row show the expired text, and the dialog offers key entry.
        ExtendServiceDlg extend = openExtendService(0, str(R.string.revierservice_abgelaufen_menu));
        assertEquals(View.VISIBLE, extend.findViewById(R.id.key).getVisibility());   // no service yet: key entry

        typeKey(extend, "SV20-1111-2222-3333");
        extend.findViewById(R.id.extend).performClick();
        // The refusal text is prefixed with "Fehler 111 : ". Waiting against "" accepts the first
        // non-empty visible message.
        assertEquals("Fehler 111 : " + str(R.string.extendServiceCode111), messageAfter(extend, ""));
        assertTrue(extend.isShowing());
        // The status read as -1 after the refusal shows that the service state did not change.
        assertEquals(-1, atlas(SEEKARTE).getRevierServiceStatus());
    }

    @Test
    public void extendingTheServiceByPurchaseStopsAtTheRefusedServiceKeyAndAnUnpaidPurchaseReleasesTheKey() throws Exception {
        // A service end 10 * 86400 = 864,000 s from now, so the row shows an active service and
        // the dialog offers purchase instead of a key.
        long validTo = System.currentTimeMillis() / 1000 + 10 * 86400L;
        ExtendServiceDlg extend = openExtendService(validTo, str(R.string.revierservice_aktiv_menu));
        assertEquals(View.GONE, extend.findViewById(R.id.key).getVisibility());       // a service end: purchase
        // The offer text is kept so the wait below can tell the refusal apart from it.
        String offer = text(extend, R.id.tvmessage);

        extend.findViewById(R.id.extend).performClick();
        assertEquals("Fehler 316 : " + str(R.string.acquireServiceKeyCode316), messageAfter(extend, offer));
        assertEquals("", extend.tempServiceKey);   // no key, so the store is never asked

        // The store half, as it would run had the licence server handed out a key.
        MainActivity activity = (MainActivity) AppRunner.controller.get();
        extend.tempServiceKey = "SV20-1111-2222-3333";
        // Calls the purchase handler as the store would after a purchase, with tempServiceKey set
        // by hand.
        activity.PurchaseRevierService("sk_extendservice", 10002);
        // Waiting against the 316 text ends only once the release refusal has replaced it.
        assertEquals("Fehler 111 : " + str(R.string.extendServiceCode111),
                messageAfter(extend, "Fehler 316 : " + str(R.string.acquireServiceKeyCode316)));   // releaseServiceKey's refusal
        assertEquals(View.GONE, extend.findViewById(R.id.key).getVisibility());       // not extendRevierService's error path
        assertEquals("", text(extend, R.id.key1));
        // ValidTo is held in milliseconds, so the unchanged end equals the seconds given times
        // 1000.
        assertEquals(validTo * 1000, atlas(SEEKARTE).ValidTo.getTime());
    }

    // ------------------------------------------------------------------ the rules

    /** R1: the codes the app maps to messages, through its own parsing of a server answer. */
    @Test
    public void serverCodesReachTheUserAsTheirMessages() throws Exception {
        MainActivity activity = AppRunner.start();

        // regUser: refusing codes keep the dialog open with their text; nobody is registered
        RegisterUserDlg register = new RegisterUserDlg(activity);
        register.show();
        ((EditText) register.findViewById(R.id.email)).setText(MAIL);
        // Code 99 has no text of its own, so its expected message is the generic unknown-error
        // text with the number appended.
        int[] regCodes = {11, 14, 17, 24, 200, 99};
        int[] regTexts = {R.string.regUserCode11, R.string.regUserCode14, R.string.regUserCode17, R.string.regUserCode24, R.string.regUserCode200, 0};
        // Each round waits against the previous round's message, starting from "", so the wait
        // ends only once this round's answer is shown.
        String shown = "";
        for (int i = 0; i < regCodes.length; i++) {
            apiAnswers(code(regCodes[i]));
            register.findViewById(R.id.register).performClick();
            String expected = regTexts[i] == 0 ? "Es ist ein unbekannter Fehler aufgetreten Nr: 99" : str(regTexts[i]);
            assertEquals(expected, shown = messageAfter(register, shown));
            assertTrue(register.isShowing());
            // After every refusing code, nobody is registered locally and the profile address
            // stays empty.
            assertFalse(MyApplication.UserIsRegistered());
            assertEquals("", MyApplication.getProfileString("google_user_account", ""));
        }
        register.dismiss();

        // getAtlas (activation): 11-22 their texts, other codes "unbekannter Fehler", no answer a transfer error, 20 activates
        ActivateAtlasDlg activate = new ActivateAtlasDlg(activity, SEEKARTE, null);
        activate.show();
        // The key is typed once and reused for every round, since only the server's answer
        // changes.
        typeKey(activate, "AB12-CD34-EF56-GH78");
        int[] atlasCodes = {12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 55, -1};
        int[] atlasTexts = {R.string.getAtlasCode12, R.string.getAtlasCode13, R.string.getAtlasCode14, R.string.getAtlasCode15, R.string.getAtlasCode16,
                R.string.getAtlasCode17, R.string.getAtlasCode18, R.string.getAtlasCode19, R.string.getAtlasCode21, R.string.getAtlasCode22, 0, R.string.splash_datenUebertragungsFehler};
        for (int i = 0; i < atlasCodes.length; i++) {
            // -1 sends an empty body, which the fixed server turns into HTTP 500. That case must
            // show the transfer error text.
            apiAnswers(atlasCodes[i] < 0 ? "" : code(atlasCodes[i]));
            activate.findViewById(R.id.activate).performClick();
            String expected = atlasTexts[i] == 0 ? "Es ist ein unbekannter Fehler aufgetreten Nr: " + atlasCodes[i] : str(atlasTexts[i]);
            // Each click is expected to show the working text again before the answer arrives, so
            // waiting for a different text picks up this round's answer.
            assertEquals(expected, messageAfter(activate, str(R.string.dlg_aktiviereAtlas)));
            assertFalse(atlas(SEEKARTE).IsMyAtlas());
        }
        // Code 20 is the one answer that activates: the dialog closes and the typed key is stored
        // as the atlas product key.
        apiAnswers(code(20));
        activate.findViewById(R.id.activate).performClick();
        AppRunner.runUntil(() -> !activate.isShowing());
        assertEquals("AB12-CD34-EF56-GH78", atlas(SEEKARTE).ProductKey);

        // getAtlasMeta: 23 is success; 12/14/200 mark the database for deletion with their text; others a transfer error
        apiAnswers("{\"response\":{\"Code\":23,\"mapinfo\":[]}}");
        assertEquals("", stringhelper.getAtlasMetaResultMessage(Web2DatabaseBridge.getAtlasMeta(true), MAIL));
        assertFalse(MyApplication.getProfileBoolean("allgemein_deletedatabase", false));
        int[] metaCodes = {12, 14, 200};
        int[] metaTexts = {R.string.getAtlasMetaCode12, R.string.getAtlasMetaCode14, R.string.getAtlasMetaCode200};
        for (int i = 0; i < 3; i++) {
            // The flag is cleared before each code, so the assertion after it shows that this code
            // set it.
            MyApplication.writeProfileBoolean("allgemein_deletedatabase", false);
            apiAnswers(code(metaCodes[i]));
            // The expected text has its %email% marker replaced by the address passed in.
            assertEquals(str(metaTexts[i]).replace("%email%", MAIL), stringhelper.getAtlasMetaResultMessage(Web2DatabaseBridge.getAtlasMeta(true), MAIL));
            assertTrue(MyApplication.getProfileBoolean("allgemein_deletedatabase", false));
        }
        apiAnswers(code(5));
        // An unknown code gives the transfer error text followed by " Fehler: " and the code.
        assertEquals(str(R.string.splash_datenUebertragungsFehler) + " Fehler: 5", stringhelper.getAtlasMetaResultMessage(Web2DatabaseBridge.getAtlasMeta(true), MAIL));
        apiAnswers("");
        // A 500 with no body gives the transfer error text followed by " 0".
        assertEquals(str(R.string.splash_datenUebertragungsFehler) + " 0", stringhelper.getAtlasMetaResultMessage(Web2DatabaseBridge.getAtlasMeta(true), MAIL));
        assertEquals("AB12-CD34-EF56-GH78", atlas(SEEKARTE).ProductKey);   // no answer changed the atlas
    }

    /**
     * R2: the licence server refuses every key it did not give out (activation, extendService,
     * acquireServiceKey and releaseServiceKey are refused in the job tests above); a key it gives
     * makes the atlas downloadable.
     */
    @Test
    public void theLicenceServerRefusesButTheKeyItGaveOutDownloads() throws Exception {
        registeredBefore();
        AppRunner.start();

        // Without a key the download call returns "11" and the atlas gets no file name.
        assertEquals("11", Web2DatabaseBridge.getAtlas_Download(atlas(SEEKARTE)));             // download=1 without a key
        assertEquals("", atlas(SEEKARTE).FileName);
        // The licence server refuses to hand out a product key with 316, and nothing is saved
        // under tmpProductKey20.
        assertEquals(316, new ResultMsgExtendService(Web2DatabaseBridge.acquireAtlasProductKey(SEEKARTE)).Code);
        assertEquals("", MyApplication.getProfileString("tmpProductKey" + SEEKARTE, ""));
        assertEquals("10", Web2DatabaseBridge.getAtlas_Download(atlas(62)));                  // the demo atlas needs none

        // Once the server holds a key for this user, getAtlasMeta returns "" and copies the key
        // into the atlas. The download call then returns "10" and sets the file name.
        standIn.setAtlasKeyForUser(MAIL, SEEKARTE, KEY20, 0);
        assertEquals("", Web2DatabaseBridge.getAtlasMeta(true));
        assertEquals(KEY20, atlas(SEEKARTE).ProductKey);
        assertEquals("10", Web2DatabaseBridge.getAtlas_Download(atlas(SEEKARTE)));
        assertEquals("atlas20_kieler_bucht_v2.zip", atlas(SEEKARTE).FileName);
    }

    /** An address the dialog accepts reaches the server as typed, at registration, in later calls and with the profile. */
    @Test
    public void anAddressWithAPlusRegistersAndIsKnownInLaterCalls() throws Exception {
        // The plus sign must reach the server unchanged, because the server files devices and
        // profile fields under the exact address.
        String plus = "hanna+karten@example.org";
        MainActivity activity = AppRunner.start();
        RegisterUserDlg register = new RegisterUserDlg(activity);
        register.show();
        ((EditText) register.findViewById(R.id.email)).setText(plus);
        register.findViewById(R.id.register).performClick();
        // Ends on either outcome, so a refusal also stops the wait. The next assertion then uses
        // the dialog's message as its failure text.
        AppRunner.runUntil(() -> !register.isShowing() || register.findViewById(R.id.tvmessage).getVisibility() == View.VISIBLE);
        assertFalse(text(register, R.id.tvmessage), register.isShowing());
        assertTrue(standIn.registeredDevices(plus).contains(Constants.UID_STRING));

        // The profile page is set up on its own. Two fields are typed through
        // SettingsAndFotoTest.type, and the page is finished and paused.
        ActivityController<PreferencesProfileActivity> profile = Robolectric.buildActivity(PreferencesProfileActivity.class).setup();
        SettingsAndFotoTest.type((EditTextPreference) profile.get().findPreference("kartenwerft_user_firstname"), "Jonas");
        SettingsAndFotoTest.type((EditTextPreference) profile.get().findPreference("kartenwerft_user_ort"), "Plau am See");
        profile.get().finish();
        profile.pause();                                                         // leaving the page uploads the profile
        // The upload is asynchronous, so the test waits until the server holds the place field for
        // the plus address.
        AppRunner.runUntil(() -> "Plau am See".equals(standIn.profileField(plus, "ort")));
        assertEquals("Jonas", standIn.profileField(plus, "vorname"));

        // A key given for the plus address must come back through getAtlasMeta, which shows that
        // later calls send the address as typed.
        standIn.setAtlasKeyForUser(plus, SEEKARTE, KEY20, 0);
        assertEquals("", Web2DatabaseBridge.getAtlasMeta(true));
        assertEquals(KEY20, atlas(SEEKARTE).ProductKey);
    }

    /** A user who registered and activated an atlas in an earlier run is registered again at start-up. */
    @Test
    public void startupRegistersAgainAUserWhoOwnsAnActivatedAtlas() throws Exception {
        // Writes a user with code 10 straight into the database, while the server has no device
        // for the address.
        UserTbl user = new UserTbl(MAIL, false);
        user.regUserCode = 10;                           // registered with the server in an earlier run
        MyApplication.dbRevierInfo.insertUser(user);
        standIn.setAtlasKeyForUser(MAIL, SEEKARTE, KEY20, 0);
        // getAtlasMeta(false) succeeds and the server still lists no device, so any registration
        // seen after start can only come from start-up.
        assertEquals("", Web2DatabaseBridge.getAtlasMeta(false));
        assertTrue(standIn.registeredDevices(MAIL).isEmpty());

        AppRunner.start();
        // Start-up registered the device again, and the atlas key stayed as it was.
        assertTrue(standIn.registeredDevices(MAIL).contains(Constants.UID_STRING));
        assertTrue(MyApplication.UserIsRegistered());
        assertEquals(KEY20, atlas(SEEKARTE).ProductKey);
    }
}
