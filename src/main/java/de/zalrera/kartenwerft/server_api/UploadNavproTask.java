/*
 * Uploads NavPro data by passing the single string parameter to Upload_Navpro and returning its
 * response. Null or any count other than one returns "" without a request, and exceptions are not
 * caught here.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class UploadNavproTask extends AsyncTaskStringParam {

	public UploadNavproTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx, onCancelListener, progress);
	}


	@Override
	protected String doInBackground(String... params) {
		String result = "";
		if(params != null && params.length == 1)
			result = Web2DatabaseBridge.Upload_Navpro(params[0]);
		return result;
	}
}
