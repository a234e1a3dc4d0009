/*
 * Returns the banner for a fair id together with its image, or null. getBanner queries the dialog
 * server and reads the first "Ads" entry. It reuses the stored banner when the hashes match and
 * the image file loads; otherwise it builds a new banner from the JSON, downloads the image, and
 * stores both the row and the JPEG file.
 */
package de.zalrera.kartenwerft.server_api;

import android.util.Log;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.BannerTbl;
import de.zalrera.kartenwerft.utils.Constants;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBannerTask extends AsyncTaskIntParam {
	
	@Override
	protected BannerTbl doInBackground(Integer... params) {
		BannerTbl banner = null;
		try{
			// Ids of zero or below skip the request; an empty params array throws, which is
			// caught, so null is returned.
			int idFair = params[0];
			if (idFair > 0) {
				banner = getBanner(idFair);
			}
		}catch(Exception error){
		}
		return banner;
	}
		
	BannerTbl getBanner(int idFair) {
		BannerTbl banner = null;
		String result = NetworkHelper.networkQuery(Web2DatabaseBridge.DIALOG_URL + "index.php?idApp=" + Constants.AppId  
											 + "&UID=" + Constants.UID_STRING
											 + "&AGENT=" + Constants.AGENTSTRING_URLENCODED
                                             + "&idFair=" + idFair
											 + "&q=banner");
		if(result!=""){
			try {
				JSONObject object = new JSONObject(result);
				if (object.has("Ads")) {
					JSONArray ads = object.getJSONArray("Ads");
					if (ads != null && ads.length() > 0) {
						JSONObject jasonObject = ads.getJSONObject(0);
						if (jasonObject != null) {
							int bannerId = JSonHelper.getJasonInt(jasonObject, "Id");
							String hash = JSonHelper.getJasonString(jasonObject, "Hash");
							banner = MyApplication.dbRevierInfo.getBanner(bannerId,idFair);
							// The stored banner is reused only when the server hash equals the
							// stored one and its image file still loads.
							if (banner != null && hash.equals(banner.Hash)) {
                                banner.image = FileHelper.loadImageFile(BannerTbl.BANNERPIC_PATH,String.valueOf(banner.Id));
                                if (banner.image != null) {
                                    return banner;
                                }
                                // gespeichertes Bild fehlt: Banner neu laden
                                MyApplication.dbRevierInfo.deleteBanner(banner.Id,idFair);
                            }
							// Reached when there is no stored row, the hash differs, or the stored
							// image is missing.
							banner = new BannerTbl(bannerId,idFair);
							banner.Img = JSonHelper.getJasonString(jasonObject, "Img");
							banner.Url = JSonHelper.getJasonString(jasonObject, "Url");
							banner.Hash = JSonHelper.getJasonString(jasonObject, "Hash");
                            banner.image = NetworkHelper.downloadImage(banner.Img);
                            MyApplication.dbRevierInfo.addBanner(banner);
                            FileHelper.saveJpgImageFile(banner.image,BannerTbl.BANNERPIC_PATH,String.valueOf(banner.Id));
						}
					}
				}
				} catch (JSONException e) {
				Log.e("DownloadBannerTask", "Fehler bei " + "DownloadBannerTask" + " " + e);
			}
		}
		return banner;
	}
}
