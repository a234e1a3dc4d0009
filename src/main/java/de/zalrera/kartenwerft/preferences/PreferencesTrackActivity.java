/*
 * Track settings page with three numeric fields that set when a new track point is recorded.
 */
package de.zalrera.kartenwerft.preferences;

import de.zalrera.kartenwerft.R;

/**
 * Tracks: wann ein neuer Trackpunkt aufgezeichnet wird.
 */
public class PreferencesTrackActivity extends PreferencesBaseActivity {

	@Override
	protected int getTitleResId() {
		return R.string.pref_header_tracks;
	}

	@Override
	protected void addPreferences() {
		// The input allows only digits, but each value is still stored as a string such as "100".
		addEdit("track_distance_interval", "Distanzintervall (m)", "100", true);
		addEdit("track_time_interval", "Zeitintervall (s)", "30", true);
		addEdit("track_course_interval", "Kursänderung (°)", "90", true);
	}
}
