/*
 * Map-side hooks to refill active, selected or listed routes, and to follow route, point and
 * active waypoint changes.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnMapRouteStateListener {

	void populateActiveRoutePoints();
	void populateSelectedRoutePoints();
	void selectedRoutePointChanged();
	
	void populateRouteList();
	void selectedRouteChanged();
	
	void activeWayPointChanged();
}
