package de.zalrera.kartenwerft.utils;

import android.app.AlertDialog;
import android.content.Context;

public class ActivityUtil {

    /** AlertDialog.Builder with the light dialog theme used by all dialogs of the app. */
    public static AlertDialog.Builder AlertDialogBuilder(Context c) {
        return new AlertDialog.Builder(c, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
