/*
 * Integer type ids stored in PosPointTbl.PosPointTypeId; WHERE_TYPE_EQUALS_ONEPOS selects the ids
 * below TrackPoint (5).
 */
package de.zalrera.kartenwerft.database.navpro;

public class PosPointType {
    
    public static final int DistBear = 0;
    public static final int Marker = 1;
    public static final int Depth = 2;  //Tiefe
    public static final int Obstackle = 3; //Hindernis, Blasenspringer, Stein etc...
    public static final int AnkerPlace = 4;
    public static final int TrackPoint = 5;
    public static final int WayPoint = 6; //Wegpunkt
    public static final int MoB = 7;
    
    /**
     * Not used as a stored type here; it lies outside the 0 to 7 range of the others.
     */
    public static final int OnePoint = 100; //für ckecs
}
