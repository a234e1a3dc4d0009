/*
 * Callback that receives one result object when an operation finishes.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnFinishListener_ObjectParam {

	public abstract void finish(Object result);

}
