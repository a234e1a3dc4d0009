/*
 * Draws a charterer route on the map as a line, only within its zoom range and only while the
 * "revierhinweis_alle" profile setting is on, which defaults to true. The constructor feeds each
 * point both into a geom2d polygon in E6 longitude and latitude and into the parent's path. After
 * the parent draws, drawLines redraws each segment with the inherited line paint. It lengthens
 * horizontal and vertical segments by 2 pixels at each end.
 */
package de.zalrera.kartenwerft.map;

import android.graphics.Canvas;
import android.graphics.Point;

import de.zalrera.kartenwerft.MyApplication;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.List;

import math.geom2d.Point2D;
import math.geom2d.polygon.SimplePolygon2D;

public class ChartererRouteOverlay extends GeoPathOverlay {

	final SimplePolygon2D _poly = new SimplePolygon2D();

	final int _minZoomLevelVisible;
	final int _maxZoomLevelVisible;

	  
	public ChartererRouteOverlay(int fillColor, ResourceProxy pResourceProxy, List<GeoPoint> geoPoints, float width, 
			int minZoomLevelVisible, int maxZoomLevelVisible)
	{
		// The width goes to the parent; mPaint, which drawLines uses below, is inherited from it.
		super(fillColor, width, pResourceProxy);
		
		_minZoomLevelVisible = minZoomLevelVisible;
		_maxZoomLevelVisible = maxZoomLevelVisible;
		
		// Null points leave the route empty, so drawLines finds nothing to draw.
		if (geoPoints == null) return;
		
		for (GeoPoint p : geoPoints) {
			_poly.addVertex(new Point2D(p.getLongitudeE6(), p.getLatitudeE6()));
			addPoint(p);
		}

	}
	
	  
	void drawLines(final Canvas canvas, final MapView.Projection projection) {
		Point mCurrentPoint = new Point();

		int oldX = 0;
		int oldY = 0;
		
		for (int i = 0; i < mGeoPoints.size(); i++) {
			projection.toMapPixels(mGeoPoints.get(i), mCurrentPoint);
			
			int prevX = mCurrentPoint.x; // screen coords prev
			int prevY = mCurrentPoint.y;
			
			// For a horizontal segment from x=40 to x=10, oldX < prevX is false, so the segment is
			// drawn from 42 to 8. Sloped segments keep their true ends.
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
				canvas.drawLine(oldX, oldY, prevX, prevY, mPaint);
			}
			
			// The unextended point is kept, so each segment starts from the real vertex.
			oldX = mCurrentPoint.x;
			oldY = mCurrentPoint.y;
		}		
	}
	
	
	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (shadow) {
                return;
        }

        final int zoom = mapView.getZoomLevel();

        if (zoom < _minZoomLevelVisible || zoom > _maxZoomLevelVisible)
        	return;

        // Read on every draw, so switching the setting takes effect at the next redraw without
        // rebuilding the overlay.
        if (!MyApplication.getProfileBoolean("revierhinweis_alle", true))
        	return;
        
        super.draw(canvas, mapView, shadow);
		drawLines(canvas, mapView.getProjection());
    }
	
}
