/*
 * Fetches messages for one category, or for all installed atlases when the id is 0. In the loop
 * msg is overwritten on each call, so only the last atlas's result, or an exception's text, is
 * returned.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;

public class DownloadRevierMeldungTask extends AsyncTaskIntParam
{

    public DownloadRevierMeldungTask(Context context, DialogInterface.OnCancelListener listener, Boolean bNoErrorToast)
    {
        super(context, listener, bNoErrorToast);
    }


    @Override
    protected String doInBackground(Integer... Id_Category)
    {
        String msg = "";
        try
        {
            if(Id_Category[0] == 0)
            {
                for(AtlasTbl atlas : MyApplication.dbRevierInfo.getAtlasArray(2))
                {
                    if(atlas.isInstalled())
                        msg = Web2DatabaseBridge.getRevierMeldung(atlas.CategoryId);
                }
            }
            else
            {
                msg = Web2DatabaseBridge.getRevierMeldung(Id_Category[0]);
            }

        }
        catch (Exception e)
        {
            msg = e.toString();
        }

        return msg;
    }
}
