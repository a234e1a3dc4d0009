package de.zalrera.kartenwerft;

/**
 * Tester switches and the data-state token of the server.
 */
public class XConfiguration {

	/** Hidden test switch ("API-Umschalter"): extension id from the profile, test maps. */
	public static boolean UserRightShowApiUmschalterEnabelEmailChange = false;

	/** Datenstand-Token (fairs.php "Meta") im Profil speichern. */
	public static void writeMetaData(String token) {
		// Written with apply(). A null token removes the key from the profile.
		MyApplication.writeProfileString("meta_token", token);
	}
}
