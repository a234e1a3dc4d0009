/*
 * Holds the map's TrackPathOverlay instances and, as the map listener registered with
 * EditTrackModel in its constructor, passes selection and point changes on to them and then
 * redraws the map. Callers fill the public list themselves.
 */
package de.zalrera.kartenwerft.map;

import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.interfaces.OnMapTrackStateListener;

import java.util.ArrayList;
import java.util.List;

public class TrackPathOverlayList implements OnMapTrackStateListener {
	public final List <TrackPathOverlay> list;
	public final MapViewEx _mapView;
	
	public TrackPathOverlayList(MapViewEx mapView){
		_mapView = mapView;
		list = new ArrayList<TrackPathOverlay>();
		EditTrackModel.getInstance().setMapListener(this);
	}

	@Override
	public void selectedTrackChanged() {
		// Every overlay refreshes, so the one whose track lost the selection clears its
		// highlighted point.
		for (TrackPathOverlay pathOverlay : list) {
			pathOverlay.updateSelectedTrackPoint();
		}
		_mapView.invalidate();
	}

	@Override
	public void selectedTrackPointChanged() {
// auf Overlay suchen der den aktuellen Track enthält.
		for (TrackPathOverlay pathOverlay : list) {
			pathOverlay.updateSelectedTrackPoint(); // nur ein Overlay kann den entsprechenden PosTrackPoint enthalten
			if (EditTrackModel.getInstance().isSelectedTrack(pathOverlay.TrackGuid)) { 
				pathOverlay.updateSelectedTrackPoint(); // nur ein Overlay kann den entsprechenden PosTrackPoint enthalten
			} 
		}
		_mapView.invalidate();
	}

	@Override
	public void populateSelectedTrackPoints() {
		for (TrackPathOverlay pathOverlay : list) {
			// Only the selected track's overlay reloads its points from the database, since a
			// point may have been added or removed.
			if(EditTrackModel.getInstance().isSelectedTrack(pathOverlay.TrackGuid)){
				pathOverlay.updateSelectedTrackPoint();
				pathOverlay.updateTrackPoints(); // kann Punkt entfernt oder hinzugefügt sein
			}
		}
		_mapView.invalidate();
	}

	@Override
	public void populateActiveTrackPoints() {
		for (TrackPathOverlay pathOverlay : list) {
			// Only the overlay of the active track reloads its points.
			if(EditTrackModel.getInstance().isActiveTrack(pathOverlay.TrackGuid)){
				pathOverlay.updateTrackPoints(); 
			}
		_mapView.invalidate();
		}
	}
}
