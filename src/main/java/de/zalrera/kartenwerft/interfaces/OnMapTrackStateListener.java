/*
 * Map-side hooks to refill active or selected track points and follow selections.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnMapTrackStateListener {

	void populateActiveTrackPoints();
	void populateSelectedTrackPoints();
	void selectedTrackChanged();
	void selectedTrackPointChanged();

}
