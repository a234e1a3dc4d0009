/*
 * Dialog for extending the service period of one atlas, either with a typed four-part key or
 * through an in-app purchase. The constructor loads the atlas, wires the views and calls
 * initControls, which sets the start state. Without a ValidTo date the key fields keep their
 * layout visibility. Otherwise they are hidden, and either a key stored in the profile is sent at
 * once or the purchase offer text is shown. A click on the extend button goes to key entry or to
 * the purchase flow, depending on whether the key fields are visible. Three server tasks (extend,
 * acquire key, release key) each report back through a listener that parses the reply and updates
 * the message line, and onStop notifies the result listener and refreshes the map after a
 * successful extension.
 */
package de.zalrera.kartenwerft.dlg;

import android.text.TextUtils;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.server_api.AcquireServiceKeyTask;
import de.zalrera.kartenwerft.server_api.ExtendServiceTask;
import de.zalrera.kartenwerft.server_api.ReleaseServiceKeyTask;
import de.zalrera.kartenwerft.utils.NetworkHelper;
import de.zalrera.kartenwerft.utils.ResultMessageAcquireServiceKey;
import de.zalrera.kartenwerft.utils.ResultMsgExtendService;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.Calendar;
import java.util.Date;


public class ExtendServiceDlg extends Dialog implements View.OnClickListener{
	EditText editTextKey1, editTextKey2, editTextKey3, editTextKey4;
	LinearLayout keyLayoutContainer;
	/**
	 * Context cast to MainActivity in the constructor and used for strings, network checks,
	 * purchases and the map refresh, so the dialog only works when opened with that activity as
	 * context.
	 */
	MainActivity parent;
	ProgressBar progressDownloading;
	Button extendButton;
	OnFinishListener_StringParam dialogResult;
	ImageButton closeButton;
	TextView messageTextView = null;
	ExtendServiceTask extendServiceTask;
	AtlasTbl atlas;
	View menuItem;
	public int AtlasId;
	/**
	 * Set only when the extend task replies with code 0; onStop reads it to decide whether the map
	 * view is reinitialised.
	 */
	boolean AtlasExtendSuccessfully;
	AcquireServiceKeyTask acquireServiceKeyTask;
	ReleaseServiceKeyTask releaseServiceKeyTask;
	/**
	 * Shared by all three tasks: extendRevierService, startPurchaseFlow and
	 * releaseRevierServiceKey each overwrite it with a listener that cancels only their own task,
	 * just before creating that task.
	 */
	DialogInterface.OnCancelListener oncancel;
	/**
	 * Key carried between steps: loaded from the profile entry "tmpServiceKey" plus the atlas id,
	 * replaced by a successfully acquired key and emptied on an acquisition error. A non-empty
	 * value loaded here makes initControls submit it straight away.
	 */
	public String tempServiceKey = "";
	
	/** 
	 * Erzeugt einen neuen "Extend-Revierservice"-Dialog
	 * 
	 * @param context
	 * 			Context der aufgerufen wird
	 * @param AtlasId
	 * 			Id der Karte, deren Revierservice verlängert wird		
	 */
	public ExtendServiceDlg(Context context, int AtlasId, View menuItem) {
		super(context);
		
		this.menuItem		= menuItem;
		this.AtlasId		= AtlasId;
		this.tempServiceKey = MyApplication.getProfileString("tmpServiceKey" + String.valueOf(AtlasId), "");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		atlas = MyApplication.dbRevierInfo.getAtlasById(AtlasId);

		// Keeps the screen on while the dialog is open; onStop clears this flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dlg_extendservice);
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getWindow().setBackgroundDrawableResource(R.drawable.shape_dialogbg);
		setCanceledOnTouchOutside(false);
		
		TextView title = (TextView)findViewById(R.id.atlasname);
		if (title != null )
			title.setText(atlas.Name);
		
		progressDownloading = (ProgressBar)findViewById(R.id.progressbar_dwonload);
		messageTextView		= (TextView)findViewById(R.id.tvmessage);
		parent 				= (MainActivity)context;
		
		AtlasExtendSuccessfully 	= false;
		extendButton				= (Button)findViewById(R.id.extend);
		extendButton.setOnClickListener(this);
		closeButton					= (ImageButton)findViewById(R.id.close);
		closeButton.setOnClickListener(this);
		
		editTextKey1 = (EditText)findViewById(R.id.key1);
		editTextKey1.addTextChangedListener(onTextChanged);
		editTextKey2 = (EditText)findViewById(R.id.key2);
		editTextKey2.addTextChangedListener(onTextChanged);
		editTextKey3 = (EditText)findViewById(R.id.key3);
		editTextKey3.addTextChangedListener(onTextChanged);
		editTextKey4 = (EditText)findViewById(R.id.key4);
		editTextKey4.addTextChangedListener(onTextChanged);
		keyLayoutContainer = (LinearLayout) findViewById(R.id.key);
		
		// Runs last because it needs the views, the atlas and parent set above, and it may start
		// the extend task immediately.
		initControls();
	}
	
	/** 
	 * Kein Meldungstext anzeigen
	 */
	void hideMessageText() {
		showMessageText("", false, false, false, 0);
	}
	
	/** 
	 * Meldungstest anzeigen
	 * 
	 * @param MessageText
	 * 			Anzuzeigender Meldungstext
	 *  
	 */
	void showMessageText(String MessageText, boolean isError) {
		showMessageText(MessageText, isError, false, false, 0);
	}
	
	/** 
	 * Meldungstest anzeigen
	 * 
	 * @param MessageText
	 * 			Anzuzeigender Meldungstext 
	 * @param isError
	 * 			true: Text in rot darstellen, ansonsten in Textfarbe (z.B. schwarz)
	 * @param showProgress
	 * 			true: Download-Balken anzeigen, ansonsten nicht
	 * @param progressBarDeterminate
	 * 			true: Progress-Bar ist determinate, ansonsten indeterminate
	 * @param progressBarProgress
	 * 			Progress-Bar Fortschritt (nur bei determinate)
	 */
	void showMessageText(String MessageText, boolean isError, boolean showProgress, boolean progressBarDeterminate, int progressBarProgress) {
		// Empty text is the hide signal: message and progress bar both go GONE and the remaining
		// arguments are ignored.
		if (MessageText.length() == 0) {
			messageTextView.			setVisibility(View.GONE);
			progressDownloading.		setVisibility(View.GONE);
		}
		else {
			messageTextView.setVisibility(View.VISIBLE);
			if (isError)
				messageTextView.setTextColor(Color.RED);
			else
				messageTextView.setTextColor(parent.getResources().getColor(R.color.kw_textcolor));
			messageTextView.setText(MessageText);
			
			// The bar shows if either flag is set; determinate takes precedence and applies
			// progressBarProgress, otherwise it spins. Example: (text, false, true, false, 0)
			// shows normal-coloured text with a spinning bar.
			if (!showProgress && !progressBarDeterminate) {
				progressDownloading.	setVisibility(View.GONE);
			}
			else {
				progressDownloading.setVisibility(View.VISIBLE);
				if (progressBarDeterminate) {
					progressDownloading.setIndeterminate(false);
					progressDownloading.setProgress(progressBarProgress);
				}
				else {
					progressDownloading.setIndeterminate(true);
				}
			}
		}
	}
	
	/** 
	 * Initialisiert die Dialog-Controls
	 */
	void initControls() {
		// A missing atlas, a null ValidTo or a zero timestamp all count as no expiry date; only
		// the message is hidden, so onClick routes by whatever visibility the layout gives the key
		// fields.
		if (atlas == null || atlas.ValidTo == null || atlas.ValidTo.getTime() == 0) {
			// Kein ValidTo-Datum vorhanden
            hideMessageText();
            
		}
		else {
			// Hiding the key fields makes the next extend-button click start the purchase flow
			// instead of key entry.
			keyLayoutContainer.setVisibility(View.GONE);
			// A key already stored in the profile is sent right away, without any user input.
			if (tempServiceKey.length() > 0) {
				showMessageText("", false);
				extendRevierService(tempServiceKey);
			}
			else {		
				// Verlängerung bis 3 Monate nach Ablaufdatum möglich
				Calendar cal = Calendar.getInstance();
			    Date today = new Date();
			    cal.setTime(atlas.ValidTo); 
			    // The latest date for extending is ValidTo plus three months; it replaces
			    // %possible_until% in the description text.
			    cal.add(Calendar.MONTH, 3);
			    String maxDays = stringhelper.Date2Txt(cal.getTime());
				
			    // Info-Text mit eingesetztem "maxDays" anzeigen
			    String MsgText = parent.getString(R.string.revierservice_verlaengern_description);
			    MsgText = MsgText.replace("%possible_until%", maxDays);
			    
			    // den neuen ValidTo-Wert errechnen
		    	cal.setTime(atlas.ValidTo); 
			    // The Calendar was reset to ValidTo just above, so the one year is added to the
			    // expiry date and not to the three-month date.
			    cal.add(Calendar.YEAR, 1);
			    String newValidDate = stringhelper.Date2Txt(cal.getTime());
			    
			    // und die Textmarke für den neuen ValidTo-Wert ersetzen
			    MsgText = MsgText.replace("%extend_until%", newValidDate);
			    
			    showMessageText(MsgText, false);
			}
		}
		
	    extendButton.setText(parent.getString(R.string.revierservice_verlaengern));
	}

	@Override
	protected void onStop() {
		// The result listener only ever receives an empty string, so callers learn that the dialog
		// closed but not whether the extension succeeded.
		if (dialogResult != null) 
			dialogResult.finish("");
		
		// Erneutes drehen erlauben
		parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// Bildschirm-anlassen wieder zurücknehmen
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onStop();
		
		// Runs after super.onStop, and only after a successful extension, passing false to the map
		// initialisation.
		if (AtlasExtendSuccessfully && parent != null)
			parent.initializeMapView(false);
	}
	
	/** 
	 * Schließt den Dialog. 
	 */
	@SuppressWarnings("unused")
	void onClose() {
		try {
	    	// Hides the soft keyboard first; if nothing has focus, getCurrentFocus returns null
	    	// and the resulting exception is swallowed, so dismiss still runs.
	    	InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception ex) {}
		
		// dismiss leads to onStop, where the result listener, the orientation reset and the map
		// refresh are handled.
		dismiss();
	}

	/** 
	 * Revierservice mit dem eingegebenen Key verlängern
	 */
	void onExtendService() {
		// Without a network nothing is sent and a red warning is shown instead.
		if (!NetworkHelper.isNetworkAvailable(parent)) {
			showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
    		return;
    	}
		
		// Joins the four fields with dashes; four groups of four characters give 4*4+3 = 19
		// characters, so a shorter total means some group is incomplete.
		String Key124 = editTextKey1.getText() + "-" + editTextKey2.getText() + "-" + editTextKey3.getText() + "-" + editTextKey4.getText();
		if (Key124.length() < 19) {
			showMessageText(parent.getString(R.string.dlg_key16ZeichenEingeben), true);
			return;
		}
		
		extendRevierService(Key124);
	}
	
	/**
	 * Sends ServiceKey with the atlas id. On code 0 the stored profile key is cleared and the
	 * dialog closes. On any other code the key is split back into the fields for correction.
	 */
	public void extendRevierService(final String ServiceKey) {
		oncancel = new DialogInterface.OnCancelListener() {   
      	 
    	    public void onCancel(DialogInterface dialog) {
    	    	if (extendServiceTask != null && extendServiceTask.getStatus() == AsyncTask.Status.RUNNING)
    	    		extendServiceTask.cancel(true);
    	    }
    	     
    	};
		
    	// A still-running extend task is cancelled before a new one is created and started.
    	if (extendServiceTask != null && extendServiceTask.getStatus() == AsyncTask.Status.RUNNING)
    		extendServiceTask.cancel(true);
    	
    	extendServiceTask = new ExtendServiceTask(parent, oncancel, false);
    	extendServiceTask.setDownloadReady(new OnFinishListener_ObjectParam() {
            public void finish(Object ReturnValue) {
				try {
					// A null or empty reply ends the handler without any message.
					if (ReturnValue != null && !TextUtils.isEmpty(String.valueOf(ReturnValue))) {
						ResultMsgExtendService mExtendServiceMessage = new ResultMsgExtendService(String.valueOf(ReturnValue));
						if (mExtendServiceMessage.Code == 0 ) {
							//Erfolgreich 
							AtlasExtendSuccessfully = true;
	            	    	
							// temporären ServiceKey jetzt löschen
							MyApplication.writeProfileString("tmpServiceKey" + AtlasId, "");
							
	            	    	// Nach erfolgreicher Auftragserteilung refreshen des aktuellen Atlas-Objektes.  			    
        	        		atlas = MyApplication.dbRevierInfo.getAtlasById(atlas.AtlasId);

	            	    	Toast.makeText(parent, parent.getString(R.string.dlg_erfolgreichAktiviert), Toast.LENGTH_LONG).show();
	            	    	// menuItem is cast to TextView, so a non-null menuItem must be one;
	            	    	// the reloaded atlas then writes its service status into it.
	            	    	if (menuItem != null)
	            	    		atlas.setMenuTextViewForRevierServiceStatus((TextView) menuItem);
	            	    	
							onClose();
						}
						else {
							// Fehlermeldung anzeigen
							editTextKey1.setText(ServiceKey.subSequence(0, 4));
							editTextKey2.setText(ServiceKey.subSequence(5, 9));
							editTextKey3.setText(ServiceKey.subSequence(10, 14));
							editTextKey4.setText(ServiceKey.subSequence(15, 19));
							// Showing the key fields means the next extend-button click retries
							// with typed input rather than purchasing.
							keyLayoutContainer.setVisibility(View.VISIBLE);
							
	    					showMessageText(mExtendServiceMessage.getMessage(), true);
						}
					}
				}
				catch (Exception ex) {
					// Parse errors and any other exception in the handler all end up as one
					// generic transfer-error message.
					showMessageText(parent.getString(R.string.splash_datenUebertragungsFehler), true);
				}
            }
        });
    	extendServiceTask.execute(new String[]{ServiceKey, String.valueOf(atlas.AtlasId)});
	}
	
	/**
	 * Service-Verlängerung über InApp-Purchase durchführen
	 */
	void startPurchaseFlow() {
		if (!NetworkHelper.isNetworkAvailable(parent)) {
			showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
    		return;
    	}
		
		oncancel = new DialogInterface.OnCancelListener() {   
			      	 
    	    public void onCancel(DialogInterface dialog) {
    	    	if (acquireServiceKeyTask != null && acquireServiceKeyTask.getStatus() == AsyncTask.Status.RUNNING)
    	    		acquireServiceKeyTask.cancel(true);
    	    }
    	     
    	};
		
    	if (acquireServiceKeyTask != null && acquireServiceKeyTask.getStatus() == AsyncTask.Status.RUNNING)
    		acquireServiceKeyTask.cancel(true);
    	
    	// The server is asked for a key for this atlas before any payment; the key is only held in
    	// tempServiceKey, and the purchase starts after a successful reply.
    	acquireServiceKeyTask = new AcquireServiceKeyTask(parent, oncancel, false);
    	acquireServiceKeyTask.setDownloadReady(new OnFinishListener_ObjectParam() {
            public void finish(Object ReturnValue) {
				try {
					if (ReturnValue != null && !TextUtils.isEmpty(String.valueOf(ReturnValue))) {
						ResultMessageAcquireServiceKey mAcquireServiceKeyMessage = new ResultMessageAcquireServiceKey(String.valueOf(ReturnValue));
						if (mAcquireServiceKeyMessage.Code == 0 ) {
            				tempServiceKey = mAcquireServiceKeyMessage.ServiceKey;
    						// The product id and number passed to PurchaseRevierService depend on
    						// the lowercased atlas name; a name containing neither word keeps the
    						// key but starts no purchase.
    						if (atlas.Name.toLowerCase().contains("seekarte"))
                				parent.PurchaseRevierService("sk_extendservice", 10002);
                			else if (atlas.Name.toLowerCase().contains("binnenkarte"))
                				parent.PurchaseRevierService("bk_extendservice", 10003);
						}
						else {
							// Fehlermeldung anzeigen
							tempServiceKey = "";
							// On a non-zero code the held key is dropped before the server message
							// is shown.
							showMessageText(mAcquireServiceKeyMessage.getMessage(), true);
						}
					}
				}
				catch (Exception ex) {
					showMessageText(parent.getString(R.string.splash_datenUebertragungsFehler), true);
				}
            }
        });
    	acquireServiceKeyTask.execute(new Integer[]{atlas.AtlasId});
	}

	/**
	 * Hands a key back to the server for this atlas. Success is silent; only a non-zero code or an
	 * exception shows a message.
	 */
	public void releaseRevierServiceKey(final String ServiceKey) {
		oncancel = new DialogInterface.OnCancelListener() {   
			      	 
    	    public void onCancel(DialogInterface dialog) {
    	    	if (releaseServiceKeyTask != null && releaseServiceKeyTask.getStatus() == AsyncTask.Status.RUNNING)
    	    		releaseServiceKeyTask.cancel(true);
    	    }
    	     
    	};
		
    	if (releaseServiceKeyTask != null && releaseServiceKeyTask.getStatus() == AsyncTask.Status.RUNNING)
    		releaseServiceKeyTask.cancel(true);
    	
    	releaseServiceKeyTask = new ReleaseServiceKeyTask(parent, oncancel, false);
    	releaseServiceKeyTask.setDownloadReady(new OnFinishListener_ObjectParam() {
            public void finish(Object ReturnValue) {
				try {
					if (ReturnValue != null && !TextUtils.isEmpty(String.valueOf(ReturnValue))) {
						// The reply is parsed with the extend-service result format, and only its
						// code and message are used.
						ResultMsgExtendService mExtendServiceMessage = new ResultMsgExtendService(String.valueOf(ReturnValue));
						if (mExtendServiceMessage.Code != 0 ) {
							// Fehlermeldung anzeigen
	    					showMessageText(mExtendServiceMessage.getMessage(), true);
						}
					}
				}
				catch (Exception ex) {
					showMessageText(parent.getString(R.string.splash_datenUebertragungsFehler), true);
				}
            }
        });
    	releaseServiceKeyTask.execute(new String[]{ServiceKey, String.valueOf(atlas.AtlasId)});
	}
	
	/** 
	 * Dialog-Result setzen 
	 * 
	 * @param dialogResult
	 * 			OnFinishListener für Dialog-Result 
	 */
	public void setDialogResult(OnFinishListener_StringParam dialogResult) {
        this.dialogResult = dialogResult;
    }

	@Override
	public void onClick(View v) {
		if (v == extendButton) {
			// A tag on the extend button turns it into a close button. Without a tag, the
			// visibility of the key fields chooses between key entry and purchase.
			if (v.getTag() != null) {
				// Schließen button wurde geklickt
				onClose();
			}
			else {
				if (keyLayoutContainer.getVisibility() == View.VISIBLE) {
					// Service mit eingegebenem Key verlängern
					onExtendService();
				}
				else {
					startPurchaseFlow();
				}
				
			}
		}
		
		if (v == closeButton) {
			onClose();
		}
	}
	
	/**
	 * One watcher serves all four key fields; it cannot tell which field changed, so it uses focus
	 * to find the current one.
	 */
	private TextWatcher onTextChanged = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Nach 4 Zeichen automatisch ins nächste Key-Feld springen
			if (s.length() == 4) {
				// Checks run from the third field back to the first. After key1 passes focus to
				// key2, the key2 check has already run, so a single input never skips two fields.
				if (editTextKey3.hasFocus())
					editTextKey4.requestFocus(0, null);
				if (editTextKey2.hasFocus())
					editTextKey3.requestFocus(0, null);
				if (editTextKey1.hasFocus())
					editTextKey2.requestFocus(0, null);
			}
		}
		
	};
}
