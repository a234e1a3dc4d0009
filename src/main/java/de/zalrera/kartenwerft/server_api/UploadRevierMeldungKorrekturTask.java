/*
 * Requires exactly three ints, and any other count returns "". The first two go to
 * updateRevierMeldungKorrektur, whose result is returned. The third is a category id used
 * afterwards to reload reports, so local data reflects the correction.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

public class UploadRevierMeldungKorrekturTask extends AsyncTaskIntParam {

	public UploadRevierMeldungKorrekturTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx, onCancelListener, progress);
	}

	@Override
	protected String doInBackground(Integer... params) {
		String result = "";
		if (params == null || params.length != 3)
			return "";
		result = Web2DatabaseBridge.updateRevierMeldungKorrektur(params[0],params[1]);
		Web2DatabaseBridge.getRevierMeldung(params[2]); // Daten neu holen

		return result;
	}


}
