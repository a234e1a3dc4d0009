/*
 * Loads atlas metadata with getAtlasMeta(true) and returns its result; on failure it returns the
 * exception's text, so callers always get a string.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class GetAtlasMetaTask extends AsyncTaskIntParam {


	public GetAtlasMetaTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx, onCancelListener,progress);
	}


	@Override
	protected String doInBackground(Integer... params) {
		String atlasId = "";
		try{
			atlasId = Web2DatabaseBridge.getAtlasMeta(true);
		} catch (Exception e) {
			atlasId = e.toString();
		}

		return atlasId;
	}

}
