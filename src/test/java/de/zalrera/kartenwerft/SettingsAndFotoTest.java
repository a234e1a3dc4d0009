/*
 * Robolectric tests that build each settings screen from its class, change one preference the way
 * its dialog would, and then read the value back through the app's profile store. A second test
 * starts the full-screen photo activity twice: once with a file path and once with a file name
 * that is only stored in the image database. The helpers preference, choose, type and accepts
 * follow the dialog path, so a value is stored only when the preference's change listener, if it
 * has one, returns true.
 */
package de.zalrera.kartenwerft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.zalrera.kartenwerft.activities.FotoActivity;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;
import de.zalrera.kartenwerft.preferences.PreferencesAllgemeinActivity;
import de.zalrera.kartenwerft.preferences.PreferencesNavigationActivity;
import de.zalrera.kartenwerft.preferences.PreferencesProfileActivity;
import de.zalrera.kartenwerft.preferences.PreferencesRevierInfoActivity;
import de.zalrera.kartenwerft.preferences.PreferencesRouteActivity;
import de.zalrera.kartenwerft.preferences.PreferencesTrackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The six settings screens and the full-screen photo, started from their intents. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndFotoTest {

    @SuppressWarnings("deprecation")
    static <T> T preference(Class<? extends PreferenceActivity> screen, String key) {
        // setup takes the activity through create, start and resume, so its preferences are
        // inflated and their listeners attached before findPreference runs.
        PreferenceActivity activity = Robolectric.buildActivity(screen).setup().get();
        // The cast is unchecked: if the key belongs to another preference type, the caller fails
        // with a ClassCastException at its own assignment.
        @SuppressWarnings("unchecked") T pref = (T) activity.findPreference(key);
        return pref;
    }

    /** What the preference dialogs do with a new value. */
    @SuppressWarnings("deprecation")
    static void choose(ListPreference pref, String value) {
        if (accepts(pref, value)) pref.setValue(value);
    }

    @SuppressWarnings("deprecation")
    public static void type(EditTextPreference pref, String value) {
        if (accepts(pref, value)) pref.setText(value);
    }

    @SuppressWarnings("deprecation")
    static boolean accepts(android.preference.Preference pref, Object value) {
        android.preference.Preference.OnPreferenceChangeListener l = pref.getOnPreferenceChangeListener();
        // A preference with no listener accepts every value; otherwise the listener's answer
        // decides, as it does before the framework persists a dialog value.
        return l == null || l.onPreferenceChange(pref, value);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aSettingChangedOnEachScreenIsWhatTheAppReads() {
        ListPreference format = preference(PreferencesAllgemeinActivity.class, "position_format");
        // The list starts at its default "0", so choosing "2" is a real change; the summary check
        // shows the listener also set the label of the chosen entry.
        assertEquals("0", format.getValue());
        choose(format, "2");
        assertEquals("2", MyApplication.getProfileString("position_format", "0"));
        assertTrue(format.getSummary().toString().startsWith("Grad Minuten Sekunden"));

        CheckBoxPreference xte = preference(PreferencesNavigationActivity.class, "navigation_show_xte");
        assertTrue(xte.isChecked());
        // setChecked persists directly without asking the change listener, unlike choose and type.
        xte.setChecked(false);
        assertFalse(MyApplication.getProfileBoolean("navigation_show_xte", true));

        type(preference(PreferencesRouteActivity.class, "route_xte_max"), "120");
        assertEquals("120", MyApplication.getProfileString("route_xte_max", "50"));

        EditTextPreference interval = preference(PreferencesTrackActivity.class, "track_time_interval");
        assertEquals("30", interval.getText());
        type(interval, "10");
        assertEquals("10", MyApplication.getProfileString("track_time_interval", "30"));

        CheckBoxPreference locks = preference(PreferencesRevierInfoActivity.class, "revierhinweis_schleusen");
        locks.setChecked(false);
        assertFalse(MyApplication.getProfileBoolean("revierhinweis_schleusen", true));

        // An account is written before the profile screen is built; the last assertion expects
        // that screen to show the account preference disabled.
        MyApplication.writeProfileString("google_user_account", "skipper@example.org");
        EditTextPreference ship = preference(PreferencesProfileActivity.class, "kartenwerft_user_schiffsname");
        type(ship, "Möwe");
        assertEquals("Möwe", MyApplication.getProfileString("kartenwerft_user_schiffsname", ""));
        assertFalse(((android.preference.Preference) preference(PreferencesProfileActivity.class, "google_user_account")).isEnabled());
    }

    static ImageView shownImage(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        // Follows the first child of each level down from the content frame until it reaches an
        // ImageView; a non-ViewGroup on the way would fail the cast.
        while (!(view instanceof ImageView))
            view = ((ViewGroup) view).getChildAt(0);
        return (ImageView) view;
    }

    static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void fotoActivityShowsAPictureByPathAndOneByImageDatabaseName() throws Exception {
        // The red picture is written as a PNG into the app's external folder, so the first start
        // has to decode it from the path in the imagepath extra.
        File file = new File(MyApplication.EXTERNAL_APPPATH, "foto.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent byPath = new Intent(RuntimeEnvironment.getApplication(), FotoActivity.class)
                .putExtra("imagepath", file.getPath()).putExtra("name", "Steg");
        Activity activity = Robolectric.buildActivity(FotoActivity.class, byPath).setup().get();
        assertEquals("Steg", activity.getTitle().toString());
        Bitmap shown = ((BitmapDrawable) shownImage(activity).getDrawable()).getBitmap();
        // Width 40 and a red pixel at (5, 5) match the 40 by 30 bitmap from picture, so the file
        // is shown at its own size.
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(5, 5));

        // The blue picture is stored only in the image table, under the hint's image file name,
        // which is the name the second intent passes; its colour tells it apart from the red file.
        RevierHinweisTbl hinweis = new RevierHinweisTbl(7, "Schleuse");
        hinweis.ImageFileName = "schleuse.png";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        assertTrue(MyApplication.dbRevierInfoImage.saveBitmapToImageTbl(bytes.toByteArray(), new ImageTbl(hinweis)));
        Intent byName = new Intent(RuntimeEnvironment.getApplication(), FotoActivity.class)
                .putExtra("imagefilename", "schleuse.png").putExtra("name", "Schleuse");
        activity = Robolectric.buildActivity(FotoActivity.class, byName).setup().get();
        assertEquals("Schleuse", activity.getTitle().toString());
        assertEquals(Color.BLUE, ((BitmapDrawable) shownImage(activity).getDrawable()).getBitmap().getPixel(5, 5));
    }
}
