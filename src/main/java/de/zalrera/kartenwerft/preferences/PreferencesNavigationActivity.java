/*
 * Settings page of ten checkboxes, one per line of the navigation display, each saved as a boolean
 * under its key and on by default.
 */
package de.zalrera.kartenwerft.preferences;

import de.zalrera.kartenwerft.R;

/**
 * Welche Zeilen die Navigationsanzeige zeigt (NavProBoxController).
 */
public class PreferencesNavigationActivity extends PreferencesBaseActivity {

	@Override
	protected int getTitleResId() {
		return R.string.pref_header_navigationspanel;
	}

	@Override
	protected void addPreferences() {
		// A key that was never saved loads as true, because the default is set before the box is
		// added to the screen.
		addCheckBox("navigation_show_rng", "RNG – Entfernung zum Ziel", true);
		addCheckBox("navigation_show_vmg", "VMG – Geschwindigkeit zum Ziel", true);
		addCheckBox("navigation_show_brg", "BRG – Peilung zum Ziel", true);
		addCheckBox("navigation_show_eta", "ETA – Ankunftszeit", true);
		addCheckBox("navigation_show_xte", "XTE – Kursversatz", true);
		addCheckBox("navigation_show_ttg", "TTG – Restzeit", true);
		addCheckBox("navigation_show_dist", "DIST – Distanz", true);
		addCheckBox("navigation_show_eta_route", "ETA Route – Ankunftszeit Route", true);
		addCheckBox("navigation_show_ttg_route", "TTG Route – Restzeit Route", true);
		addCheckBox("navigation_show_trkdist", "TRK – Tracklänge", true);
	}
}
