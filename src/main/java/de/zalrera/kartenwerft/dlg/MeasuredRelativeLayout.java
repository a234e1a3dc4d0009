package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Das MeasuredRelativeLayout queried bei der Anzeige
 * die Größe der Anzeigefläche und speichert die Größe 
 * in den Eigenschaften viewWidth und viewHeight 
 * 
 */
public class MeasuredRelativeLayout extends RelativeLayout
{

	/**
	 * Both sizes stay 0 until the first layout pass calls onSizeChanged, so reading them earlier
	 * yields 0.
	 */
	public int viewWidth;
	public int viewHeight;


	public MeasuredRelativeLayout(Context context) 
	{
		super(context);
		viewWidth = 0;
		viewHeight = 0;
	} // MeasuredView


	public MeasuredRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewWidth = 0;
		viewHeight = 0;
	}


	public MeasuredRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewWidth = 0;
		viewHeight = 0;
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// The sizes are in pixels and are updated on every size change, including rotation.
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

	} // onSizeChanged
	
	
} // class MeasuredRelativeLayout
