/*
 * Holds the single, lazily created selected measurement and passes selection changes between the
 * map and the nav box. A change from the map side notifies only the nav box listener. When that
 * change is non-null, it also clears the track and position point selections. A change from the
 * nav box notifies only the map listener. Either call is ignored, leaving _meas unchanged, until
 * its target listener is set.
 */
package de.zalrera.kartenwerft.interfaces;

import de.zalrera.kartenwerft.database.navpro.MeasTbl;

public class MeasModel {

	int activeNaviViewId = 0;
	MeasTbl _meas = null;
	
	OnMapMeasStateListener _listenerMap;
	OnNavBoxMeasStateListener _listenerNavBox;
	
	
	static MeasModel _instance;

	public static MeasModel getInstance() {
		// Lazy creation without locking, so the first call should come from one thread.
		if (_instance == null)
			_instance = new MeasModel();
		return _instance;
	}
	
	MeasModel() {
	}
	
	public boolean isNavControlMeasDetailVisible() {
		// True only while the stored view id equals 21.
		return (activeNaviViewId == 21); 
	}
	public void setNavControlActiveViewId(int activeNaviViewId) {
		this.activeNaviViewId = activeNaviViewId;
	}
	
	public void setMapListener(OnMapMeasStateListener listener) {
		_listenerMap = listener;  
	}

	public void setNavBoxListener(OnNavBoxMeasStateListener listener) {
		_listenerNavBox = listener;  
	}

	public void SelectedMeasMapChanged(MeasTbl meas) {
		if (_listenerNavBox != null) {
			if (meas!=null) {
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
			}
			_meas = meas;
			_listenerNavBox.selectedMeasChanged();
		}
	}
	
	public void SelectedMeasNavBoxChanged(MeasTbl meas) {
		if (_listenerMap != null) {
			_meas = meas;
			_listenerMap.selectedMeasChanged();
		}
	}
	
	
	
	public MeasTbl getMeas() {
		return _meas;
	}
		
}
