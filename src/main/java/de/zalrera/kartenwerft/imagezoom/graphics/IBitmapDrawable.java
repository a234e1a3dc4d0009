package de.zalrera.kartenwerft.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * Exposes the bitmap behind a drawable so callers can read it without knowing the concrete
 * drawable class.
 */
public interface IBitmapDrawable {
	/**
	 * Gets the bitmap
	 * 
	 * @return Bitmap
	 */
	public Bitmap getBitmap();
}
