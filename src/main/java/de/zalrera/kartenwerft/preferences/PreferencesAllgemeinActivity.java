/*
 * General settings page: PreferencesBaseActivity's onCreate sets the title via getTitleResId, then
 * addPreferences adds two lists stored as value strings and, only when the configuration flag is
 * set, one numeric text entry.
 */
package de.zalrera.kartenwerft.preferences;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.XConfiguration;

/**
 * Allgemeine Einstellungen: Positionsformat, Maßeinheit und (nur mit Tester-Recht) die
 * Extension-Id der Server-API.
 */
public class PreferencesAllgemeinActivity extends PreferencesBaseActivity {

	@Override
	protected int getTitleResId() {
		return R.string.pref_header_allgemein;
	}

	@Override
	protected void addPreferences() {
		// Picking the decimal entry stores the string "1", while the summary shows its label
		// rather than that value.
		addList("position_format", "Positionsformat",
				new String[] { "Grad Minuten (DD°MM.mmm)", "Dezimalgrad (DD.dddddd)", "Grad Minuten Sekunden (DD°MM'SS.ss)" },
				new String[] { "0", "1", "2" }, "0");
		addList("navigation_unit", "Maßeinheit",
				new String[] { "metrisch (km, km/h)", "nautisch (sm, kn)" },
				new String[] { "0", "1" }, "0");
		// Versteckter API-Umschalter
		if (XConfiguration.UserRightShowApiUmschalterEnabelEmailChange) {
			addEdit("t3_mobile_extension_id", "API Extension-Id", "149", true);
		}
	}
}
