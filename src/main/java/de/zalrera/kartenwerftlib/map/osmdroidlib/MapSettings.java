package de.zalrera.kartenwerftlib.map.osmdroidlib;

/**
 * Allgemeine Einstellungen für die Kartenanzeige
 */
public class MapSettings {

    /**
     * Shared mutable static that starts empty; any code can reassign it.
     */
    public static String showInfo = "";

}
