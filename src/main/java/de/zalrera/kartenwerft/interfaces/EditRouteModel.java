/*
 * Tracks the selected route and route point, and the active route and active way point, each as a
 * guid string, and passes changes between a map listener and a nav box listener. Map-side
 * selection changes notify both listeners, while nav-box-side changes notify at most the map.
 * Selecting a route or route point clears the position point and track selection in the sibling
 * models. Getters look rows up again in MyApplication.dbNavPro by guid and stamp the saved route
 * or point mode onto them. It also keeps a start position toward the active way point and an
 * overriding previous point for the XTE calculation; the XTE point is reset whenever the active
 * route or way point changes.
 */
package de.zalrera.kartenwerft.interfaces;

import android.location.Location;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import org.osmdroid.util.GeoPoint;

// Verbindet den MainScreen mit der Map und der NavBox

public class EditRouteModel {
	
	OnMapRouteStateListener _listenerMap;
	OnNavBoxRouteStateListener _listenerNavBox;

	/**
	 * An empty string means no selection; the is... checks and most getters test length() == 0
	 * first.
	 */
	String selectedWayPointGuid = "";
	String selectedRouteGuid = "";
	String activeRouteGuid = "";
	String activeWayPointGuid = "";
	int activeNaviViewId = 0;
	
	/**
	 * Modes saved at selection time and re-applied to every route or route point that is looked up
	 * again.
	 */
	int _routemode = 0;
	int _pointmode = 0;
	
	// Startposition zum aktiven Wegpunkt
	public GeoPoint locationAtStartNextWayPoint = null;
	
	// Vorheriger Punkt für die XTE-Berechnung
	GeoPoint prevXTEGeoPoint = null;

	static EditRouteModel _instance = null;
	/**
	 * Lazily creates the shared instance and starts it with view id -1, so neither detail check is
	 * true until a view id is set.
	 */
	public static EditRouteModel getInstance(){
		if (_instance == null){
			_instance = new EditRouteModel();
			_instance.setNavControlActiveViewId(-1);}
		return _instance;
	}
	
	EditRouteModel(){}
	
	public void setMapListener(OnMapRouteStateListener listener){
		_listenerMap = listener;	
	}
	
	public void setNavBoxListener(OnNavBoxRouteStateListener listener){
		_listenerNavBox = listener;	
	}
	
	public void SelectedRouteNavBoxChanged(TrackOrRouteTbl route){
		if (_listenerMap != null){
			if (route != null){
				selectedRouteGuid = route.Guid;
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
				_routemode = route.getMode();
			}
			else{
				selectedRouteGuid = "";
				_routemode = 0;
			}
			// Any route change, including selecting the same route again, drops the selected route
			// point.
			selectedWayPointGuid = "";
			_listenerMap.selectedRouteChanged();
		}
	}	
	
	// Wenn im Navigations Control ein Wpt angeklickt wird, bekommt das Event die Map
	public void SelectedRoutePointNavBoxChanged(PosPointTbl pp){
		if (_listenerMap != null){
			// A route point without a selected route is rejected: the point selection is cleared
			// and the map is not notified.
			if (selectedRouteGuid.length() == 0){
				selectedWayPointGuid = "";
				_pointmode = 0;
				return;
			}
			if (pp == null){
				selectedWayPointGuid = "";
				_pointmode = 0;
			}
			else{
				selectedWayPointGuid = pp.Guid;
				_pointmode = pp.getMode();
			}
			_listenerMap.selectedRoutePointChanged();
		}
	}
	
	public void SelectedRouteMapChanged(TrackOrRouteTbl route){
		if (_listenerNavBox != null && _listenerMap != null){
			if (route != null){
				selectedRouteGuid = route.Guid;
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
				_routemode = route.getMode();
			}
			else{
				selectedRouteGuid = "";
				_routemode = 0;
			}
			selectedWayPointGuid = "";
			_pointmode = 0;
			_listenerNavBox.selectedRouteChanged();
			_listenerMap.selectedRouteChanged();
		}
	}	
	
	public void SelectedRoutePointMapChanged(PosPointTbl pp){
		if (_listenerNavBox != null && _listenerMap != null){
			// A point in mode 2 brings its own route, so that route becomes the selected one
			// first. For example, picking such a point of route B while no route is selected
			// selects B instead of hitting the early return below.
			if (pp != null && pp.getMode() == 2) selectedRouteGuid = pp.TrackOrRouteGuid;
			if (selectedRouteGuid.length() == 0){
				selectedWayPointGuid = "";
				_pointmode = 0;
				return;
			}
			if (pp == null){
				selectedWayPointGuid = "";
				_pointmode = 0;
			}
			else{
				selectedWayPointGuid = pp.Guid;
				// The point's own route overrides the current selection, so selecting a point
				// makes its route the selected route.
				selectedRouteGuid = pp.TrackOrRouteGuid;
				_pointmode = pp.getMode();
				// These calls clear the other selections only where those models have a map
				// listener.
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
			}
			_listenerNavBox.selectedRoutePointChanged();
			_listenerMap.selectedRoutePointChanged();
		}
	}
	
	public void ActiveRouteNavBoxChanged(TrackOrRouteTbl route){
		if (_listenerMap != null ){
			// Clearing the route also clears the active way point and its start position, and the
			// map is told while activeRouteGuid still holds the old route.
			if (route == null){
				activeWayPointGuid = "";
				locationAtStartNextWayPoint = null;
				_listenerMap.activeWayPointChanged();
				activeRouteGuid = "";
			}
			else{
				// Setting a route picks no way point and does not notify the map.
				activeRouteGuid = route.Guid;
			}
			prevXTEGeoPoint = null; // bei Änderung der Route neue Vorgaben
		}
	}
	
	public void ActiveWayPointNavBoxChanged(PosPointTbl pp){
		if (_listenerMap != null){
			locationAtStartNextWayPoint = null;
			if (pp == null){
				activeWayPointGuid = "";
				locationAtStartNextWayPoint = null;
				prevXTEGeoPoint = null;   // bei Änderung des WP neue Vorgaben
			}
			else{
				activeWayPointGuid = pp.Guid;
				// The leg start becomes the route's previous way point; if there is none it stays
				// null until setLocationAtStartActiveWayPoint fills it from the current location.
				PosPointTbl prev = MyApplication.dbNavPro.getPreviousWayPoint(pp);
				if (prev != null)
					locationAtStartNextWayPoint = prev.getGeoPoint();
				prevXTEGeoPoint = null;   // bei Änderung des WP neue Vorgaben
			}
			_listenerMap.activeWayPointChanged();
		}
	}
	
	public PosPointTbl getActiveWayPoint(){
		if (activeWayPointGuid.length() == 0) {return null;}
		PosPointTbl pp = MyApplication.dbNavPro.getPosPoint(activeWayPointGuid);
		// The active way point is always stamped with mode 3.
		if (pp != null) {pp.setMode(3);}
		return pp;
	}
	
	/**
	 * An explicitly set XTE point wins; otherwise the previous way point of the active way point
	 * is looked up on every call, and the change methods restore this lookup by resetting the
	 * field to null.
	 */
	public GeoPoint getPrevXTEWpt(){
		if (prevXTEGeoPoint != null) {return prevXTEGeoPoint;}
		PosPointTbl prev = MyApplication.dbNavPro.getPreviousWayPoint(getActiveWayPoint());
		if (prev == null) return null;
		return prev.getGeoPoint();
	}
	
	public void setPrevXTEWpt(GeoPoint prevPoint){
		prevXTEGeoPoint = prevPoint;
	}

	
	public void populateSelectedRoutePosPoints(){
		// Route distances are recalculated before the views are repopulated; the nav box is
		// refreshed through selectedRouteChanged.
		MyApplication.dbNavPro.updateDistanceOfRouteComplete(selectedRouteGuid);
		if (_listenerMap != null){
			_listenerMap.populateSelectedRoutePoints();
		}
		if (_listenerNavBox != null){
			_listenerNavBox.selectedRouteChanged();
		}
	}
	
	public void populateActiveRoutePosPoints(){
		if (_listenerMap != null){
			_listenerMap.populateActiveRoutePoints();
		}
	}

	public boolean isNavControlRouteDetailVisible(){
		return activeNaviViewId == 32;
	}
	public boolean isNavControlRoutePointDetailVisible(){
		return activeNaviViewId == 34;
	}
	
	public void setNavControlActiveViewId(int id){
		activeNaviViewId = id;
	}
	
	public TrackOrRouteTbl getSelectedRoute(){
		if (selectedRouteGuid.length() == 0) {return null;}
		TrackOrRouteTbl r = MyApplication.dbNavPro.getTrackOrRoute(selectedRouteGuid);
		if (r != null) {r.setMode(_routemode);}
		return r;
	}
	public TrackOrRouteTbl getActiveRoute(){
		// Applies _routemode, which is the mode saved for the selected route.
		TrackOrRouteTbl r = MyApplication.dbNavPro.getTrackOrRoute(activeRouteGuid);
		if (r != null) {r.setMode(_routemode);}
		return r;
	}
	
	
	public PosPointTbl getSelectedRoutePoint(){
		PosPointTbl pp = MyApplication.dbNavPro.getPosPoint(selectedWayPointGuid);
		if (pp != null) {pp.setMode(_pointmode);}
		return pp;
	}

	public boolean isSelectedRoute(String guid) {
		if (selectedRouteGuid.length() == 0) {return false;}
		return selectedRouteGuid.equalsIgnoreCase(guid);
	}
	
	/**
	 * True only for the selected route while its saved mode is 2.
	 */
	public boolean isRouteModeEditMode(String guid) {
		if (selectedRouteGuid.length() == 0) {return false;}
		return (selectedRouteGuid.equalsIgnoreCase(guid) && _routemode == 2);
	}

	/**
	 * A point counts as selected only while a route is also selected.
	 */
	public boolean isSelectedRoutePoint(String guid) {		
		if (selectedRouteGuid.length() == 0) {return false;}
		if (selectedWayPointGuid.length() == 0) {return false;}
		return selectedWayPointGuid.equalsIgnoreCase(guid);
	}
	
	public boolean isActiveRoute(String guid) {
		if (activeRouteGuid.length() == 0) {return false;}
		return activeRouteGuid.equalsIgnoreCase(guid);
	}

	public boolean isActiveWayPoint(String guid) { return activeWayPointGuid.equalsIgnoreCase(guid);}
	
	/**
	 * Replaces the leg start with the current position, but only while an active way point exists.
	 */
	public void setLocationAtStartActiveWayPoint(Location curLocation){
		if (getActiveWayPoint() != null){
			locationAtStartNextWayPoint = new GeoPoint(curLocation);
		}
	}
}
