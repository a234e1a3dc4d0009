/*
 * Keeps the selected track, the selected track point and the active track as guid strings, and
 * passes selection changes between a map listener and a nav box listener. Map-side selection
 * changes notify both listeners, while nav-box-side ones notify only the map. Choosing a track
 * clears the position point selection in EditPosPointModel. Getters look rows up in
 * MyApplication.dbNavPro by guid; unlike the route model, no mode is saved or stamped.
 * ActiveTrackNavBoxChanged only records the guid and notifies no listener.
 */
package de.zalrera.kartenwerft.interfaces;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;

// Verbindet den MainScreen mit der Map und der NavBox

public class EditTrackModel {
	
	OnMapTrackStateListener _listenerMap;
	OnNavBoxTrackStateListener _listenerNavBox;

	/**
	 * An empty string means nothing is selected; a track point only counts while a track is
	 * selected too.
	 */
	String selectedTrackPointGuid = "";
	String selectedTrackGuid = "";
	String activeTrackGuid = "";
	int activeNaviViewId = 0;
	
	static EditTrackModel _instance = null;
	/**
	 * Lazily creates the shared instance and starts it with view id -1, so both detail checks are
	 * false until a view id is set.
	 */
	public static EditTrackModel getInstance(){
		if (_instance == null){
			_instance = new EditTrackModel();
			_instance.setNavControlActiveViewId(-1);
		}
		return _instance;
	}
	
	EditTrackModel(){}
	
	public void setMapListener(OnMapTrackStateListener listener){
		_listenerMap = listener;	
	}
	
	public void setNavBoxListener(OnNavBoxTrackStateListener listener){
		_listenerNavBox = listener;	
	}
	
	public void SelectedTrackNavBoxChanged(TrackOrRouteTbl track){
		if (_listenerMap != null){
			if (track != null){
				selectedTrackGuid = track.Guid;
				// Only the position point selection is cleared. EditPosPointModel's null branch
				// does not call back, so there is no loop, and the call has an effect only where
				// that model has a map listener.
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
			}
			else{
				selectedTrackGuid = "";
			}
			// Any track change, including selecting the same track again, drops the selected track
			// point.
			selectedTrackPointGuid = "";
			_listenerMap.selectedTrackChanged();
		}
	}	
	
	// Wenn im Navigations Control ein Wpt angeklickt wird, bekommt das Event die Map
	public void SelectedTrackPointNavBoxChanged(PosPointTbl pp){
		if (_listenerMap != null){
			// Without a selected track the point is discarded and the map is not told.
			if (selectedTrackGuid.length() == 0){
				selectedTrackPointGuid = "";
				return;
			}
			if (pp == null){
				selectedTrackPointGuid = "";
			}
			else{
				selectedTrackPointGuid = pp.Guid;
			}
			_listenerMap.selectedTrackPointChanged();
		}
	}
	
	public void SelectedTrackMapChanged(TrackOrRouteTbl track){
		// Both listeners are needed; if either is missing the whole call is ignored.
		if (_listenerNavBox != null && _listenerMap != null){
			if (track != null){
				selectedTrackGuid = track.Guid;
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
			}
			else{
				selectedTrackGuid = "";
			}
			selectedTrackPointGuid = "";
			_listenerNavBox.selectedTrackChanged();
			_listenerMap.selectedTrackChanged();
		}
	}	
	
	public void SelectedTrackPointMapChanged(PosPointTbl pp){
		if (_listenerNavBox != null && _listenerMap != null){
			// Unlike the route model, a point does not select its own track, so picking a point
			// before a track clears the point and notifies nobody.
			if (selectedTrackGuid.length() == 0){
				selectedTrackPointGuid = "";
				return;
			}
			if (pp == null){
				selectedTrackPointGuid = "";
			}
			else{
				selectedTrackPointGuid = pp.Guid;
			}
			_listenerNavBox.selectedTrackPointChanged();
			_listenerMap.selectedTrackPointChanged();
		}
	}
	
	public void ActiveTrackNavBoxChanged(TrackOrRouteTbl track){
		// The call is guarded by the map listener, but no listener is notified here.
		if (_listenerMap != null ){
			if (track == null){
				activeTrackGuid = "";
			}
			else{
				activeTrackGuid = track.Guid;
			}
		}
	}
	
	public void populateSelectedTrackPosPoints(){
		if (_listenerMap != null){
			_listenerMap.populateSelectedTrackPoints();
		}
	}
	
	public void populateActiveTrackPosPoints(){
		if (_listenerMap != null){
			_listenerMap.populateActiveTrackPoints();
		}
	}

	public boolean isNavControlTrackDetailVisible(){
		return activeNaviViewId == 12;
	}
	public boolean isNavControlTrackPointDetailVisible(){
		return activeNaviViewId == 14;
	}
	
	public void setNavControlActiveViewId(int id){
		activeNaviViewId = id;
	}
	
	public TrackOrRouteTbl getSelectedTrack(){
		if (selectedTrackGuid.length() == 0) {return null;}
		return MyApplication.dbNavPro.getTrackOrRoute(selectedTrackGuid);
	}
	public TrackOrRouteTbl getActiveTrack(){
		return MyApplication.dbNavPro.getTrackOrRoute(activeTrackGuid);
	}
	
	public PosPointTbl getSelectedTrackPoint(){
		return MyApplication.dbNavPro.getPosPoint(selectedTrackPointGuid);
	}

	public boolean isSelectedTrack(String guid) {
		if (selectedTrackGuid.length() == 0) {return false;}
		return selectedTrackGuid.equalsIgnoreCase(guid);
	}
	/**
	 * Both guids must be non-empty before the case-insensitive compare.
	 */
	public boolean isSelectedTrackPoint(String guid) {		
		if (selectedTrackGuid.length() == 0) {return false;}
		if (selectedTrackPointGuid.length() == 0) {return false;}
		return selectedTrackPointGuid.equalsIgnoreCase(guid);
	}
	/**
	 * Returns false while no active track is set; otherwise it does a case-insensitive compare.
	 */
	public boolean isActiveTrack(String guid) {
		if (activeTrackGuid.length() == 0) {return false;}
		return activeTrackGuid.equalsIgnoreCase(guid);
	}
}
