/*
 * Stand-in for the Dropbox Chooser (com.dropbox.chooser.android), which is not served: launch()
 * hands on to Android's own file picker for the given request code, and Result gives back the
 * location of the picked file (a picked content:// document is first copied to a local file, as
 * the chooser's FILE_CONTENT results are local files).
 */
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxChooser {

    public enum ResultType { FILE_CONTENT }

    private static Context context;

    /**
     * The app key is not used here, unlike the Dropbox Chooser.
     */
    public DbxChooser(final String appKey) {
    }

    /**
     * The result type is ignored here, unlike the Dropbox Chooser, whose link types return links
     * rather than files.
     */
    public DbxChooser forResultType(final ResultType resultType) {
        return this;
    }

    public void launch(final Activity activity, final int requestCode) {
        context = activity.getApplicationContext();
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Result {
        private final Uri link;

        public Result(final Intent data) {
            final Uri picked = data == null ? null : data.getData();
            link = picked != null && "content".equals(picked.getScheme()) ? copyToFile(picked) : picked;
        }

        public Uri getLink() {
            return link;
        }

        private static Uri copyToFile(final Uri document) {
            String name = "import";
            try (Cursor c = context.getContentResolver().query(document, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null)
                    name = new File(c.getString(0)).getName();
            }
            final File file = new File(context.getCacheDir(), name);
            try (InputStream in = context.getContentResolver().openInputStream(document);
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (Exception e) {
                return null;
            }
            return Uri.fromFile(file);
        }
    }
}
