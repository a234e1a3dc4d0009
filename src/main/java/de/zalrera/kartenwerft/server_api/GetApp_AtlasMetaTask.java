/*
 * Runs the app startup sequence in the background: it registers for push messages, loads app or
 * fair data, sets the shared API base URL, registers the stored Google account, refreshes the
 * bundled base map, loads atlas metadata, prunes map files and fetches missing region notes, then
 * runs the NavPro migration. Web2DatabaseBridge.KARTENWERFT_URL_API2 is static, so the URL changes
 * made here apply to every later server call. Progress text reaches the optional label through
 * onProgressUpdate. The result is the atlas id from getAtlasMeta, or "" if the task returns early
 * or throws before that call.
 */
package de.zalrera.kartenwerft.server_api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.XConfiguration;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.FairTbl;
import de.zalrera.kartenwerft.navpro.MigrateNavProDataBase;
import de.zalrera.kartenwerft.utils.Utility;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class GetApp_AtlasMetaTask extends AsyncTaskStringParam {

	/**
	 * Progress label; may be null, in which case updates are dropped.
	 */
	final TextView loadingDataText;

	public GetApp_AtlasMetaTask(Context ctx, DialogInterface.OnCancelListener onCancelListener, Boolean progress, TextView loadingDataText) {
		super(ctx, onCancelListener, progress);

		this.loadingDataText = loadingDataText;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String atlasId = "";
		try {
			registerGCM();
			
			publishProgress("initialisiere App");
			
			// App abrufen
			if (params[0].length() > 0) {
				// params[0] is the app id as a decimal string; if getApp returns empty text, the
				// fair list for the same id is fetched instead.
				String jsonAppString = Web2DatabaseBridge.getApp(Integer.valueOf(params[0]));
				if (jsonAppString.length() == 0) {
					Web2DatabaseBridge.getFairList(Integer.valueOf(params[0]));
				}
			}
			FairTbl fair = MyApplication.dbRevierInfo.getFair();
			// On a device, a stored fair sets the API URL to its Location with "82" replaced by
			// "149". Without a fair and without a stored app row, the task ends with "". On an
			// emulator the URL is left unchanged.
			if (Utility.isAndroidEmulator() == false) {
				if (fair != null) {
					Web2DatabaseBridge.KARTENWERFT_URL_API2 = fair.Location.replace("82", "149"); // Zugriff auf Fair
				} else {
					if (MyApplication.dbRevierInfo.getApp(Integer.valueOf(params[0])) == null)
						return "";
				}
			}

			if (XConfiguration.UserRightShowApiUmschalterEnabelEmailChange) {
				// The default "149" leaves the URL unchanged when no extension id is stored.
				String extensionId = MyApplication.getProfileString("t3_mobile_extension_id", "149");
				Web2DatabaseBridge.KARTENWERFT_URL_API2 = Web2DatabaseBridge.KARTENWERFT_URL_API2.replace("149",extensionId);
			}
			
			// Konto anlegen
			String googleUserAccount = MyApplication.getProfileString("google_user_account", "");
			// Registration runs only when an account is stored and at least one non-demo atlas
			// exists. A regUser result of 11, 14 or 100 ends the task with "".
			if (googleUserAccount.length() > 0) {
				List <AtlasTbl> listAtLas = MyApplication.dbRevierInfo.getmyAtlasListWihoutDemo();
				if (listAtLas != null && listAtLas.size() > 0) {
					int result = Web2DatabaseBridge.regUser(googleUserAccount);
					if (result == 11
							|| result == 14
							|| result == 100){
						return "";
					}
				}
			}

			// This step has its own try block, so a base map failure is only logged and startup
			// continues.
			try {
				File basePath = new File(MyApplication.EXTERNAL_APPPATH + "base8.sqlite");
				if(basePath.exists()) {
					if (!Utility.checkMapDatabaseFile(basePath))
						basePath.delete();
				}
				InputStream input = MyApplication.getAppContext().getAssets().open("basic_map.mp4");
				// The asset stream's available() value serves as the expected size. For example, a
				// 10 MB base8.sqlite against 12 MB reported for the asset is rebuilt, and so is a
				// missing file.
				long size = input.available();

				if(!basePath.exists() || basePath.length() < size) {  //Karte updaten
					Utility.deletePreviousBaseMaps(MyApplication.EXTERNAL_APPPATH, 8);
	                Utility.copyFileFromAssets(MyApplication.getAppContext(), "basic_map.mp4", MyApplication.EXTERNAL_APPPATH, "basic_map.sqlite");
					Utility.ImportUnencryptedDatabase(MyApplication.EXTERNAL_APPPATH, "basic_map.sqlite", "base8.sqlite");
				}
			} catch (Exception e) {
				Log.println(0, "tag", e.getLocalizedMessage());
			}

			// Atlas-Meta info holen
			publishProgress("lade Atlas - Daten");
			atlasId = Web2DatabaseBridge.getAtlasMeta(false);
			publishProgress("");
			
			// Revierhinweise laden
			AtlasTbl [] atlasArray = MyApplication.dbRevierInfo.getAtlasArray(1);
			// Invalid or expired map files are removed together with their installed-patch rows,
			// region notes and atlas row; valid ones fetch notes only when no version is stored yet.
			for(AtlasTbl atlasItem : atlasArray){
				String locPath = MapFileNameProvider.getMapFileName(atlasItem.AtlasId);
				File atlasPath = new File(MyApplication.EXTERNAL_APPPATH, locPath);
				if(atlasPath.exists()) {
					if (!Utility.checkMapDatabaseFile(atlasPath) || atlasItem.isExpiredChartererAtlas()) {
						atlasPath.delete();
						MyApplication.dbRevierInfo.deleteAtlasPatchInstalled(atlasItem.AtlasId);
						MyApplication.dbRevierInfo.deleteRevierInfosForAtlas(atlasItem);
						MyApplication.dbRevierInfo.deleteAtlas(atlasItem.AtlasId);
					}else {
						// A missing version yields the default 0L, so region notes and reports are
						// fetched for atlases that have none yet.
						if(MyApplication.dbRevierInfo.getVersion("Revierhinweise",atlasItem.AtlasId, 0L) <= 0){
							Web2DatabaseBridge.getRevierHinweis(atlasItem);
							Web2DatabaseBridge.getRevierMeldung(atlasItem.CategoryId);
						}
					}
				}
			}
			MyApplication.dbRevierInfo.updateAtlasInstalledAtInit();
			MyApplication.dbRevierInfo.deleteAtlasWithoutKeys();

			// The migration runs only if no earlier step returned or threw.
			MigrateNavProDataBase migrateNavProDateBase = new MigrateNavProDataBase();
			migrateNavProDateBase.DoIt();
		}
		catch (Exception e){
			// Any exception ends the task, which returns atlasId as set so far.
			e.toString();
		}
		return atlasId;
	}
	
	/**
	 * Sends a C2DM registration intent that carries a broadcast PendingIntent and a sender id. Any
	 * failure is ignored so that startup continues.
	 */
	void registerGCM() {
        try{
	        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	        registrationIntent.putExtra("app", PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, new Intent(), 0));
	        registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
	        MyApplication.getAppContext().startService(registrationIntent);
        }catch(Exception error){}			
	}	
	

	@Override
	protected void onProgressUpdate(String... values) {
		if(this.loadingDataText != null)
			this.loadingDataText.setText(values[0]);
	}

}
