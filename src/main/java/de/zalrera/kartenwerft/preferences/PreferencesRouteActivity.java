/*
 * Route settings page: a checkbox for the XTE alarm and a numeric field for its limit in metres.
 */
package de.zalrera.kartenwerft.preferences;

import de.zalrera.kartenwerft.R;

/**
 * Routen: XTE-Alarm und seine Toleranz.
 */
public class PreferencesRouteActivity extends PreferencesBaseActivity {

	@Override
	protected int getTitleResId() {
		return R.string.pref_header_routen;
	}

	@Override
	protected void addPreferences() {
		addCheckBox("navigation_show_xte_max_alarm", "XTE-Alarm", true);
		// The default is saved as the string "50", not as a number.
		addEdit("route_xte_max", "Maximaler Kursversatz XTE (m)", "50", true);
	}
}
