/*
 * Integer codes for Type columns: 0 to 2 are generic map kinds, and 7 and 8 are PolyPoints types.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public class PolyType
{
    // description of Type values

    // generic tapped-Maps
    public static final int Atlas = 0;
    public static final int Map = 1;
    public static final int RevierMeldung = 2;
    // PolyPoints-Types
    public static final int  RevierhinweisPegel = 7;
    public static final int  RevierhinweisAllgemein = 8;
 }
