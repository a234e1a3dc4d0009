package de.zalrera.kartenwerft.preferences;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.MenuItem;

/**
 * Gemeinsame Basis der Einstellungsseiten. Die Seite wird im Code aufgebaut und speichert in die
 * Default-SharedPreferences, die MyApplication.getProfile* liest. Zahlen und Listenwerte werden
 * als Strings gespeichert (die Leser benutzen getProfileString), Schalter als boolean.
 * Listen- und Texteinträge zeigen ihren aktuellen Wert als Zusammenfassung.
 */
public abstract class PreferencesBaseActivity extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener {

	/**
	 * Created in onCreate. The add* helpers need it to exist first.
	 */
	protected PreferenceScreen screen;

	/** Titel der Seite (R.string.pref_header_*). */
	protected abstract int getTitleResId();

	/** Fügt die Einträge der Seite mit addCheckBox/addList/addEdit hinzu. */
	protected abstract void addPreferences();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getTitleResId());
		ActionBar actionBar = getActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		// The screen must be set before addPreferences, because every add* call appends to it.
		screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		addPreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Default vor addPreference setzen: beim Einhängen wird der gespeicherte Wert oder der Default geladen.
	private <T extends Preference> T add(T pref, String key, String title, Object def) {
		pref.setKey(key);
		pref.setTitle(title);
		pref.setDefaultValue(def);
		// Persistent means the value is stored under the key in the default SharedPreferences.
		pref.setPersistent(true);
		screen.addPreference(pref);
		return pref;
	}

	@SuppressWarnings("deprecation")
	protected CheckBoxPreference addCheckBox(String key, String title, boolean def) {
		return add(new CheckBoxPreference(this), key, title, def);
	}

	@SuppressWarnings("deprecation")
	protected ListPreference addList(String key, String title, String[] entries, String[] values, String def) {
		ListPreference pref = new ListPreference(this);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setDialogTitle(title);
		add(pref, key, title, def);
		pref.setOnPreferenceChangeListener(this);
		// The summary is read after add(), so it shows the loaded or default value rather than
		// null.
		updateSummary(pref, pref.getValue());
		return pref;
	}

	@SuppressWarnings("deprecation")
	protected EditTextPreference addEdit(String key, String title, String def, boolean numeric) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.setDialogTitle(title);
		// Only the keyboard is numeric. The value is still stored as a string.
		if (numeric) pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		add(pref, key, title, def);
		pref.setOnPreferenceChangeListener(this);
		updateSummary(pref, pref.getText());
		return pref;
	}

	/** Nur anzeigen, nicht speichern (z.B. das Google-Konto). */
	@SuppressWarnings("deprecation")
	protected Preference addReadOnly(String key, String title, String summary) {
		Preference pref = new Preference(this);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setSummary(summary);
		// Not persistent, so the key is never written from this page.
		pref.setPersistent(false);
		pref.setSelectable(false);
		pref.setEnabled(false);
		screen.addPreference(pref);
		return pref;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The summary is updated here. Returning true lets the new value be stored.
		updateSummary(preference, newValue == null ? null : newValue.toString());
		return true;
	}

	/** Zusammenfassung = angezeigter Listeneintrag bzw. eingegebener Text. */
	protected void updateSummary(Preference pref, String value) {
		if (pref instanceof ListPreference) {
			ListPreference list = (ListPreference) pref;
			int index = list.findIndexOfValue(value);
			// A value that is not in the list is shown as it is.
			pref.setSummary(index >= 0 ? list.getEntries()[index] : value);
		} else {
			pref.setSummary(value);
		}
	}
}
