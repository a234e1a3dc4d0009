package de.zalrera.kartenwerft;

/**
 * Name of the map file of an atlas, inside MyApplication.EXTERNAL_APPPATH.
 */
public class MapFileNameProvider {

	/** Bare file name without folder; .sqlite so the tile provider can open it. */
	public static String getMapFileName(int atlasId) {
		// Example: atlasId 42 gives "atlas42.sqlite". MainActivity.getMapFiles looks for exactly
		// this name in EXTERNAL_APPPATH.
		return "atlas" + atlasId + ".sqlite";
	}
}
