/*
 * Shows a title-less dialog for the navigation settings, with header text and icon taken from
 * string and drawable resources and a close button that dismisses it. The constructor builds the
 * window, caps its width on wide screens and wires the button. It then fills the header through
 * initControls, which needs the three views to have been looked up first.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.utils.Utility;

public class PreferenceNavigationDlg extends Dialog implements View.OnClickListener
{

	public Activity parent;
	public ImageButton closeButton;

	TextView textViewTitle;
	TextView textViewTitleDescription;
	ImageView iconImageView;
	
    /** Custom Dialog für die Navigationseinstellungen*/
	public PreferenceNavigationDlg(Context context) 
	{
		super(context);
	
		// Titel entfernen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// The context is cast to Activity because the window manager and string lookups below go
		// through it; any other Context type makes this cast throw.
		parent = (Activity)context;
		setContentView(R.layout.dlg_preferences_navigation);
		
		getWindow().setBackgroundDrawableResource(R.drawable.shape_dialogbg);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		DisplayMetrics dm = new DisplayMetrics();
		parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = (int)Utility.convertPixelsToDp(dm.widthPixels, parent);

		// The screen width is converted to dp before the comparison. Above 500 the window is set
		// to 400 dp, converted back to pixels; otherwise the layout keeps its own width.
		if (w > 500)
		{
			// Breite des Dialoges auf 400dp begrenzen
			WindowManager.LayoutParams p = getWindow().getAttributes();
			p.width  = (int)Utility.convertDpToPixel(400, parent);
			getWindow().setAttributes(p);
		} // if
		
		closeButton = (ImageButton)findViewById(R.id.close);

		textViewTitle = (TextView)findViewById(R.id.title);
		textViewTitleDescription = (TextView)findViewById(R.id.titledescription);
		iconImageView = (ImageView)findViewById(R.id.icon);
		
		closeButton.setOnClickListener(this);
		
		initControls();
		
	} // Constructor

	
	/**
	 * Einstellen von Titel, Beschreibung und Symbol des Dialogs
	 */
	void initControls()
	{
		textViewTitle.setText(parent.getString(R.string.menu_settings));
		textViewTitleDescription.setText(parent.getString(R.string.pref_header_navigation));
		
		iconImageView.setImageResource(R.drawable.menu_settings);
		
	} // initControls
	
	
	@Override
	public void onClick(View v)
	{
		
		if (v == closeButton)
			dismiss();
		
	} // onClick

} // class
