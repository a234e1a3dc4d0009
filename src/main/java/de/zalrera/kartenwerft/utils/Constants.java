package de.zalrera.kartenwerft.utils;

/**
 * App-wide values sent to the server. AppId is fixed; the others are filled by
 * MyApplication.onCreate from the device and the package.
 */
public class Constants {

	/** App id on the server (idApp/appid in the API calls). */
	public static int AppId = 1;

	/** Device id (ANDROID_ID or a generated UUID), null until MyApplication sets it. */
	public static String UID_STRING = null;

	/** Manufacturer and model, URL-encoded (UTF-8). */
	public static String AGENTSTRING_URLENCODED = "";

	/** versionName of the package. */
	public static String APPVERSION = "1.0";
}
