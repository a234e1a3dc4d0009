/*
 * Fetches publisher messages for a positive category id and returns their result. Ids of 0 or
 * below, and any exception, give "".
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class DownloadVerlagsMeldungTask extends AsyncTaskIntParam
{

    public DownloadVerlagsMeldungTask(Context context, DialogInterface.OnCancelListener listener, Boolean bNoErrorToast)
    {
        super(context, listener, bNoErrorToast);
    }

    @Override
    protected String doInBackground(Integer... Id_Category)
    {
        String msg = "";
        try
        {
            if(Id_Category[0] > 0)
                msg = Web2DatabaseBridge.getVerlagsMeldung(Id_Category[0]);
        }
        catch (Exception e)
        {
        }

        return msg;
    }
}
