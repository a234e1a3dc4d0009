/*
 * Settings page of ten checkboxes that choose which area notes the map shows; each is saved as a
 * boolean under its key and is on by default.
 */
package de.zalrera.kartenwerft.preferences;

import de.zalrera.kartenwerft.R;

/**
 * Revierinformationen: welche Hinweise die Karte zeigt.
 */
public class PreferencesRevierInfoActivity extends PreferencesBaseActivity {

	@Override
	protected int getTitleResId() {
		return R.string.pref_header_revierinfo;
	}

	@Override
	protected void addPreferences() {
		// Each key is stored exactly as given, so code that reads a setting has to use the same
		// string, including the two show_ keys at the end.
		addCheckBox("revierhinweis_alle", "Alle Hinweise unabhängig von der Zoomstufe", true);
		addCheckBox("revierhinweis_showname", "Namen auf der Karte anzeigen", true);
		addCheckBox("revierhinweis_liegemoeglichkeiten", "Liegemöglichkeiten", true);
		addCheckBox("revierhinweis_bootstankstellen", "Bootstankstellen", true);
		addCheckBox("revierhinweis_schleusen", "Schleusen", true);
		addCheckBox("revierhinweis_klappbruecke", "Klappbrücken", true);
		addCheckBox("revierhinweis_wasserschutzpolizei", "Wasserschutzpolizei", true);
		addCheckBox("revierhinweis_local_revierhinweis", "Lokale Revierhinweise", true);
		addCheckBox("show_charterer_revierhinweise", "Revierhinweise des Vercharterers", true);
		addCheckBox("show_local_reviermeldung", "Lokale Reviermeldungen", true);
	}
}
