/*
 * Nav box hooks to refill position points and follow the selected one.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnNavBoxPosPointStateListener {

	void populatePosPoints();
	void selectedPosPointChanged();
}
