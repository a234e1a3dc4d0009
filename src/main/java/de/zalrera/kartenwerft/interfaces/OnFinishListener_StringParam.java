/*
 * Callback that receives a single string result when work finishes.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnFinishListener_StringParam {

	public abstract void finish(String result);

}
