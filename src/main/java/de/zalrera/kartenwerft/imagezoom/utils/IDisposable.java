/*
 * Declares a single no-argument dispose call for implementing objects to provide.
 */
package de.zalrera.kartenwerft.imagezoom.utils;

public interface IDisposable {
	void dispose();
}
