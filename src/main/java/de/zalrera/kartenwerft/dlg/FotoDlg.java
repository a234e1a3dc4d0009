/*
 * Shows one photo from a file path with a title and a close button. The bitmap is decoded against
 * half the screen width and height, so large files load reduced instead of at full size.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.utils.ImageHelper;

public class FotoDlg extends Dialog  implements View.OnClickListener{
	Activity parent;
	ImageButton closeButton;
	
	public FotoDlg(Context context, String Name, String filePath) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		setContentView(R.layout.dlg_foto);
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		
		// The context must be an Activity, otherwise this cast throws.
		parent 		= (Activity)context;
		closeButton	= (ImageButton)findViewById(R.id.close);
		closeButton.setOnClickListener(this);
		
		// Bild-Anzeige auf 50% der Breite/Höhe beschränken
		Point ScreenDim = ImageHelper.getScreenDimensions(context);
		// Example: on a 1080x1920 screen the decoder gets 540 and 960 as target sizes.
		Bitmap myMarkerFotoBitmap = ImageHelper.decodeSampledBitmapFromPath(filePath, ScreenDim.x / 2, ScreenDim.y / 2);
		
		ImageView image = (ImageView)findViewById(R.id.image);
		image.setImageBitmap(myMarkerFotoBitmap);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(Name);
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			dismiss();
		}
	}
}
