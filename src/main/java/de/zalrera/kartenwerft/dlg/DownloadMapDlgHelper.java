package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.UserTbl;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.server_api.GetAtlasMetaTask;

/**
 * Static entry points that decide which dialog to open for a map download: registration first,
 * then activation, then the download itself.
 */
public class DownloadMapDlgHelper {
	/**
	 * Karten-Download starten. Ausgehend vom aktuellen User und der ausgewählten
	 * Karte entsprechende Dialoge öffnen 
	 * 
	 * @param activity
	 * @param AtlasId			Id der herunterzuladenden Karte
	 * @param menuTextView		Ausgewählter Menüeintrag
	 * @param oncancel			Abbrechen-Aktion für Progress-Dialog	
	 */
	public static void onDownloadMap(Activity activity, final int AtlasId, final TextView menuTextView, DialogInterface.OnCancelListener oncancel) {
		final IMainActivity mainActivity = (IMainActivity)activity;
		if (mainActivity == null) return;
    	mainActivity.updateBanner();
    	
    	// The demo atlas skips the registration and activation checks entirely and goes straight
    	// to the download dialog.
    	if (AtlasId == AtlasTbl.DemoAtlasId) {
    		// Demo-Karte immer möglich
        	openDownloadAtlasDlg(activity, AtlasId, menuTextView);
        	
        	return;
        }
    	
        // A missing user row is treated the same as an unregistered user.
        UserTbl user = MyApplication.dbRevierInfo.getUser();
        if (user == null || !user.isRegistered()) {
        	// User ist noch nicht registriert => Zuerst Registrierung durchführen!
        	openRegisterUserDialog(AtlasId, activity, menuTextView, oncancel);
        }
        else {
        	// The atlas is dereferenced without a null check, so AtlasId must exist in the local
        	// database for registered users.
        	AtlasTbl mAtlas = MyApplication.dbRevierInfo.getAtlasById(AtlasId);
        	if (mAtlas.IsMyAtlas()) {
        		// User hat diese Karte bereits aktiviert! Dann muss diese nun heruntergeladen werden.
            	openDownloadAtlasDlg(activity, AtlasId, menuTextView);
            }
            else {
            	// User hat diese Karte noch nicht aktiviert! Dies muss Zuerst geshen, bevor sie dann geladen
            	// werden kann.
            	openActivateAtlasDlg(activity, AtlasId, menuTextView);
            }
    	}
	}
	
	/**
	 * Registrierungs-Dialog öffnen.
	 * Nach erfolgreicher Registrierung werden die Kartendaten geladen.
	 * @param AtlasId
	 * @param parent
	 * @param menuTextView
	 */
	@SuppressWarnings("deprecation")
	static void openRegisterUserDialog(final int AtlasId, final Activity parent, final TextView menuTextView, final DialogInterface.OnCancelListener oncancel) {
		final IMainActivity mainActivity = (IMainActivity)parent;
		if (mainActivity == null) return;

		RegisterUserDlg dlg = new RegisterUserDlg(parent);
        dlg.setDialogResult(new OnFinishListener_StringParam() {
            public void finish(String ReturnValue) {
            	// Registration counts as successful only if a non-empty google_user_account
            	// profile entry was stored; the ReturnValue itself is ignored.
            	String j = MyApplication.getProfileString("google_user_account","");
            	if (j.length()>0) {
            		// Wenn User erfolgreich registriert wurde...
            		downloadAtlasMetaGetAtlas(AtlasId, parent, menuTextView, oncancel);
            		// queryNavPro runs right after the metadata task is started, not after it
            		// finishes.
            		mainActivity.queryNavPro();
            	}
            }
         });
         dlg.show();
	}
	
	/**
	 * Aktivierungs-Dialog für die Karte öffnen.
	 * Nach Schließen des Aktivierungs-Dialogs wird der Download-Dialog geöffnet,
	 * falls die Karte aktiviert wurde.
	 * 
	 * @param parent
	 * @param AtlasId
	 * @param menuTextView
	 */
	@SuppressWarnings("deprecation")
	public static void openActivateAtlasDlg(final Activity parent, final int AtlasId, final TextView menuTextView) {
		final IMainActivity mainActivity = (IMainActivity)parent;
		if (mainActivity == null) return;

		ActivateAtlasDlg dlgActivateAtlas = mainActivity.getActivateAtlasDialog();
		// If an activation dialog is already visible, no second one is stacked and the new request
		// is dropped.
		if (dlgActivateAtlas != null && dlgActivateAtlas.isShowing()) {
			return;
		}
		dlgActivateAtlas = new ActivateAtlasDlg(parent, AtlasId, menuTextView);
        dlgActivateAtlas.setDialogResult(new OnFinishListener_StringParam() {
            public void finish(String ReturnValue) {
            	
            	// The atlas is reloaded when the dialog closes, so IsMyAtlas reflects any
            	// activation done inside the dialog.
            	AtlasTbl mAtlas = MyApplication.dbRevierInfo.getAtlasById(AtlasId);
            	if (mAtlas.IsMyAtlas()){
            		// Wenn im Aktivieren-Dialog eine Karte aktiviert wurde, wird automatisch der 
            		// Download-Dialog aufgerufen
            	    openDownloadAtlasDlg(parent, AtlasId, menuTextView);                   	        	
            	}
            }
        });
        
        dlgActivateAtlas.show();
	}
	
    /**
     * Download-Dialog für die Karte öffnen, falls dieser nicht bereits angezeigt wird.
     * 
     * @param AtlasId 
     */
    public static void openDownloadAtlasDlg(final Activity activity, int AtlasId, TextView menuTextView) {
		final IMainActivity mainActivity = (IMainActivity)activity;
		if (mainActivity == null) return;
		
    	DownloadAtlasDlg dlgDownLoadAtlas = mainActivity.getDownloadAtlasDlg();
    	// This guards against opening two download dialogs for repeated menu taps.
    	if (dlgDownLoadAtlas != null && dlgDownLoadAtlas.isShowing()) {
    		return;
    	}
    	
    	dlgDownLoadAtlas = new DownloadAtlasDlg(activity, AtlasId, menuTextView);
        // A dialog whose construction failed is discarded without being shown.
        if (!dlgDownLoadAtlas.initFailed) {
        	dlgDownLoadAtlas.show();
        }
	}
	
	/**
     * Daten für Karte downloaden.
     * 
     * @param AtlasId
     * @param parent
     * @param menuTextView  
     */
	static void downloadAtlasMetaGetAtlas(final int AtlasId, final Activity parent, final TextView menuTextView, final DialogInterface.OnCancelListener oncancel) {
		// This fetches the atlas metadata after registration; the follow-up dialogs only open once
		// the download has finished.
		GetAtlasMetaTask getAtlasMetaTask = new GetAtlasMetaTask(parent, oncancel, false);
    	getAtlasMetaTask.setDownloadReady(new OnFinishListener_ObjectParam() {
            public void finish(Object ReturnValue) {
            	
            	final IMainActivity mainActivity = (IMainActivity)parent;
    			if (mainActivity == null) return; 
    			
    			UserTbl user = MyApplication.dbRevierInfo.getUser();
                // This rechecks registration, because the task may finish after the user state has
                // changed.
                if (user != null && user.isRegistered()) {
            		// Banner aktualisieren
            		mainActivity.updateBanner();
            		
                	// The menu entry is tagged with the atlas id so later clicks can identify
                	// which map it belongs to.
                	if (menuTextView != null)
                		menuTextView.setTag(AtlasId);
            		
	        	    // The menu is closed and the map view reinitialised before the next dialog
	        	    // opens, so that dialog sits above the refreshed map.
	        	    mainActivity.closeLMenu();
	        	    
	    			// Kartenansicht neu initialisieren
	        	    mainActivity.initializeMapView(true);
	        	  
	        	    AtlasTbl mAtlas =  MyApplication.dbRevierInfo.getAtlasById(AtlasId);
	        	    if (mAtlas.IsMyAtlas()) {
	        	    	// Download Atlas
		        	    openDownloadAtlasDlg(parent, AtlasId, menuTextView);
	        	    }
	        	    else {
	        	    	// Karte zuerst aktivieren
	        	    	openActivateAtlasDlg(parent, AtlasId, menuTextView);
	        	    }
                }
            }
         });
    	 getAtlasMetaTask.execute(1);
	}
}
