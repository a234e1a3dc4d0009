/*
 * Draws one atlas area on the map as a half-transparent filled shape with a thick border, and
 * reacts to touches inside it. The constructor feeds each point both into a geom2d polygon, kept
 * in E6 longitude and latitude for hit tests, and into the path the parent class fills. A press
 * inside the shape stores its atlas id in a static field shared by every instance, so that area
 * draws brighter until the finger lifts. A tap inside at low zoom opens the map download dialog
 * for that atlas. Nothing is drawn outside the visible zoom range.
 */
package de.zalrera.kartenwerft.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import de.zalrera.kartenwerft.dlg.DownloadMapDlgHelper;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.List;

import math.geom2d.Point2D;
import math.geom2d.polygon.SimplePolygon2D;

public class AtlasPathOverlay extends GeoPathOverlay {

	final SimplePolygon2D _poly = new SimplePolygon2D();
	final int _maxZoomLevelFilling;
	
	final int _atlasId;
	final boolean _myAtlas;

	final boolean _showAtlasDlg;
	final int _minZoomLevelVisible;
	final int _maxZoomLevelVisible;

	
	// should be static across all instances
	static int selectedAtlasId = 0;
	
	// border to highlight, fill is standard paint member
	Paint _borderPaint;
	  
	public AtlasPathOverlay(int fillColor, int borderColor, ResourceProxy pResourceProxy, List<GeoPoint> geoPoints, 
			int maxZoomLevelFilling, int atlasId, boolean myAtlas,
			boolean showAtlasDlg, int minZoomLevelVisible, int maxZoomLevelVisible)
	{
		super(fillColor, pResourceProxy);
		
		_maxZoomLevelFilling = maxZoomLevelFilling;
		_atlasId = atlasId;
		_myAtlas = myAtlas;
		_showAtlasDlg = showAtlasDlg;
		_minZoomLevelVisible = minZoomLevelVisible;
		_maxZoomLevelVisible = maxZoomLevelVisible;
		
		// With null points the shape stays empty and the fill style, alpha and border paint are
		// never set. drawLines and drawPath then find no points and draw no border.
		if (geoPoints == null) return;
		
		for (GeoPoint p : geoPoints) {
			// Longitude becomes x and latitude y, the same order the touch handlers use for their
			// hit tests.
			_poly.addVertex(new Point2D(p.getLongitudeE6(), p.getLatitudeE6()));
			addPoint(p);
		}

		getPaint().setStyle(Paint.Style.FILL);
		// Half-transparent fill by default; draw switches it between 127 and 167 on every pass.
		setAlpha(127);
		_borderPaint = new Paint();
		_borderPaint.setColor(borderColor);
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setAntiAlias(true); 
		_borderPaint.setStrokeWidth(4.0f);
		_borderPaint.setAlpha(255);
	}
		

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// reset highlight
			selectedAtlasId = 0;
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			IGeoPoint p = mapView.getProjection().fromPixels(event.getX(), event.getY());
			
			Point2D point = new Point2D(p.getLongitudeE6(), p.getLatitudeE6());
			if (_poly.contains(point)) {
				// could be detected by all overlays
				selectedAtlasId = _atlasId;
				mapView.invalidate();
			}
		}
		
		// Returning false leaves the event for the next overlays and the map itself.
		return false;
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
		// Taps count only while the fill is shown, at zoom at or below _maxZoomLevelFilling, and
		// only when the dialog is enabled.
		if (mapView.getZoomLevel() <= _maxZoomLevelFilling && _showAtlasDlg) {
        	final IGeoPoint p = mapView.getProjection().fromPixels(event.getX(), event.getY());
        	
			Point2D point = new Point2D(p.getLongitudeE6(), p.getLatitudeE6());
			if (_poly.contains(point)) {
				
				// Requires the map to be a MapViewEx whose parent activity implements
				// IMainActivity; otherwise these casts throw ClassCastException.
				Activity parentActivity = ((MapViewEx)mapView).parentActivity;
				DownloadMapDlgHelper.onDownloadMap(parentActivity, _atlasId, null, ((IMainActivity)parentActivity).getCancelListener());
				
				// Consuming the tap keeps later overlays from handling it as well.
				return true;
			}
		}
		
		return false;
	}

	
	void drawLines(final Canvas canvas, final MapView.Projection projection) {
		Point mCurrentPoint = new Point();

		int oldX = 0;
		int oldY = 0;
		
		for (int i = 0; i < mGeoPoints.size(); i++) {
			projection.toMapPixels(mGeoPoints.get(i), mCurrentPoint);
			
			int prevX = mCurrentPoint.x; // screen coords prev
			int prevY = mCurrentPoint.y;
			
			// Each segment joins the previous projected vertex to this one. Axis-parallel segments
			// are lengthened by 2 px at both ends, so a vertical segment from (10,5) to (10,20) is
			// drawn from (10,3) to (10,22). A segment from (40,7) to (10,7) takes the else branch
			// and becomes 42 to 8.
			if (i > 0) {
				// extend axis-parallel segments by 2 pixels at both ends
				if (oldX == prevX) {
					if (oldY < prevY) {
						oldY -=2;
						prevY +=2;
					}
					else {
						oldY +=2;
						prevY -=2;
					}
				}
				else if (oldY == prevY) {
					if (oldX < prevX) {
						oldX -=2;
						prevX +=2;
					}
					else {
						oldX +=2;
						prevX -=2;
					}
				}
				canvas.drawLine(oldX, oldY, prevX, prevY, _borderPaint);
			}
			
			// Keeps the unextended point, so the next segment starts from the true vertex.
			oldX = mCurrentPoint.x;
			oldY = mCurrentPoint.y;
		}		
	}

	/**
	 * Draws the border as one open path through all projected points with the border paint. It
	 * never closes back to the first point.
	 */
	void drawPath(final Canvas canvas, final MapView.Projection projection) {
		final Path path = new Path();

		if (mGeoPoints.size() == 0) {
			return;
		}

		Point mCurrentPoint = new Point();
		projection.toMapPixels(mGeoPoints.get(0), mCurrentPoint);
		path.moveTo(mCurrentPoint.x, mCurrentPoint.y);
		
		for (int i = 1; i < mGeoPoints.size(); i++) {
			projection.toMapPixels(mGeoPoints.get(i), mCurrentPoint);
			path.lineTo(mCurrentPoint.x, mCurrentPoint.y);
		}
		
		canvas.drawPath(path, _borderPaint);
	}

	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (shadow) {
                return;
        }

        final int zoom = mapView.getZoomLevel();

        if (zoom < _minZoomLevelVisible || zoom > _maxZoomLevelVisible)
        	return;
        
        // At or below the filling zoom the fill shows, with a brighter alpha of 167 for the atlas
        // that is currently pressed.
        if (mapView.getZoomLevel() <= _maxZoomLevelFilling) {
	        if (selectedAtlasId == _atlasId) {
				setAlpha(167);
	        }
	        else
	        	setAlpha(127);
	        
        }
        else {
        	// Above the filling zoom the fill becomes fully transparent. The user's own atlases
        	// skip drawing entirely from zoom 12 up, border included.
        	if (_myAtlas && mapView.getZoomLevel() >= 12)
        		return;
	        setAlpha(0);
        }
        // The parent draws the fill with the alpha just chosen, then the border goes on top.
        super.draw(canvas, mapView, shadow);
		drawLines(canvas, mapView.getProjection());
    }
}
