/*
 * Fetches an atlas product key in the background for the integer atlas argument. The inherited
 * post-execute step passes that key to the registered listener.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class AcquireAtlasProductKeyTask extends AsyncTaskIntParam {

	public AcquireAtlasProductKeyTask(Context context, DialogInterface.OnCancelListener onCancelListener, Boolean showProgress) {
		super(context, onCancelListener, showProgress);
	}
	@Override
	protected String doInBackground(Integer... params) {
		String productkey = "";
		try {
			productkey = Web2DatabaseBridge.acquireAtlasProductKey(params[0]);
		} 
		catch (Exception ex) {
			ex.toString();
		}
		// An empty string means the bridge call threw. The exception is dropped rather than
		// reported.
		return productkey;
	}

}
