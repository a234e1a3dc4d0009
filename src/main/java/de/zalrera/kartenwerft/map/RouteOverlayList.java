/*
 * Keeps the map's route overlays and relays route-model changes to them. The constructor registers
 * the instance with the EditRouteModel singleton, so from then on the model calls these listener
 * methods. Each one updates the affected overlays and invalidates the map view to trigger a
 * redraw.
 */
package de.zalrera.kartenwerft.map;

import android.location.Location;

import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.OnMapRouteStateListener;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlayList implements OnMapRouteStateListener {

    public final MapViewEx _mapView;
    public final List<RouteOverlay> list;

    public RouteOverlayList(MapViewEx aMapView) {
        _mapView = aMapView;
        list = new ArrayList<>();
        EditRouteModel.getInstance().setMapListener(this);
    }

    @Override
    public void selectedRouteChanged() {
        for (RouteOverlay routeOverlay : list) {
            // Unlike selectedRoutePointChanged, this updates every overlay and not only the
            // selected route.
            routeOverlay.updateSelectedPosPoint(EditRouteModel.getInstance().getSelectedRoutePoint());
        }
        _mapView.invalidate();
    }

    @Override
    public void selectedRoutePointChanged() {
        for (RouteOverlay routeOverlay : list) {
            if (routeOverlay.isSelectedRoute()) {
                routeOverlay.updateSelectedPosPoint(EditRouteModel.getInstance().getSelectedRoutePoint());
            }
        }
        _mapView.invalidate();
    }

    @Override
    public void populateSelectedRoutePoints() {
        for (RouteOverlay routeOverlay : list) {
            if (routeOverlay.isSelectedRoute()) {
                // Items are rebuilt before the selection is applied, so the selected point is
                // marked on the new items.
                routeOverlay.initOverlayItems();
                routeOverlay.updateSelectedPosPoint(EditRouteModel.getInstance().getSelectedRoutePoint());
            }
        }
        _mapView.invalidate();
    }

    @Override
    public void populateActiveRoutePoints() {
        for (RouteOverlay routeOverlay : list) {
            if (routeOverlay.isActiveRoute()) {
                routeOverlay.initOverlayItems();
            }
            _mapView.invalidate();
        }
    }

    @Override
    public void activeWayPointChanged() {
        for (RouteOverlay routeOverlay : list) {
            routeOverlay.activeWayPointChanged();
            _mapView.invalidate();
        }
    }

    public void updateOwnLocation(Location aLocation) {
        for (RouteOverlay routeOverlay : list) {
            // Only forwards the location; no redraw is requested here.
            routeOverlay.updateOwnLocation(aLocation);
        }
    }

    @Override
    public void populateRouteList() {
        // The map view rebuilds the overlays itself instead of this list doing it.
        _mapView.initRouteOverlay();
    }
}
