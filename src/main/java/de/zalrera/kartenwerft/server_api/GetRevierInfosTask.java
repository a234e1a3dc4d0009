/*
 * Reloads region notes and reports for each installed atlas returned by getAtlasArray(2). Progress
 * is published only when at least one atlas exists. The result is the last non-empty response, and
 * for the same atlas a report response overrides a notes response. It is "" when nothing came
 * back, and the exception text when a call throws.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;

public class GetRevierInfosTask extends AsyncTaskIntParam {

	public GetRevierInfosTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx, onCancelListener,progress);
	}


	@Override
	protected String doInBackground(Integer... params) {
		String result = "";
		try{

			AtlasTbl []atlasArray = MyApplication.dbRevierInfo.getAtlasArray(2);
			if(atlasArray.length > 0) {
				publishProgress("lade Revierhinweise");

				String appData = null;
				for (AtlasTbl atlasItem : atlasArray) {
					if(!atlasItem.isInstalled())
						continue;
					appData = Web2DatabaseBridge.getRevierHinweis(atlasItem);
					if(appData.length() > 0)
						result = appData;
					String meldungAppData = Web2DatabaseBridge.getRevierMeldung(atlasItem.CategoryId);
					if(meldungAppData.length() > 0)
						result = meldungAppData;
				}
			}
		} catch(Exception error){
			result = error.toString();
		}

		return result;
	}
}
