/*
 * Map-side hook that MeasModel calls after the nav box changes the measurement.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnMapMeasStateListener {

	void selectedMeasChanged();

}
