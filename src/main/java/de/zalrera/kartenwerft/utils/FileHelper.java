package de.zalrera.kartenwerft.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.zalrera.kartenwerft.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Folders of the app and small file helpers for pictures, exports and banners.
 * All folder methods create the folder on demand and return a path ending with a separator.
 */
public class FileHelper {

    private static final String TAG = "FileHelper";

    /** Public download folder, the import source of the track, route and marker lists. */
    public static String DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;

    // Ordner unter MyApplication.EXTERNAL_APPPATH
    private static final String KARTENWERFTPRO_DIR = "KartenwerftPro" + File.separator;
    private static final String MEDIA_DIR = "Media" + File.separator;
    private static final String SHARE_DIR = "Share" + File.separator;
    private static final String CHARTERER_DIR = "Charterer" + File.separator;
    private static final String IMAGES_DIR = "Images" + File.separator;

    // legt den Ordner an, falls er fehlt, und gibt den Pfad unverändert zurück
    private static String makeDir(String path) {
        File dir = new File(path);
        // A failed mkdirs is only logged and the path is still returned. The write that follows
        // then fails, and its caller gets null.
        if (!dir.exists() && !dir.mkdirs())
            Log.e(TAG, "Ordner konnte nicht angelegt werden: " + path);
        return path;
    }

    /** Folder of the NavPro pictures (marker, route and track points). */
    public static String KARTENWERFTPRO_MEDIA_DIR() {
        return makeDir(MyApplication.EXTERNAL_APPPATH + KARTENWERFTPRO_DIR + MEDIA_DIR);
    }

    /** Folder of the exported files (gpx, kwx) that are handed to the share sheet. */
    public static String KARTENWERFTPRO_SHARE_DIR() {
        return makeDir(MyApplication.EXTERNAL_APPPATH + KARTENWERFTPRO_DIR + SHARE_DIR);
    }

    /** Folder of the charterer icons of one atlas. */
    public static String KARTENWERFT_CHARTERER_DIR(int atlasId) {
        return makeDir(MyApplication.EXTERNAL_APPPATH + CHARTERER_DIR + atlasId + File.separator);
    }

    /** Folder of the charterer images of one atlas, inside its charterer folder. */
    public static String KARTENWERFT_CHARTERER_IMAGES_DIR(int atlasId) {
        // mkdirs also creates the missing charterer folder of the atlas, e.g. Charterer/12/Images/
        // below EXTERNAL_APPPATH.
        return makeDir(MyApplication.EXTERNAL_APPPATH + CHARTERER_DIR + atlasId + File.separator + IMAGES_DIR);
    }

    /**
     * Copies the picture behind a content or file Uri into dir under the name guid.
     * Returns the new file, or null on error.
     */
    public static File copyImageFromContentUri(Uri src, String dir, String guid) {
        // Without a guid there is no file name to write to.
        if (src == null || guid == null || guid.length() == 0)
            return null;
        try {
            // openInputStream throws SecurityException when the app has no read grant for the Uri.
            // It throws FileNotFoundException, an IOException, when the Uri points to nothing.
            InputStream in = MyApplication.getAppContext().getContentResolver().openInputStream(src);
            if (in == null)
                return null;
            // The callee closes in on every path.
            return writeInputStreamToPathFile(dir, guid, in);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copyImageFromContentUri " + e);
            return null;
        }
    }

    /** Deletes the files directly inside dir; sub folders are left alone. */
    public static void deleteAllFilesInDir(File dir) {
        if (dir == null || !dir.isDirectory())
            return;
        // listFiles gives null if dir cannot be read.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isFile() && !f.delete())
                Log.e(TAG, "Datei konnte nicht gelöscht werden: " + f.getAbsolutePath());
        }
    }

    public static void deleteImageFile(String dir, String guid) {
        File f = getImageFile(dir, guid);
        // The result of delete is ignored.
        if (f != null && f.exists())
            f.delete();
    }

    /**
     * The picture file is named by the guid alone. The file may not exist; null for an empty guid.
     */
    public static File getImageFile(String dir, String guid) {
        if (guid == null || guid.length() == 0)
            return null;
        return new File(dir, guid);
    }

    /**
     * Returns the first name of base + ext, base_1 + ext, base_2 + ext, ... that does not yet
     * exist in dir. Characters that cannot be part of a file name are replaced by '_'.
     */
    public static String getNextFreeName(String base, String ext, String dir) {
        // Example: base "Törn 3/4" and ext ".gpx" give "Törn 3_4.gpx", then "Törn 3_4_1.gpx",
        // "Törn 3_4_2.gpx". ext is appended as given, so it carries its own dot. A null base
        // leaves only ext.
        String name = base == null ? "" : base.replaceAll("[\\\\/:*?\"<>|]", "_");
        String fileName = name + ext;
        int i = 1;
        while (new File(dir, fileName).exists()) {
            fileName = name + "_" + i + ext;
            i++;
        }
        return fileName;
    }

    /**
     * Writes the stream to dir/name and closes it. Returns the file, or null on error.
     */
    public static File writeInputStreamToPathFile(String dir, String name, InputStream in) {
        if (in == null)
            return null;
        // The file is built before the try so the catch can log and delete it.
        File file = new File(makeDir(dir), name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                // Closed inside the outer try, so a failing close also counts as an error and
                // gives null.
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "writeInputStreamToPathFile " + file.getAbsolutePath() + " " + e);
            // A partly written file is removed, so no truncated file stays behind under that name.
            file.delete();
            return null;
        } finally {
            try {
                // in is closed on every path, also after an error, so callers must not reuse it.
                in.close();
            } catch (IOException e) {
                // nichts zu tun
            }
        }
    }

    /**
     * Writes the text as UTF-8 to dir/name. Returns the file, or null on error.
     */
    public static File writeStringToPathFile(String dir, String name, String content) {
        File file = new File(makeDir(dir), name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // null content writes an empty file. An existing file is overwritten.
                out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "writeStringToPathFile " + file.getAbsolutePath() + " " + e);
            return null;
        }
    }

    /**
     * Saves the camera thumbnail to a temporary JPEG in the cache folder of the activity and
     * returns its Uri, or null on failure.
     */
    public static Uri saveImage(Activity a, Bitmap bmp) {
        if (a == null || bmp == null)
            return null;
        // getExternalCacheDir is null when external storage is not available, so the internal
        // cache is used instead.
        File dir = a.getExternalCacheDir();
        if (dir == null)
            dir = a.getCacheDir();
        // The name is fixed, so each call overwrites the previous temporary picture.
        if (!saveJpgImageFile(bmp, dir.getAbsolutePath(), "camera_temp.jpg"))
            return null;
        return Uri.fromFile(new File(dir, "camera_temp.jpg"));
    }

    /** Returns the picture dir/name, or null if it is missing or cannot be decoded. */
    public static Bitmap loadImageFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile())
            return null;
        // decodeFile returns null for data it cannot decode.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** Saves the bitmap as JPEG to dir/name, creating dir. true on success. */
    public static boolean saveJpgImageFile(Bitmap bmp, String dir, String name) {
        if (bmp == null)
            return false;
        File file = new File(makeDir(dir), name);
        try {
            boolean ok;
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality 90 of 100.
                ok = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            // A failed compress would leave a broken file, so it is removed.
            if (!ok)
                file.delete();
            return ok;
        } catch (IOException e) {
            Log.e(TAG, "saveJpgImageFile " + file.getAbsolutePath() + " " + e);
            file.delete();
            return false;
        }
    }
}
