/*
 * Nav box hooks fired when the selected track or track point changes.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnNavBoxTrackStateListener {
	void selectedTrackChanged();
	void selectedTrackPointChanged();

}
