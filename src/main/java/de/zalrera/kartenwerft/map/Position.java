/*
 * Named latitude/longitude in decimal degrees that converts to and from the map's integer
 * microdegree GeoPoint form, and to display strings through stringhelper.
 */
package de.zalrera.kartenwerft.map;

import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.GeoPoint;

public class Position {
    public double Lat;
    public double Lon;
    public boolean valid;
    public String Name;

    private Position() {
    }

    public Position(double aLat, double aLon, String aName) {
        Lat = aLat;
        Lon = aLon;
        Name = aName;
    }

    public Position(GeoPoint aPoint, String aName) {
        // Converts microdegrees to degrees, so 53123456 becomes 53.123456.
        Lat = aPoint.getLatitudeE6() / 1E6;
        Lon = aPoint.getLongitudeE6() / 1E6;
        Name = aName;
    }

    public int getLatitudeE6() {
        // The cast truncates toward zero, so 53.1234567 becomes 53123456 and anything finer than
        // one microdegree is dropped.
        return (int) (Lat * 1E6);
    }

    public int getLongitudeE6() {
        return (int) (Lon * 1E6);
    }

    public Position(String latStr, String lonStr, String aName) {
        // Parsing of the text is left to stringhelper.
        Lat = stringhelper.getLatFromString(latStr);
        Lon = stringhelper.getLonFromString(lonStr);
        Name = aName;
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint((int) (Lat * 1E6), (int) (Lon * 1E6));
    }

    public String getFormattedLatString() {
        return stringhelper.getFormattedLatString(Lat);
    }

    public String getFormattedLonString() {
        return stringhelper.getFormattedLonString(Lon);
    }
}
