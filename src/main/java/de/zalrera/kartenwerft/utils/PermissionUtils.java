/*
 * Checks and requests runtime permission to read external storage and to use fine location. Checks
 * use the application context; requests need an Activity. Each request carries its own request
 * code so the activity's result callback can tell the two answers apart.
 */
package de.zalrera.kartenwerft.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.zalrera.kartenwerft.MyApplication;

public class PermissionUtils {

    public boolean PermissionLocation = false;

    /**
     * These codes come back in the Activity's onRequestPermissionsResult and must stay distinct to
     * tell storage from location answers.
     */
    public static  int STORAGE_PERMISSION_CODE = 23;
    public static  int LOCATION_PERMISSION_CODE = 24;

    public static boolean isReadStorageAllowed() {
        int result = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }



    static public boolean isReadLocationAllowed() {
        return (ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static  void requestStoragePermission(Activity context) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // maybe send message that permission is needed
        }
        // The request is sent whether or not a rationale should be shown. The answer arrives
        // asynchronously through the Activity, not as a return value.
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    static public void requestLocationPermission( Activity context) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // maybe send message that permission is needed
        }
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
    }


}
