/*
 * Draws one stored track or route on an osmdroid map as a styled line, with point symbols, name
 * labels and a highlighted selected point, and turns taps on its points into selections. The
 * constructor reads sizes from resources, then calls initPaintVariables and updateTrack;
 * updateTrack sets width, colour, dash pattern and symbol, then calls updateTrackPoints to load
 * the points into both posPoints and the inherited path. Taps are reported to the EditTrackModel
 * singleton, and updateSelectedTrackPoint copies the resulting selection into selectedTrackPoint,
 * which draw highlights. Drawing is gated by whether the track is active, the zoom level and
 * profile options.
 */
package de.zalrera.kartenwerft.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.ArrayList;
import java.util.List;

	public class TrackPathOverlay extends GeoPathOverlay {
		String TrackGuid;
		int _strichArt;
		int _symbol;
		int _color;
		/**
		 * The default of 13 only holds until updateTrack overwrites it with the track's
		 * VisibleMinZoomLevel.
		 */
		int _minZoomLevelVisible=13;
		/**
		 * p and t are reused by onSingleTapUp for each tap instead of allocating new points.
		 */
		Point p = new Point(0, 0);
		Point t = new Point(0, 0);
		float SYMBOL_SIZE;
		final int minZoomLevelDrawSymbols = 13;
		final Point point = new Point();
		final Path symbolPath = new Path();
		final Path selecetedSymbolPath = new Path();
		final Path selectedInnerSymbolPath = new Path();
		final Region pathrgn = new Region();
		final Region clip = new Region();
		final Paint _paintMarkerText = new Paint();
		final Paint _paintRouteText = new Paint();
		final Paint _paintRect = new Paint();
		final Paint _strokePaint = new Paint();
		final Rect _rect = new Rect();
		final Rect _measureRect = new Rect();
		/**
		 * Database rows in _id order, added to the inherited path in the same order by
		 * updateTrackPoints.
		 */
		List<PosPointTbl> posPoints;
		/**
		 * Stays null unless this overlay's track is the selected one in EditTrackModel.
		 */
		PosPointTbl selectedTrackPoint;
		MapViewEx _mapView;
		final int titleMargin;
		final int bounding;
		/**
		 * Both hit boxes span plus or minus bounding pixels around a point; with bounding 20, a
		 * tap counts when its offset on each axis is from -20 to 19, because Rect.contains
		 * excludes the right and bottom edges.
		 */
		final Rect BoundsRect;
		final Rect FocusBoundsRect;
		final Paint _selectedSymbolPaint;
		final Paint _symbolPaint;

	public TrackPathOverlay(int RessourcenID, TrackOrRouteTbl trackTbl, ResourceProxy pResourceProxy, MapViewEx	map) {
		super(RessourcenID, pResourceProxy);

		posPoints = new ArrayList<PosPointTbl>();
		_mapView = map;
		titleMargin = map.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleMargin);
		bounding = _mapView.getResources().getDimensionPixelSize(R.dimen.TrackPointBoundingSize);
		BoundsRect = new Rect(-bounding, -bounding, bounding, bounding);
		FocusBoundsRect = new Rect(-bounding, -bounding, bounding, bounding);
		_selectedSymbolPaint = new Paint();
		_symbolPaint = new Paint();

		// The paints must be set up and the final fields assigned before updateTrack runs, because
		// updateTrack styles _symbolPaint and _selectedSymbolPaint and then loads the points.
		initPaintVariables();
		updateTrack(trackTbl, map);
	}

	void initPaintVariables(){

		int titlesuze = _mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleFontSize);
		_paintMarkerText.setTextSize(titlesuze);
		_paintMarkerText.setTextAlign(Align.CENTER);
		_paintMarkerText.setAntiAlias(true);
		_paintMarkerText.setColor(_mapView.getResources().getColor(R.color.kw_textcolor));

		_paintRect.setColor(_mapView.getResources().getColor(R.color.dialogbackcolor));
		// Alpha 150 of 255 keeps the map partly visible behind the label boxes.
		_paintRect.setAlpha(150);

		_paintRouteText.setTextSize(titlesuze);
		_paintRouteText.setTextAlign(Align.CENTER);
		_paintRouteText.setAntiAlias(true);
		_paintRouteText.setColor(Color.RED);

		_strokePaint.setColor(Color.WHITE);
		_strokePaint.setStyle(Style.STROKE);
		_strokePaint.setAntiAlias(true);
		_strokePaint.setStrokeWidth(1f);
	}

	void updateTrack(TrackOrRouteTbl trackTbl, MapViewEx	map){
		float w;
		float wr;
		// Line types 1, 3 and 5 draw the line at twice the resource width; with a width of 3 px
		// the line becomes 6 px.
		if ((trackTbl.LineType == 1) || (trackTbl.LineType == 3) || (trackTbl.LineType == 5)){
			// doppelte Strichbreite
			w = map.getResources().getDimension(R.dimen.TrackLineWidth) * 2;
		} else {
			// fester Strichbreit
			w = map.getResources().getDimension(R.dimen.TrackLineWidth);
		}
		// The outline of the inner selection symbol always uses the single width, whatever the
		// line type.
		wr = map.getResources().getDimension(R.dimen.TrackLineWidth);
		SYMBOL_SIZE = map.getResources().getDimension(R.dimen.TrackSymbolSize);
		this.TrackGuid = trackTbl.Guid;
		this.getPaint().setStyle(Style.STROKE);
		this.getPaint().setStrokeWidth(w);
		_symbolPaint.setStyle(Paint.Style.FILL);
		_symbolPaint.setAntiAlias(true);
		_selectedSymbolPaint.setStyle(Paint.Style.STROKE);
		_selectedSymbolPaint.setStrokeWidth(wr);
		_selectedSymbolPaint.setAntiAlias(true);
		_color = Color.RED;
		// A null or empty Rgb keeps red; "green" in any case maps to a resource colour; any other
		// text goes to Color.parseColor, which throws IllegalArgumentException for strings it
		// cannot parse.
		if (trackTbl.Rgb != null){
			if (trackTbl.Rgb.length() > 0){
				if (trackTbl.Rgb.equalsIgnoreCase("green")){
					_color = map.getResources().getColor(R.color.track_green);
				} else {
					_color = Color.parseColor(trackTbl.Rgb);
				}
			}
		}
		_symbol = trackTbl.Symbol;
		_symbolPaint.setColor(_color);
		_selectedSymbolPaint.setColor(Color.WHITE);
		_minZoomLevelVisible = trackTbl.VisibleMinZoomLevel;
		this.getPaint().setColor(_color);

		// A line type outside 0 to 5 leaves the path effect as it was.
		if ((trackTbl.LineType == 0) || (trackTbl.LineType == 1)){
			this.getPaint().setPathEffect(null);
		} else if ((trackTbl.LineType == 2) || (trackTbl.LineType == 3)){
			this.getPaint().setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
		} else   if ((trackTbl.LineType == 4) || (trackTbl.LineType == 5)){
			// Repeats 25 on, 3 off, 5 on, 3 off, giving a long-short dash pattern.
			this.getPaint().setPathEffect(new DashPathEffect(new float[]{25, 3, 5, 3,25, 3, 5, 3}, 0));
		}
		updateTrackPoints();
	}

	public void updateTrackPoints(){
		// Replaces the whole point list and rebuilds the path from scratch, so added or removed
		// points show up after a reload.
		posPoints = MyApplication.dbNavPro.getListOfPosPoints(this.TrackGuid, new int[]{}, -1, "_id ASC");
		this.clearPath();
		for (PosPointTbl point : posPoints) {
			this.addPoint(point.getGeoPoint());
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		super.onSingleTapUp(event, mapView);

		// With no points, or when zoomed out below the visibility level, the tap is left to the
		// superclass.
		if ((posPoints == null) || (posPoints.isEmpty())){
			return super.onSingleTapUp(event, mapView);
		}
		final int zoomLevel = mapView.getZoomLevel();
		if (zoomLevel < _minZoomLevelVisible) { // zu weit rausgezoomt keine Prüfung ob Item getroffen wurde
			return super.onSingleTapUp(event, mapView);
		}

	// Wurde ein TrackPoint getroffen?
		final Projection pj = mapView.getProjection();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();
		// The tap is converted to map pixels and each point to pixels, and their difference is
		// tested against the hit box around the point.
		t = pj.fromMapPixels(eventX, eventY, t);
		// Points that show a title are tested first, so a labelled point wins over a plain point
		// whose box overlaps it.
		for (PosPointTbl pTrackPoint : posPoints) {
			if (pTrackPoint.ShowTitle != 1){
				continue;
			}
			p = pj.toPixels(pTrackPoint.getGeoPoint(), p);
			if (this.FocusBoundsRect.contains(t.x - p.x, t.y - p.y)) {
				TrackOrRouteTbl track = MyApplication.dbNavPro.getTrackOrRoute(TrackGuid);
				// A tap on a track that is not selected yet selects the whole track; only a tap on
				// the selected track selects a single point.
				if (EditTrackModel.getInstance().isSelectedTrack(TrackGuid)){
					EditTrackModel.getInstance().SelectedTrackPointMapChanged(pTrackPoint);
				} else {
					EditTrackModel.getInstance().SelectedTrackMapChanged(track);
				}
				updateSelectedTrackPoint();
				return true;
			}
		}
		// Wurde trotzdem ein TrackPoint getroffen?
		for (PosPointTbl pTrackPoint : posPoints) {
			p = pj.toPixels(pTrackPoint.getGeoPoint(), p);
			if (this.BoundsRect.contains(t.x - p.x, t.y - p.y)) {
				TrackOrRouteTbl track = MyApplication.dbNavPro.getTrackOrRoute(TrackGuid);
				if (EditTrackModel.getInstance().isSelectedTrack(TrackGuid)){
					EditTrackModel.getInstance().SelectedTrackPointMapChanged(pTrackPoint);
				} else {
					EditTrackModel.getInstance().SelectedTrackMapChanged(track);
				}
				updateSelectedTrackPoint();
				return true;
			}
		}
		// A tap that hits nothing still refreshes the cached selection before passing the event
		// on.
		updateSelectedTrackPoint();
		return super.onSingleTapUp(event, mapView);
	}

	public void updateSelectedTrackPoint(){
		if (! EditTrackModel.getInstance().isSelectedTrack(TrackGuid)){
			selectedTrackPoint = null; // MUSS sich auf anderem Overlay befinden
		}else{
			selectedTrackPoint = EditTrackModel.getInstance().getSelectedTrackPoint();
		}
	}

	void drawPoints(Canvas canvas, Projection pj) {

		symbolPath.reset();
		pathrgn.setEmpty();

		// Only points inside the canvas clip bounds get a symbol.
		clip.set(canvas.getClipBounds());
		final int size = mGeoPoints.size();

		for (int i = 0; i < size; i++) {
			pj.toMapPixels(mGeoPoints.get(i), point);
			if (clip.contains(point.x, point.y)) {
				final Rect rect = new Rect((int) (point.x - SYMBOL_SIZE),
						(int) (point.y - SYMBOL_SIZE), (int) (point.x + SYMBOL_SIZE),
						(int) (point.y + SYMBOL_SIZE));
				// überlappende Symbole nur einmal zeichnen
				if (!pathrgn.contains(point.x, point.y)) {
					if (_symbol == 0) {
						symbolPath.addCircle(point.x, point.y, SYMBOL_SIZE, Direction.CW);
					} else if (_symbol == 1) {
						symbolPath.addRect(new RectF(point.x - SYMBOL_SIZE, point.y - SYMBOL_SIZE, point.x
								+ SYMBOL_SIZE, point.y + SYMBOL_SIZE), Direction.CW);
					} else if (_symbol == 2) {
						symbolPath.moveTo(point.x + SYMBOL_SIZE, point.y + SYMBOL_SIZE);
						symbolPath.lineTo(point.x - SYMBOL_SIZE, point.y + SYMBOL_SIZE);
						// The triangle's apex sits 1.5 symbol sizes above the point and its base
						// one symbol size below.
						symbolPath.lineTo(point.x, point.y - 1.5f * SYMBOL_SIZE);
						symbolPath.lineTo(point.x + SYMBOL_SIZE, point.y + SYMBOL_SIZE);
					}
					pathrgn.op(rect, Region.Op.UNION);
				}
			}
		}

		// All plain symbols are filled in a single drawPath call.
		canvas.drawPath(symbolPath, _symbolPaint);

		int count = posPoints.size();
		for (int i = 0; i < count; i++) {
			if (posPoints.get(i).ShowTitle == 0){
				continue;
			}
			// Points with a title get an enlarged 1.5x symbol drawn over the plain one, plus their
			// label.
			drawTrackPoint(posPoints.get(i), canvas, pj, 1.5f);
			drawTextToItem(canvas, posPoints.get(i), pj);
		}

	}

	void drawTrackPoint(PosPointTbl pTrackPoint, Canvas canvas, Projection pj, float drawFactor){
		// The paths are reset before the null check, so an earlier shape is never drawn again, and
		// a null point such as an empty selection draws nothing.
		selecetedSymbolPath.reset();
		selectedInnerSymbolPath.reset();
		if (pTrackPoint == null){
			return;
		}
		// With SYMBOL_SIZE 5 and factor 2.5 the outer shape has half-size 12.5, filled in the
		// track colour, and the inner shape 6.25, stroked in white.
		float SYMBOL_SIZE_Scaled = drawFactor * SYMBOL_SIZE;
		float SYMBOL_SIZE_Scaled_INNER = SYMBOL_SIZE_Scaled / 2;
		pj.toMapPixelsProjected(pTrackPoint.LatitudeE6, pTrackPoint.LongitudeE6, point);
		pj.toMapPixelsTranslated(point, point);
		if (_symbol == 0) {
			selecetedSymbolPath.addCircle(point.x, point.y, SYMBOL_SIZE_Scaled, Direction.CW);
			selectedInnerSymbolPath.addCircle(point.x, point.y, SYMBOL_SIZE_Scaled_INNER, Direction.CW);
		} else if (_symbol == 1) {
			selecetedSymbolPath.addRect(new RectF(point.x - SYMBOL_SIZE_Scaled, point.y - SYMBOL_SIZE_Scaled, point.x
					+ SYMBOL_SIZE_Scaled, point.y + SYMBOL_SIZE_Scaled), Direction.CW);
			selectedInnerSymbolPath.addRect(new RectF(point.x - SYMBOL_SIZE_Scaled_INNER, point.y - SYMBOL_SIZE_Scaled_INNER, point.x
					+ SYMBOL_SIZE_Scaled_INNER, point.y + SYMBOL_SIZE_Scaled_INNER), Direction.CW);
		} else if (_symbol == 2) {
			selecetedSymbolPath.moveTo(point.x + SYMBOL_SIZE_Scaled, point.y + SYMBOL_SIZE_Scaled);
			selecetedSymbolPath.lineTo(point.x - SYMBOL_SIZE_Scaled, point.y + SYMBOL_SIZE_Scaled);
			selecetedSymbolPath.lineTo(point.x, point.y - 1.5f * SYMBOL_SIZE_Scaled);
			selecetedSymbolPath.lineTo(point.x + SYMBOL_SIZE_Scaled, point.y + SYMBOL_SIZE_Scaled);
			selecetedSymbolPath.lineTo(point.x - SYMBOL_SIZE_Scaled, point.y + SYMBOL_SIZE_Scaled);
			selectedInnerSymbolPath.moveTo(point.x + SYMBOL_SIZE_Scaled_INNER, point.y + SYMBOL_SIZE_Scaled_INNER);
			selectedInnerSymbolPath.lineTo(point.x - SYMBOL_SIZE_Scaled_INNER, point.y + SYMBOL_SIZE_Scaled_INNER);
			selectedInnerSymbolPath.lineTo(point.x, point.y - 1.5f * SYMBOL_SIZE_Scaled_INNER);
			selectedInnerSymbolPath.lineTo(point.x + SYMBOL_SIZE_Scaled_INNER, point.y + SYMBOL_SIZE_Scaled_INNER);
			selectedInnerSymbolPath.lineTo(point.x - SYMBOL_SIZE_Scaled_INNER, point.y + SYMBOL_SIZE_Scaled_INNER);
		}
		canvas.drawPath(selecetedSymbolPath, _symbolPaint);
		canvas.drawPath(selectedInnerSymbolPath, _selectedSymbolPaint);
	}

	
	void drawTextToItem(Canvas canvas, PosPointTbl pTrackPoint, Projection pj) {
		// Labels can be switched off with the revierhinweis_showname profile option, which
		// defaults to on.
		if (!MyApplication.getProfileBoolean("revierhinweis_showname", true)) {
			return;
		}
		if (pTrackPoint.Name.length() == 0) {
			return;
		}
		// In osmdroid 4.1 the second conversion gives the same map pixels as the first.
		pj.toMapPixels(pTrackPoint.getGeoPoint(), point);
		pj.toPixels(pTrackPoint.getGeoPoint(), point);
		_paintMarkerText.getTextBounds(pTrackPoint.Name, 0, pTrackPoint.Name.length(), _rect);
		// Höhe mit Ober- und Unterlänge
		_paintMarkerText.getTextBounds("Wg", 0, 2, _measureRect);
		_rect.bottom = _measureRect.bottom;
		_rect.top = _measureRect.top;
		_rect.inset(-titleMargin, -titleMargin);
		// Centres the box under the point. For a 40 px name, "Wg" top -12 and bottom 3, and margin
		// 4, the box is 48 by 23; at point (200,300) it spans 176 to 224 across and 315 to 338
		// down, and the text baseline lands at 330.
		_rect.offsetTo(point.x - _rect.width() / 2, point.y + _rect.height() * 2 / 3);
		canvas.drawRect(_rect, _paintRect);
		canvas.drawRect(_rect, _strokePaint);
		canvas.drawText(pTrackPoint.Name, _rect.left + _rect.width() / 2, _rect.bottom - titleMargin * 2, _paintMarkerText);
	}

	@Override
	protected void draw(Canvas canvas, MapView pMapView, boolean shadow) {
		// Nothing is drawn in the shadow pass.
		if (shadow) {
			return;
		}

// Muss immer gezeigt werden. Die anderen werden mit der Option angezeigt!
		if (!EditTrackModel.getInstance().isActiveTrack(TrackGuid)) {
			// nur eigene beim Zoomen > _minZoomLevelVisible anzeigen
			if (pMapView.getZoomLevel() < _minZoomLevelVisible) { // zu weit rausgezoomt
				return;
			}
			// Tracks other than the active one are hidden when zoomed out too far or when the
			// revierhinweis_alle profile option is off; the active track always draws.
			if (!MyApplication.getProfileBoolean("revierhinweis_alle", true)) {
				return;
			}
		}
		super.draw(canvas, pMapView, shadow);

		final Projection pj = pMapView.getProjection();
		// Symbols appear from zoom 13 up, independent of the track's own visibility level.
		if (pMapView.getZoomLevel() >= minZoomLevelDrawSymbols) {
			drawPoints(canvas, pj);
		}
		// The selected point is drawn last at 2.5x so it stays on top of the line, symbols and
		// labels.
		drawTrackPoint(selectedTrackPoint, canvas, pj, 2.5f);
	}

	}
