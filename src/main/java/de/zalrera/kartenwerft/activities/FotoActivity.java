package de.zalrera.kartenwerft.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.utils.ImageHelper;

/**
 * Vollbildanzeige eines Fotos.
 * Extras (alle String):
 * "imagepath"     - absoluter Dateipfad (NavPro-Fotos, Charterer-Bilder),
 * "imagefilename" - Dateiname eines Bildes aus der Bilddatenbank (MyApplication.dbRevierInfoImage),
 * "name"          - Titel in der ActionBar.
 * Zurück über die Home/Up-Schaltfläche der ActionBar oder die Zurück-Taste.
 */
public class FotoActivity extends Activity {
	private static final String TAG = "FotoActivity";

	public static final String EXTRA_IMAGEPATH = "imagepath";
	public static final String EXTRA_IMAGEFILENAME = "imagefilename";
	public static final String EXTRA_NAME = "name";

	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ansicht im Code: schwarzer Hintergrund, Bild zentriert eingepasst
		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.BLACK);
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// MATCH_PARENT lets FIT_CENTER scale the picture to the whole screen; uncovered areas stay
		// black.
		frame.addView(imageView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(frame);

		String name = getIntent().getStringExtra(EXTRA_NAME);
		// Without a "name" extra the activity keeps its default title.
		if (name != null) setTitle(name);

		ActionBar actionBar = getActionBar();
		// Themes without an action bar return null; then only the Back key closes the activity.
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		Bitmap bitmap = loadBitmap(getIntent().getStringExtra(EXTRA_IMAGEPATH),
				getIntent().getStringExtra(EXTRA_IMAGEFILENAME));
		// When nothing loads, the view stays black and the activity stays open.
		if (bitmap != null) imageView.setImageBitmap(bitmap);
	}

	/** Datei hat Vorrang vor dem Datenbankbild; null wenn nichts geladen werden kann. */
	Bitmap loadBitmap(String imagePath, String imageFileName) {
		try {
			// If both extras are given, the file path wins.
			if (!TextUtils.isEmpty(imagePath)) {
				// Auf Bildschirmgröße herunterskaliert dekodieren (wie FotoDlg), EXIF-Drehung inklusive
				Point screen = ImageHelper.getScreenDimensions(this);
				// Decoding at screen size keeps a large camera photo from being held in memory at
				// full resolution.
				return ImageHelper.decodeSampledBitmapFromPath(imagePath, screen.x, screen.y);
			}
			if (!TextUtils.isEmpty(imageFileName) && MyApplication.dbRevierInfoImage != null) {
				return MyApplication.dbRevierInfoImage.getImageTblBitmap(imageFileName);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Bild konnte nicht geladen werden: " + t);
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish() makes Up behave like Back: it returns to whatever started this activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
