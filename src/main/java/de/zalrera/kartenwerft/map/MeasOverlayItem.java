/*
 * Map marker for one end of a measurement, either a center point or a bearing point, chosen once
 * by isCenter at construction. The same item is then moved and re-typed in place from a MeasTbl
 * record through update, or moved through setGeoPoint, so the overlay keeps one object per end.
 */
package de.zalrera.kartenwerft.map;

import de.zalrera.kartenwerft.database.navpro.MeasTbl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MeasOverlayItem extends OverlayItem {

    public int Type;
    public int isCenter;

    public MeasOverlayItem(GeoPoint aPoint, int aType, int aIsCenter) {
        super("", "", aPoint);
        Type = aType;
        isCenter = aIsCenter;
        // Only the value 1 means center; every other value gives the bearing-point marker.
        if (isCenter == 1) {
            setMarker(MarkerDrawable.meas_centerpoint);
        } else {
            setMarker(MarkerDrawable.meas_brgpoint);
        }
        setMarkerHotspot(HotspotPlace.CENTER);
    }

    public void update(MeasTbl measdata) {
        if (isCenter == 1) {
            // Coordinates are copied into the existing point, so the item keeps its own GeoPoint
            // instance while it moves.
            this.mGeoPoint.setLatitudeE6(measdata.getCenterPoint().getLatitudeE6());
            this.mGeoPoint.setLongitudeE6(measdata.getCenterPoint().getLongitudeE6());
            setMarker(MarkerDrawable.meas_centerpoint);
            Type = measdata.Type;
        } else {
            this.mGeoPoint.setLatitudeE6(measdata.getBearingPoint().getLatitudeE6());
            this.mGeoPoint.setLongitudeE6(measdata.getBearingPoint().getLongitudeE6());
            setMarker(MarkerDrawable.meas_brgpoint);
            Type = measdata.Type;
        }
    }

    public void setGeoPoint(GeoPoint aPoint) {
        this.mGeoPoint.setLatitudeE6(aPoint.getLatitudeE6());
        this.mGeoPoint.setLongitudeE6(aPoint.getLongitudeE6());
    }

    private MeasOverlayItem(String aTitle, String aDescription, GeoPoint aPoint) {
        super(aTitle, aDescription, aPoint);
    }
}
