/*
 * Map item for one route point whose marker follows a mode number from 0 to 3. setMode maps a
 * stored mode to one of four setters, and each setter records the mode and swaps the marker. The
 * is... methods read the same number back.
 */
package de.zalrera.kartenwerft.map;

import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class RoutePointOverlayItem extends OverlayItem {
    public int Type;
    public int Id;
    public int minZoomLevel;
    /**
     * Index into both the selected and the info marker arrays, so it must be valid for both.
     */
    public int SymbolIndex;

    int _mode;

    public RoutePointOverlayItem(PosPointTbl aItem, int symbolIndex) {
        super(aItem.getWaypointName(), aItem.Description, aItem.getGeoPoint());
        this.Id = aItem.Id;
        this.Type = aItem.PosPointTypeId;
        this.SymbolIndex = symbolIndex;
        setMode(aItem.getMode());
        minZoomLevel = aItem.VisibleMinZoomLevel;
        setMarkerHotspot(HotspotPlace.CENTER);
    }

    public boolean isNextWayPoint() {
        return (_mode == 3);
    }

    public boolean isInEditMode() {
        return (_mode == 2);
    }

    public boolean isInInfoMode() {
        return (_mode == 1);
    }

    public boolean isInMarkerMode() {
        return (_mode == 0);
    }

    public void setActivWayPoint() {

        _mode = 3;
        setMarker(MarkerDrawable.routepoint_activ);
    }

    public void setEditMode() {
        _mode = 2;
        setMarker(MarkerDrawable.routepoint_edit);
    }

    public void setSelectedMode() {
        _mode = 1;
        // Mode 1 is the value isInInfoMode tests for.
        setMarker(MarkerDrawable.routeWayPoint_selected[SymbolIndex]);
    }

    public void setInfoMode() {
        _mode = 0;
        // Mode 0 is the value isInMarkerMode tests for.
        setMarker(MarkerDrawable.routeWayPoint_info[SymbolIndex]);
    }

    void setMode(int aMode) {
        switch (aMode) {
            case 0:
                setInfoMode();
                break;
            case 1:
                setSelectedMode();
                break;
            case 2:
                setEditMode();
                break;
            case 3:
                setActivWayPoint();
                break;
            // Unknown values such as -1 or 7 fall back to mode 0.
            default:
                setInfoMode();
                break;
        }
    }

    int getMode() {
        return _mode;
    }

    public void setGeoPoint(GeoPoint aPoint) {
        // Copies into the existing point, so callers already holding it see the move.
        this.mGeoPoint.setLatitudeE6(aPoint.getLatitudeE6());
        this.mGeoPoint.setLongitudeE6(aPoint.getLongitudeE6());
    }

    GeoPoint getGeoPoint() {
        // Returns the item's own point, not a copy, so changing it moves the item.
        return this.mGeoPoint;
    }

    private RoutePointOverlayItem(String aTitle, String aDescription, GeoPoint aPoint) {
        super(aTitle, aDescription, aPoint);
    }
}
