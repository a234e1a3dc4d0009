package de.zalrera.kartenwerft.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;


import de.zalrera.kartenwerft.server_api.DownloadKartenwerftMapFtpTaskSQLite;
import de.zalrera.kartenwerft.server_api.Web2DatabaseBridge;
import de.zalrera.kartenwerft.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does, from the launcher intent of its manifest, and runs it. */
public class AppRunner {
    /** The running app's activity controller, for pause and resume. */
    public static ActivityController<? extends Activity> controller;

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs what the app queued and waits for its background tasks, until done (at most 60 s). */
    public static void runUntil(Condition done) throws Exception {
        // At most 60 s; the condition is checked after each idle of the main looper.
        long end = System.currentTimeMillis() + 60000;
        do {
            // Runs the posted main-thread work. Background tasks run on their own threads, hence
            // the 20 ms pause between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.met())
                return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app did not get there in time");
    }

    /** Starts the launcher activity and lets the start-up sync finish. */
    public static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the start shows no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is reported as mounted, as on a device with storage.
        ShadowEnvironment.setExternalStorageState("mounted");
        if (StandInServer.current() == null) {
            // No stand-in runs: the app's server calls go to a closed port of this machine.
            Web2DatabaseBridge.KARTENWERFT_URL_API2 = Web2DatabaseBridge.DIALOG_URL = Web2DatabaseBridge.CHARTERER_URL =
                    Web2DatabaseBridge.KARTENWERFT_REVIERHINWEIS_IMAGES_URL = Web2DatabaseBridge.KARTENWERFT_REVIERMELDUNG_IMAGES_URL = "http://127.0.0.1:9/";
            // The map download also goes to the local host.
            DownloadKartenwerftMapFtpTaskSQLite.ftpHost = "127.0.0.1";
        }
        // The launcher is taken from the manifest; the cast below expects it to be MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        final MainActivity activity = (MainActivity) controller.get();
        // Waits for the start-up sync, then one more idle runs what it posted when it finished.
        runUntil(() -> activity.startupTask.getStatus() == AsyncTask.Status.FINISHED);
        runUntil(() -> true);
        return activity;
    }

    /** Draws the screen into a PNG file under target/. */
    public static Bitmap screenshot(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, which setup() provides; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
