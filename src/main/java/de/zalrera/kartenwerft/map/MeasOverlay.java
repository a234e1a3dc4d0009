/*
 * Draws and edits a two-point distance and bearing measurement on the map: a dashed circle around
 * the centre point, a bearing line through the bearing point, and text labels. updateMeas keeps
 * the item list in step with a MeasTbl, ordered as centre item then bearing item, and drawSafe
 * renders only when exactly those two exist. Touch events drag either marker while a floating
 * ImageView stands in for it, write each new position into the MeasTbl and report it to the
 * MeasModel singleton. The overlay registers as the model's map listener so selectedMeasChanged
 * reloads from it, and a one-second timer clears the measurement after a stretch without drags
 * until onDetach stops it.
 */
package de.zalrera.kartenwerft.map;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.navpro.MeasTbl;
import de.zalrera.kartenwerft.interfaces.MeasModel;
import de.zalrera.kartenwerft.interfaces.OnMapMeasStateListener;
import de.zalrera.kartenwerft.utils.GeometricHelper;
import de.zalrera.kartenwerft.utils.ImageHelper;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafeDashPathEffect;
import org.osmdroid.views.safecanvas.SafePaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MeasOverlay extends ItemizedIconOverlay<MeasOverlayItem> implements OnMapMeasStateListener {


	MapViewEx _mapView;
	float LINE_WIDTH;
	/**
	 * Null means no measurement; updateMeas(null, ...) empties the item list at the same time.
	 */
	MeasTbl _meas = null;
	MeasOverlayItem item;
	
	/**
	 * Offset from the grabbed marker's anchor to the finger, kept for the whole drag so the marker
	 * does not jump to sit under the touch point.
	 */
	int xDragTouchOffset=0;
	int yDragTouchOffset=0;
    private List<MeasOverlayItem> items = new ArrayList<MeasOverlayItem>();
    final SafeDashPathEffect _dashPathEffect;
    
	public MeasOverlay(MapViewEx mapView, List<MeasOverlayItem> pList, 
			Drawable pDefaultMarker,
			OnItemGestureListener<MeasOverlayItem> pOnItemGestureListener, ResourceProxy pResourceProxy)
	{
		super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
		
    	_mapView = mapView;
    	MeasModel.getInstance().setMapListener(this);
    	// The same list object is handed to the superclass constructor, so clearing or adding here
    	// and then calling populate changes the drawn items.
    	items = pList;
	    LINE_WIDTH = _mapView.getResources().getDimension(R.dimen.RouteLineWidth);
	    // Dash pattern of 20 on and 10 off, applied only while the circle is drawn.
	    _dashPathEffect = new SafeDashPathEffect(new float[] { 20, 10 }, 0, LINE_WIDTH);
	    
		initPaintVariables();

		populate();
		
		dragImage=(ImageView) _mapView.parentActivity.findViewById(R.id.meas_drag);
		// Half the marker size, used to centre the floating drag image on the touch point.
		dragImageOffset=(int) _mapView.getResources().getDimension(R.dimen.ItemOverlayMeasMarkerSize)/2;
		mapViewTitleHeight=(int) _mapView.getResources().getDimension(R.dimen.MapViewTitleBarHeight);
		titleMargin = _mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleMargin);

		myTask = new MyTimerTask(this);
		myTimer = new Timer();
		// The first tick runs immediately, then one every 1000 ms on the timer's own thread.
		myTimer.schedule(myTask, 0, 1000);
	}
	final ImageView dragImage;
	final int dragImageOffset;
	final int titleMargin;
	
	/**
	 * With emptyItemsAndPopulate false and items already present, each existing item is updated in
	 * place, so a drag keeps the same objects and dragg_index stays valid. Otherwise the list is
	 * rebuilt as the centre item (isCenter 1) followed by the bearing item (0), the index order
	 * drawSafe and onTouchEvent rely on.
	 */
	public void updateMeas(MeasTbl meas, boolean emptyItemsAndPopulate)
	{
		_meas = meas;
		if (_meas == null) {
			items.clear();
		} else {
			if (emptyItemsAndPopulate)
				items.clear();
			if (items.size() == 0) {
				MeasOverlayItem i = new MeasOverlayItem(_meas.getCenterPoint(), _meas.Type, 1);
				items.add(i);
				i = new MeasOverlayItem(_meas.getBearingPoint(), _meas.Type, 0);
				items.add(i);
			} else {
				for (MeasOverlayItem i : items)
					i.update(_meas);
			}
		}

		populate(); 	
	}
	
    /**
     * Marker labels and line text share one font size dimension; alpha 150 on the rect paint makes
     * the label backgrounds translucent.
     */
    void initPaintVariables() {
		int height = _mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleFontSize);
		_paintMarkerText.setTextSize(height);
		_paintMarkerText.setTextAlign(Paint.Align.CENTER);
    	_paintMarkerText.setAntiAlias(true);
    	_paintMarkerText.setColor(_mapView.getResources().getColor(R.color.kw_textcolor));

		_paintRect.setColor(_mapView.getResources().getColor(R.color.dialogbackcolor));
    	_paintRect.setAlpha(150);

    	_measPaint.setColor(Color.RED);
    	_measPaint.setStyle(Paint.Style.STROKE);
    	_measPaint.setAntiAlias(true);
    	_measPaint.setStrokeWidth(LINE_WIDTH);
    
		_measTextPaint.setTextSize(height);
		_measTextPaint.setTextAlign(Paint.Align.CENTER);
    	_measTextPaint.setAntiAlias(true);
    	_measTextPaint.setColor(Color.BLACK);
    	
    	_strokePaint.setColor(Color.WHITE);
    	_strokePaint.setStyle(Paint.Style.STROKE);
    	_strokePaint.setAntiAlias(true);
    	_strokePaint.setStrokeWidth(1);

    }
    final SafePaint _measPaint = new SafePaint();
    final SafePaint _paintMarkerText = new SafePaint();
    final SafePaint _measTextPaint = new SafePaint();
    final SafePaint _paintRect = new SafePaint();
    final SafePaint _strokePaint = new SafePaint();
    final Rect _rect = new Rect();
    final Rect _measureRect = new Rect();
	
    private final Point _curScreenCoords = new Point();
    /**
     * Index of the marker being dragged, 0 for centre or 1 for bearing point, or -1 when no drag
     * is in progress.
     */
    int dragg_index=-1;
    
	@Override
	public void drawSafe(final ISafeCanvas canvas,final MapView mapView,final boolean shadow) {
		if (shadow)
			return;
		// Both items are needed because the drawing below reads indexes 0 and 1 directly.
		if (items.size() != 2)
			return;
        drawCircleAndBearingLine(canvas, mapView);
        final MapView.Projection pj = mapView.getProjection();
        
        //items (the one being dragged is shown by dragImage instead)
        if (dragg_index != 0) {
	        item = getItem(0);
        	pj.toMapPixels(item.getPoint(), _curScreenCoords);
	        onDrawItem(canvas, item, _curScreenCoords, mapView.getMapOrientation());
        }
        if (dragg_index != 1) {
        	item = getItem(1);
        	pj.toMapPixels(item.getPoint(), _curScreenCoords);
        	onDrawItem(canvas, item, _curScreenCoords, mapView.getMapOrientation());
        }
        // Once a drag has ended the marker is drawn in place again, so the floating image is
        // hidden.
        if (dragg_index < 0)
        	dragImage.setVisibility(View.INVISIBLE);
        
        //text
        drawCourseAndSpeedTitle(canvas, pj);
        drawTextMeas(canvas, pj);

	}

    final Point markerBottomCenterCoords = new Point();
    
    /**
     * Labels the centre point A, only for type 0 measurements, and the bearing point B, each in a
     * box just below its point. _meas is read without a null check, so this relies on drawSafe
     * returning early unless both items exist.
     */
    void drawTextMeas(final ISafeCanvas canvas, final MapView.Projection pj) {
    	if (MyApplication.getProfileBoolean("revierhinweis_showname", true) == false)
    		return;

		//Meas A
        if (_meas.Type == 0)
        {
        	pj.toPixels(_meas.getCenterPoint(), markerBottomCenterCoords);

    		_paintMarkerText.getTextBounds("A", 0, 1, _rect);
    		// Measuring "Wg" gives the full ascent and descent, so every box gets the same height
    		// whatever letters it holds.
    		_paintMarkerText.getTextBounds("Wg", 0, 2, _measureRect);
    		_rect.bottom = _measureRect.bottom;
    		_rect.top = _measureRect.top;
    		
			_rect.inset(-titleMargin, -titleMargin);
			// Centred horizontally on the point and starting two thirds of a box height below it.
			_rect.offsetTo(markerBottomCenterCoords.x - (_rect.width() / 2), markerBottomCenterCoords.y + _rect.height()*2/3);
				
			canvas.drawRect(_rect, _paintRect);
			canvas.drawRect(_rect, _strokePaint);
			canvas.drawText("A", _rect.left + (_rect.width()/2), _rect.bottom - 2*titleMargin, _paintMarkerText);	
	    }
        //Meas B
	    pj.toPixels(_meas.getBearingPoint(), markerBottomCenterCoords);

		_paintMarkerText.getTextBounds("B", 0, 1, _rect);
		_paintMarkerText.getTextBounds("Wg", 0, 2, _measureRect);
		_rect.bottom = _measureRect.bottom;
		_rect.top = _measureRect.top;

		_rect.inset(-titleMargin, -titleMargin);
		_rect.offsetTo(markerBottomCenterCoords.x - (_rect.width() / 2), markerBottomCenterCoords.y + _rect.height()*2/3);
			
		canvas.drawRect(_rect, _paintRect);
		canvas.drawRect(_rect, _strokePaint);
		canvas.drawText("B", _rect.left + (_rect.width()/2), _rect.bottom - 2*titleMargin, _paintMarkerText);	
    }
    
    /**
     * Places the bearing and the formatted distance beside the bearing point, in the quadrant the
     * bearing points toward. For example, 45 degrees puts the box to the right of and above the
     * point, and 200 degrees puts it to the left and below.
     */
    void drawCourseAndSpeedTitle(final ISafeCanvas canvas, final MapView.Projection pj) {
    	if (_meas == null)
    		return;
    	
        pj.toPixels(_meas.getBearingPoint(), markerBottomCenterCoords);
        
        final String txt =  
               stringhelper.number2Text(_meas.Bearing, 1) + " " + (char) 0x00B0 +
               " / " + stringhelper.getFormattedDistanceString(_meas.Distance, 2);
        
	    _paintMarkerText.getTextBounds(txt, 0, txt.length(), _rect);
	    	    	
		_paintMarkerText.getTextBounds("Wg", 0, 2, _measureRect);
		_rect.bottom = _measureRect.bottom;
		_rect.top = _measureRect.top;
	    
	    _rect.inset(-2*titleMargin, -2*titleMargin);
	    if (_meas.Bearing < 90.0)
	    	_rect.offsetTo(markerBottomCenterCoords.x + _rect.height()/2, markerBottomCenterCoords.y - _rect.height()*3/2);
	    else if (_meas.Bearing < 180.0)
	    	_rect.offsetTo(markerBottomCenterCoords.x + _rect.height()/2, markerBottomCenterCoords.y + _rect.height()*2/3);
	    else if (_meas.Bearing < 270.0)
	    	_rect.offsetTo(markerBottomCenterCoords.x - _rect.width() - _rect.height()/2, markerBottomCenterCoords.y + _rect.height()*2/3);
	    else
	    	_rect.offsetTo(markerBottomCenterCoords.x - _rect.width() - _rect.height()/2, markerBottomCenterCoords.y - _rect.height()*3/2);
	    
	    canvas.drawRect(_rect, _paintRect);
	    canvas.drawRect(_rect, _strokePaint);
	    canvas.drawText(txt, _rect.left + (_rect.width()/2), _rect.bottom - _rect.height()/4, _paintMarkerText);
    }
	Point p = new Point(0,0);
	Point t = new Point(0,0);

	/**
	 * The radius is the pixel distance from centre to bearing point, so the bearing point always
	 * lies on the circle; a zero radius skips the circle.
	 */
	void drawCircleAndBearingLine(final ISafeCanvas canvas, final MapView mapView) {
		if (items.size() == 0)
			return;

		MapView.Projection pj = mapView.getProjection();
		p = pj.toMapPixels(_meas.getCenterPoint(), p);
		t = pj.toMapPixels(_meas.getBearingPoint(), t);

	    final float xDiff = p.x - t.x;
	    final float yDiff = p.y - t.y;
	    final float radius = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	    
	    if (radius > 0.0f) {
	    	// The dash effect is removed again right after the circle, so the bearing line below
	    	// is drawn solid with the same paint.
	    	_measPaint.setPathEffect(_dashPathEffect);
			canvas.drawCircle(p.x, p.y, radius, _measPaint);
		    _measPaint.setPathEffect(null);
	    }

	    //Bearing line
	    final double angle;
	    // Above 20 pixels the screen angle between the two points is used; otherwise the stored
	    // bearing is converted. Bearing 0 gives pi/2 and bearing 90 gives pi, which after the
	    // subtraction below point the line up and to the right on screen.
	    if (radius > 20.0f) {
		    angle = Math.atan2(yDiff, xDiff);
	    } else
	    	angle = (_meas.Bearing * Math.PI / 180.0d) +  Math.PI/2.0d;
	    
	    //Move lineEndPoint
	    final Point displayDim = ImageHelper.getScreenDimensions(mapView.getContext());
    	// Moves t away from p by twice the screen width plus height, pushing the line end off
    	// screen. For example, centre (0,0) and bearing point (100,0) give angle pi, so t.x
    	// becomes 100 plus that length.
    	float displayDimMax = displayDim.x + displayDim.y;
    	t.x = t.x - (int)(Math.cos(angle) * (double)displayDimMax * 2.0d); 
    	t.y = t.y - (int)(Math.sin(angle) * (double)displayDimMax * 2.0d);	
		canvas.drawLine(p.x, p.y, t.x, t.y, _measPaint);
	}

	
	/**
	 * paints the text to a line between the two Geopoints
	 */
	void drawText2BearingLine(final Point posA, final GeoPoint geoA, final Point posB, final GeoPoint geoB, final ISafeCanvas canvas) {

        // Location.distanceBetween fills index 0 with metres and index 1 with the initial bearing
        // in -180 to 180, which is shifted into 0 to 360 (-30 becomes 330). Any exception skips
        // the label.
        float[] dist = new float[]{0.0f,0.0f};
		try
		{
	        Location.distanceBetween(geoA.getLatitude(), geoA.getLongitude(), 
	        		geoB.getLatitude(), geoB.getLongitude(), dist);
		} catch (Exception ex) {
			return;
		}
    	float distanceInMeters = dist[0];
    	float bearingInDegree = dist[1];
        final String txt =  
                stringhelper.getFormattedDistanceString(distanceInMeters, 2) +
                " / " +
                stringhelper.number2Text(bearingInDegree < 0.0f ? bearingInDegree + 360.0f : bearingInDegree, 1)
                + stringhelper.getResString(R.string.degree);
        
	    _paintMarkerText.getTextBounds(txt, 0, txt.length(), _rect);
	    	    	
		_paintMarkerText.getTextBounds(txt, 0, 2, _measureRect);
		_rect.bottom = _measureRect.bottom;
		_rect.top = _measureRect.top;
	    
	    final Point mp = new Point();
	    mp.x = (posB.x + posA.x) / 2;
	    mp.y = (posB.y + posA.y) / 2;
	    
	    double angle = Math.atan2(posB.y - posA.y, posB.x - posA.x);
	    angle = (double)(angle * 180.0d / Math.PI); 
	    
	    _rect.inset(-titleMargin, -titleMargin);
	    _rect.offsetTo(mp.x - (_rect.width() / 2), mp.y + (_rect.height() / 2));
	    
	    Rect lineRect = GeometricHelper.RectFromPoints(posA, posB);
	    lineRect.inset((int)(LINE_WIDTH * 3.0f), (int)(LINE_WIDTH * 3.0f));
		// The label is drawn only when GeometricHelper.compareRects reports it fits the line's
		// bounding box shrunk by three line widths.
		if (GeometricHelper.compareRects(lineRect, _rect) <= 0)
			return;

	    // Folds the angle into -90 to 90 so the rotated text never reads upside down: -135 becomes
	    // 45 and 120 becomes -60.
	    if (angle < -90.0) {
    		angle = 180.0 + angle;
		} else if (angle > 90.0) {
    		angle = angle - 180.0;
		}
	    
	    canvas.save();
	    canvas.rotate((float)angle, mp.x, mp.y);
	    canvas.drawText(txt, _rect.left + (_rect.width()/2), _rect.bottom - 2*titleMargin, _measTextPaint);
	    canvas.restore();
	}
	final int mapViewTitleHeight;
	
	/**
	 * Compares the point against the marker's current bounds, so both must be in the same
	 * coordinate frame.
	 */
	boolean hitTest(final Drawable marker, final int hitX,final int hitY) {
		final boolean ret;
		if ((marker == null) || (marker.getBounds() == null))
				return false;

		final Rect r=marker.getBounds();
		ret=r.contains(hitX, hitY);
		return ret;
	}
	
	final Timer myTimer;
	final MyTimerTask myTask;
	/**
	 * Timer ticks since the last drag move; both the timer thread and the touch handler write it.
	 */
	int timerRun;
	
	void setDragImagePosition(final int x, final int y) {
		setDragImagePosition(x, y, dragImage);
	}
	/**
	 * Positions the image through RelativeLayout margins, so its layout params must be of that
	 * type. For example, touch x 200, offset 16 and grab offset 5 give a left margin of 179; the
	 * top margin also adds mapViewTitleHeight.
	 */
	void setDragImagePosition(final int x, final int y, ImageView image) {
		final RelativeLayout.LayoutParams l=(RelativeLayout.LayoutParams) image.getLayoutParams();
		l.setMargins(x-dragImageOffset-xDragTouchOffset, y+mapViewTitleHeight-dragImageOffset-yDragTouchOffset, 0, 0);

		image.setLayoutParams(l);
	}
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		final boolean ret;
		boolean handled = false;

		// Multi-touch, running animations and pinch zoom go straight to the superclass, so map
		// gestures keep working during a measurement.
		if ((event.getPointerCount()!=1) || mapView.isAnimating() || _mapView.isPinching()) {
			return super.onTouchEvent(event, mapView); // ret=GPS no Gesture event!
		}
		
		final int action=event.getAction();
		final int x = (int)event.getX();
		final int y = (int)event.getY();

		final MapView.Projection pj = mapView.getProjection();
		GeoPoint hit = null;
		if(action==MotionEvent.ACTION_DOWN){
			if(items.size()>0){
				// t and p are reused here for the touch and marker pixel positions, so the
				// differences passed to hitTest are the touch offset from the marker's anchor.
				t=pj.fromMapPixels(x, y, t);
				p=pj.toPixels(items.get(0).getPoint(), p);
				// Only type 0 measurements allow the centre point to be dragged.
				if (_meas.Type == 0) {
					item=items.get(0);
					if (hitTest(item, item.getDrawable(), t.x-p.x, t.y-p.y)){
						dragg_index=0;
						dragImage.setVisibility(View.VISIBLE);
						dragImage.setImageDrawable(MarkerDrawable.meas_centerpoint);
						xDragTouchOffset=t.x-p.x;
						yDragTouchOffset=t.y-p.y;
						setDragImagePosition(x, y);
						populate();
						_mapView.invalidate();
						handled = true;
					}
				}
				// Checked after the centre, so when both markers are under the finger the bearing
				// point wins and dragg_index ends as 1.
				p=pj.toPixels(items.get(1).getPoint(), p);
				item=items.get(1);
				if (hitTest(item, item.getDrawable(), t.x-p.x, t.y-p.y)) {
					dragg_index=1;
					dragImage.setVisibility(View.VISIBLE);
					dragImage.setImageDrawable(MarkerDrawable.meas_brgpoint);
					xDragTouchOffset=t.x-p.x;
					yDragTouchOffset=t.y-p.y;
					setDragImagePosition(x, y);
					populate();
					_mapView.invalidate();
					handled = true;
				}
			}
		} else if(action==MotionEvent.ACTION_MOVE && (dragg_index>=0) && (items.size()>0)) {
			// Subtracting the grab offset keeps the marker at the same spot under the finger where
			// it was grabbed.
			hit = (GeoPoint) pj.fromPixels(x-xDragTouchOffset, y-yDragTouchOffset);
			setDragImagePosition(x, y);
			item=items.get(dragg_index);
			if (item.isCenter == 1)
				_meas.update(hit, _meas.getBearingPoint());
			else
				_meas.update(_meas.getCenterPoint(), hit);
			// false keeps the existing items and updates them, so dragg_index still names the same
			// marker.
			updateMeas(_meas, false);
			updateMeasModel(_meas);
			// Each move restarts the idle count, so a measurement is not cleared while it is being
			// dragged.
			timerRun = 0;
			handled = true;
		} else if(action==MotionEvent.ACTION_UP && (dragg_index>=0) && (items.size()>0)) {
			hit = (GeoPoint) pj.fromPixels(x-xDragTouchOffset, y-yDragTouchOffset);
			
			item=items.get(dragg_index);
			if (item.isCenter == 1)
				_meas.update(hit, _meas.getBearingPoint());
			else
				_meas.update(_meas.getCenterPoint(), hit);
			updateMeas(_meas, false);
			updateMeasModel(_meas);

			xDragTouchOffset=0;
			yDragTouchOffset=0;

			dragg_index=-1;
			_mapView.invalidate();
			handled = true;
		} else if(action==MotionEvent.ACTION_CANCEL && (dragg_index>=0)) {
			xDragTouchOffset=0;
			yDragTouchOffset=0;
			dragg_index=-1;
			_mapView.invalidate();
			handled = true;
		}

		ret=handled || super.onTouchEvent(event, mapView);

		return ret;
	}



	void updateMeasModel(MeasTbl meas) {
		if (MeasModel.getInstance() == null)
			return;
		MeasModel.getInstance().SelectedMeasMapChanged(meas);
	}
	
	@Override
	public void selectedMeasChanged() {
		MeasTbl meas = MeasModel.getInstance().getMeas();
		// true makes updateMeas rebuild both items from the new measurement rather than update the
		// old ones.
		updateMeas(meas, true);
		_mapView.invalidate();
	}

	@Override
	public void onDetach(final MapView mapView) {
		// Stops the timer so it posts no more clears once the overlay leaves the map.
		myTimer.cancel();
		super.onDetach(mapView);
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView IMapView) {
		return false;
	}
	
	class MyTimerTask extends TimerTask {
		MeasOverlay _overlay = null;
		public MyTimerTask(MeasOverlay overlay) {
			_overlay = overlay;
		}
		
		public int running=0;  
	      // clears the measurement after about 10 idle ticks
	      @Override
	      public void run() {
	    	  // Pauses while the measurement detail view is visible. Otherwise ticks 1 to 10 raise
	    	  // timerRun to 10, and the 11th tick resets it and posts the clear, so about 11
	    	  // seconds pass after the last move.
	    	  if (MeasModel.getInstance().isNavControlMeasDetailVisible())
	    		  return;
	    	  if (_meas == null) {
	    		  timerRun = 0;
	    		  return;
	    	  }

	    	  if (timerRun < 10) {
	    		  timerRun++;
	    		  return;
	    	  } else {
	    		  timerRun = 0;
	    	  }
			  // The clear changes the item list and the model, so it is posted to the main thread,
			  // and postInvalidate then redraws the map.
			  Handler handler = new Handler(Looper.getMainLooper());
			  handler.post(new Runnable()
			  {
			      @Override
			      public void run()
			      {
			    	  updateMeas(null, true);
			    	  updateMeasModel(null);
					  _mapView.postInvalidate();
			      }
			  });
	      }
	  };
	
}
