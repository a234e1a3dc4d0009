package de.zalrera.kartenwerft;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import de.zalrera.kartenwerft.database.navpro._DbNavPro;
import de.zalrera.kartenwerft.database.revierinfo._DbRevierInfo;
import de.zalrera.kartenwerft.database.revierinfo_img._DbRevierInfoImg;
import de.zalrera.kartenwerft.utils.Constants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Application object: keeps the app context, the paths, the profile (default SharedPreferences)
 * and the three databases in static fields. Everything here is set in onCreate, before any
 * activity runs, because other classes read it in their static initializers.
 */
public class MyApplication extends Application {

	private static final String TAG = "MyApplication";

	// Profile key of the generated device id, used when the device has no ANDROID_ID
	private static final String PROFILE_UID = "uid_string";

	private static Context context;

	/** External app folder with the map files, ends with a separator. */
	public static String EXTERNAL_APPPATH = "";
	/** Folder for cached media (e.g. banners), ends with a separator. */
	public static String MEDIA_PATH = "";

	/** Time of the last GPS fix in ms, 0 = no fix yet. */
	public static long GpsTime = 0;

	public static _DbNavPro dbNavPro;
	public static _DbRevierInfo dbRevierInfo;
	public static _DbRevierInfoImg dbRevierInfoImage;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: getProfile, initConstants and the database helpers all reach the context
		// through this field.
		context = getApplicationContext();

		// Pfade anlegen
		File extDir = context.getExternalFilesDir(null);
		// mkdirs and getAbsolutePath below need a non-null folder.
		if (extDir == null) {
			// no external storage mounted: fall back to the internal files folder
			extDir = context.getFilesDir();
		}
		// The result is ignored: mkdirs returns false for a folder that already exists.
		extDir.mkdirs();
		// The trailing separator lets callers append a bare file name directly.
		EXTERNAL_APPPATH = extDir.getAbsolutePath() + File.separator;
		MEDIA_PATH = EXTERNAL_APPPATH + "media" + File.separator;
		new File(MEDIA_PATH).mkdirs();

		initConstants();

		// Datenbanken
		dbNavPro = new _DbNavPro();
		dbRevierInfo = new _DbRevierInfo();
		dbRevierInfoImage = new _DbRevierInfoImg();
	}

	/** Fills the device and package values of Constants. */
	private void initConstants() {
		String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// isEmpty treats both null and "" as missing.
		if (TextUtils.isEmpty(uid)) {
			// no ANDROID_ID: generate one once and keep it in the profile
			uid = getProfileString(PROFILE_UID, "");
			// "" means no id has been stored yet. The UUID is written once, so the id stays the
			// same across starts until the app data is cleared.
			if (uid.length() == 0) {
				uid = UUID.randomUUID().toString();
				writeProfileString(PROFILE_UID, uid);
			}
		}
		Constants.UID_STRING = uid;

		try {
			// URL-encoded so the value can go straight into a query string; the space between
			// manufacturer and model becomes "+".
			Constants.AGENTSTRING_URLENCODED = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this only logs. AGENTSTRING_URLENCODED then keeps its
			// previous value.
			Log.e(TAG, "AGENTSTRING " + e);
		}

		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null or empty versionName keeps the default of Constants.APPVERSION.
			if (!TextUtils.isEmpty(versionName)) {
				Constants.APPVERSION = versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "APPVERSION " + e);
		}
	}

	public static Context getAppContext() {
		return context;
	}

	/** true if the stored user is registered with the server. */
	public static boolean UserIsRegistered() {
		// Valid only after onCreate has set dbRevierInfo.
		return dbRevierInfo.getUser().isRegistered();
	}

	// ------------------------------------------------------------------------
	// Profil (default SharedPreferences)

	private static SharedPreferences getProfile() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getProfileString(String key, String defValue) {
		return getProfile().getString(key, defValue);
	}

	public static boolean getProfileBoolean(String key, boolean defValue) {
		return getProfile().getBoolean(key, defValue);
	}

	public static int getProfileInt(String key, int defValue) {
		return getProfile().getInt(key, defValue);
	}

	public static void writeProfileString(String key, String value) {
		// apply() writes to disk in the background, but getProfile* sees the new value at once.
		getProfile().edit().putString(key, value).apply();
	}

	public static void writeProfileBoolean(String key, boolean value) {
		getProfile().edit().putBoolean(key, value).apply();
	}

	public static void writeProfileInt(String key, int value) {
		getProfile().edit().putInt(key, value).apply();
	}
}
