/*
 * Finish callback with an object result, plus a hook for text messages.
 */
package de.zalrera.kartenwerft.interfaces;

public interface OnFinishListener_ObjectParam_Toaster {

	public abstract void finish(Object result);

	public abstract void toast(String message);

}
