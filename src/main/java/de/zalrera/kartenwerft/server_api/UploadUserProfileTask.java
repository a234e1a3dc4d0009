/*
 * Uploads the user profile through setUserProfile and returns its response. The parameters are
 * ignored, and exceptions are not caught here.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class UploadUserProfileTask extends AsyncTaskIntParam {

	public UploadUserProfileTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx,onCancelListener,progress);
	}

	@Override
	protected String doInBackground(Integer... params) {
		return Web2DatabaseBridge.setUserProfile();
	}
	
}
