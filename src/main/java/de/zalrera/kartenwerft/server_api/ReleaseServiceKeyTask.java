/*
 * Passes params[0] as text and params[1], parsed to int, to releaseServiceKey and returns its
 * string. Fewer than two params or a non-numeric second one throws, which is caught, so "" is
 * returned.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class ReleaseServiceKeyTask extends AsyncTaskStringParam {

	public ReleaseServiceKeyTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx,onCancelListener,progress);
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try{
			
			result = Web2DatabaseBridge.releaseServiceKey(params[0],Integer.valueOf(params[1]));
			
		} 
		catch(Exception error){
			error.toString();
		}

		return result;
	}
	
}
