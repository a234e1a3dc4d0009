/*
 * Holds public fields describing a picked image plus two helpers: one resolves a content URI to a
 * file path through the MediaStore DATA column, the other decodes that file downsampled to the
 * screen size and rotated by a given number of degrees.
 */
package de.zalrera.kartenwerft.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.zalrera.kartenwerft.MyApplication;

public class ImagePicker {

    public String ImagePath;
    public Uri ImageUri;
    public String Orientation;
    int _orientation = 0;
    public String ImageDescription = "";

    /**
     * Returns the DATA value of the first row the URI yields, or an empty string when the query
     * gives no cursor or no rows.
     */
    String getFilePathFromContentUri(Uri selectedVideoUri, Context context) {
        String filePath;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();
            return filePath;
        } else return "";
    }

    /**
     * orientationSize is a rotation in degrees; 90 or 270 also makes calculateInSampleSize swap
     * the raw sides. Screen pixels come from the application context's window service, so no
     * Activity is needed.
     */
    Bitmap decodeScaledBitmap(int orientationSize, String imagePath){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = ImageHelper.calculateInSampleSize(options, orientationSize, screenWidth, screenHeight);

        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);

        // Zero returns the sampled bitmap unchanged.
        if (orientationSize != 0) {
            // Create a Matrix for rotation
            Matrix matrix = new Matrix();
            // Apply the rotation to the image
            matrix.postRotate(orientationSize);
            // Create the rotated bitmap
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        return bmp;
    }
}
