package de.zalrera.kartenwerft.map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.ArrayList;

/**
 * PathOverlay that keeps the added points as GeoPoints for the subclasses that draw them themselves.
 */
public class GeoPathOverlay extends PathOverlay {
    // No initializer: PathOverlay's constructor calls clearPath() before subclass fields are set.
    protected ArrayList<GeoPoint> mGeoPoints;

    public GeoPathOverlay(final int color, final ResourceProxy resourceProxy) {
        super(color, resourceProxy);
    }

    public GeoPathOverlay(final int color, final float width, final ResourceProxy resourceProxy) {
        super(color, width, resourceProxy);
    }

    @Override
    public void clearPath() {
        super.clearPath();
        // Recreating the list here also creates it during construction and drops points from
        // before the clear.
        mGeoPoints = new ArrayList<>();
    }

    @Override
    public void addPoint(final int latitudeE6, final int longitudeE6) {
        super.addPoint(latitudeE6, longitudeE6);
        // Keeps mGeoPoints in step with the base path: one GeoPoint per added point, in the same
        // E6 units.
        mGeoPoints.add(new GeoPoint(latitudeE6, longitudeE6));
    }
}
