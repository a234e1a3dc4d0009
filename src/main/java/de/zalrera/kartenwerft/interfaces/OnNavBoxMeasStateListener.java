/*
 * Nav box hook that MeasModel calls after the map changes the measurement.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnNavBoxMeasStateListener {

	void selectedMeasChanged();

}
