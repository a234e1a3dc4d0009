/*
 * Extends the service for a user: the first argument is the user name and the second must parse as
 * an integer id. The server's remaining-days text is returned. Any failure, including a
 * non-numeric id, gives "".
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class ExtendServiceTask extends AsyncTaskStringParam
{

    public ExtendServiceTask(Context context, DialogInterface.OnCancelListener listener, Boolean bNoErrorToast)
    {
        super(context, listener, bNoErrorToast);
    }

    @Override
    protected String doInBackground(String... UserName_ReviersForUserTbl_Id1)
    {
        String restDays = "";
        try
        {
            restDays = Web2DatabaseBridge.ExtendRevierService(UserName_ReviersForUserTbl_Id1[0], Integer.valueOf(UserName_ReviersForUserTbl_Id1[1]));

        }
        catch (Exception e)
        {
            e.toString();
            restDays = "";
        }

        return restDays;
    }
}
