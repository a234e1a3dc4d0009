/*
 * Column names of the PolyPoints table, which PolyPointTbl also uses as JSON keys when reading
 * point objects.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public interface PolyPointsColumns
{
    public static final String KEY_POLYORDER = "polyorder";
    public static final String KEY_IDPARENT = "idParent";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lon";

}
