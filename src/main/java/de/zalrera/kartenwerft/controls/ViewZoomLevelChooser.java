package de.zalrera.kartenwerft.controls;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Auswahl, ab welcher Zoomstufe ein Marker, eine Route oder ein Track auf der Karte
 * angezeigt wird. The levels are those PosPointTbl.setminZoomLevel produces. Callers add the
 * positive button and read the choice with getListView().getCheckedItemPosition(), which
 * indexes both arrays alike.
 */
public class ViewZoomLevelChooser extends AlertDialog.Builder {

	/**
	 * Keep the same length and order as MinVisibleZoomLevelTexts, since one checked position
	 * indexes both.
	 */
	public static final int[] MinVisibleZoomLevels = { 6, 9, 13 };

	public static final String[] MinVisibleZoomLevelTexts = {
			"Ab Zoomstufe 6 (Übersicht)",
			"Ab Zoomstufe 9 (Revier)",
			"Ab Zoomstufe 13 (Detail)" };

	public ViewZoomLevelChooser(Context ctx, int currentMinZoomLevel) {
		super(ctx);

		// Unbekannte Werte werden wie in den Detailansichten mit dem letzten Eintrag angezeigt.
		int checked = MinVisibleZoomLevels.length - 1;
		// For example, 9 checks index 1, while 11 matches nothing and keeps index 2.
		for (int i = 0; i < MinVisibleZoomLevels.length; i++) {
			if (MinVisibleZoomLevels[i] == currentMinZoomLevel)
				checked = i;
		}

		setTitle("Sichtbar ab Zoomstufe");
		// With no click listener the choice only moves the check mark; the caller reads it later.
		setSingleChoiceItems(MinVisibleZoomLevelTexts, checked, null);
	}
}
