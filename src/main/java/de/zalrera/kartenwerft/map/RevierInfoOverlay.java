/*
 * Map layer of regional notice markers that is shown only between a minimum and a maximum zoom
 * level and draws a boxed title under each marker. Items live in a list shared with the osmdroid
 * superclass; every add appends to it and calls populate so the superclass rebuilds its item
 * state. Taps within the zoom range look up the notice record by the item's Type and Id and pass
 * it to the activity's dialog methods. Profile switches can hide the whole layer or only the
 * titles.
 */
package de.zalrera.kartenwerft.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.List;

public class RevierInfoOverlay extends ItemizedIconOverlay<RevierInfoOverlayItem> {
    /**
     * Inclusive zoom bounds, checked by both drawing and tapping.
     */
    public final int _minZoomLevelVisible;
    Context parent;
    private final int titleMargin;
    /**
     * Reused for every item while drawing instead of allocating a Point per item.
     */
    private final Point markerBottomCenterCoords = new Point();
    final Paint _strokePaint;
    final TextPaint _paintText;
    final Paint _paintRect;
    final Rect _rect;
    final Rect _measureRect;
    final int _markerHeight;
    final int _markerWidth;
    public final int _maxZoomLevelVisible;

    /**
     * Same list object as the one passed to the superclass, so adding here changes what it draws.
     */
    private List<RevierInfoOverlayItem> myOverlays;

    /**
     * defaultMarker must be a BitmapDrawable, because its bitmap size is read, and aParent must
     * implement IMainActivity for taps to open dialogs.
     */
    public RevierInfoOverlay(Context aParent, List<RevierInfoOverlayItem> overlays,
                             Drawable defaultMarker,
                             OnItemGestureListener<RevierInfoOverlayItem> aOnItemTapListener, ResourceProxy pResourceProxy
            , int minZoomLevel, int maxZoomLevel) {
        super(overlays, defaultMarker, aOnItemTapListener, pResourceProxy);

        myOverlays = overlays;
        parent = aParent;
        _minZoomLevelVisible = minZoomLevel;
        _maxZoomLevelVisible = maxZoomLevel;
        _markerHeight = ((BitmapDrawable) defaultMarker).getBitmap().getHeight();
        _markerWidth = ((BitmapDrawable) defaultMarker).getBitmap().getWidth();
        _strokePaint = new Paint();
        _strokePaint.setColor(Color.WHITE);
        _strokePaint.setStyle(Paint.Style.STROKE);
        _strokePaint.setAntiAlias(true);
        _strokePaint.setStrokeWidth(1);

        // Padding added around each title, also used to place its baseline.
        titleMargin = parent.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleMargin);

        int mTextSize = parent.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleFontSize);
        _paintText = new TextPaint();
        _paintText.setTextSize(mTextSize);
        _paintText.setTextAlign(Paint.Align.CENTER);
        _paintText.setColor(parent.getResources().getColor(R.color.kw_textcolor));

        _paintRect = new Paint();
        _paintRect.setColor(parent.getResources().getColor(R.color.dialogbackcolor));
        // Alpha 150 of 255 makes the label background partly see-through over the map.
        _paintRect.setAlpha(150);

        _rect = new Rect();
        _measureRect = new Rect();

        // Needed so the superclass picks up items already in the list.
        populate();
    }

    @Override
    public boolean onSingleTapUpHelper(final int index, final RevierInfoOverlayItem item, final MapView mapView) {
        int zoomLevel = mapView.getZoomLevel();
        // Outside the zoom range the tap is not consumed, so other overlays can handle it.
        if (zoomLevel >= _minZoomLevelVisible && zoomLevel <= _maxZoomLevelVisible) {

            RevierHinweisTbl rev;

            // Type 100 is handled before the preference check, so it opens the about dialog even
            // when notices are switched off.
            if (item.Type == 100) {
                IMainActivity mainAct = (IMainActivity) parent;
                if (mainAct != null) {
                    mainAct.showAboutDialog();
                }
                return true;
            }

            // With notices switched off, the tap is passed on instead of consumed.
            if (!MyApplication.getProfileBoolean("revierhinweis_alle", true))
                return false;

            if (item.Type == 99) {
                RevierMeldungTbl revm = MyApplication.dbRevierInfo.GetRevierMeldung(item.Id);
                IMainActivity mainAct = (IMainActivity) parent;
                if (mainAct != null) {
                    mainAct.showRevierMeldungDialog(revm);
                }
            } else if (item.Type == 20) {
                ChartererRevierHinweisTbl rev2;
                // Charterer notices are keyed by both content id and atlas id.
                rev2 = MyApplication.dbRevierInfo.GetChartererRevierHinweis(item.Id, item.IdAtlas);
                IMainActivity mainAct = (IMainActivity) parent;
                if (mainAct != null) {
                    mainAct.showChartererRevierhinweisDialog(rev2);
                }
            } else {
                // All other types are looked up by Id together with their Type.
                rev = MyApplication.dbRevierInfo.getRevierHinweis(item.Id, item.Type, 2);
                IMainActivity mainAct = (IMainActivity) parent;
                if (mainAct != null) {
                    mainAct.showRevierHinweisDialog(rev);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onLongPressHelper(int index, RevierInfoOverlayItem item) {
        // Long presses are never consumed by this layer.
        return false;
    }

    void addOverlayItem(RevierInfoOverlayItem item) {
        myOverlays.add(item);
        // populate must follow every change to the list, or the superclass keeps working from
        // stale items.
        populate();
    }

    /**
     * Coordinates are in microdegrees; the item gets IdAtlas 0 and the overlay's default marker.
     */
    public void addOverlayItem(int aLatE6, int aLonE6, String title, String description, int Type, int IdContent) {
        GeoPoint point = new GeoPoint(aLatE6, aLonE6);
        RevierInfoOverlayItem overlayItem = new RevierInfoOverlayItem(title, description, point, Type, IdContent);
        overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        this.addOverlayItem(overlayItem);
    }

    public void addOverlayItem(double aLat, double aLon, Drawable marker, String title, String description, int Type, int IdContent, int IdAtlas) {
        GeoPoint point = new GeoPoint(aLat, aLon);
        RevierInfoOverlayItem overlayItem = new RevierInfoOverlayItem(title, description, point, Type, IdContent, IdAtlas);
        // A null marker leaves the overlay's default marker in place.
        if (marker != null) overlayItem.setMarker(marker);
        overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        this.addOverlayItem(overlayItem);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        int zoomLevel = mapView.getZoomLevel();
        if (zoomLevel >= _minZoomLevelVisible && zoomLevel <= _maxZoomLevelVisible) {

            if (!MyApplication.getProfileBoolean("revierhinweis_alle", true))
                return;

            // The superclass draws the markers in both passes; titles are added only in the
            // non-shadow pass, so they appear once and above the markers.
            super.draw(canvas, mapView, shadow);
            if (shadow)
                return;

            if (!MyApplication.getProfileBoolean("revierhinweis_showname", true))
                return;

            // Draw names of items
            final BoundingBoxE6 bb = mapView.getBoundingBox().increaseByScale(1.3f);
            final MapView.Projection pj = mapView.getProjection();

            // Runs from the last item to the first.
            for (int i = myOverlays.size() - 1; i >= 0; i--) {

                final RevierInfoOverlayItem item = getItem(i);

                // Items with an empty title get no box.
                if (item.getTitle().length() == 0)
                    continue;

                if (!bb.contains(item.getPoint()))
                    continue;

                //Konvertiere Geokoordinaten in Bildschirmkoordinaten => item zu markerBottomCenterCoords
                pj.toMapPixels(item.getPoint(), markerBottomCenterCoords);
                // In osmdroid 4.1 toPixels returns toMapPixels' result, the map pixels the canvas
                // draws in.
                pj.toPixels(item.getPoint(), markerBottomCenterCoords);

                _paintText.getTextBounds(item.getTitle(), 0, item.getTitle().length(), _rect);
                // Height comes from the sample text "Wg", which has a tall capital and a
                // descender, so every box is the same height whatever letters the title holds.
                _paintText.getTextBounds("Wg", 0, 2, _measureRect);
                _rect.bottom = _measureRect.bottom;
                _rect.top = _measureRect.top;
                // A negative inset grows the box by titleMargin on each side.
                _rect.inset(-titleMargin, -titleMargin);
                // Centers the box horizontally on the marker and puts its top one box height below
                // the point. Example: a title 60 px wide, "Wg" spanning -20 to 5 and a margin of 4
                // give a 68 x 33 box with left x-34, top y+33 and bottom y+66.
                _rect.offsetTo(markerBottomCenterCoords.x - (_rect.width() / 2),
                        markerBottomCenterCoords.y + _rect.height());

                // Fill first, then the white 1 px outline, so the fill does not paint over the
                // outline.
                canvas.drawRect(new RectF(_rect), _paintRect);
                canvas.drawRect(new RectF(_rect), _strokePaint);
                // Text is center-aligned, so x is the middle of the box; the baseline sits two
                // margins above the bottom, y+58 in the example above.
                canvas.drawText(item.getTitle(), _rect.left + (_rect.width() / 2),
                        _rect.bottom - titleMargin * 2, _paintText);
            }
        }

    }
}
