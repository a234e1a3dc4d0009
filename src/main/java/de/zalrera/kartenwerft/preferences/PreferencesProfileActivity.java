package de.zalrera.kartenwerft.preferences;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.server_api.UploadUserProfileTask;

/**
 * Benutzerprofil. Das Google-Konto wird nur angezeigt. Beim Verlassen der Seite wird das Profil
 * mit UploadUserProfileTask an den Server übertragen (ohne Konto tut der Task nichts).
 */
public class PreferencesProfileActivity extends PreferencesBaseActivity {

	@Override
	protected int getTitleResId() {
		return R.string.pref_headers_profil;
	}

	@Override
	protected void addPreferences() {
		// The account is read once when the page is built and cannot be edited here.
		addReadOnly("google_user_account", "Google-Konto",
				MyApplication.getProfileString("google_user_account", ""));
		// All profile fields are free text, default to empty and are stored as strings.
		addEdit("kartenwerft_user_firstname", "Vorname", "", false);
		addEdit("kartenwerft_user_name", "Nachname", "", false);
		addEdit("kartenwerft_user_schiffsname", "Schiffsname", "", false);
		addEdit("kartenwerft_user_schiffstyp", "Schiffstyp", "", false);
		addEdit("kartenwerft_user_heimathafen", "Heimathafen", "", false);
		addEdit("kartenwerft_user_telefon", "Telefon", "", false);
		addEdit("kartenwerft_user_mobil", "Mobil", "", false);
		addEdit("kartenwerft_user_strasse", "Straße", "", false);
		addEdit("kartenwerft_user_plz", "PLZ", "", false);
		addEdit("kartenwerft_user_ort", "Ort", "", false);
		addEdit("kartenwerft_user_land", "Land", "", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Profil beim Verlassen hochladen, ohne Fortschrittsdialog (die Seite schließt gerade)
		if (isFinishing()) {
			// isFinishing is only true when the page is closing, not when it is merely paused, for
			// example by another app. So the upload runs once per exit.
			new UploadUserProfileTask(this, null, false).execute();
		}
	}
}
