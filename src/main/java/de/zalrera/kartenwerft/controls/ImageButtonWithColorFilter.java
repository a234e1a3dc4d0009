package de.zalrera.kartenwerft.controls;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton, dessen Symbol beim Druecken abgedunkelt und im deaktivierten Zustand grau
 * dargestellt wird. The filter covers the image and the background, because some callers set
 * the icon as background (MarkerDetail: setBackgroundResource).
 */
public class ImageButtonWithColorFilter extends ImageButton {

	// gedrueckt: abdunkeln
	private static final ColorFilter PRESSED_FILTER = new PorterDuffColorFilter(0xFF888888,
			PorterDuff.Mode.MULTIPLY);

	// deaktiviert: Graustufen, halb durchsichtig
	private static final ColorFilter DISABLED_FILTER = new ColorMatrixColorFilter(new float[] {
			0.33f, 0.33f, 0.33f, 0, 0,
			0.33f, 0.33f, 0.33f, 0, 0,
			0.33f, 0.33f, 0.33f, 0, 0,
			0, 0, 0, 0.5f, 0 });

	public ImageButtonWithColorFilter(Context context) {
		super(context);
	}

	public ImageButtonWithColorFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonWithColorFilter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		ColorFilter filter = null;
		// Disabled takes precedence over pressed. A null filter clears any earlier shade once the
		// button is back to normal.
		if (!isEnabled())
			filter = DISABLED_FILTER;
		else if (isPressed())
			filter = PRESSED_FILTER;

		// Both image and background get the same filter, because the icon may sit in either one.
		applyFilter(getDrawable(), filter);
		applyFilter(getBackground(), filter);
		// Redraw so the changed filter shows without waiting for another invalidation.
		invalidate();
	}

	private static void applyFilter(Drawable d, ColorFilter filter) {
		// mutate(), damit andere Buttons mit derselben Ressource nicht mitgefaerbt werden
		if (d != null)
			d.mutate().setColorFilter(filter);
	}
}
