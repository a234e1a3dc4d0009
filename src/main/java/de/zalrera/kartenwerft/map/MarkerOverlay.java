/*
 * Shows position points from the navigation database as markers on an osmdroid map, with one
 * selected item and one active waypoint, and lets the selected item be dragged to a new position
 * that is saved back to the database. The items list is the same list passed to the superclass
 * constructor, so each change to it is followed by populate() before the next draw. Taps and long
 * presses pick a point and report it to the EditPosPointModel singleton, which calls back through
 * activeWayPointChanged, selectedPosPointChanged and populatePosPoints. A one-second Timer ends
 * edit mode after a run of idle ticks, and drawSafe draws the route leg from the last ship
 * location to the active waypoint before it draws the markers.
 */
package de.zalrera.kartenwerft.map;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.OnMapPosPointStateListener;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map overlay of MarkerOverlayItem markers that also listens to the position-point model; items
 * are matched by Id throughout, because the selected item is rebuilt as a new object whenever the
 * selection changes.
 */
public class MarkerOverlay extends ItemizedIconOverlay<MarkerOverlayItem> implements OnMapPosPointStateListener {

    /**
     * Replaced by the constructor's pList, so the overlay and its superclass work on one shared
     * list; the initial ArrayList is discarded.
     */
    private List<MarkerOverlayItem> items = new ArrayList<MarkerOverlayItem>();
    /**
     * A fresh MarkerOverlayItem built by updateSelectedPosPoint that takes the place of the list
     * entry with the same Id; null when nothing is selected.
     */
    private MarkerOverlayItem SelectedOverlayItem = null;           // Aktuell angezeigtes Detail
    /**
     * Refers to an entry that is already in items rather than to a copy; it is drawn and
     * hit-tested even when its zoom level or the profile flag would hide it.
     */
    private MarkerOverlayItem ActiveWayPointOverlayItem = null;     // Active WayPoint mit Routing
    private final Point _curScreenCoords = new Point();
    MapViewEx _mapView;
    final String TAG = "PosPointOverlay";
    /**
     * True from a successful ACTION_DOWN hit until ACTION_UP or ACTION_CANCEL; while true,
     * drawSafe skips the selected item and dragImage shows it instead.
     */
    boolean dragging=false; // Wird gerade ein Item verschoben
    /**
     * Pixel offset from the item's point to the finger at drag start, kept so the marker does not
     * jump under the finger; with an offset of 6 px and a release at x=300, the new position is
     * taken at x=294.
     */
    private int xDragTouchOffset = 0;
    private int yDragTouchOffset = 0;

    /**
     * Overlay image in the parent activity's RelativeLayout that follows the finger during a drag;
     * it is moved by changing its margins.
     */
    final ImageView dragImage;
    /**
     * Half the marker size, used to centre dragImage; the cast applies before the division, so
     * 45.5 px becomes 45 and then 22.
     */
    final int dragImageOffset;
    final int mapViewTitleHeight;

    final int titleMargin;
    final SafePaint _activeRoutePaint=new SafePaint();
    final SafePaint _paintMarkerText=new SafePaint();
    final SafePaint _paintRouteText=new SafePaint();
    final SafePaint _paintRect=new SafePaint();
    final SafePaint _strokePaint=new SafePaint();


    final Rect      _rect=new Rect();
    final Rect      _measureRect=new Rect();

    /**
     * Filled from dimension resources in initPaintVariables; LINE_WIDTH also sets the route stroke
     * width.
     */
    float LINE_WIDTH;
    float ARROW_LENGTH;


    /**
     * Null until updateOwnLocation is first called; while it is null, only the active waypoint
     * marker is drawn and no route leg.
     */
    Location lastShipLocation;

    /**
     * Needs _mapView for its resources, so the constructor calls it only after _mapView is
     * assigned.
     */
    void initPaintVariables() {
        int fontSize=_mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleFontSize);

        _paintMarkerText.setTextSize(fontSize);
        _paintMarkerText.setTextAlign(Paint.Align.CENTER);
        _paintMarkerText.setAntiAlias(true);
        _paintMarkerText.setColor(_mapView.getResources().getColor(R.color.kw_textcolor));

        _paintRect.setColor(_mapView.getResources().getColor(R.color.dialogbackcolor));
        // An alpha of 150 of 255 makes the label background about 59 percent opaque, so the map
        // stays partly visible behind it.
        _paintRect.setAlpha(150);

        LINE_WIDTH = _mapView.getResources().getDimension(R.dimen.RouteLineWidth);

        ARROW_LENGTH = _mapView.getResources().getDimension(R.dimen.RouteArrowLength);

        _activeRoutePaint.setColor(Color.RED);
        _activeRoutePaint.setStyle(Paint.Style.STROKE);
        _activeRoutePaint.setAntiAlias(true);
        _activeRoutePaint.setStrokeWidth(LINE_WIDTH);


        _paintRouteText.setTextSize(fontSize);
        _paintRouteText.setTextAlign(Paint.Align.CENTER);
        _paintRouteText.setAntiAlias(true);
        _paintRouteText.setColor(Color.RED);

        // A 1 px white outline drawn over the label background rectangle.
        _strokePaint.setColor(Color.WHITE);
        _strokePaint.setStyle(Paint.Style.STROKE);
        _strokePaint.setAntiAlias(true);
        _strokePaint.setStrokeWidth(1);

     }

    final MyTimerTask myTask;
    final Timer myTimer;

    /**
     * Runs on the Timer thread once a second. Ticks are not counted while the marker detail is
     * shown; otherwise the counter grows while the selected item is in edit mode. From 0 it
     * reaches 10 after ten ticks, and the eleventh tick clears the selection, so edit mode ends
     * about eleven seconds after the last reset.
     */
    class MyTimerTask extends TimerTask {
        public int running;
        MarkerOverlay _overlay;
        public MyTimerTask(MarkerOverlay overlay) {
            _overlay=overlay;
        }
        @Override
        public void run() {
            if (EditPosPointModel.getInstance().isNavControlMarkerDetailVisible() == true) {
                return;
            }

            // Nach 10 Durchläufen ohne Bewegung den Edit Mode beenden
            if ((SelectedOverlayItem == null) || (SelectedOverlayItem.isInEditMode() == false)) {
                timerRun = 0;
            } else {
                if (timerRun < 10) {
                    timerRun++;
                } else {
                    timerRun = 0;
                    // Posts to the main looper, so the list changes, populate and the model update
                    // do not run on the Timer thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            updateSelectedPosPoint(null);
                            updatePosPointModel(null);
                            _mapView.postInvalidate();
                        }
                    });
                }
             }
        }
    }

    /**
     * Idle tick counter that the Timer thread shares with onTouchEvent, which sets it back to 0 on
     * each drag move.
     */
    int timerRun;

    /**
     * The overlay registers as the model's map listener, populates the list it was given, and
     * starts the idle timer with no delay and a 1000 ms period.
     */
    public MarkerOverlay(final MapViewEx mapView, final List<MarkerOverlayItem> pList, Drawable marker, final OnItemGestureListener<MarkerOverlayItem> pOnItemGestureListener, final ResourceProxy pResourceProxy, int minMapZoomLevel, int maxMapZoomLevel) {
        super(pList, marker, pOnItemGestureListener, pResourceProxy);

        EditPosPointModel.getInstance().setMapListener(this);
        this.items = pList;
        this._mapView=mapView;

        // The activity's layout must contain R.id.marker_drag, because the field is final and is
        // not looked up again.
        dragImage = (ImageView) _mapView.parentActivity.findViewById(R.id.marker_drag);
        dragImageOffset = (int) _mapView.getResources().getDimension(R.dimen.ItemOverlayMarkerSize) / 2;
        mapViewTitleHeight = (int) _mapView.getResources().getDimension(R.dimen.MapViewTitleBarHeight);

        titleMargin=_mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleMargin);

        populate();
        initPaintVariables();

        myTask = new MyTimerTask(this);
        myTimer = new Timer();
        myTimer.schedule(myTask, 0, 1000);
      }

    /**
     * Appends a marker for the row and gives it active-waypoint mode when its Id matches the
     * active waypoint, otherwise the row's own mode. Batch callers pass false and call populate
     * once at the end, as initOverlayItems does.
     */
    public void addPosPointOverlayItem(PosPointTbl row, boolean populate) {

        final MarkerOverlayItem newMarkerOverlayItem = new MarkerOverlayItem(row);

        items.add(newMarkerOverlayItem);

        if (isActiveWayPoint(newMarkerOverlayItem))
            newMarkerOverlayItem.setActiveWayPoint();
        else
            newMarkerOverlayItem.setMode(row.getMode());

        if (populate) {
            this.populate();
        }
    }


    // Nur die Punkte anzeigen, die sichtbar sein müssen
    @Override
    public void drawSafe(ISafeCanvas canvas, final MapView mapView, final boolean shadow) {
        // Markers have no shadow pass, so only the normal pass draws.
        if (shadow)
            return;
        final int size = this.items.size();
        if (size == 0)
            return;

            // The route and active waypoint come first, so the markers of the loop below are
            // painted over them; this happens even when the profile flag below hides all other
            // markers.
            drawRouteToActiveWayPoint(canvas, mapView);


            if (!MyApplication.getProfileBoolean("revierhinweis_alle", true))
                return;

            final int level=mapView.getZoomLevel();

            final BoundingBoxE6 bb = mapView.getBoundingBox();
            final MapView.Projection pj = mapView.getProjection();

            MarkerOverlayItem item;
            // Drawing starts at the last index, so items earlier in the list are painted over
            // later ones.
            for (int i = size - 1; i >= 0; i--) { // Von oben nach unten durchlaufen

                item = getItem(i);

                // Example: an item with minZoomLevel 12 is skipped at zoom 10 unless it is the
                // active waypoint.
                if ((level < item.minZoomLevel) && (isActiveWayPoint(item) == false))
                    continue;

                if (!bb.contains(item.getPoint()))
                    continue;
                // The dragged item is left out here, because dragImage shows it at the finger
                // position.
                if (dragging &&
                        ((SelectedOverlayItem != null) && (SelectedOverlayItem.Id == item.Id))) {
                    continue;
                }

                pj.toMapPixels(item.getPoint(), _curScreenCoords);

                this.onDrawItem(canvas, item, _curScreenCoords, mapView.getMapOrientation());

                if ((SelectedOverlayItem != null) && (SelectedOverlayItem.Id == item.Id) && (SelectedOverlayItem.isInEditMode())) {

                    // Im Edit Mode keinen Text zeichnen

                } else
                    drawTextToItem(canvas, item, pj);
            }

        // Reached only after the draw loop; the early returns above leave the visibility of
        // dragImage as it was.
        if (dragging == false) {
            dragImage.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Draws the title in a framed box below the marker. The width comes from the title and the
     * height from "Wg", so every box has the same height whatever letters the title has. The box
     * is widened by titleMargin on each side, centred on the marker and placed two thirds of its
     * height below it; for an 80x30 box at marker (100,200) it spans 60..140 and 220..250.
     */
    void drawTextToItem(ISafeCanvas canvas, MarkerOverlayItem item, MapView.Projection pj) {
        // Anzeigemodus für die Texte
        if (MyApplication.getProfileBoolean("revierhinweis_showname", true) == false) {
            return;
        }

        // An empty title gets no box at all.
        if (item.getTitle().length() == 0)
            return;


        pj.toPixels(item.getPoint(), markerBottomCenterCoords);

        // Höhe des Rahmens über "Wg" einheitlich bestimmen
        _paintMarkerText.getTextBounds(item.getTitle(), 0, item.getTitle().length(), _rect);
        _paintMarkerText.getTextBounds("Wg",0, 2,_measureRect);
        _rect.bottom=_measureRect.bottom;
        _rect.top=_measureRect.top;

        _rect.inset(-titleMargin, -titleMargin);

        _rect.offsetTo(markerBottomCenterCoords.x - _rect.width()/2, markerBottomCenterCoords.y + _rect.height()*2/3);
        canvas.drawRect(_rect, _paintRect);
        canvas.drawRect(_rect, _strokePaint);

        // The baseline sits 2*titleMargin above the bottom of the box, inside the padding added by
        // inset.
        canvas.drawText(item.getTitle(), _rect.left+_rect.width()/2, _rect.bottom - titleMargin*2, _paintMarkerText);
    }

    /**
     * Rebuilds the list from the database: clears it, loads rows with modes 1 and 7 in ascending
     * _id order, adds them without populating, and populates once at the end.
     */
    public void initOverlayItems () {
        items.clear();

        int[] modes= {1, 7};
        final Cursor eventCursor = MyApplication.dbNavPro.GetPosPointCursor("", modes,
                1, "_id ASC");
        if (eventCursor != null && eventCursor.moveToFirst()) {
            do {
                final PosPointTbl row = new PosPointTbl(eventCursor); // aktuelle Daten holen
                // Rows whose LatitudeE6 is 0 get no marker.
                if (row.LatitudeE6 != 0) {
                    addPosPointOverlayItem(row, false);
                }
            } while (eventCursor.moveToNext());
        }
        if (eventCursor != null) {
            eventCursor.close();
        }
        // Selection and active waypoint references are not cleared here; because they are compared
        // by Id, reloaded items with the same Id still get active-waypoint mode in
        // addPosPointOverlayItem.
        populate();
    }

    /**
     * Only stores the location; the route leg changes at the next redraw of the map.
     */
    public void updateOwnLocation(Location location) {
        lastShipLocation=location;
    }

    /**
     * Draws the marker of the first list entry whose Id matches the active waypoint, if it is on
     * screen and not being dragged, and then the route leg from the ship's last location to the
     * waypoint, using the shared red paints.
     */
    void drawRouteToActiveWayPoint(ISafeCanvas canvas, final MapView mapView) {
        if (ActiveWayPointOverlayItem == null)
            return;

        final int size = this.items.size();
        if (size == 0)
            return;

        final BoundingBoxE6 bb = mapView.getBoundingBox();
        final MapView.Projection pj = mapView.getProjection();

        for (int i = size - 1; i >= 0; i--) { // Von oben nach unten durchlaufen
            MarkerOverlayItem item = this.getItem(i);
            if (isActiveWayPoint(item) == true) {

                if (!bb.contains(item.getPoint()))
                    continue;

                if (dragging &&
                        ((SelectedOverlayItem != null) && (SelectedOverlayItem.Id == item.Id))) {
                    continue;
                }
                pj.toMapPixels(item.getPoint(), _curScreenCoords);

                this.onDrawItem(canvas, item, _curScreenCoords, mapView.getMapOrientation());
                break;

            }
        }
        if (lastShipLocation == null)
            return;

        GeoPoint start = new GeoPoint(lastShipLocation.getLatitude(), lastShipLocation.getLongitude());

       drawRouteHelper.drawRouteLeg(canvas, pj, _activeRoutePaint, _activeRoutePaint,
                _paintRouteText,
                start, ActiveWayPointOverlayItem.getGeoPoint());
    }

    /**
     * Compares by Id rather than by reference, so rebuilt items with the same Id still count as
     * the active waypoint.
     */
    boolean isActiveWayPoint(MarkerOverlayItem item) {
        if (ActiveWayPointOverlayItem == null)
            return false;
        if (item == null)
            return false;

        if (ActiveWayPointOverlayItem.Id == item.Id) {
            return true;
        }
        return false;
    }

    boolean isSelectedItem(MarkerOverlayItem item) {
        if (SelectedOverlayItem == null)
            return false;
        if (item == null)
            return false;

        if (SelectedOverlayItem.Id == item.Id) {
            return true;
        }
        return false;
    }

    /**
     * Passing null tells the model that no point is selected, which is how the idle timeout clears
     * the selection.
     */
    void updatePosPointModel(PosPointTbl newPosPoint) {
        if (EditPosPointModel.getInstance() == null)
            return;
        EditPosPointModel.getInstance().SelectedPosPointMapChanged(newPosPoint);
    }

    /**
     * Lets activateSelectedItems handle taps on markers; only when no marker consumes the tap does
     * the default overlay behaviour run.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent pEvent, final MapView pMapView) {
        // Tap nur für getroffene Marker auswerten, sonst Standard Verhalten

        if (activateSelectedItems(pEvent, pMapView, new ActiveItem() {

            @Override
            public boolean run(final int aIndex) {

                // Without a gesture listener the tap is not consumed, so it falls through to the
                // superclass.
                if (mOnItemGestureListener == null) {
                    return false;
                } else
                    return MarkerOverlay.this.onSingleTapUpHelper(aIndex, mItemList.get(aIndex), pMapView);
            }
        })) {
            return true;
        } else
            return super.onSingleTapUp(pEvent, pMapView);
    }


    /**
     * Converts the touch into map pixels and hit-tests every item from index 0 upward, using the
     * touch position relative to each item's point; the first hit whose task returns true ends the
     * search. When the profile flag is off, only the active waypoint is tested, and the search
     * returns at once if there is none.
     */
    private boolean activateSelectedItems(final MotionEvent pEvent, final MapView pMapView,
                                         final ActiveItem pTask) {
        MapView.Projection pj = pMapView.getProjection();
        pj.fromMapPixels((int) pEvent.getX(), (int) pEvent.getY(), mTouchScreenPoint);

        if ((MyApplication.getProfileBoolean("revierhinweis_alle", true) == false) &&
            (ActiveWayPointOverlayItem == null))
            return false;

        for (int i = 0; i < mItemList.size(); ++i) {

            final MarkerOverlayItem item = this.getItem(i);

            // Nur Items prüfen, die sichbar sind
            if ((MyApplication.getProfileBoolean("revierhinweis_alle", true) == false) &&
                (isActiveWayPoint(item) == false))
                continue;

            // Items without their own marker are tested against the overlay's default marker.
            Drawable marker = (item.getMarker(0) == null) ? mDefaultMarker : item
                    .getMarker(0);

            pj.toPixels(item.getPoint(), mItemPoint);

            if (hitTest(item, marker, mTouchScreenPoint.x - mItemPoint.x, mTouchScreenPoint.y - mItemPoint.y)) {
                if (pTask.run(i)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Checks in order: a tap on the active waypoint reports it to the model in mode 3 and leaves
     * the selection alone; with the profile flag off the default handling runs; items below their
     * zoom level are ignored; a second tap on the selected item in info mode gets the default
     * handling; any other item becomes the selection in mode 1.
     */
    @Override
    public boolean onSingleTapUpHelper(final int aIndex, final MarkerOverlayItem aItem, MapView pMapView) {

        PosPointTbl dbPosPoint = MyApplication.dbNavPro.getPosPoint(aItem.Id);

        if (isActiveWayPoint(aItem)) {
            dbPosPoint.setMode(3);
            updatePosPointModel(dbPosPoint);
            return true;
        }

        if (MyApplication.getProfileBoolean("revierhinweis_alle", true) == false)
            return super.onSingleTapUpHelper(aIndex, aItem, pMapView);

        // Sollte ungültig sein
        if (aItem.minZoomLevel > _mapView.getZoomLevel())
            return false;

        // Bereits gewähltes Element im Info Mode: Standard Funktion aufrufen
        if (SelectedOverlayItem != null && aItem == SelectedOverlayItem) {
             if (SelectedOverlayItem.isInInfoMode())
                return super.onSingleTapUpHelper(aIndex, aItem, pMapView);
        }

        Log.v(TAG, "OnSingleTapUpHelper " + aItem.getTitle());

        // Neuen Marker auswählen
        dbPosPoint.setMode(1);
        updateSelectedPosPoint(dbPosPoint);

        updatePosPointModel(dbPosPoint);

        return true;
    }

    /**
     * A long press selects the item in mode 2 and reports it, but not when markers are hidden by
     * the profile flag or the zoom level, and never for the active waypoint.
     */
    @Override
    public boolean onLongPressHelper(final int aIndex, final MarkerOverlayItem aItem) {
        if (MyApplication.getProfileBoolean("revierhinweis_alle", true) == false)
            return false;

        final int level=_mapView.getZoomLevel();

        // Sollte ungültig sein
        if (aItem.minZoomLevel > level)
            return false;

        if (isActiveWayPoint(aItem))
            return false;

        PosPointTbl dbPosPoint = MyApplication.dbNavPro.getPosPoint(aItem.Id);

        dbPosPoint.setMode(2);
        updateSelectedPosPoint(dbPosPoint);
        updatePosPointModel(dbPosPoint);
        _mapView.invalidate();

        return true;

    }

    /**
     * Resets each item with a mode above 0 to marker mode, except the active waypoint, then
     * replaces the entry with the same Id as dbPosPoint by a new item built from dbPosPoint. Null,
     * an unknown Id or the active waypoint's Id leaves the selection empty.
     */
    void updateSelectedPosPoint(PosPointTbl dbPosPoint) {
        MarkerOverlayItem NewSelectedOverlayItem=null;
        // Alle Items zurück in den Marker Mode setzen, das gewählte Item neu anlegen

        MarkerOverlayItem markerToRemove=null;

        for (MarkerOverlayItem item : items) {
            // Skip the active WayPoint
            if (isActiveWayPoint(item))
                continue;

            if (item.getMode() > 0) {
                item.setMarkerMode();
            }
            if (dbPosPoint == null)
                continue;
            if (item.Id==dbPosPoint.Id) {
                NewSelectedOverlayItem = new MarkerOverlayItem(dbPosPoint);
                markerToRemove=item;
            }
        }

        // Adding and removing happen after the loop, because changing an ArrayList while iterating
        // it with for-each throws ConcurrentModificationException.
        if (NewSelectedOverlayItem != null) {
            items.add(NewSelectedOverlayItem);
        }
        if (markerToRemove != null)
            items.remove(markerToRemove);

        SelectedOverlayItem=NewSelectedOverlayItem;
        populate();
    }

    /**
     * Drags the selected item. Multi-touch, map animation and pinching go to the superclass.
     * ACTION_DOWN starts a drag only when the selected item is in edit mode, visible at this zoom
     * and hit; ACTION_MOVE moves dragImage; ACTION_UP saves the new position; ACTION_CANCEL ends
     * the drag without saving.
     */
    @Override
        public boolean onTouchEvent(final MotionEvent pEvent, final MapView pMapView) {
            MotionEvent defaultEvent = pEvent;

            // Nur Single Touch wird unterstützt

            if (pEvent.getPointerCount() != 1)  {
                return super.onTouchEvent(defaultEvent, pMapView);
            }

            if (pMapView.isAnimating()) {
                return super.onTouchEvent(defaultEvent, pMapView);
            }

            if (_mapView.isPinching()) {
                return super.onTouchEvent(defaultEvent, pMapView);
            }

            final int action = pEvent.getAction();
            final int x = (int) pEvent.getX();
            final int y = (int) pEvent.getY();
            boolean handled=false;

            final int zoomLevel = pMapView.getZoomLevel();
            final MapView.Projection pj = pMapView.getProjection();

            if (action == MotionEvent.ACTION_DOWN) {
                // Wenn kein Element angezeigt wird oder wir nicht move mode sind
                if ((SelectedOverlayItem == null) || (SelectedOverlayItem.isInEditMode() == false)
                || (SelectedOverlayItem.minZoomLevel > zoomLevel) )    { // Im move modus, nur das ausgewählte Item läßt sich verschieben
                    return super.onTouchEvent(defaultEvent, pMapView);
                }
                touchPoint = pj.fromMapPixels(x,y,touchPoint); // In koordiante umrechnen
                itemScreenPoint = pj.toPixels(SelectedOverlayItem.getPoint(), itemScreenPoint);

                // Hit Test uses as info the relative pixel position within the bitmap of the Item
                if (hitTest(SelectedOverlayItem, SelectedOverlayItem.getDrawable(), touchPoint.x - itemScreenPoint.x, touchPoint.y - itemScreenPoint.y)) {
                     //Kick off drag operation here
                    dragging = true;
                     /* Remember the offset in pixels between x, y and the item's position */
                    dragImage.setVisibility(View.VISIBLE);
                    dragImage.setImageDrawable(SelectedOverlayItem.getDrawable());
                     xDragTouchOffset=touchPoint.x - itemScreenPoint.x;
                     yDragTouchOffset=touchPoint.y - itemScreenPoint.y;
                    setDragImagePosition(x, y);
                    populate();
                    handled=true;
                    _mapView.invalidate();
                }
            } else if ((action == MotionEvent.ACTION_MOVE) && (dragging) && (SelectedOverlayItem != null)) {
                setDragImagePosition(x, y);
                handled=true;
                // Each move resets the idle counter, so the timer does not end edit mode in the
                // middle of a drag.
                timerRun=0;
            } else if ((action == MotionEvent.ACTION_UP) && (dragging) && (SelectedOverlayItem != null)) {
                // Subtracting the start offset gives the position of the item's point rather than
                // of the finger.
                GeoPoint geopoint = (GeoPoint) pj.fromPixels(
                    x - xDragTouchOffset,
                    y - yDragTouchOffset);

                PosPointTbl dbPosPoint = MyApplication.dbNavPro.getPosPoint(SelectedOverlayItem.Id);
                // The mode is set only after the database update, so the stored row keeps the mode
                // it was read with and only the displayed item takes the current mode.
                dbPosPoint.setGeoPoint(geopoint);
                // Neue Position in der DB speichern
                MyApplication.dbNavPro.updateOrInsertPosPoint(dbPosPoint);
                // Für die Anzeige haben wir noch den Modus
                dbPosPoint.setMode(SelectedOverlayItem.getMode());
                updateSelectedPosPoint(dbPosPoint);
                updatePosPointModel(dbPosPoint);
                xDragTouchOffset=0;
                yDragTouchOffset=0;
                dragging = false;
                handled=true;
                _mapView.invalidate();
            } else if ((action == MotionEvent.ACTION_CANCEL) && (dragging)) {
                // The item keeps its old position; dragImage is hidden by the next drawSafe, since
                // dragging is now false.
                xDragTouchOffset=0;
                yDragTouchOffset=0;
                dragging = false;
                handled=true;
                _mapView.invalidate();
            }

            if (handled)
                return true;

            return super.onTouchEvent(defaultEvent, pMapView);
   }


    /**
     * Reused for each label and hit test, so drawing and touch handling create no new Point
     * objects.
     */
    private final Point markerBottomCenterCoords = new Point();
    private final Point mTouchScreenPoint = new Point(); // reused for opt.
    private final Point mItemPoint = new Point(); // reused for opt.
    Point itemScreenPoint = new Point(0, 0); // reused for opt.
    Point touchPoint = new Point(0, 0); // reused for opt.

    /**
     * x and y are offsets from the item's point, so they are checked against the drawable bounds
     * as they stand; a null marker never hits.
     */
    boolean hitTest(Drawable marker, int x, int y) {
                    if ((marker == null) || (marker.getBounds() == null))  {
                        return false;
                    }
                    return marker.getBounds().contains(x,y);
            }

    /**
     * Example: touch at (200,300), dragImageOffset 22, title height 48 and a start offset of (6,4)
     * give margins left 172 and top 322.
     */
    void setDragImagePosition(int x, int y) {

        // Margins are set relative to the layout containing the drag image
        // The title bar height is added and the image is centered on the touch point
        RelativeLayout.LayoutParams mapViewParams = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
        mapViewParams.setMargins(x-dragImageOffset-xDragTouchOffset, y + mapViewTitleHeight -dragImageOffset-yDragTouchOffset, 0, 0);
        dragImage.setLayoutParams(mapViewParams);
    }


    /**
     * Two nulls are equal and a null with a non-null are not; otherwise the Ids must match, and
     * with checkupdate the mode, symbol and minimum zoom level must match as well.
     */
    boolean isEqual(PosPointTbl i1, MarkerOverlayItem i2, boolean checkupdate) {
        if (i1 == null)
        {
            if (i2 == null)
                return true;
            else
                return false;
        }

        if (i2 == null)
            return false;

        if (i1.Id != i2.Id)
            return false;

        if ((checkupdate) && (i1.getMode() != i2.getMode()))
            return false;

        if ((checkupdate) && (i1.Symbol != i2.SymbolIndex))
            return false;

        if ((checkupdate) && (i1.VisibleMinZoomLevel != i2.minZoomLevel))
            return false;

        return true;
    }


    /**
     * Does nothing when the model's active waypoint has the same Id as the current one. Otherwise
     * the old waypoint goes back to marker mode and the list entry with the new Id becomes the
     * active waypoint; if no entry has that Id, there is no active waypoint.
     */
    @Override
    public void activeWayPointChanged() {
        PosPointTbl NewAciveWayPointItem= EditPosPointModel.getInstance().getActiveWayPoint();

        // Wenn der Marker noch gleich ist, keine Aktion
        if (isEqual(NewAciveWayPointItem, ActiveWayPointOverlayItem, false))
            return;

        // Sicht wird dabei erst hinterher aktuell
        for (MarkerOverlayItem item : items) {
            // This loop must run before the reference is cleared, because isActiveWayPoint depends
            // on it.
            if (isActiveWayPoint(item))
                item.setMarkerMode();
        }
        ActiveWayPointOverlayItem = null;
        MarkerOverlayItem markerToRemove=null;

        if (NewAciveWayPointItem != null){
            for (MarkerOverlayItem item : items) {
                if (item.Id==NewAciveWayPointItem.Id) {
                    markerToRemove = item;
                    break;
                }
            }

            // Nicht gefunden: kein aktiver WayPoint
            if (markerToRemove != null) {
                markerToRemove.setActiveWayPoint();
                ActiveWayPointOverlayItem = markerToRemove;
            }

            populate(); // Originale Darstellung wiederherstellen
            _mapView.invalidate();
            return;
        } else {
            populate(); // Originale Darstellung wiederherstellen
            _mapView.invalidate();
        }
    }

    /**
     * Rebuilds the selection from the model's point; a null point clears it.
     */
    @Override
    public void selectedPosPointChanged() {
        // Es geht um die Position die nun angezeigt wird
        updateSelectedPosPoint(EditPosPointModel.getInstance().getSelectedPosPoint());
        _mapView.invalidate();

        }
    /**
     * Reloads every marker from the database and redraws the map.
     */
    @Override
    public void populatePosPoints() {
        initOverlayItems();
        _mapView.invalidate();
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        return false;
    }

    @Override
    public void onDetach(final MapView mapView) {
        // The timer is created and scheduled only in the constructor, so after detach the idle
        // timeout no longer runs for this overlay.
        myTimer.cancel();
        super.onDetach(mapView);
    }
}
