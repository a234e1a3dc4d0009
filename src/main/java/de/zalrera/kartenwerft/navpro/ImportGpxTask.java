/*
 * Runs a GPX import in the background, where params[0] is the file path and params[1] is "track"
 * or "route", and returns the imported count as a string; any other type or an exception yields
 * "0", with the exception's message passed to publishProgress.
 */
package de.zalrera.kartenwerft.navpro;

import android.content.Context;
import android.content.DialogInterface;

import de.zalrera.kartenwerft.server_api.AsyncTaskStringParamToaster;

public class ImportGpxTask extends AsyncTaskStringParamToaster {

    public ImportGpxTask(Context context, DialogInterface.OnCancelListener canceler, Boolean showCancel) {
        super(context, canceler, showCancel);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            if (params[1].equals("track")) {
                int result = GpxHelper.importTrackListFromGPX(params[0]);
                return String.valueOf(result);
            } else if (params[1].equals("route")) {
                int result = GpxHelper.importRouteListFromGPX(params[0]);
                return String.valueOf(result);
            }
        } catch (Exception ex) {
            publishProgress(ex.getLocalizedMessage());
        }
        return "0";
    }
}
