/*
 * Map-side hooks to refill position points and follow selection or active waypoint changes.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnMapPosPointStateListener {

	void populatePosPoints();
	void selectedPosPointChanged();
	
	void activeWayPointChanged();
}
