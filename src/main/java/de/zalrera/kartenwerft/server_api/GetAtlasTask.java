/*
 * Downloads one atlas and any missing patches. params[0] is the atlas id, and an unknown id
 * returns "".
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.content.DialogInterface;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;

public class GetAtlasTask extends AsyncTaskStringParam {

	public GetAtlasTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress) {
		super(ctx, onCancelListener, progress);
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try{
			AtlasTbl atlasItem = MyApplication.dbRevierInfo.getAtlasById(Integer.valueOf(params[0]));
			if (atlasItem == null)
				return "";

				// The atlas is downloaded when it is not installed or an "Atlas" patch is
				// available; otherwise the result is "0". Each uninstalled "Patch" entry is then
				// downloaded, and an exception leaves the result as set so far.
				if(!atlasItem.isInstalled() || atlasItem.isPatchAvailableForDownload(false, "Atlas")){
					result = Web2DatabaseBridge.getAtlas_Download(atlasItem);
				} else
					result = "0";

				// Atlas-Patches pruefen
				for(AtlasPatchTbl patchItem : MyApplication.dbRevierInfo.getAtlasPatchArray(atlasItem.AtlasId, "Patch")) {
					if (patchItem.isInstalled())
						continue;

					Web2DatabaseBridge.getAtlas_DownloadPatch(atlasItem.ProductKey,patchItem);
				}
		} catch(Exception error){
		}

		return result;
	}


}
