/*
 * Overlay item carrying the ids RevierInfoOverlay needs to look up a notice when it is tapped.
 */
package de.zalrera.kartenwerft.map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class RevierInfoOverlayItem extends OverlayItem {
    public int Id;
    /**
     * Selects the lookup: 100 the about dialog, 99 a report, 20 a charterer notice, anything else
     * a regional notice.
     */
    public int Type;
    /**
     * Used together with Id only for Type 20, and zero when not given.
     */
    public int IdAtlas;

    public RevierInfoOverlayItem(String aTitle, String aDescription,
                                 GeoPoint aPoint, int aType, int aIdContent) {
        super(aTitle, aDescription, aPoint);
        this.Id = aIdContent;
        this.Type = aType;
        this.IdAtlas = 0;
    }

    public RevierInfoOverlayItem(String aTitle, String aDescription,
                                 GeoPoint aPoint, int aType, int aIdContent, int aIdAtlas) {
        super(aTitle, aDescription, aPoint);
        this.Id = aIdContent;
        this.Type = aType;
        this.IdAtlas = aIdAtlas;
    }

    RevierInfoOverlayItem(String aTitle, String aDescription, GeoPoint aPoint) {
        super(aTitle, aDescription, aPoint);
    }

}
