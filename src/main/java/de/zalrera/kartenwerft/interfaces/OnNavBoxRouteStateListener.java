/*
 * Nav box hooks fired when the selected route or route point changes.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnNavBoxRouteStateListener {

	void selectedRouteChanged();

	void selectedRoutePointChanged();

}
