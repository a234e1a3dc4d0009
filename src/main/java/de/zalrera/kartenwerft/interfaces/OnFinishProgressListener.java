/*
 * Callback for a final object result, plus download count, length and elapsed-seconds progress.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnFinishProgressListener {

	void finish(Object result);
	void progress(int downloadCount, int downloadLen, long elapsedSec);

}
