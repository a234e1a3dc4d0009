/*
 * Column names for the social networks table, implemented by AppSocialNetworksTbl so its SQL,
 * column list, cursor reads and ContentValues all use the same strings.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface AppSocialNetworksColumns {

    String KEY_IDAPP = "IdApp";
    String KEY_APPID = "AppId";
    String KEY_NAME = "Name";
    String KEY_SOCIALNAME = "SocialName";
    String KEY_PICTURE = "Picture";
    String KEY_WEBSITE= "Website";
    String KEY_LINK= "Link";
    String KEY_VERSION = "V";
    String KEY_DELETED = "Deleted";
    String KEY_IPHONEAPPURL = "iPhoneApp";
    String KEY_ANDROIDAPPURL = "AndroidApp";

}
