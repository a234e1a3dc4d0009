package de.zalrera.kartenwerft.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public class ShareHelper {

    private static final String TAG = "ShareHelper";

    /** Authority of the FileProvider declared in the manifest. */
    private static final String FILEPROVIDER_AUTHORITY = "de.zalrera.kartenwerft.fileprovider";

    /**
     * Opens the share sheet for the file. The file is handed over as a content Uri of the
     * FileProvider with read permission.
     */
    public static void shareFile(Context ctx, String fileName, File f) {
        // A missing file shows nothing; the call returns silently.
        if (ctx == null || f == null || !f.exists())
            return;
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(ctx, FILEPROVIDER_AUTHORITY, f);
        } catch (IllegalArgumentException e) {
            // Datei liegt nicht in einem der Pfade des FileProviders
            Log.e(TAG, "shareFile " + f.getAbsolutePath() + " " + e);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(f.getName()));
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content Uri without a storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, fileName);
        if (!(ctx instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Thrown when no app takes the intent; it is only logged.
            ctx.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "shareFile " + e);
        }
    }

    private static String getMimeType(String name) {
        // Locale.ROOT, so "TRACK.GPX" matches under every default locale. kwx and all other files
        // go out as octet-stream.
        if (name.toLowerCase(Locale.ROOT).endsWith(".gpx"))
            return "application/gpx+xml";
        return "application/octet-stream";
    }
}
