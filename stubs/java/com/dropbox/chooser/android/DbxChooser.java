/*
 * Stand-in for the Dropbox Chooser (com.dropbox.chooser.android), which is not served: launch()
 * hands on to Android's own file picker for the given request code, and Result gives back the
 * location of the picked file.
 */
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {

    public enum ResultType { FILE_CONTENT }

    public DbxChooser(final String appKey) {
    }

    public DbxChooser forResultType(final ResultType resultType) {
        return this;
    }

    public void launch(final Activity activity, final int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Result {
        private final Uri link;

        public Result(final Intent data) {
            link = data == null ? null : data.getData();
        }

        public Uri getLink() {
            return link;
        }
    }
}
