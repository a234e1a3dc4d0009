/*
 * Wraps one stored track point as an osmdroid OverlayItem, taking title, description and position
 * from the row, keeping its Id and symbol index, and centring the marker on the point.
 */
package de.zalrera.kartenwerft.map;

import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class TrackPointOverlayItem extends OverlayItem 
{
	int _mode=0;
	public int SymbolIndex;
	public int Id;

	public TrackPointOverlayItem(PosPointTbl posTrackPoint)
	{
		super(posTrackPoint.Name, posTrackPoint.Description, posTrackPoint.getGeoPoint());
		Id = posTrackPoint.Id;
		SymbolIndex = posTrackPoint.Symbol;
		setMarkerHotspot(HotspotPlace.CENTER);
	}

	/**
	 * Writes the coordinates into the existing mGeoPoint rather than replacing it, so any holder
	 * of the object returned by getGeoPoint sees the new position.
	 */
	public void setGeoPoint(GeoPoint geoPoint) {
		this.mGeoPoint.setLatitudeE6(geoPoint.getLatitudeE6());
		this.mGeoPoint.setLongitudeE6(geoPoint.getLongitudeE6());
	}

	GeoPoint getGeoPoint(){
		return this.mGeoPoint;
	}

	private TrackPointOverlayItem(String title, String description, GeoPoint geoPoint)
	{
		super(title, description, geoPoint);
	}
}
