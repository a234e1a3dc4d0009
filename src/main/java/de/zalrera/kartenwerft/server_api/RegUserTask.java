/*
 * Passes params[0] to regUser and returns its integer code. A missing parameter returns 0, and an
 * exception also leaves 0 because result is set only when regUser returns.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class RegUserTask extends AsyncTaskStringParam {

	public RegUserTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx, onCancelListener,progress);
	}

	@Override
	protected Integer doInBackground(String... params) {
		int result = 0;
		try{
			if(params == null || params.length < 1)
				return 0;
			result = Web2DatabaseBridge.regUser(params[0]);
		}catch(Exception error){
			error.toString();
		}
		return result;
	}

}
