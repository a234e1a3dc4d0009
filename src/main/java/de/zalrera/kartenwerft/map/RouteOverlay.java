/*
 * Draws one stored route on an osmdroid map as tappable, draggable point markers joined by leg
 * lines, plus a red leg from the last own-ship location to the active waypoint. initOverlayItems
 * loads the route's points from the database in WayPointOrder into two lists: the markers in items
 * and the geo points used for legs. Taps and long presses set a point's mode and report the
 * selection to the shared EditRouteModel singleton. A long press also starts a one-second timer
 * that leaves edit mode after idle ticks. In edit mode, a drag on the selected marker writes each
 * new position to the database and rebuilds the items, and populate follows each change to items.
 */
package de.zalrera.kartenwerft.map;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafeDashPathEffect;
import org.osmdroid.views.safecanvas.SafePaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * items is the same list object passed to the base constructor, so whatever is added to or removed
 * from items is what the base class hit-tests and draws once populate runs.
 */
public class RouteOverlay extends ItemizedIconOverlay<RoutePointOverlayItem> {
	 private List<RoutePointOverlayItem> items = new ArrayList<RoutePointOverlayItem>();
    /**
     * Holds only rows with a nonzero LatitudeE6, in WayPointOrder. Legs are drawn between
     * consecutive entries. It is rebuilt only by initOverlayItems, not by addPosPointOverlayItem.
     */
    private List<GeoPoint> _routePointList = new ArrayList<GeoPoint>();
    /**
     * Set by activeWayPointChanged, and only while this route is the active one. Matching
     * elsewhere is by Id, so it still finds its item after initOverlayItems rebuilds the list.
     */
    RoutePointOverlayItem ActiveWayPointOverlayItem = null;
    /**
     * Set by updateSelectedPosPoint to a newly built item for the tapped or dragged row, or to
     * null when no item matched.
     */
    RoutePointOverlayItem SelectedOverlayItem = null;
    final String TAG = "RoutePointsOverlay";
	private final Point _curScreenCoords = new Point();
    final SafePaint _routePaint = new SafePaint();
    final SafePaint _arrowPaint = new SafePaint();
    final SafePaint _paintMarkerText = new SafePaint();
    final SafePaint _paintRouteText = new SafePaint();
    final SafePaint _paintRect = new SafePaint();
    final SafePaint _activeRoutePaint = new SafePaint();
    final SafePaint _activeRoutePaintText = new SafePaint();
    final SafePaint _strokePaint = new SafePaint();
    final Rect _rect = new Rect();
    final Rect _measureRect = new Rect();
    /**
     * Static, so one drag flag is shared by every RouteOverlay instance. While it is true,
     * drawSafe keeps the drag image visible and skips the marker whose Id matches the selected
     * item.
     */
    static boolean dragging=false;
    /**
     * Touch point minus item point at ACTION_DOWN. Later touch positions subtract it, so the point
     * keeps its grab offset instead of jumping under the finger.
     */
    private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	Point dragItemScreenPoint = new Point(0,0);
	Point dragTouchScreenPoint = new Point(0,0);
	private final Point mTouchScreenPoint = new Point();
	private final Point mItemPoint = new Point();
	TrackOrRouteTbl _route;
	MapViewEx _mapView;
	float LINE_WIDTH;
	float ARROW_LENGTH;
	 /**
	  * Half the marker size, subtracted in setDragImagePosition so the drag image is centred on
	  * the touch.
	  */
	 final int dragImageOffset;
	 /**
	  * Added to the y margin in setDragImagePosition to offset the image by the title bar height.
	  */
	 final int mapViewTitleHeight;
	 final ImageView dragImage;
	 /**
	  * Created only by a long press when none exists. It is cancelled and cleared when the
	  * selection becomes null, and cancelled on detach.
	  */
	 Timer myTimer = null;
	 MyTimerTask myTask = null;
	 /**
	  * Idle tick count read by MyTimerTask. A drag move resets it to keep edit mode alive.
	  */
	 int timerRun = 0;
	 int _color;
	 final int titleMargin;
	 /**
	  * Origin of the red leg to the active waypoint. While it is null, no such leg is drawn.
	  */
	 Location lastShipLocation;
	/**
	 * initOverlayItems clears the passed list and reloads it from the database, so the caller's
	 * entries are replaced. The dimensions must be read first, and activeWayPointChanged runs last
	 * because it searches the loaded items.
	 */
	public RouteOverlay(MapViewEx mapView, TrackOrRouteTbl route, final List<RoutePointOverlayItem> aList, 
			final Drawable pDefaultMarker, final OnItemGestureListener<RoutePointOverlayItem> pOnItemGestureListener, final ResourceProxy pResourceProxy, int symbolIndex,
			int ZoomLevel) {
	super(aList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
	_route = route;
	items = aList;
	_mapView = mapView;
	dragImage = (ImageView)_mapView.parentActivity.findViewById(R.id.waypoint_drag);
	dragImageOffset = (int)mapView.getResources().getDimension(R.dimen.ItemOverlayMarkerSize)/2;
	mapViewTitleHeight = (int)mapView.getResources().getDimension(R.dimen.MapViewTitleBarHeight);
	titleMargin = _mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleMargin);
	initOverlayItems();
	populate();
	initPaintVariables();
	activeWayPointChanged();
	}

/**
 * Sets up the title text, title box, box border and active-leg paints. The colour and stroke of
 * the ordinary route paints come from initOverlayItems instead. LINE_WIDTH is used only for the
 * active leg.
 */
void initPaintVariables() {
	int FontSize = _mapView.getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleFontSize);
      _paintMarkerText.setTextSize(FontSize);
      _paintMarkerText.setTextAlign(Paint.Align.CENTER);
      _paintMarkerText.setAntiAlias(true);
      _paintMarkerText.setColor(_mapView.getResources().getColor(R.color.kw_textcolor));
      _paintRect.setColor(_mapView.getResources().getColor(R.color.dialogbackcolor));
      // Alpha 150 of 255 makes the title box partly transparent over the map.
      _paintRect.setAlpha(150);
      
      _routePaint.setAntiAlias(true);
      LINE_WIDTH = _mapView.getResources().getDimension(R.dimen.RouteLineWidth);
      ARROW_LENGTH = _mapView.getResources().getDimension(R.dimen.RouteArrowLength);
      _paintRouteText.setTextSize(FontSize);
      _paintRouteText.setTextAlign(Paint.Align.CENTER);
      _paintRouteText.setAntiAlias(true);
      
      _activeRoutePaint.setColor(Color.RED);
      _activeRoutePaintText.setColor(Color.RED);
      _activeRoutePaintText.setTextSize(FontSize);
      _activeRoutePaintText.setTextAlign(Paint.Align.CENTER);
      _activeRoutePaintText.setAntiAlias(true);
      _activeRoutePaint.setStyle(Paint.Style.STROKE);
      _activeRoutePaint.setAntiAlias(true);
      _activeRoutePaint.setStrokeWidth(LINE_WIDTH);
      // A white one-pixel outline drawn over the filled title box.
      _strokePaint.setColor(Color.WHITE);
      _strokePaint.setStyle(Paint.Style.STROKE);
      _strokePaint.setAntiAlias(true);
      _strokePaint.setStrokeWidth(1);
}

/**
 * Adds a marker but not a leg point. Bulk loading passes update false and calls populate once at
 * the end. The active waypoint gets its special mode; every other point keeps its stored mode.
 */
public void addPosPointOverlayItem(PosPointTbl pos,boolean update,int SymbolID) 
	{
	RoutePointOverlayItem k = new RoutePointOverlayItem(pos,SymbolID);
	items.add(k);
	if(isActiveWayPoint(k))
		k.setActivWayPoint();
	else
		k.setMode(pos.getMode());
	if(update)
		populate();	
	}

/**
 * Draw order is the active leg and marker first, then the zoom and profile checks, then the
 * markers, then the legs on top of them. The active leg therefore shows even when the rest of the
 * route is hidden.
 */
@Override
public void drawSafe(final ISafeCanvas canvas, final MapView mapView, final boolean shadow) {
	if(shadow)
		return;
    // An empty route returns here, before the drag image is hidden at the end.
    if( items.size()==0)
    	return;

    drawRouteToActiveWayPoint(canvas, mapView);
    
    final int ZoomLevel = mapView.getZoomLevel();
    
    // Example: at zoom 10 with VisibleMinZoomLevel 12, a route that is neither selected nor active
    // draws nothing more. A selected or active route is drawn at any zoom.
    if (!isSelectedRoute() && !isActiveRoute()) {
    	if (ZoomLevel < _route.VisibleMinZoomLevel)
    		return;
    }

    // With the profile flag revierhinweis_alle false, every marker and leg is hidden, though the
    // active leg above was already drawn.
    if( MyApplication.getProfileBoolean("revierhinweis_alle", true) == false)
    return;
       
    final Projection pj = mapView.getProjection();

    // Markers are drawn from the highest index down, so index 0 is drawn last and ends up on top.
    // This matches the hit test order, which tries index 0 first.
    for( int i=items.size()-1;i>=0;i--)
    	{
    	final RoutePointOverlayItem item = getItem(i);
    	// The dragged marker is skipped because the floating drag image stands in for it.
    	if ((dragging && SelectedOverlayItem != null && SelectedOverlayItem.Id == item.Id)) {
    		continue;
    	}
    	pj.toMapPixels(item.getPoint(), _curScreenCoords);
    	onDrawItem(canvas, item, _curScreenCoords, mapView.getMapOrientation());
		// A title is hidden only for the selected item while it is in edit mode.
		if(SelectedOverlayItem==null || SelectedOverlayItem.Id != item.Id || SelectedOverlayItem.isInEditMode() == false)  
			drawTextToItem(canvas, item, pj);
    	}
	
	// N points give N-1 legs, and zero or one point gives none.
	final int LegCount = _routePointList.size();
    for (int Leg=0; Leg < LegCount - 1; Leg++) {
    	drawRouteHelper.drawRouteLeg(canvas, pj, _routePaint, _arrowPaint, _paintRouteText, _routePointList.get(Leg), _routePointList.get(Leg + 1));
    	
    }
    // Hides the drag image once the static drag flag has been cleared, for example after
    // ACTION_UP.
    if (dragging == false)
    	dragImage.setVisibility(View.INVISIBLE);
    }

/**
 * Draws the title in a bordered box just below the marker. Example: a 40 px wide title, a 20 px
 * high Wg box and titleMargin 4 give a 48 by 28 box whose left edge is x-24 and whose top is y+18,
 * with the baseline 8 px above its bottom.
 */
void drawTextToItem(final ISafeCanvas canvas, RoutePointOverlayItem item, Projection pj) {
	if( MyApplication.getProfileBoolean("revierhinweis_showname", true) == false)
		return;
	if (item.getTitle().length() == 0)
		return;
	pj.toPixels(item.getPoint(), markerBottomCenterCoords);
	_paintMarkerText.getTextBounds(item.getTitle(), 0, item.getTitle().length(), _rect);	
	// Top and bottom come from Wg rather than the title, so every box has the same height whatever
	// letters it holds.
	_paintMarkerText.getTextBounds("Wg", 0, 2, _measureRect);
	_rect.bottom = _measureRect.bottom;
	_rect.top = _measureRect.top;
	_rect.inset(-titleMargin, -titleMargin);
	_rect.offsetTo(markerBottomCenterCoords.x-_rect.width()/2, markerBottomCenterCoords.y + _rect.height() *2/3);
	canvas.drawRect(_rect, _paintRect);
	canvas.drawRect(_rect, _strokePaint);
      
	canvas.drawText(item.getTitle(), _rect.left + _rect.width() /2,
	_rect.bottom - titleMargin*2, _paintMarkerText);
}

/**
 * Matches the colour name without regard to case: red gives 1, green 2 and black 3, while null or
 * any other text, such as a hex colour, gives 0.
 */
int getRoutePointSymbol() {
	if (_route.Rgb == null)
		return 0;

	if (_route.Rgb.equalsIgnoreCase("red")) 
		return 1;
    
    if (_route.Rgb.equalsIgnoreCase("green"))
    	return 2;
    
    if (_route.Rgb.equalsIgnoreCase("black"))
    	return 3;
    
    return 0;
}


/**
 * Sets the leg paints from LineType and Rgb, then reloads every point row of this route from the
 * database. Types 1, 3 and 5 double the line width. Types 2 and 3 use the dash array {0}, types 0
 * and 1 use 20 on and 20 off, and types 4 and 5 use the long-short pattern. Any other type keeps
 * the previous path effect.
 */
public void initOverlayItems() {
	  float LineWidth = 0;
	  if (_route.LineType == 1 || _route.LineType == 3 || _route.LineType == 5)
		LineWidth = _mapView.getResources().getDimension(R.dimen.TrackLineWidth)*2;
	  else
		LineWidth = _mapView.getResources().getDimension(R.dimen.TrackLineWidth);
	  _arrowPaint.setStyle(Style.STROKE);
	  _routePaint.setStyle(Style.STROKE);
      _arrowPaint.setStrokeWidth(LineWidth);
      

      if (_route.LineType == 2 || _route.LineType == 3)
      	_routePaint.setPathEffect(new SafeDashPathEffect(new float[] {0},0, LineWidth));
      else {
      if (_route.LineType == 0 || _route.LineType == 1)
      	_routePaint.setPathEffect(new SafeDashPathEffect(new float[] {20,20},0, LineWidth));
      else {
      if (_route.LineType == 4 || _route.LineType == 5)
      	_routePaint.setPathEffect(new SafeDashPathEffect(new float[] {25,3,5,3,25,3,5,3}, 0, LineWidth));
      }}
      
      // Blue is kept for a null or empty Rgb. Green uses the app resource. Other text goes to
      // Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
      _color = Color.BLUE;
      if (_route.Rgb != null && _route.Rgb.length() > 0) {
      	if (_route.Rgb.equalsIgnoreCase("green"))
      		_color = _mapView.getResources().getColor(R.color.track_green);
      	else
      		_color = Color.parseColor(_route.Rgb);
      }
      _routePaint.setStrokeWidth(LineWidth);
      _routePaint.setColor(_color);
      _arrowPaint.setColor(_color);
      _paintRouteText.setColor(_color);
		
    // This also clears the base class's list. The selected and active references still point at
    // the old objects, but the Id comparisons keep them matching the reloaded items.
    items.clear();	
    _routePointList.clear();	
    int Symbol = getRoutePointSymbol(); 
    // The rows come back sorted by WayPointOrder ascending, which sets both the marker order and
    // the leg order.
    Cursor PosPoints = MyApplication.dbNavPro.GetPosPointCursor(_route.Guid, new int[] {}, 
  		  -1, "WayPointOrder ASC");
   if(PosPoints != null)
     {
	  	if(PosPoints.moveToFirst()) {
	  		    do 
	    		  {
	    		  final PosPointTbl TmpPos = new PosPointTbl(PosPoints);
	    		  // A row with LatitudeE6 0 is left out of both lists, so it gets neither a marker
	    		  // nor a leg.
	    		  if (TmpPos.LatitudeE6 != 0) {
	    			  addPosPointOverlayItem(TmpPos,false, Symbol);
	    			  _routePointList.add(TmpPos.getGeoPoint());
	    		  }
	    		  }
			  while (PosPoints.moveToNext());
	  	}
     }
    // The cursor is closed here whether or not it held rows.
    if(PosPoints != null)
  	  PosPoints.close();
    
    // One populate after the bulk load, since each add above passed update false.
    populate();
    
    }

/**
 * Only stores the location. The red leg moves on the next redraw.
 */
public void updateOwnLocation(Location loc) {
    lastShipLocation = loc;
    }

/**
 * Compares by Id, so a rebuilt item with the same Id counts as selected.
 */
boolean isSelectedItem(RoutePointOverlayItem item) {
    if(SelectedOverlayItem==null)
    	return false;
    if(item==null)
    	return false;
   
    
    if (SelectedOverlayItem.Id == item.Id)
    	return true;
    else
    	return false;        
    }

public boolean isSelectedRoute()
	{
	return EditRouteModel.getInstance().isSelectedRoute(_route.Guid); 
	}

public boolean isActiveRoute()
	{
	return EditRouteModel.getInstance().isActiveRoute(_route.Guid); 
	}
/**
 * If the point is in edit mode and the detail panel is hidden, only the point is reported.
 * Otherwise an unselected route is reported as the selected route. A selected route not in route
 * edit mode reports the point instead.
 */
void updatePosPointModel(PosPointTbl  point) {
	if (EditRouteModel.getInstance() == null) 
		return;
	if (point != null && point.IsEditMode() && EditRouteModel.getInstance().isNavControlRoutePointDetailVisible() == false) {
		EditRouteModel.getInstance().SelectedRoutePointMapChanged(point);
		return;
	}
	else {
		if (isSelectedRoute() == false)
			EditRouteModel.getInstance().SelectedRouteMapChanged(_route);
		else
			if (EditRouteModel.getInstance().isRouteModeEditMode(_route.Guid) == false)
				EditRouteModel.getInstance().SelectedRoutePointMapChanged(point);
	}
}

/**
 * Runs the helper on the first hit item. If no item is hit, or no helper returns true, the tap
 * goes to the base class. A null gesture listener makes every hit count as unhandled.
 */
@Override
public boolean onSingleTapUp(final MotionEvent e, final MapView mapView) { 
	
	final boolean found = activateSelectedItems(e, mapView, new ActiveItem() {
		@Override
		public boolean run(final int index) {
			if (RouteOverlay.this.mOnItemGestureListener == null) {
				return false;
			}
			return RouteOverlay.this.onSingleTapUpHelper(index, mItemList.get(index), mapView);
		}
	});
	
	if (!found) {
		return super.onSingleTapUp(e, mapView);
	}
	return found;
	}

/**
 * Converts the touch with fromMapPixels and the item with toPixels, and hit-tests their difference
 * against the marker bounds. Items are tried from index 0 upward, and the search stops at the
 * first task that returns true.
 */
private boolean activateSelectedItems(final MotionEvent event, final MapView mapView,
		final ActiveItem task) {
	final Projection pj = mapView.getProjection();
	pj.fromMapPixels((int) event.getX(), (int) event.getY(), mTouchScreenPoint);
	// With revierhinweis_alle false, only the active waypoint can be tapped, so a route without
	// one returns at once.
	if (MyApplication.getProfileBoolean("revierhinweis_alle", true) == false && ActiveWayPointOverlayItem == null)
	  return false;

	boolean found = false;
	for (int i=0; i < this.mItemList.size(); i++) {
		final RoutePointOverlayItem item = getItem(i);
		if( MyApplication.getProfileBoolean("revierhinweis_alle", true) == false) {
			if(isActiveWayPoint(item) == false)
				continue;
		}
		// An item without its own marker is hit-tested with the overlay's default marker.
		final Drawable marker = (item.getMarker(0) == null) ? this.mDefaultMarker : item.getMarker(0);
		pj.toPixels(item.getPoint(), mItemPoint);

		if (hitTest(item, marker, mTouchScreenPoint.x - mItemPoint.x, mTouchScreenPoint.y - mItemPoint.y)) {
			found = task.run(i);
			if (found) return found;
		}
	}
	return found;
}

/**
 * The checks run in this order. Route edit mode blocks the tap, and an active waypoint gets mode 3
 * before any zoom check. With the profile flag off, the tap goes to the base class. Points below
 * their minimum zoom ignore the tap. A second tap on the selected item in info mode goes to the
 * base class. Otherwise a selected route gets mode 1 on this point and makes it the selected item.
 */
@Override
public boolean onSingleTapUpHelper(final int index, final RoutePointOverlayItem item, final MapView mapView) {

	if(EditRouteModel.getInstance().isRouteModeEditMode(_route.Guid) == true)
		return false;
	
	// Fetches the stored row by Id. The mode set on it below feeds both the model and the rebuilt
	// item.
	final PosPointTbl TableItem = MyApplication.dbNavPro.getPosPoint(item.Id);
	if (isActiveWayPoint(item)) {
		TableItem.setMode(3);
		updatePosPointModel(TableItem);
		return true;
	}

	if( MyApplication.getProfileBoolean("revierhinweis_alle", true) == false) {
		return super.onSingleTapUpHelper(index, item, mapView);
	}
	
	if(item.minZoomLevel > _mapView.getZoomLevel())
		 return false; 
	 
	 if (SelectedOverlayItem != null) {
		 if (item == SelectedOverlayItem && SelectedOverlayItem.isInInfoMode())
				return super.onSingleTapUpHelper(index, item, mapView);
	 }	
	Log.v(TAG, "OnSingleTapUpHelper " + item.getTitle());
	if(isSelectedRoute()) {
	TableItem.setMode(1);
	updateSelectedPosPoint(TableItem);
	} 
   	
   	updatePosPointModel(TableItem);
	
	return true;
}


/**
 * Returning false leaves confirmed single taps to other overlays.
 */
@Override
public boolean onSingleTapConfirmed(MotionEvent event,MapView mapView) {
	return false;
}

/**
 * A long press sets mode 2 on a visible point of a route that is neither active nor in route edit
 * mode, and only while revierhinweis_alle is on. It then selects the point and starts the idle
 * timer.
 */
@Override
public boolean onLongPressHelper(int index, RoutePointOverlayItem item) {

if (MyApplication.getProfileBoolean("revierhinweis_alle", true) == false)
  return false;

if(EditRouteModel.getInstance().isRouteModeEditMode(_route.Guid) == true)
	return false;

int zoomLevel = _mapView.getZoomLevel();
if(item.minZoomLevel > zoomLevel)
	return false; 

if(EditRouteModel.getInstance().isActiveRoute(_route.Guid) == true)
	return false;
final PosPointTbl TableItem = MyApplication.dbNavPro.getPosPoint(item.Id);
TableItem.setMode(2);
updateSelectedPosPoint(TableItem);
updatePosPointModel(TableItem);

	// At most one timer per overlay. It first runs at once and then every 1000 ms, and timerRun
	// restarts at 0.
	if (this.myTimer == null) {
		myTask = new MyTimerTask();
		myTimer = new Timer();
		myTimer.schedule(myTask, (long)0 , (long)1000 );
		timerRun = 0;
	}	
_mapView.invalidate();
return true;
}

// Leaves the point edit mode after about ten idle timer ticks
class MyTimerTask extends TimerTask {
public int running;
	
	@Override
	public void run() {
		if (EditRouteModel.getInstance().isNavControlRoutePointDetailVisible())
			  return;
		if ( SelectedOverlayItem == null || SelectedOverlayItem.isInEditMode() == false) {
			timerRun = 0;
			return;
		}
		if (timerRun < 10)
			timerRun++;
		else {
			timerRun = 0;
			// Posted to the main looper so the model change and redraw run on the UI thread rather
			// than the Timer thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
		    	
				EditRouteModel.getInstance().SelectedRouteMapChanged(null);
				_mapView.postInvalidate();
		    }
			});
		}
			 		
	}
}

/**
 * Moves every non-active item with a mode above 0 into info mode, then swaps the item whose Id
 * matches for one built from updatedItem. The swap happens after the loop because changing items
 * during the for-each would throw ConcurrentModificationException. The new item goes to the end of
 * the list, so it is drawn beneath the others and hit-tested last.
 */
void updateSelectedPosPoint(final PosPointTbl updatedItem) {
	 RoutePointOverlayItem overlayItemToDelete = null;
	 RoutePointOverlayItem tmp2 = null;
	 int Symbol = getRoutePointSymbol();
	 for (RoutePointOverlayItem tmp : items) {
		 if(isActiveWayPoint(tmp))
			 continue;
		 if (tmp.getMode() > 0)
			 tmp.setInfoMode(); 	 
		 if(updatedItem != null && tmp.Id == updatedItem.Id) {
			 tmp2 = new RoutePointOverlayItem(updatedItem, Symbol);
			 overlayItemToDelete = tmp;
		 }
	 }
	 if (tmp2 != null)
		 items.add(tmp2);
	 if (overlayItemToDelete != null)
	 	 items.remove(overlayItemToDelete);
		 
	 // This is null when updatedItem is null, when no Id matches, or when updatedItem is the
	 // active waypoint, which the loop skips. A null selection also stops the idle timer.
	 SelectedOverlayItem = tmp2;
	 if (SelectedOverlayItem == null && myTimer != null) {
			myTask.cancel();
			myTimer.cancel();
			myTask = null;
			myTimer = null;
		}
	populate();
}


/**
 * Returning false turns off snapping to markers.
 */
@Override
public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	} 

/**
 * Drags only with a single finger, while the map is not animating or pinching and the route is not
 * in route edit mode. Any event it does not consume goes to the base class.
 */
@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {

		final int pointerCount = event.getPointerCount();
		if (pointerCount != 1)
			return super.onTouchEvent(event, mapView);

		if (mapView.isAnimating() || _mapView.isPinching()) {
			return super.onTouchEvent(event, mapView);
		}
		
		if (EditRouteModel.getInstance().isRouteModeEditMode(_route.Guid))
			return super.onTouchEvent(event, mapView);

		
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean eventHandled = false;
		final int zoomLevel = mapView.getZoomLevel();
		final Projection projection = mapView.getProjection();
	
		if (action == MotionEvent.ACTION_DOWN) {
			// A drag can start only on the selected item in edit mode, at a zoom where it shows,
			// and with the touch inside its marker.
			if (SelectedOverlayItem != null && SelectedOverlayItem.isInEditMode()
					&& SelectedOverlayItem.minZoomLevel <= zoomLevel) {
				final RoutePointOverlayItem releasedItem = SelectedOverlayItem;
				dragTouchScreenPoint = projection.fromMapPixels(x, y, dragTouchScreenPoint);
			 
				dragItemScreenPoint = projection.toPixels(SelectedOverlayItem.getPoint(), dragItemScreenPoint);
				if (hitTest(releasedItem, releasedItem.getDrawable(), dragTouchScreenPoint.x - dragItemScreenPoint.x,
						dragTouchScreenPoint.y - dragItemScreenPoint.y)) {
					dragging = true;
					dragImage.setVisibility(View.VISIBLE);
					this.xDragTouchOffset = dragTouchScreenPoint.x - dragItemScreenPoint.x;
					this.yDragTouchOffset = dragTouchScreenPoint.y - dragItemScreenPoint.y;

					setDragImagePosition(x, y);
					// populate and invalidate make drawSafe hide the real marker while the drag
					// image follows the finger.
					populate();
					_mapView.invalidate();
					eventHandled = true;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (dragging && SelectedOverlayItem != null) {
				setDragImagePosition(x, y);
			
				// Example: grabbed 6 px right of and 4 px below the item point, a finger at
				// (200,300) places the point at the geo position of (194,296).
				final GeoPoint newGeoPoint = (GeoPoint) projection.fromPixels(
						x - this.xDragTouchOffset, y - this.yDragTouchOffset);
				final PosPointTbl PosPoint = MyApplication.dbNavPro.getPosPoint(SelectedOverlayItem.Id);
				
				PosPoint.setGeoPoint(newGeoPoint);
				// Each move writes the new position to the database. A cancelled drag therefore
				// keeps the last moved position.
				MyApplication.dbNavPro.updateOrInsertPosPoint(PosPoint);
				
				// The mode is set after the write, so it reaches only the rebuilt item and the
				// model.
				PosPoint.setMode(SelectedOverlayItem.getMode());
				updateSelectedPosPoint(PosPoint);
				updatePosPointModel(PosPoint);
				if(EditRouteModel.getInstance().isNavControlRoutePointDetailVisible() == false) {
					// Reloading from the database rebuilds the leg list, so the lines follow the
					// finger. This is skipped while the detail panel is shown.
					initOverlayItems();
					_mapView.postInvalidate();
				}
				// Resetting the idle count keeps the timer from leaving edit mode in the middle of
				// a drag.
				timerRun = 0;
				eventHandled = true;
			}	
		} else if (action == MotionEvent.ACTION_UP) {
			if (dragging && SelectedOverlayItem != null) {
				final GeoPoint newGeoPoint = (GeoPoint) projection.fromPixels(
						x - this.xDragTouchOffset, y - this.yDragTouchOffset);
				
				final PosPointTbl PosPoint = MyApplication.dbNavPro.getPosPoint(SelectedOverlayItem.Id);
				PosPoint.setGeoPoint(newGeoPoint);

				MyApplication.dbNavPro.updateOrInsertPosPoint(PosPoint);
				PosPoint.setMode(SelectedOverlayItem.getMode());

				updateSelectedPosPoint(PosPoint);
				
				updatePosPointModel(PosPoint);
				this.xDragTouchOffset = 0;
				this.yDragTouchOffset = 0;
				dragging = false;
				// The route distance is recomputed once, at the end of the drag, rather than on
				// every move.
				MyApplication.dbNavPro.updateDistanceOfRouteComplete(_route.Guid); 
				_mapView.invalidate();
				eventHandled = true;
			}
		} else if (action == MotionEvent.ACTION_CANCEL && dragging) {
			this.xDragTouchOffset = 0;
			this.yDragTouchOffset = 0;
			dragging = false;
			MyApplication.dbNavPro.updateDistanceOfRouteComplete(_route.Guid);
			_mapView.invalidate();
			eventHandled = true;
		}

		if (eventHandled == false && super.onTouchEvent(event, mapView) == false)
			return false;
		return true;
	}

/**
 * The offsets are measured from the item's point, so the marker bounds are tested relative to that
 * anchor. A missing marker or missing bounds counts as a miss.
 */
boolean hitTest(final Drawable marker, final int hitX, final int hitY) {
	if( marker==null || marker.getBounds() == null)
		return false;
	return marker.getBounds().contains(hitX, hitY);
}

void setDragImagePosition(int x, int y) {
	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
	// Example: a touch at (200,300), half-size 16, grab offset (6,4) and a title height of 48 give
	// margins of left 178 and top 328.
	lp.setMargins(x - dragImageOffset - this.xDragTouchOffset, y + mapViewTitleHeight- dragImageOffset - this.yDragTouchOffset, 0, 0);
	dragImage.setLayoutParams(lp);       			
}

/**
 * Two nulls are equal, and a single null is not. With IncludeDetail set, the mode, symbol and
 * minimum zoom level must match as well as the Id.
 */
boolean isEqual(PosPointTbl p1,RoutePointOverlayItem p2, boolean IncludeDetail) {
		if (p1 == null)
			if (p2 == null)
				return true;
			else 
				return false;

		if (p2 == null)
			return false;
		
		if (p1.Id != p2.Id) 
			return false;
		
		if (IncludeDetail == true) {
			
			if (p1.getMode() != p2.getMode()) 
				return false;
			
			if (p1.Symbol != p2.SymbolIndex) 
				return false;
					
			if (p1.VisibleMinZoomLevel != p2.minZoomLevel) 
				return false;
		} 
		return true;
	}

boolean isActiveWayPoint(RoutePointOverlayItem item) {
	if(ActiveWayPointOverlayItem==null)
		return false;
	
	if(item==null)
		return false;
	
	if (ActiveWayPointOverlayItem.Id == item.Id)
		return true;
	else
		return false;   
}

/**
 * A new waypoint with the same Id returns early, so only a change of Id takes effect. The old
 * active item drops to info mode, and a new one is marked only when this route is active and holds
 * a point with that Id.
 */
public void activeWayPointChanged() {
	PosPointTbl ActivPos = EditRouteModel.getInstance().getActiveWayPoint();
	if (isEqual(ActivPos,ActiveWayPointOverlayItem,false) == true) 
			return;
    for( RoutePointOverlayItem item : items)   
    	if(isActiveWayPoint(item))
    		item.setInfoMode();
    
    ActiveWayPointOverlayItem = null;

    if(ActivPos != null && isActiveRoute())
    {
        for( RoutePointOverlayItem item : items)
        {
	   		if(item.Id == ActivPos.Id)
	   		{
	   			item.setActivWayPoint();
	   			ActiveWayPointOverlayItem = item;
    			break;
	   		}
       }
    }
    populate();	
}

/**
 * A reused scratch point for the title position in drawTextToItem.
 */
private final Point markerBottomCenterCoords = new Point();

/**
 * Draws the active marker only when it is inside the visible box and not being dragged, then the
 * red leg from the ship. The leg is drawn even when the marker is off screen.
 */
void drawRouteToActiveWayPoint(final ISafeCanvas canvas, final MapView mapView) {
    if( ActiveWayPointOverlayItem==null)
    	return;
    
    	if( items.size()==0)
    		return;
    
    	final BoundingBoxE6 Box = mapView.getBoundingBox();
    	final Projection pj = mapView.getProjection();
    
    for( int i=items.size()-1;i>=0;i--) {
        final RoutePointOverlayItem item = getItem(i);
        if (isActiveWayPoint(item)) {
        	if(Box.contains(item.getPoint())) {
            	if ((dragging && SelectedOverlayItem != null && SelectedOverlayItem.Id == item.Id)) {
            		continue;
            	} 
				pj.toMapPixels(item.getPoint(), _curScreenCoords);
				onDrawItem(canvas, item, _curScreenCoords, mapView.getMapOrientation());
				break;
        	}
        }
    	}
        
    if( lastShipLocation==null)
    	return;
    
    final GeoPoint fromGeoPoint = new GeoPoint(lastShipLocation.getLatitude(), lastShipLocation.getLongitude());
    // The same paint serves for both line and arrow, so the whole active leg is red at LINE_WIDTH.
    drawRouteHelper.drawRouteLeg(canvas, pj, _activeRoutePaint, _activeRoutePaint, _activeRoutePaintText, fromGeoPoint, ActiveWayPointOverlayItem.getGeoPoint());
    }

@Override
public void onDetach(final MapView mapView) {
	// Stops the timer thread so no ticks reach a detached overlay.
	if (myTimer != null)
		myTimer.cancel();
	super.onDetach(mapView);
}
}
