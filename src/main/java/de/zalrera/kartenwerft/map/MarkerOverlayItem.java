/*
 * Wraps a stored position point as an osmdroid overlay item whose marker drawable follows a
 * display mode. The constructor copies the row's id, type, symbol index and minimum zoom level,
 * then passes the row's mode to setMode. setMode dispatches to one of four setters, and each
 * setter records _mode and picks a drawable from MarkerDrawable, indexing by SymbolIndex except
 * for type 7.
 */
package de.zalrera.kartenwerft.map;

import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MarkerOverlayItem extends OverlayItem {

	private MarkerOverlayItem(String uid, String title, GeoPoint gp) {
		super(uid, title, gp);
	}
	
	public int Id;
	public int Type;
	public int SymbolIndex;
	public int minZoomLevel;
	
	public MarkerOverlayItem(PosPointTbl p) {
		super(p.Name, p.Description, p.getGeoPoint());
		Id = p.Id;
		Type = p.PosPointTypeId;
		SymbolIndex = p.Symbol;
        // Must come after Type and SymbolIndex are assigned, because the chosen mode setter reads
        // both to pick the drawable.
        setMode(p.getMode());
        minZoomLevel = p.VisibleMinZoomLevel;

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
	
	// point type 7 uses the MOB marker set
	public void setActiveWayPoint() {
		_mode = 3;
        if (Type == 7)
            setMarker(MarkerDrawable.marker_mob_NextWayPoint);
        else
            setMarker(MarkerDrawable.markerActivWayPoint[SymbolIndex]);
	}
    public void setEditMode() {
    	_mode = 2;
        if (Type == 7)
            setMarker(MarkerDrawable.marker_mob_Edit);
        else
            setMarker(MarkerDrawable.markerEdit[SymbolIndex]);
    }
	public void setInfoMode() {
		_mode = 1;
        if (Type == 7)
            setMarker(MarkerDrawable.marker_mob_Info);
        else
            setMarker(MarkerDrawable.markerInfo[SymbolIndex]);
	}
    public void setMarkerMode() {
    	_mode = 0;
        if (Type == 7)
            setMarker(MarkerDrawable.marker_mob);
        else
            setMarker(MarkerDrawable.marker[SymbolIndex]);
    }
	
	/*modes
	 * 0 marker
	 * 1 info
	 * 2 edit
	 * 3 active way point
	 * any other value falls back to marker
	 */
    void setMode(int mode) {
		if (mode == 0)
			setMarkerMode();
		else if (mode == 1)
			setInfoMode();
		else if (mode == 2)
			setEditMode();
		else if (mode == 3)
			setActiveWayPoint();

    	else {
    		setMarkerMode();
    	}
    }
    int getMode() {
    	return _mode;
    }
    /**
     * Holds only 0 to 3 once set through setMode, because any other requested value is turned into
     * marker mode.
     */
    int _mode;

    /**
     * Writes the coordinates into the existing mGeoPoint instead of replacing it, so a caller
     * still holding the object returned by getGeoPoint sees the new position.
     */
    public void setGeoPoint(GeoPoint geo) {
    	mGeoPoint.setLatitudeE6(geo.getLatitudeE6());
    	mGeoPoint.setLongitudeE6(geo.getLongitudeE6());
	}
	GeoPoint getGeoPoint() { return mGeoPoint; }
}
