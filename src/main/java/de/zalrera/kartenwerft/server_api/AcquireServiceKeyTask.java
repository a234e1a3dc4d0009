/*
 * Fetches a service key in the background for the first integer argument. The inherited
 * post-execute step then hands the result to the registered listener.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class AcquireServiceKeyTask extends AsyncTaskIntParam {

	public AcquireServiceKeyTask(Context context, DialogInterface.OnCancelListener onCancelListener, Boolean showProgress) {
		super(context, onCancelListener, showProgress);
	}
	@Override
	protected String doInBackground(Integer... params) {
		String servicekey = "";
		try {
			servicekey = Web2DatabaseBridge.acquireServiceKey(params[0]);
		} 
		catch (Exception ex) {
			ex.toString();
		}
		// Any exception from the bridge leaves the empty string, so callers must treat empty as
		// failure.
		return servicekey;
	}
}
