/*
 * Activates an atlas on the server. It looks the atlas up locally by id, sends it with a string
 * argument through the bridge, and returns the server's answer to the listener.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;

public class ActivateAtlasTask extends AsyncTaskStringParam {
	
	public ActivateAtlasTask(Context context, DialogInterface.OnCancelListener onCancelListener, Boolean showProgress) {
		super(context, onCancelListener, showProgress);
	}
	
	@Override
	protected String doInBackground(String... params) {
		String serverkey = "";
		
		try
		{
			// params[1] must hold a numeric atlas id. A non-numeric value throws
			// NumberFormatException, which is caught below and yields the empty string.
			AtlasTbl atlas = MyApplication.dbRevierInfo.getAtlasById(Integer.valueOf(params[1]));
			if (atlas == null)
			{
				return serverkey;
			}
			
			// params[0] is passed through unchanged as the first bridge argument.
			serverkey = Web2DatabaseBridge.getAtlas_Activate(params[0], atlas);
		} 
		catch (Exception ex) {
			ex.toString();
		}
		return serverkey;
	}
}
