/*
 * Int codes 0 to 3 for a position point's mode.
 */
package de.zalrera.kartenwerft.database.navpro;

public class PosPointMode
{

	public static final int Unselected = 0;
	public static final int Selected = 1;
	public static final int Edit = 2;
	public static final int Activ = 3;
}
