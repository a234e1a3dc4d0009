package de.zalrera.kartenwerft.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import de.zalrera.kartenwerft.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General helpers and the helpers for the map files.
 *
 * Map files are osmdroid SQLite tile archives as osmdroid's DatabaseFileArchive reads them:
 * table tiles(key INTEGER PRIMARY KEY, provider TEXT, tile BLOB), key = (((z << z) + x) << z) + y.
 * The installed map files (base8.sqlite, the atlas files) are plain SQLite files.
 */
public class Utility {

    private static final String TAG = "Utility";

    private static final String TILES_TABLE = "tiles";
    private static final String SQL_CREATE_TILES =
            "CREATE TABLE IF NOT EXISTS tiles (key INTEGER PRIMARY KEY, provider TEXT, tile BLOB)";
    private static final String[] TILES_COLUMNS = new String[]{"key", "provider", "tile"};

    // Dateien der alten Grundkarten: base<N>.sqlite
    private static final Pattern BASE_MAP_NAME = Pattern.compile("base(\\d+)\\.sqlite");

    // Eine beschädigte Kartendatei soll nicht vom Standard-Handler gelöscht werden,
    // die Aufrufer entscheiden selbst über das Löschen.
    private static final DatabaseErrorHandler KEEP_FILE_ON_CORRUPTION = new DatabaseErrorHandler() {
        // Only logs. Unlike the default handler, this leaves the file on disk.
        public void onCorruption(SQLiteDatabase dbObj) {
            Log.e(TAG, "Kartendatei beschädigt: " + dbObj.getPath());
        }
    };

    public static Date Timestamp2Date(long ms) {
        return new Date(ms);
    }

    /** versionName of the app, "" if unknown. */
    public static String getAppVersionString() {
        Context ctx = MyApplication.getAppContext();
        try {
            String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static float convertDpToPixel(float dp, Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // Float division, so 240 dpi / 160 gives 1.5, not 1. Example: at 480 dpi, 10 dp are 30 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void setAlpha(View v, float alpha) {
        if (v != null)
            v.setAlpha(alpha);
    }

    /** Opens the url in the browser. */
    public static void startBrowser(String url, Context c) {
        if (url == null || url.length() == 0 || c == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startBrowser " + url + " " + e);
        }
    }

    /** true on the SDK emulators (and Genymotion), judged by the Build fields. */
    public static boolean isAndroidEmulator() {
        // One match is enough. These are string heuristics on what the device reports.
        return startsWith(Build.FINGERPRINT, "generic")
                || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.MODEL, "google_sdk")
                || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for")
                || contains(Build.MANUFACTURER, "Genymotion")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || contains(Build.HARDWARE, "goldfish")
                || contains(Build.HARDWARE, "ranchu");
    }

    /**
     * Null-tolerant, so a missing Build field counts as no match.
     */
    private static boolean startsWith(String s, String prefix) {
        return s != null && s.startsWith(prefix);
    }

    private static boolean contains(String s, String part) {
        return s != null && s.contains(part);
    }

    // ---------------------------------------------------------------------------------------
    // Kartendateien
    // ---------------------------------------------------------------------------------------

    /**
     * true if the file opens as SQLite and has a readable tiles table with at least one row.
     */
    public static boolean checkMapDatabaseFile(File f) {
        if (f == null || !f.isFile())
            return false;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // Read-only and with KEEP_FILE_ON_CORRUPTION, so checking a file never changes or
            // deletes it.
            db = openPlain(f, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Limit "1": one row is enough to tell a filled table from an empty one.
            c = db.query(TILES_TABLE, TILES_COLUMNS, null, null, null, null, null, "1");
            return c.moveToFirst() && c.getBlob(2) != null;
        } catch (RuntimeException e) {
            Log.e(TAG, "checkMapDatabaseFile " + f.getAbsolutePath() + " " + e);
            return false;
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
    }

    /** Copies the asset to dir/targetName, creating dir. */
    public static void copyFileFromAssets(Context c, String asset, String dir, String targetName) throws IOException {
        // writeInputStreamToPathFile closes the asset stream.
        if (FileHelper.writeInputStreamToPathFile(dir, targetName, c.getAssets().open(asset)) == null)
            throw new IOException("Asset " + asset + " nicht kopiert");
    }

    /**
     * Imports the plain SQLite tile file dir/srcFile as the map file dir/dstFile: a new file with
     * the tiles table gets all rows of the source and then replaces dstFile. The source is
     * deleted afterwards. Throws IOException if the source is missing or cannot be read.
     */
    public static void ImportUnencryptedDatabase(String dir, String srcFile, String dstFile) throws IOException {
        File src = new File(dir, srcFile);
        if (!src.isFile())
            throw new FileNotFoundException(src.getAbsolutePath());
        File dst = new File(dir, dstFile);
        // Rows go to a .tmp file first, so an abort leaves the old dstFile untouched.
        File tmp = new File(dir, dstFile + ".tmp");
        // Leftovers of an earlier aborted run would otherwise add rows to the new file.
        deleteDatabaseFiles(tmp);

        SQLiteDatabase in = null;
        SQLiteDatabase out = null;
        Cursor c = null;
        try {
            in = openPlain(src, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            out = openPlain(tmp, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            out.execSQL(SQL_CREATE_TILES);
            c = in.query(TILES_TABLE, TILES_COLUMNS, null, null, null, null, "key");
            // One transaction for all rows. It is far faster than one per insert, and a failure
            // commits nothing.
            out.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                while (c.moveToNext()) {
                    readTile(c, values);
                    // CONFLICT_REPLACE: if a key repeats, the last row wins.
                    out.insertWithOnConflict(TILES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                out.setTransactionSuccessful();
            } finally {
                out.endTransaction();
            }
        } catch (RuntimeException e) {
            // The handles are closed and set to null before tmp is deleted. This lets the files
            // go, and the finally does not close them twice.
            if (c != null) { c.close(); c = null; }
            if (in != null) { in.close(); in = null; }
            if (out != null) { out.close(); out = null; }
            deleteDatabaseFiles(tmp);
            // Every SQLite failure reaches the caller as an IOException, with the cause kept.
            throw new IOException("Karte " + srcFile + " konnte nicht importiert werden: " + e.getMessage(), e);
        } finally {
            if (c != null)
                c.close();
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }

        if (!replaceFile(tmp, dst))
            throw new IOException("Karte " + dstFile + " konnte nicht angelegt werden");
        // When srcFile and dstFile name the same file, dst already holds the new map and must
        // stay.
        if (!src.getCanonicalPath().equals(dst.getCanonicalPath()))
            deleteDatabaseFiles(src);
    }

    /**
     * Copies the tiles of the downloaded SQLCipher file dir/srcFile into the file dir/dstName,
     * opened through SQLCipher with newPwd ("" = without password). The new file replaces an
     * older dstName; the downloaded file is deleted afterwards. false on any error.
     */
    public static boolean setNewPasswordOnEncryptedDatabase(String dir, String srcFile, String dstName, String newPwd) {
        File src = new File(dir, srcFile);
        if (!src.isFile())
            return false;
        File dst = new File(dir, dstName);
        File tmp = new File(dir, dstName + ".tmp");
        deleteDatabaseFiles(tmp);

        net.sqlcipher.database.SQLiteDatabase in = null;
        net.sqlcipher.database.SQLiteDatabase out = null;
        net.sqlcipher.Cursor c = null;
        boolean ok = false;
        try {
            // Der Schlüssel der heruntergeladenen Datei ist nicht Teil dieses Codes, sie wird ohne
            // Passwort geöffnet. Der sqlcipher-Ersatz (stubs/java/net/sqlcipher) ignoriert Schlüssel.
            in = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(src.getAbsolutePath(),
                    (String) null, (net.sqlcipher.database.SQLiteDatabase.CursorFactory) null);
            // The target gets the new password. tmp was just deleted, so no older key applies to
            // it.
            out = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(tmp.getAbsolutePath(),
                    newPwd == null ? "" : newPwd, (net.sqlcipher.database.SQLiteDatabase.CursorFactory) null);
            out.execSQL(SQL_CREATE_TILES);
            c = in.query(TILES_TABLE, TILES_COLUMNS, null, null, null, null, "key");
            out.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                while (c.moveToNext()) {
                    readTile(c, values);
                    // The fresh table starts empty and the source keys are its primary keys, so
                    // any throw is a write error and aborts the whole copy.
                    out.insertOrThrow(TILES_TABLE, null, values);
                }
                out.setTransactionSuccessful();
            } finally {
                out.endTransaction();
            }
            // Set only after the commit, so the code below can tell success from failure.
            ok = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "setNewPasswordOnEncryptedDatabase " + srcFile + " " + e);
        } finally {
            if (c != null)
                c.close();
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }

        // On failure tmp is removed and src is kept.
        if (!ok || !replaceFile(tmp, dst)) {
            deleteDatabaseFiles(tmp);
            return false;
        }
        // The download is removed only after dst is in place.
        deleteDatabaseFiles(src);
        return true;
    }

    /**
     * Merges the tiles of the patch file dir/patchFile into the map file dir/mapFile; tiles with
     * the same key are replaced. The patch file is deleted afterwards. true on success.
     */
    public static boolean ImportEncryptedPatchDatabase(String dir, String patchFile, String mapFile) {
        File patch = new File(dir, patchFile);
        File map = new File(dir, mapFile);
        if (!patch.isFile() || !map.isFile())
            return false;

        net.sqlcipher.database.SQLiteDatabase in = null;
        SQLiteDatabase out = null;
        net.sqlcipher.Cursor c = null;
        boolean ok = false;
        try {
            // Der Patch wurde vorher mit setNewPasswordOnEncryptedDatabase auf das Passwort ""
            // umgeschrieben.
            in = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(patch.getAbsolutePath(),
                    "", (net.sqlcipher.database.SQLiteDatabase.CursorFactory) null);
            // The map is written in place, not through a tmp file. The single transaction keeps it
            // unchanged when anything fails.
            out = openPlain(map, SQLiteDatabase.OPEN_READWRITE);
            // Creates the table only if the map lacks it.
            out.execSQL(SQL_CREATE_TILES);
            c = in.query(TILES_TABLE, TILES_COLUMNS, null, null, null, null, "key");
            out.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                while (c.moveToNext()) {
                    readTile(c, values);
                    // insertWithOnConflict returns -1 instead of throwing. The throw makes the
                    // transaction roll back.
                    if (out.insertWithOnConflict(TILES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                        throw new SQLException("Kachel " + values.getAsLong("key") + " nicht geschrieben");
                }
                out.setTransactionSuccessful();
            } finally {
                out.endTransaction();
            }
            ok = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "ImportEncryptedPatchDatabase " + patchFile + " " + e);
        } finally {
            if (c != null)
                c.close();
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
        // The patch is deleted only after a commit; on failure it stays in dir.
        if (ok)
            deleteDatabaseFiles(patch);
        return ok;
    }

    /** Deletes the base maps base<N>.sqlite in dir with N < currentVersion. */
    public static void deletePreviousBaseMaps(String dir, int currentVersion) {
        File[] files = new File(dir).listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Example: currentVersion 8 deletes base7.sqlite with its journal files and keeps
            // base8.sqlite and base10.sqlite. base8.sqlite.tmp does not match the pattern.
            Matcher m = BASE_MAP_NAME.matcher(f.getName());
            if (!m.matches())
                continue;
            try {
                // NumberFormatException comes from more digits than an int holds.
                if (Integer.parseInt(m.group(1)) < currentVersion)
                    deleteDatabaseFiles(f);
            } catch (NumberFormatException e) {
                // keine Grundkarte
            }
        }
    }

    private static SQLiteDatabase openPlain(File f, int flags) {
        // Always uses KEEP_FILE_ON_CORRUPTION, so a corrupt map is never deleted while it is
        // opened.
        return SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, flags, KEEP_FILE_ON_CORRUPTION);
    }

    // liest eine Zeile (key, provider, tile) in values
    private static void readTile(Cursor c, ContentValues values) {
        // values is reused for every row, and clear drops the previous one.
        values.clear();
        values.put("key", c.getLong(0));
        values.put("provider", c.getString(1));
        values.put("tile", c.getBlob(2));
    }

    // ersetzt dst durch tmp
    private static boolean replaceFile(File tmp, File dst) {
        // dst and its journal files go first, so stale -journal or -wal files of the old map are
        // not applied to the new one.
        deleteDatabaseFiles(dst);
        boolean ok = tmp.renameTo(dst);
        // Reste des Journals der temporären Datei
        deleteDatabaseFiles(tmp);
        return ok;
    }

    // löscht die Datei samt Journal-Dateien von SQLite
    private static void deleteDatabaseFiles(File f) {
        // Results are ignored, since missing journal files are normal.
        f.delete();
        new File(f.getPath() + "-journal").delete();
        new File(f.getPath() + "-wal").delete();
        new File(f.getPath() + "-shm").delete();
    }
}
