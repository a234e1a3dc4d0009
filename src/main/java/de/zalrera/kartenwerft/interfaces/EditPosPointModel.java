/*
 * Holds the app-wide selected position point and the active way point as guid strings plus a saved
 * mode, and relays changes between a map listener and a nav box listener. A change from one side
 * updates this state and notifies the other side, and selecting a point clears any track and route
 * selection in the sibling models. Getters look the point up again in MyApplication.dbNavPro by
 * guid on each call and stamp the saved mode onto it. The selection and way point change methods
 * do nothing while the listener they would notify is null, so listeners must be registered first.
 */
package de.zalrera.kartenwerft.interfaces;

import android.location.Location;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import org.osmdroid.util.GeoPoint;

// Verbindet den MainScreen mit der Map und der NavBox

public class EditPosPointModel {
	
	OnMapPosPointStateListener _listenerMap;
	OnNavBoxPosPointStateListener _listenerNavBox;

	/**
	 * An empty string, not null, means nothing is selected; the getters test length() == 0 and
	 * return null.
	 */
	String selGuid = "";
	String nextGuid = "";
	/**
	 * Mode saved at selection time and written back onto each lookup in getSelectedPosPoint.
	 */
	int _mode = 0;
	int activeNaviViewId = 0;

	public GeoPoint locationAtStartNextWayPoint;
	
	static EditPosPointModel _instance = null;
	/**
	 * Lazily creates the shared instance on the first call and starts it with view id -1, so
	 * isNavControlMarkerDetailVisible stays false until a view id is set.
	 */
	public static EditPosPointModel getInstance(){
		if (_instance == null){
			_instance = new EditPosPointModel();
			_instance.setNavControlActiveViewId(-1);
		}
		return _instance;
	}
	
	EditPosPointModel(){}
	
	public void setMapListener(OnMapPosPointStateListener listener){
		_listenerMap = listener;	
	}
	
	public void setNavBoxListener(OnNavBoxPosPointStateListener listener){
		_listenerNavBox = listener;	
	}
	
	public void SelectedPosPointNavBoxChanged(PosPointTbl pp){
		if (_listenerMap != null){
			if (pp != null){
				// The null argument takes the no-selection branch in the track and route models,
				// which does not call back here, so the mutual clearing stops after one step; it
				// only has an effect where those models have a map listener.
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
				EditRouteModel.getInstance().SelectedRouteNavBoxChanged(null);
				selGuid = pp.Guid;
				_mode = pp.getMode();
			}
			else{
				selGuid = "";
				_mode = 0;
			}
			_listenerMap.selectedPosPointChanged();
		}
	}	
	
	/**
	 * Same as the nav box variant, except that a map selection is reported to the nav box
	 * listener.
	 */
	public void SelectedPosPointMapChanged(PosPointTbl pp){
		if (_listenerNavBox != null){
			if (pp != null){
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
				EditRouteModel.getInstance().SelectedRouteNavBoxChanged(null);
				selGuid = pp.Guid;
				_mode = pp.getMode();
			}
			else{
				selGuid = "";
				_mode = 0;
			}
			_listenerNavBox.selectedPosPointChanged();
		}
	}
	
	public void ActiveWayPointNavBoxChanged(PosPointTbl pp){
		if (_listenerMap != null){
			// The start position recorded for the previous target no longer applies;
			// setLocationAtStartNextWayPoint records a new one.
			locationAtStartNextWayPoint = null;
			if (pp == null){
				nextGuid = "";
			}
			else{
				nextGuid = pp.Guid;
			}
			_listenerMap.activeWayPointChanged();
		}
	}	

	public void populatePosPoints(){
		if (_listenerMap != null){
			_listenerMap.populatePosPoints();
		}
		if (_listenerNavBox != null){
			_listenerNavBox.populatePosPoints();
		}
	}
	
	public boolean isNavControlMarkerDetailVisible(){
		return activeNaviViewId == 2;
	}
	
	public void setNavControlActiveViewId(int id){
		activeNaviViewId = id;
	}	
	
	public PosPointTbl getSelectedPosPoint(){
		if (selGuid.length() == 0) {return null;}
		PosPointTbl pp = MyApplication.dbNavPro.getPosPoint(selGuid);
		if (pp != null) {pp.setMode(_mode);}
		return pp;
	}

	public PosPointTbl getActiveWayPoint(){
		if (nextGuid.length() == 0) {return null;}
		PosPointTbl pp = MyApplication.dbNavPro.getPosPoint(nextGuid);
		// The active way point is always stamped with mode 3, whatever mode the selection has.
		if (pp != null) {pp.setMode(3);}
		return pp;
	}
	
	public boolean isMOBActiv(){
		if( getActiveWayPoint() == null){
			return false;
		}
		// True only when an active way point exists and its PosPointTypeId is 7.
		return (getActiveWayPoint().PosPointTypeId == (int)7); 
	}

	/**
	 * Case-insensitive compare with no empty-guid guard.
	 */
	public boolean isActiveWayPoint(String guid) { return nextGuid.equalsIgnoreCase(guid);}
	
	/**
	 * Records the current position only while an active way point exists; otherwise the earlier
	 * value stays.
	 */
	public void setLocationAtStartNextWayPoint(Location curLocation){
		if (getActiveWayPoint() != null){
			locationAtStartNextWayPoint = new GeoPoint(curLocation);
		}
	}
}
