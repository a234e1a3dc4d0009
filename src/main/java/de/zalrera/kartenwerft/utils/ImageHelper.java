/*
 * Static bitmap helpers. decodeSampledBitmapFromPath and decodeSampledBitmapFromResource first
 * read only the image bounds, let calculateInSampleSize choose a downsampling factor from the
 * requested size and the screen orientation, then decode for real. The path variant also reads the
 * EXIF rotation through getCameraPhotoOrientation and turns the bitmap upright.
 * getScreenDimensions reports an Activity's display size, and getBytes encodes a bitmap as PNG or
 * JPEG.
 */
package de.zalrera.kartenwerft.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import de.zalrera.kartenwerft.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageHelper {

    /**
     * Compares both raw sides with their limits; if either exceeds, the factor is the rounded
     * ratio of the shorter raw side to its limit, otherwise 1. Example: raw 4000x3000, no
     * rotation, landscape, height 1080, width 1920 gives round(3000/1080) = 3. A zero limit makes
     * the float ratio infinite, which Math.round turns into Integer.MAX_VALUE.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int ci_orientation, int height, int width) {
        // Raw height and width of image
        int _height = options.outHeight;
        int _width = options.outWidth;
        int sample_Size = 1;

        // At 90 or 270 degrees the displayed image is the raw one turned on its side, so its sides
        // are exchanged before the comparison.
        if (ci_orientation == 90 || ci_orientation == 270) {
            // Rotated image: swap raw height and width
            _width = options.outHeight;
            _height = options.outWidth;
        }
        // swap requested height / width unless in landscape
        if (MyApplication.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int _reqWidth = width;
            width = height;
            height = _reqWidth;
        }

        if (_height > height || _width > width) {
            if (_width > _height) {
                // Calculate ratios of height and width to requested height and width
                sample_Size = Math.round((float) _height / (float) height);
            } else {
                // Calculate ratios of height and width to requested height and width
                sample_Size = Math.round((float) _width / (float) width);
            }
        }

        return sample_Size;
    }

    public static Bitmap decodeSampledBitmapFromPath(String filePath, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // BitmapFactory ignores EXIF orientation, so the degrees are read here both to size the
        // sample and to rotate afterwards. Width is passed in calculateInSampleSize's height slot;
        // in portrait its swap restores the pairing, so raw width is compared with width.
        int ci_orientation = getCameraPhotoOrientation(filePath);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, ci_orientation, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        // Orientation 0 (normal, absent or unreadable tag) needs no matrix.
        if (ci_orientation == 0)
            return bmp;

        // Create a Matrix for rotation
        Matrix matrix = new Matrix();
        // Apply the rotation to the image
        matrix.postRotate(ci_orientation);
        // Create the rotated bitmap
        Bitmap ci_rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        return ci_rotated;
    }

    /**
     * Same two-pass decode for a resource; orientation 0 means no raw side swap and no rotation.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 0, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Maps EXIF orientation codes to degrees: 6 to 90, 8 to 270, 3 to 180; the normal value, a
     * missing tag, mirrored codes and any exception while reading the file all give 0.
     */
    public static int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case 6:
                    rotate = 90;
                    break;
                case 8:
                    rotate = 270;
                    break;
                case 3:
                    rotate = 180;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static Point getScreenDimensions(Context context) {
        Point point = new Point();
        int x;
        int y;

        // The context must be an Activity, otherwise this cast throws ClassCastException.
        WindowManager wm = ((Activity) context).getWindowManager();

        // Display.getSize exists only from Honeycomb on; older devices use getWidth and getHeight.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            wm.getDefaultDisplay().getSize(point);

            x = point.x;
            y = point.y;
        } else {
            Display d = wm.getDefaultDisplay();

            x = d.getWidth();
            y = d.getHeight();
        }

        return new Point(x, y);
    }

    public static byte[] getBytes(Bitmap image, String bmp_type) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Quality 0 is ignored by lossless PNG but gives the strongest JPEG compression. Any type
        // other than png, jpg or jpeg writes nothing and returns an empty array; a null type
        // throws.
        if (bmp_type.compareToIgnoreCase("png") == 0)
            image.compress(Bitmap.CompressFormat.PNG, 0, stream);

        if (bmp_type.compareToIgnoreCase("jpg") == 0 || bmp_type.compareToIgnoreCase("jpeg") == 0)
            image.compress(Bitmap.CompressFormat.JPEG, 0, stream);


        return stream.toByteArray();
    }

}
