/*
 * Collects an email address and registers the user on a server through RegUserTask. Each edit of
 * the email field drives enableRegisterButton through the TextWatcher, so the register button is
 * on only while isValidEmail accepts the text. A click then checks the network in onRegister and
 * hands the address to registerUser. The task's result code becomes a message: some codes close
 * the dialog with a toast, the rest stay visible in messageTextView. The progress bar and the
 * email field's enabled state are toggled together throughout, and onStop reports an empty string
 * to the listener set through setDialogResult.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.UserTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.server_api.RegUserTask;
import de.zalrera.kartenwerft.utils.NetworkHelper;

public class RegisterUserDlg extends Dialog implements View.OnClickListener
{

	EditText editTextEmail;
	Button registerButton;
	ImageButton closeButton;
	ProgressBar progressRegister;
	TextView messageTextView = null;
	TextView tvWebShop;
	
	Activity parent;
	OnFinishListener_StringParam dialogResult;
	
	/**
	 * Only one registration runs at a time: registerUser cancels a still-running task before
	 * replacing this reference.
	 */
	RegUserTask regUserTask;
	OnCancelListener oncancel;

	UserTbl user;
	
	/** Custom Dialog zur Anforderung der Registrierung des Benutzers*/
    public RegisterUserDlg(Context context) 
    {
		super(context);
	
		// Titel entfernen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dlg_register_user);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Bildschirm eingeschaltet lassen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getWindow().setBackgroundDrawableResource(R.drawable.shape_dialogbg);
		
		// Dialog soll nicht durch den Touchabbrechbar sein
		setCanceledOnTouchOutside(false);

		progressRegister = (ProgressBar)findViewById(R.id.progressbar_register);
		
		parent = (Activity)context;
		messageTextView = (TextView)findViewById(R.id.tvmessage);
		messageTextView.setMaxLines(10);
		
		registerButton = (Button)findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		// The button starts disabled; only the TextWatcher on the email field enables it, once the
		// text passes isValidEmail.
		enableRegisterButton(false);
		
		closeButton = (ImageButton)findViewById(R.id.close);
		closeButton.setOnClickListener(this);

		editTextEmail = (EditText) findViewById(R.id.email);
        editTextEmail.addTextChangedListener(onTextChanged);
        editTextEmail.setEnabled(true);
        editTextEmail.requestFocus();
        
        progressRegister.setVisibility(View.GONE);
		
	} // Constructor

	
	void hideMessageText()
	{
		showMessageText("", false, false, false, 0);
		
	} // hideMessageText

	
	void showMessageText(String msg, boolean isError)
	{
		showMessageText(msg, isError, false, false, 0);
	} // showMessageText
	
	
	/**
	 * An empty message acts as a reset: the text and progress bar are hidden and the field is
	 * editable again. Otherwise the text is red for errors or the app text color. showProgress
	 * gives an indeterminate bar and showProgressValue a bar at progressVal; while either is shown
	 * the email field is locked.
	 */
	void showMessageText(String msg, boolean isError, boolean showProgress, boolean showProgressValue, int progressVal)
	{
		if (msg.length() == 0)
		{
			messageTextView.setVisibility(View.GONE);
			
			progressRegister.setVisibility(View.GONE);
			editTextEmail.setEnabled(true);
		} // if
		else
		{
			messageTextView.setVisibility(View.VISIBLE);
            if (isError)
                messageTextView.setTextColor(Color.RED);
            else
            	messageTextView.setTextColor(parent.getResources().getColor(R.color.kw_textcolor));
			messageTextView.setText(msg);
			
			if (showProgressValue || showProgress)
			{
				progressRegister.setVisibility(View.VISIBLE);
				editTextEmail.setEnabled(false);
				if (showProgressValue)
				{
					progressRegister.setIndeterminate(false);
					progressRegister.setProgress(progressVal);
				} // if
				else
					progressRegister.setIndeterminate(true);
			} // if
			else
			{
				progressRegister.setVisibility(View.GONE);
				editTextEmail.setEnabled(true);
			} // else
		} // else
	} // showMessageText
	
	
	@Override
	protected void onStop()
	{
		// This runs on every stop, whether registration succeeded, failed or the dialog was just
		// closed, so the listener always gets an empty string and cannot tell the outcome from
		// this call.
		if (dialogResult != null)
			dialogResult.finish("");
		
		// Orientierung wieder dem Sensor überlassen
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);        

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        super.onStop();
	} // onStop
	
	
	// ---------------------------------------------------------------
	void onClose()
	{
		// Diese Methode spricht Zusatzcode an, der vor dem Beenden dieses Dialogs ausgeführt werden soll
		
		// Tastatur ausblenden
		try
		{
			InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus may return null when no view has focus; the resulting exception is
			// swallowed, so dismiss below still runs.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);			
		} // try
		catch (Exception ex)
		{
			
		} // catch
		
		dismiss();
		
	} // onClose
	
	
	void enableRegisterButton(boolean enable)
	{
		registerButton.setEnabled(enable);
		if (enable)
			registerButton.setTextColor(parent.getResources().getColor(R.color.kw_textcolor));
		else
			registerButton.setTextColor(parent.getResources().getColor(R.color.text_disabled));
	} // enableRegisterButton(
	
	
    boolean isValidEmail(CharSequence target)
    {
    	if (target == null)
    		return false;
    	
    	// Rejects text whose last dot lies within the final two characters. A 5-character input
    	// ending in ".d" has its dot at index 3, and 3 > 2 rejects it. Six characters ending in a
    	// dot and two letters give 3 > 3, which is false, so the platform email pattern decides.
    	String checke = target.toString();
    	
    	// Im String nach dem Letzen . suchen und prüfen, ob er vor den letzten beiden Zeichen des Strings ist.
    	// Wenn ja, gut, wenn nicht, dann nicht gut
    	if (checke.lastIndexOf(".") > checke.length() - 3)
    		return false;
    	
    	return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    } // isValidEmail
    
    
	/**
	 * Startet die Registrierung mit der eingegebenen E-Mail-Adresse
	 */
	void onRegister()
	{
		progressRegister.setVisibility(View.VISIBLE);		
		editTextEmail.setEnabled(false);
		
		// Internetverbindung prüfen
		if (!NetworkHelper.isNetworkAvailable(parent))
		{
			// showMessageText with only the error flag hides the progress bar and re-enables the
			// email field, undoing the two steps above so the user can retry.
			showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
			return;
		} // if
		else
		{
			registerUser(editTextEmail.getText().toString());
		} // if, else

	} // onRegister
	
	
	/**
	 * Registriert den Benutzer über den RegUserTask
	 * 
	 * @param email	- E-Mail-Adresse, mit der der Benutzer registriert werden soll
	 */
	void registerUser(String email)
	{
        // Cancelling through this listener stops the task only while it is RUNNING; a pending or
        // finished task is left alone.
        oncancel = new OnCancelListener() 
        {
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (regUserTask != null)
				{
					if (regUserTask.getStatus() == AsyncTask.Status.RUNNING)
						regUserTask.cancel(true);
				} // if
			} // onCancel
		};

		if (regUserTask != null)
		{
			if (regUserTask.getStatus() == AsyncTask.Status.RUNNING)
				regUserTask.cancel(true);
		} // if
		regUserTask = new RegUserTask(parent, oncancel, false);

		regUserTask.setDownloadReady(new OnFinishListener_ObjectParam()
		{
			@Override
			public void finish(Object value)
			{
				try
				{
					String s = "";
					int num = 0;
					boolean closeDlg = false;
					
					// Ergebnis stammt aus dem Endergebnis des Asyntasks
					if (value != null)
					{
						// The result is parsed from its string form, so a non-numeric value throws
						// and lands in the catch below as the data-transfer error message. A null
						// result leaves s empty, and nothing is shown.
						num = Integer.valueOf(String.valueOf(value));
						
						switch (num)
						{
						// Codes 10 and 13 are final: their text goes out as a toast and the dialog
						// closes. Codes 11, 14, 17, 24 and 200 show their text in red inside the
						// dialog, and any other code shows a generic message with the number
						// appended.
						case 10:
							s = parent.getString(R.string.regUserCode10);
							closeDlg = true;
							break;
							
						case 11:
							s = parent.getString(R.string.regUserCode11);
							break;

						case 13:
							s = parent.getString(R.string.regUserCode13);
							closeDlg = true;
							break;
							
						case 14:
							s = parent.getString(R.string.regUserCode14);
							break;

						case 17:
							s = parent.getString(R.string.regUserCode17);
							break;

						case 24:
							s = parent.getString(R.string.regUserCode24);
							break;
							
						case 200:
							s = parent.getString(R.string.regUserCode200);
							break;
							
						default:
							s = "Es ist ein unbekannter Fehler aufgetreten Nr: " + num;
							break;
							
						} // switch
					} // if
					
					if (closeDlg)
					{
						Toast.makeText(parent, s, Toast.LENGTH_LONG).show();

						onClose();
					} // if
					else
					{
						if (s.length() > 0)
							showMessageText(s, true);
					} // else
					
					// This runs after both branches, so the progress bar and field are reset even
					// when the dialog was just closed or no message was shown.
					progressRegister.setVisibility(View.GONE);		
					editTextEmail.setEnabled(true);
				} // try
				catch (Exception ex)
				{
					showMessageText(parent.getString(R.string.splash_datenUebertragungsFehler), true);
				} // catch
			} // finish
		});
		regUserTask.execute(email);
		
	} // registerUser

	
	public void setDialogResult(OnFinishListener_StringParam listener)
	{
		dialogResult = listener;
	} // setDialogResult
	
	
    //-----------------------------------------------------------------
    /**
     * onTextChanged()-Listener
     * 
     * Aktiviert den Registrieren-Button nur bei einer gültigen E-Mail-Adresse
     */
    private TextWatcher onTextChanged = new TextWatcher()
    {

        public void afterTextChanged(Editable s)
        {
        	// This runs after every edit, so deleting characters can disable the button again.
        	enableRegisterButton(isValidEmail(s.toString()));
        	
        } // afterTextChanged

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        } // beforeTextChanged

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        } // onTextChanged
        

    };  // onTextChanged

	@Override
	public void onClick(View v)
	{
		if (v == registerButton)
		{
			
			// A non-null tag switches the button from registering to closing the dialog.
			if (v.getTag() != null)
				onClose();
			else
				onRegister();
			
		} // if

		if (v == closeButton)
			onClose();

	} // onClick
    
} // class RegisterUserDlg
