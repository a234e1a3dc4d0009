package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;

public class NavProKaufenDlg extends Dialog implements View.OnClickListener
{

	Activity parent;
	ImageButton closeButton;
	Button kaufenButton;
	OnFinishListener_StringParam dialogResult;
	DialogInterface.OnCancelListener oncancel;
	
	/** Custom Dialog zum Kauf von NavPro*/
    public NavProKaufenDlg(Context context) 
    {
		// requestWindowFeature must run before setContentView, or Android throws an exception.
		super(context);
	
		// Titel entfernen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Bildschirm eingeschaltet lassen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.dlg_navpro_kaufen);
	
		// Changing the attributes object in place only takes effect because the window is not
		// attached yet.
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getWindow().setBackgroundDrawableResource(R.drawable.shape_dialogbg);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Dialog soll nicht durch den Touchabbrechbar sein
		setCanceledOnTouchOutside(false);
		
		// The context must be an Activity that also implements IMainActivity, or the cast here or
		// in onKaufen fails.
		parent = (Activity)context;
		
		kaufenButton = (Button)findViewById(R.id.navprokaufen);
		kaufenButton.setOnClickListener(this);
		
		closeButton = (ImageButton)findViewById(R.id.close);
		closeButton.setOnClickListener(this);
		
		// tvKaufen is looked up but never used afterwards.
		TextView tvKaufen = (TextView)findViewById(R.id.kauftext);
		
	} // Constructor

	
	@Override
	protected void onStop()
	{
		// The listener gets an empty string on every stop, whether the purchase was started or the
		// dialog was just closed.
		if (dialogResult != null)
			dialogResult.finish("");
		
		// Orientierung wieder dem Sensor überlassen
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);        

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();
	} // onStop
	
	
	/**
	 * NavPro kaufen
	 * 
	 */
	void onKaufen()
	{
		// Kauf über die MainActivity starten
		((IMainActivity)parent).NavProKaufen();
		
	} // onKaufen
	
	
	/**
	 * Zum Übergeben des Callbacks an die aufrufende Activity
	 * 
	 * @param listener		- Listener, der die Callbackmethode für das Ereignis enthält
	 */
	public void setDialogResult(OnFinishListener_StringParam listener)
	{
		dialogResult = listener;
	} // setDialogResult
	
	
	@Override
	public void onClick(View v)
	{
		if (v == kaufenButton)
		{
			// The purchase is started before dismiss, so onStop and its callback run after the
			// request to the main activity.
			onKaufen();
			dismiss();
		} // if
		
		if (v == closeButton)
			dismiss();
		
	} // onClick

} // class NavProKaufenDlg
