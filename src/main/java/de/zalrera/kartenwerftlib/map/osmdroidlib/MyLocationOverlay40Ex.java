package de.zalrera.kartenwerftlib.map.osmdroidlib;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * Own-position overlay of the chart (osmdroid 4.x MyLocationOverlay).
 */
public class MyLocationOverlay40Ex extends MyLocationOverlay {

    /**
     * Adds no behaviour; the own-position overlay is found among the map's overlays by this type.
     */
    public MyLocationOverlay40Ex(final Context ctx, final MapView mapView) {
        super(ctx, mapView);
    }
}
