/*
 * Shows an osmdroid map that loads tiles only from the cache, keeps the view inside a fixed
 * latitude/longitude box, and allows zoom levels 6 to 18. It draws overlays built from the app's
 * databases. The constructor loads icons, creates the item gesture listeners and one empty
 * RevierInfoOverlay per hint category, then calls initMapView. initMapView wires gestures, scroll
 * limits, the own-location overlay and the zoom listener, then calls initOverlays, which clears
 * the overlay list and refills it in a fixed order with the own-location overlay added last.
 * mapMode is shared by setMapViewMode, initOverlays and the scroll gesture, and decides whether
 * the location overlay follows the GPS fix. releaseMap only sets a flag, and reloadMap rebuilds
 * everything with bReload true once that flag is set.
 */
package de.zalrera.kartenwerft.map;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.charterer.ChartererInfoTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRouteTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.MeasModel;
import de.zalrera.kartenwerft.utils.Constants;
import microsoft.mappoint.TileSystem;
import org.osmdroid.DefaultResourceProxyImpl;
import de.zalrera.kartenwerftlib.map.osmdroidlib.MyLocationOverlay40Ex;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.metalev.multitouch.controller.MultiTouchController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces MapView's scroll and zoom handling: scrollTo clamps to a rectangle computed at zoom 22,
 * computeScroll drops scroll steps taken while the zoom changes, and the zoom getters report this
 * class's fixed range.
 */
public class MapViewEx extends MapView {
    final String TAG = "MapViewEx";

    /**
     * Upper zoom bound returned by getMaxZoomLevel, used to clamp setMapViewZoomLevel and
     * zoomInFix, and passed as the top zoom of every item and path overlay created here.
     */
    final int maxZoomLevel = 18;
    /**
     * Lower zoom bound returned by getMinZoomLevel; setMapViewZoomLevel and zoomInFix never go
     * below it.
     */
    final int minZoomLevel = 6;
    /**
     * Coordinates in microdegrees (degrees times 1,000,000), so 51500000 is 51.5° and 10500000 is
     * 10.5°.
     */
    final public int defaultMapCenterLat = 51500000;
    final public int defaultMapCenterLon = 10500000;
    final public int defaultZoomLevel = 6;
    /**
     * Scroll box in microdegrees: 58° N to 45° N and 5° W to 25° E. initMapView turns it into the
     * scroll limit, and isPositionInBoundingBox tests against it.
     */
    final public int scrollLimitNorthE6 = 58000000;
    final public int scrollLimitSouthE6 = 45000000;
    final public int scrollLimitWestE6 = -5000000;
    final public int scrollLimitEastE6 = 25000000;
    /**
     * When true, every zoom change is reported to the activity title through onZoomLevelChanged;
     * setMapViewMode sends -1 instead when false.
     */
    public boolean ShowZoomLevelinTitle = false;
    boolean revierHinweiseVisible = false;
    /**
     * Passed as the lower zoom bound of every RevierInfoOverlay, together with maxZoomLevel as the
     * upper bound.
     */
    final int MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE = 13;

    /**
     * Last zoom level reported to onZoomLevelChanged; initNecessary compares a new level against
     * it.
     */
    int oldZoomLevel = 0;
    /**
     * Set by releaseMap and cleared by initMapView; reloadMap rebuilds the map only while it is
     * true.
     */
    public boolean isReleased = false;
    public boolean showMyLocation = true;
    public boolean showScaleBar = true;

    public static final long MIN_TIME_BW_UPDATES = 1000; // 1000 Milliseconds
    /**
     * isLocationTimedOut treats a GPS time older than 20,000 ms as a lost signal.
     */
    public static final long MIN_TIME_FOR_LOST_SIGNAL = 1000*20; // 20Sec kein Signal -> lostSignal
    public static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 Meters


    /**
     * Map modes: 1 and 3 are handled alike throughout this class, turning on follow-location; any
     * other value turns it off.
     */
    public static final int MapModeViewing = 0;
    public static final int MapModeCenterOwnPositionNorth = 1;
    public static final int MapModeCenterOwnPositionVoraus = 3;
    /**
     * Starts at 0 (MapModeViewing) until setMapViewMode or a gesture changes it.
     */
    public int mapMode;

    GestureDetector gDetector;
    MapController mapController;
    protected BoundingBoxE6 box;
    /**
     * Created once by initLocationOverlay and reused across reloads; initOverlays and
     * setMapViewMode dereference it, so it must exist before they run.
     */
    MyLocationOverlay40Ex myLocationOverlay = null;
    /**
     * Mirrors the last value passed to enableMyLocationListener, so initLocationOverlay can
     * re-enable updates on a reload.
     */
    boolean myLocationListenerEnabled = false;
    ScaleBarOverlay scaleBarOverlay;

    /**
     * Keeps the track overlays it added, so initTrackOverlay can remove exactly those from the
     * overlay list before it rebuilds them.
     */
    final TrackPathOverlayList trackPathOverlayList = new TrackPathOverlayList(this);
    /**
     * Same bookkeeping for charterer route lines, rebuilt by initChartererRoutePathOverlay.
     */
    final List<ChartererRouteOverlay> chartererRouteOverlaylist = new ArrayList<ChartererRouteOverlay>();
    /**
     * Route overlays, rebuilt by initRouteOverlay; updateOwnPosMarkerOverLay also forwards
     * location updates to them.
     */
    final RouteOverlayList routeOverlayList = new RouteOverlayList(this);
    /**
     * Created lazily by initNaviMarkerOverlay and then reused; while it is null,
     * updateOwnPosMarkerOverLay does nothing.
     */
    MarkerOverlay markerOverlay;
    public MapTileProviderArray ProviderArray;
    MeasOverlay measOverlay;

    final Activity parentActivity;
    IMainActivity homeActivity;
    DefaultResourceProxyImpl resourceProxy;

    /**
     * Category icons, one for each RevierInfoOverlay created in the constructor.
     */
    Drawable kartenwerft;
    Drawable bootstankstelle;
    Drawable liegemoeglichkeit;
    Drawable klappbruecke;
    Drawable revierhinweis_lokal;
    Drawable schleuse;
    Drawable wasserschutzpolizei;
    Drawable reviermeldung;
    Drawable korrekturmeldung;
    Drawable defaultchartererhinweis;

    final Drawable marker;  // Marker Drawable für normale Pos-Marker
    final Drawable routepointDrawable;
    final Drawable meas_drawable;

    /**
     * One listener per overlay item type; each one consumes single taps (returns true) and passes
     * long presses on (returns false).
     */
    ItemizedIconOverlay.OnItemGestureListener<RevierInfoOverlayItem> revierInfoGestureListener;
    ItemizedIconOverlay.OnItemGestureListener<MeasOverlayItem> measGestureListener;
    ItemizedIconOverlay.OnItemGestureListener<RoutePointOverlayItem> routePointGestureListener;
    ItemizedIconOverlay.OnItemGestureListener<MarkerOverlayItem> posPointGestureListener;

    /**
     * Ten overlays created empty in the constructor and kept for the view's lifetime; the init
     * methods fill them, and emptying happens only on reload or when the charterer icon check
     * fails.
     */
    RevierInfoOverlay kartenwerftCompanyOverlay;
    RevierInfoOverlay bootstankstellenOverlay;
    RevierInfoOverlay liegemoeglichkeitOverlay;
    RevierInfoOverlay klappbrueckeOverlay;
    RevierInfoOverlay revierhinweis_lokalOverlay;
    RevierInfoOverlay schleuseOverlay;
    RevierInfoOverlay wasserschutzpolizeiOverlay;
    RevierInfoOverlay reviermeldungOverlay;
    RevierInfoOverlay korrekturmeldungOverlay;
    RevierInfoOverlay chartererRevierhinweisOverlay;

    /**
     * Scroll limit in pixel coordinates at zoom 22, measured from the map center; scrollTo shifts
     * it down to the current zoom.
     */
    protected Rect _scrollableAreaLimit;

    /**
     * The context must be an Activity that implements IMainActivity, or the casts below throw
     * ClassCastException. The icons, listeners and overlays must all exist before initMapView
     * runs, because initOverlays fills and adds them.
     */
    public MapViewEx(Context context, int tileSizePixels, DefaultResourceProxyImpl resourceProxy, MapTileProviderArray aTileProvider) {
        super(context, tileSizePixels, resourceProxy, aTileProvider);
        ProviderArray = aTileProvider;

        // showScaleBar is already true here because field initializers run before the constructor
        // body. setLayerType is reached by reflection because it exists only from API 11 on; any
        // failure is swallowed, and the view keeps its default layer type.
        if(showScaleBar && Build.VERSION.SDK_INT >= 11) {
            try {
                final Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
                m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e) { }
        }


        // The same context object serves as the activity used by overlays and as the callback
        // interface for titles, menus and mode changes.
        this.parentActivity = (Activity) context;
        homeActivity = (IMainActivity)parentActivity;
        this.resourceProxy = resourceProxy;

        kartenwerft = getResources().getDrawable(R.drawable.mapicon_kartenwerft);
        bootstankstelle = getResources().getDrawable(R.drawable.mapicon_bootstankstelle);
        liegemoeglichkeit = getResources().getDrawable(R.drawable.mapicon_liegemoeglichkeit);
        klappbruecke = getResources().getDrawable(R.drawable.mapicon_klappbruecke);
        revierhinweis_lokal = getResources().getDrawable(R.drawable.mapicon_revierhinweis_local);
        schleuse = getResources().getDrawable(R.drawable.mapicon_schleuse);
        wasserschutzpolizei = getResources().getDrawable(R.drawable.mapicon_wasserschutzpolizei);
        reviermeldung = getResources().getDrawable(R.drawable.mapicon_reviermeldung);
        korrekturmeldung = getResources().getDrawable(R.drawable.mapicon_korrekturmeldung);
        defaultchartererhinweis = getResources().getDrawable(R.drawable.marker_activ_tpt);

        // Standard marker icon for position points, also used for the MarkerOverlay created in
        // initNaviMarkerOverlay.
        marker = getResources().getDrawable(R.drawable.marker_standard);
        routepointDrawable = getResources().getDrawable(R.drawable.routepoint_info);
        // Drawable Subklasse füllt automatisch die Größe des
        // Drawables, daher muss diese manuell auf den IntrinsicSize gesetzt werden
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

        meas_drawable = getResources().getDrawable(R.drawable.meas_center);
        meas_drawable.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());


        // Returning true on single tap marks the tap as handled for the item; returning false on
        // long press leaves it to other handlers.
        revierInfoGestureListener = new ItemizedIconOverlay.OnItemGestureListener<RevierInfoOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final RevierInfoOverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final RevierInfoOverlayItem item) {
                return false;
            }
        };


        measGestureListener = new ItemizedIconOverlay.OnItemGestureListener<MeasOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final MeasOverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final MeasOverlayItem item) {
                return false;
            }
        };


        routePointGestureListener = new ItemizedIconOverlay.OnItemGestureListener<RoutePointOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final RoutePointOverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final RoutePointOverlayItem item) {
                return false;
            }
        };


        posPointGestureListener = new ItemizedIconOverlay.OnItemGestureListener<MarkerOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final MarkerOverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final MarkerOverlayItem item) {
                return false;
            }
        };


        // Every category overlay shares the same gesture listener and the zoom range 13 to 18;
        // only the default icon differs.
        kartenwerftCompanyOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), kartenwerft, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        bootstankstellenOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), bootstankstelle, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        liegemoeglichkeitOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), liegemoeglichkeit, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        klappbrueckeOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), klappbruecke, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        revierhinweis_lokalOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), revierhinweis_lokal, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        schleuseOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), schleuse, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        wasserschutzpolizeiOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), wasserschutzpolizei, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        reviermeldungOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), reviermeldung, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        korrekturmeldungOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), korrekturmeldung, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);
        chartererRevierhinweisOverlay = new RevierInfoOverlay(parentActivity, new ArrayList<RevierInfoOverlayItem>(), defaultchartererhinweis, revierInfoGestureListener, this.resourceProxy, MIN_ZOOMLEVEL_SHOW_REVIERHINWEISE, maxZoomLevel);

        // First build, with bReload false, so the category overlays load their items only because
        // they are still empty.
        initMapView(false);
    }

    /**
     * On the first call it creates the location overlay with the accuracy circle off and, in a
     * follow mode, schedules an animated jump to the first fix. On later calls, such as a reload,
     * it only turns updates back on if enableMyLocationListener last switched them off.
     */
    public void initLocationOverlay() {
        if(myLocationOverlay == null) {
            myLocationOverlay = new MyLocationOverlay40Ex(parentActivity, this);
            myLocationOverlay.setDrawAccuracyEnabled(false);
            if(mapMode == MapModeCenterOwnPositionNorth || mapMode == MapModeCenterOwnPositionVoraus) {
                // In a follow mode, the runnable animates the map to the overlay's location once
                // the first fix arrives.
                myLocationOverlay.runOnFirstFix(new Runnable(){
                    public void run() {
                        mapController.animateTo(myLocationOverlay.getMyLocation());
                    }
                });
            }
        }
        else {
            if(myLocationListenerEnabled == false)
                enableMyLocationListener(true);
        }

        // postInvalidate queues a redraw and may be called from any thread.
        postInvalidate();
    }

    /**
     * Does nothing before initLocationOverlay has created the overlay; otherwise it records the
     * state and starts or stops location updates.
     */
    public void enableMyLocationListener(boolean enable) {
        if(myLocationOverlay != null) {
            myLocationListenerEnabled = enable;
            if(enable) {
                myLocationOverlay.enableMyLocation();
            } else
            {
                myLocationOverlay.disableMyLocation();
            }
        }
    }

    /**
     * Bounds are inclusive on all four sides. For example, lat 54000000 with lon 10000000 gives
     * true; lon 26000000 gives false because it lies east of 25000000.
     */
    public boolean isPositionInBoundingBox(Position position) {
        if(position.getLatitudeE6() <= scrollLimitNorthE6 &&
                position.getLatitudeE6() >= scrollLimitSouthE6 &&
                position.getLongitudeE6() <= scrollLimitEastE6 &&
                position.getLongitudeE6() >= scrollLimitWestE6)
            return true;
        return false;
    }

    /**
     * Builds or rebuilds the whole view state; bReload is passed on to initOverlays, which then
     * empties the category overlays before loading them again.
     */
    public void initMapView(boolean bReload) {

        // A fresh detector on every call; onTouchEvent feeds it every event, and its second
        // listener handles double taps.
        gDetector = new GestureDetector(this.getContext(), new MyOnGestureListener());
        gDetector.setOnDoubleTapListener(new MapViewDoubleClickListener());

        // The BoundingBoxE6 constructor takes north, east, south, west in that order.
        BoundingBoxE6 scrollableArea = new BoundingBoxE6(this.scrollLimitNorthE6, this.scrollLimitEastE6, this.scrollLimitSouthE6, this.scrollLimitWestE6);
        setScrollableAreaLimit(scrollableArea);

        setBuiltInZoomControls(false);
        setMultiTouchControls(true);
        setMapTileSource();

        // Kept for the zoom and center helpers, which all do nothing while it is null.
        mapController = (MapController)getController();
        setUseDataConnection(false); // Karte nur aus dem Cache laden
        isReleased = false;

        // Must run before initOverlays, which calls follow-location methods on myLocationOverlay
        // and adds it to the list.
        initLocationOverlay();

        // Only zoom events matter: they update oldZoomLevel and the title. Both handlers return
        // false.
        setMapListener(new MapListener() {
            @Override
            public boolean onZoom(final ZoomEvent e) {
                onZoomLevelChanged(e.getZoomLevel());
                return false;
            }

            @Override
            public boolean onScroll(final ScrollEvent e) {
                return false;
            }
        });
        initOverlays(bReload);

        // scrollBy calls the overridden scrollTo with the current position, which clamps it into
        // the new limit right away.
        scrollBy(0, 0); // Gemeine Trick zum aktivieren der o.a. Begrenzungen
    }

    /**
     * Only turns off network tile loading and redraws; the tiles come from the provider array
     * passed to the constructor.
     */
    public void setMapTileSource() {
        setUseDataConnection(false);
        invalidate();
    }

    /**
     * Called by a double tap. It centers on the tapped point, then zooms one level in within the
     * limits. It returns true whenever a controller exists, even at maximum zoom, so the double
     * tap still counts as handled.
     */
    public boolean zoomInFix(IGeoPoint aCenter) {
        if(mapController != null) {
            mapController.setCenter(aCenter);
            int zoomlevel = this.getZoomLevel();
            // The result is one level deeper but never above maxZoomLevel and never below
            // minZoomLevel; for example zoom 18 stays 18, zoom 3 gives 6. The new zoom is applied
            // only if it differs from the current one.
            int newzoomlevel = Math.min(maxZoomLevel, Math.max(zoomlevel + 1, minZoomLevel));
            if(newzoomlevel != zoomlevel) {
                mapController.setZoom(newzoomlevel);
                onZoomLevelChanged(newzoomlevel);
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the overlay stack from scratch. Path overlays inserted at index 0 end up beneath
     * everything else, and later additions are drawn above earlier ones, with myLocationOverlay
     * added last.
     */
    public void initOverlays(boolean bReload) {
        List<Overlay> overlayList = getOverlays();
        overlayList.clear();

        // Track paths load only in the NavPro variant, as do routes, markers and measurement
        // below.
        if(homeActivity.isNavPro()) {
            initTrackOverlay();
        }

        // The company overlay has no emptiness check before adding its item, so it is emptied here
        // on reload to hold a single entry.
        if(bReload && kartenwerftCompanyOverlay != null)
            kartenwerftCompanyOverlay.removeAllItems();

        // Each call pairs a category type id with the profile key that switches the category on or
        // off; the company entry uses type 100.
        initKartenwerftRevierHinweisOverlay(100, overlayList, kartenwerftCompanyOverlay);
        initRevierHinweisOverlay(2, "revierhinweis_bootstankstellen", overlayList, bootstankstellenOverlay, bReload);
        initRevierHinweisOverlay(3, "revierhinweis_schleusen", overlayList, schleuseOverlay, bReload);
        initRevierHinweisOverlay(4, "revierhinweis_klappbruecke", overlayList, klappbrueckeOverlay, bReload);
        initRevierHinweisOverlay(1, "revierhinweis_liegemoeglichkeiten", overlayList, liegemoeglichkeitOverlay, bReload);
        initRevierHinweisOverlay(6, "revierhinweis_local_revierhinweis", overlayList, revierhinweis_lokalOverlay, bReload);
        initRevierHinweisOverlay(5, "revierhinweis_wasserschutzpolizei", overlayList, wasserschutzpolizeiOverlay, bReload);

        // Open reports and correction reports are read from the same cursor query and split by the
        // Corrected value.
        initRevierMeldungOverlay(overlayList, reviermeldungOverlay, bReload);
        initKorrekturMeldungOverlay(overlayList, korrekturmeldungOverlay, bReload);

        initChartererInfoOverlay(overlayList, chartererRevierhinweisOverlay, bReload);
        // Charterer routes and atlas outlines are rebuilt on every call, whatever bReload is.
        initChartererRoutePathOverlay(overlayList);
        initAtlasPathOverlay(overlayList);
        // A new scale bar object is created on each build, so density and unit settings are read
        // again.
        if(showScaleBar) {
            initScalebarOverlay();
            overlayList.add(scaleBarOverlay);
        }

        // Follow-location depends only on mapMode: modes 1 and 3 follow, every other mode stays
        // put.
        if(mapMode == MapModeCenterOwnPositionNorth || mapMode == MapModeCenterOwnPositionVoraus)
            myLocationOverlay.enableFollowLocation();
        else
            myLocationOverlay.disableFollowLocation();

        if(homeActivity.isNavPro()) {
            initRouteOverlay();
            initNaviMarkerOverlay();
            initMeasOverlay();
        }

        // Added last, so the own position is drawn above all other overlays.
        overlayList.add(myLocationOverlay);
    }

    /**
     * Unit comes from the profile key navigation_unit: "0" (also the default) gives metric, any
     * other value gives nautical. The vertical offset depends on screen density; for example,
     * density 2.0 gives screenHeight minus 210 px. The horizontal offset is 68*density in NavPro
     * (136 px at 2.0) and 10 px otherwise.
     */
    void initScalebarOverlay() {
        scaleBarOverlay = new ScaleBarOverlay(this.parentActivity);
        scaleBarOverlay.setLineWidth(2);
        scaleBarOverlay.enableScaleBar();
        scaleBarOverlay.setEnableAdjustLength(true);
        scaleBarOverlay.setTextSize(20);
        if(MyApplication.getProfileString("navigation_unit", "0").equals("0"))
            scaleBarOverlay.setMetric();
        else
            scaleBarOverlay.setNautical();
        float scale = getResources().getDisplayMetrics().density;
        float yPos;
        if(scale <= 1.5)
            yPos = scaleBarOverlay.screenHeight - 110*scale;
        else if(scale <= 2.5)
            yPos = scaleBarOverlay.screenHeight - 105*scale;
        else
            yPos = scaleBarOverlay.screenHeight - 100*scale;

        if(homeActivity.isNavPro())
            scaleBarOverlay.setScaleBarOffset(68*scale, yPos);
        else
            scaleBarOverlay.setScaleBarOffset(10, yPos);
    }

    /**
     * Swaps in a freshly configured scale bar, for example after the unit setting has changed. It
     * does nothing if no scale bar exists yet. The new one is appended at the end of the list, so
     * it is now drawn after the location overlay. Exceptions are swallowed.
     */
    public void updateScaleBarOverlay() {
        try {
            if(showScaleBar && scaleBarOverlay != null) {
                getOverlays().remove(scaleBarOverlay);
                initScalebarOverlay();
                getOverlays().add(scaleBarOverlay);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Removes the previous charterer route lines, then, if show_charterer_revierhinweise is on,
     * adds one line per route of every charterer atlas, each inserted at index 0. An exception
     * ends the loading but keeps the lines already added, and the view is redrawn in any case.
     */
    void initChartererRoutePathOverlay(List<Overlay> overlayList) {

        try {
            for (ChartererRouteOverlay itPathOverlay : chartererRouteOverlaylist) {
                if (overlayList.contains(itPathOverlay))
                    overlayList.remove(itPathOverlay);
            }
            chartererRouteOverlaylist.clear();
            boolean visible = MyApplication.getProfileBoolean("show_charterer_revierhinweise", true);
            if (visible) {
                ChartererInfoTbl[] a = MyApplication.dbRevierInfo.getChartererInfoArray();
                for (ChartererInfoTbl atlas : a) {
                    Cursor cursor = MyApplication.dbRevierInfo.GetChartererRouteCursor(atlas.IdAtlas);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                ChartererRouteTbl route = new ChartererRouteTbl(cursor);
                                int routeColor = Color.BLUE;
                                // A missing or empty color gives blue. A stored value without "#"
                                // gets one added, so "FF0000" becomes "#FF0000" before
                                // Color.parseColor; an unparseable value throws and ends the
                                // loading.
                                if (route.Color != null && route.Color.length() > 0) {
                                    String color = route.Color;
                                    if (!color.startsWith("#")) {
                                        color = "#" + route.Color;
                                    }
                                    routeColor = Color.parseColor(color);
                                }
                                List<GeoPoint> geopoints = MyApplication.dbRevierInfo.getChartererRouteGeoPoints(route.Id, route.idAtlas);
                                // Line width is the route's Width times the dimension resource,
                                // halved; for example, Width 4 with a 3 px dimension gives 6. The
                                // lines show from zoom 11 to maxZoomLevel.
                                float size =  getResources().getDimension(R.dimen.ItemOverlayChartererRouteWidth);
                                float width = (float)route.Width * size / 2;
                                ChartererRouteOverlay relatedPathOverlay = new ChartererRouteOverlay(routeColor, resourceProxy, geopoints, width, 11, maxZoomLevel);
                                chartererRouteOverlaylist.add(relatedPathOverlay);
                                overlayList.add(0, relatedPathOverlay);
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
        } catch(Exception e) {

        }
        invalidate();
    }

    /**
     * Adds one outline per atlas that has at least two polygon points, colored by ownership and
     * service status, with width 8 and zoom range 6 to 12. Own atlases: not installed gives light
     * blue; status 2 gives blue; status 1 gives yellow with blue; any other status gives orange
     * with blue. Atlases the user does not own are red. Database exceptions are not caught here
     * and pass to the caller.
     */
    void initAtlasPathOverlay(List<Overlay> overlayList) {
            Cursor cursor = MyApplication.dbRevierInfo.GetAtlasCursor(false);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do
                    {
                        AtlasTbl atlas = new AtlasTbl(cursor);
                        List<GeoPoint> geopoints = MyApplication.dbRevierInfo.getGeoPointsFromPolyPoints(atlas.AtlasId, 0);
                        if(geopoints != null && geopoints.size() >= 2) {
                            // Updating is ruled out only for an installed atlas with service
                            // status 2.
                            boolean canUpdate = true;
                            if (atlas.isInstalled() && atlas.getRevierServiceStatus() == 2)
                                canUpdate = false;
                            if(atlas.IsMyAtlas()) {
                                if(!atlas.isInstalled())
                                    overlayList.add(new AtlasPathOverlay(getResources().getColor(R.color.kw_logo_lightblue), getResources().getColor(R.color.kw_logo_lightblue), resourceProxy, geopoints, 8, atlas.AtlasId, atlas.IsMyAtlas(), canUpdate, 6, 12));
                                else if(atlas.getRevierServiceStatus() == 2)
                                    overlayList.add(new AtlasPathOverlay(getResources().getColor(R.color.kw_logo_blue), getResources().getColor(R.color.kw_logo_blue), resourceProxy, geopoints, 8, atlas.AtlasId, atlas.IsMyAtlas(),  canUpdate, 6, 12));
                                else if(atlas.getRevierServiceStatus() == 1)
                                    overlayList.add(new AtlasPathOverlay(getResources().getColor(R.color.revierservice_gelb), getResources().getColor(R.color.kw_logo_blue), resourceProxy, geopoints, 8, atlas.AtlasId, atlas.IsMyAtlas(),  canUpdate, 6, 12));
                                else
                                    overlayList.add(new AtlasPathOverlay(getResources().getColor(R.color.revierservice_orange), getResources().getColor(R.color.kw_logo_blue), resourceProxy, geopoints, 8, atlas.AtlasId, atlas.IsMyAtlas(),  canUpdate, 6, 12));
                            }
                            else
                                overlayList.add(new AtlasPathOverlay(getResources().getColor(R.color.kw_logo_red), getResources().getColor(R.color.kw_logo_red), resourceProxy, geopoints, 8, atlas.AtlasId, atlas.IsMyAtlas(),  canUpdate, 6, 12));
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
    }

    /**
     * The stored coordinates are in degrees, and the cast truncates them to microdegrees; for
     * example, 53.1234567 becomes 53123456. A latitude of exactly 0.0 counts as no position, and
     * then no item is added, though the overlay is still put in the list.
     */
    void initKartenwerftRevierHinweisOverlay(int type, List<Overlay> overlayList, RevierInfoOverlay revierInfoOverlay) {
        try {
            AppTbl kIntf = MyApplication.dbRevierInfo.getApp(Constants.AppId);
            if(kIntf != null && kIntf.Latitude != 0.0) {
                revierInfoOverlay.addOverlayItem((int)(kIntf.Latitude*1E6), (int)(kIntf.Longitude*1E6),
                        kIntf.Name, "", type, kIntf.IdApp);
            }
            overlayList.add(revierInfoOverlay);
        } catch(Exception e) {

        }
    }

    /**
     * Needs the NavPro marker overlay. While the GPS signal counts as lost, the location is passed
     * on even if it is null; otherwise only a non-null location updates the markers and routes,
     * followed by a redraw.
     */
    public void updateOwnPosMarkerOverLay(Location location) {
        if(markerOverlay == null)
            return;

        if(isLocationTimedOut()) {
            routeOverlayList.updateOwnLocation(location);
            markerOverlay.updateOwnLocation(location);
            invalidate();
        }
        else if(location != null) {
            markerOverlay.updateOwnLocation(location);
            routeOverlayList.updateOwnLocation(location);
            invalidate();
        }
    }

    /**
     * Replaces all track overlays with one per track row; query type 5 is marked TRACKPATH. Each
     * track is inserted at index 0, under the other overlays. A missing Rgb gives red. The cursor
     * is closed in every case.
     */
    public void initTrackOverlay() {
        Cursor cursor = null;
        try {
            List<Overlay> overlayList = getOverlays();
            for (TrackPathOverlay itPathOverlay : trackPathOverlayList.list) {
                if (overlayList.contains(itPathOverlay))
                    overlayList.remove(itPathOverlay);
            }
            trackPathOverlayList.list.clear();
            cursor = MyApplication.dbNavPro.GetTrackOrRouteCursor(5/*TRACKPATH*/, 1);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        TrackOrRouteTbl currTrack = new TrackOrRouteTbl(cursor);
                        int routeColor = Color.RED;
                        if (currTrack.Rgb != null && currTrack.Rgb.length() > 0)
                            routeColor = Color.parseColor(currTrack.Rgb);
                        TrackPathOverlay trackPathOverlay = new TrackPathOverlay(routeColor, currTrack, resourceProxy, this);
                        trackPathOverlayList.list.add(trackPathOverlay);
                        overlayList.add(0, trackPathOverlay);
                    } while (cursor.moveToNext());
                    invalidate();
                }
            }
        }
        catch(Exception e) {
            Log.e("MapViewEx initTrackOverlay", e.getMessage());
        } finally {
            if(cursor != null)
                cursor.close();
        }

    }

    /**
     * Cancels the timer of each old route overlay before dropping it, then adds one RouteOverlay
     * per route row (query type 6), appended above the existing overlays. Each route shows from
     * its own VisibleMinZoomLevel up to maxZoomLevel.
     */
    public void initRouteOverlay() {
        Cursor cursor = null;
        try {
            List<Overlay> overlayList = getOverlays();
            for (RouteOverlay itRouteOverlay : routeOverlayList.list) {
                if (overlayList.contains(itRouteOverlay))
                    overlayList.remove(itRouteOverlay);
                if (itRouteOverlay.myTimer != null)
                    itRouteOverlay.myTimer.cancel();
            }
            routeOverlayList.list.clear();
            cursor = MyApplication.dbNavPro.GetTrackOrRouteCursor(6/*ROUTE*/, 1);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        TrackOrRouteTbl route = new TrackOrRouteTbl(cursor);
                        RouteOverlay routeOverlay = new RouteOverlay(this, route, new ArrayList<RoutePointOverlayItem>(), routepointDrawable, routePointGestureListener, resourceProxy, route.VisibleMinZoomLevel, maxZoomLevel);
                        routeOverlayList.list.add(routeOverlay);
                        overlayList.add(routeOverlay);
                    } while (cursor.moveToNext());
                    invalidate();
                }
            }
        }
        catch(Exception e) {
            Log.e("MapViewEx initRouteOverlay", e.getMessage());
        } finally {
            if(cursor != null)
                cursor.close();
        }

    }

    /**
     * The marker overlay is created once and then kept. Each call takes it out of the list,
     * reloads its items through initOverlayItems, and appends it again, so it appears only once.
     * It is visible from zoom 6 to maxZoomLevel.
     */
    void initNaviMarkerOverlay() {
        try {
            List<Overlay> overlayList = getOverlays();
            if(markerOverlay != null && overlayList.contains(markerOverlay))
                overlayList.remove(markerOverlay);
            if(markerOverlay == null)
                markerOverlay = new MarkerOverlay(this, new ArrayList<MarkerOverlayItem>(), marker, posPointGestureListener, resourceProxy, 6, maxZoomLevel);
            markerOverlay.initOverlayItems();
            overlayList.add(markerOverlay);
            invalidate();
        }
        catch(Exception e) {
            Log.e("MapViewEx updateMarkerOverlay", e.getMessage());
        }
    }

    /**
     * Always builds a new measurement overlay. The selected measurement in MeasModel is cleared
     * first, so no earlier selection refers to the discarded overlay.
     */
    void initMeasOverlay() {
        try {
            List<Overlay> overlayList = getOverlays();
            if(measOverlay != null && overlayList.contains(measOverlay))
                overlayList.remove(measOverlay);
            // The old overlay's timer would clear the new measurement after its idle time.
            if(measOverlay != null)
                measOverlay.myTimer.cancel();
            MeasModel.getInstance().SelectedMeasMapChanged(null);
            measOverlay = new MeasOverlay(this, new ArrayList<MeasOverlayItem>(), meas_drawable, measGestureListener, resourceProxy);
            overlayList.add(measOverlay);
            invalidate();
        }
        catch(Exception e) {
            Log.e("MapViewEx initMeasOverlay", e.getMessage());
        }
    }

    /**
     * Shared loader for the six hint categories. If the profile key id is off (default on), the
     * overlay is left out of the list entirely. Items are read from the database only while the
     * overlay is empty, so a non-reload build reuses the loaded items; rows with latitude 0 are
     * skipped. Exceptions are swallowed, and the overlay may then be missing from the list.
     */
    void initRevierHinweisOverlay(int type, String id, List<Overlay> overlayList, RevierInfoOverlay revierInfoOverlay, boolean bReload) {
        try {
            if(bReload && revierInfoOverlay != null)
                revierInfoOverlay.removeAllItems();
            boolean visible = MyApplication.getProfileBoolean(id, true);
            if (visible) {
                if(revierInfoOverlay.size() == 0) {
                    Cursor cursor = MyApplication.dbRevierInfo.GetRevierHinweisCursor(type, false);
                    if (cursor != null)
                        if (cursor.moveToFirst()) {
                            do {
                                RevierHinweisTbl rhinweis = new RevierHinweisTbl(cursor, 0);
                                if (rhinweis.Latitude != 0)
                                    revierInfoOverlay.addOverlayItem(rhinweis.Latitude
                                            , rhinweis.Longitude
                                            , rhinweis.Name
                                            , ""
                                            , rhinweis.Type
                                            , rhinweis.Id);
                            } while (cursor.moveToNext());
                        }
                    if (cursor != null)
                        cursor.close();
                }
                overlayList.add(revierInfoOverlay);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Loads open reports: only atlases from getAtlasArray(2) with service status above 0 are
     * queried, and only rows with a negative Corrected value and a non-zero latitude become items
     * of type 99.
     */
    void initRevierMeldungOverlay(List<Overlay> overlayList, RevierInfoOverlay reviermeldungoverlay, boolean bReload) {
        try {
            if(bReload && reviermeldungoverlay != null)
                reviermeldungoverlay.removeAllItems();
            // The same profile key controls the correction overlay, so one setting shows or hides
            // both.
            boolean visible = MyApplication.getProfileBoolean("show_local_reviermeldung", true);
            if (visible) {
                if(reviermeldungoverlay.size() == 0) {
                    AtlasTbl[] a = MyApplication.dbRevierInfo.getAtlasArray(2);
                    for (AtlasTbl atlas : a) {
                        if(atlas.getRevierServiceStatus() > 0) {
                            Cursor cursor = MyApplication.dbRevierInfo.GetRevierMeldungCursor(true, atlas.CategoryId);
                            if (cursor != null)
                                if (cursor.moveToFirst()) {
                                    do {
                                        RevierMeldungTbl rmeldung = new RevierMeldungTbl(cursor);
                                        if (rmeldung.Latitude != 0 && rmeldung.Corrected < 0)
                                            reviermeldungoverlay.addOverlayItem(rmeldung.Latitude
                                                    , rmeldung.Longitude
                                                    , rmeldung.Title
                                                    , ""
                                                    , 99
                                                    , rmeldung.Id);
                                    } while (cursor.moveToNext());
                                }
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                }
                overlayList.add(reviermeldungoverlay);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Loads charterer hints with icons read from files on the device. A bitmap is decoded only
     * when a row's file name differs (ignoring case) from the previous row's, so consecutive rows
     * with the same icon share one drawable. If any icon file is missing, all items are removed
     * and that atlas's rows stop; the loop then continues with the next atlas. Items have type 20.
     */
    void initChartererInfoOverlay(List<Overlay> overlayList, RevierInfoOverlay chartererrevierhinweisoverlay, boolean bReload) {
        try {
            if(bReload && chartererrevierhinweisoverlay != null)
                chartererrevierhinweisoverlay.removeAllItems();
            boolean visible = MyApplication.getProfileBoolean("show_charterer_revierhinweise", true);
            if (visible) {
                if(chartererrevierhinweisoverlay.size() == 0) {
                    ChartererInfoTbl[] a = MyApplication.dbRevierInfo.getChartererInfoArray();
                    for (ChartererInfoTbl atlas : a) {
                        Cursor cursor = MyApplication.dbRevierInfo.GetChartererRevierHinweisCursorForAtlas(atlas.IdAtlas);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                String currFileName = "";
                                Drawable hinweisDrawable = null;
                                do {
                                    ChartererRevierHinweisTbl rhinweis = new ChartererRevierHinweisTbl(cursor);
                                    if (rhinweis.Latitude != 0 && !TextUtils.isEmpty(rhinweis.IconFileName)) {
                                        File f = new File(rhinweis.IconFileName);
                                        if(f.exists() == false) {
                                            chartererrevierhinweisoverlay.removeAllItems();
                                            break;
                                        }
                                        if(rhinweis.IconFileName.equalsIgnoreCase(currFileName) == false) {
                                            // Bounds are set to the bitmap's intrinsic size, so
                                            // the icon is drawn at its natural size.
                                            hinweisDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(rhinweis.IconFileName));
                                            hinweisDrawable.setBounds(0, 0, hinweisDrawable.getIntrinsicWidth(), hinweisDrawable.getIntrinsicHeight());
                                        }
                                        chartererrevierhinweisoverlay.addOverlayItem(rhinweis.Latitude
                                                , rhinweis.Longitude
                                                , hinweisDrawable
                                                , rhinweis.Title
                                                , ""
                                                , 20
                                                , rhinweis.Id
                                                , rhinweis.idAtlas);
                                        currFileName = rhinweis.IconFileName;
                                    }
                                } while (cursor.moveToNext());
                            }
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                }
                overlayList.add(chartererrevierhinweisoverlay);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Loads correction reports: the same query as initRevierMeldungOverlay, but only rows whose
     * Corrected value is exactly 0.
     */
    void initKorrekturMeldungOverlay(List<Overlay> overlayList, RevierInfoOverlay korrekturmeldungoverlay, boolean bReload) {
        try {
            if(bReload && korrekturmeldungoverlay != null)
                korrekturmeldungoverlay.removeAllItems();
            boolean visible = MyApplication.getProfileBoolean("show_local_reviermeldung", true);
            if (visible) {
                if(korrekturmeldungoverlay.size() == 0) {
                    AtlasTbl[] a = MyApplication.dbRevierInfo.getAtlasArray(2);
                    for (AtlasTbl atlas : a) {
                        if(atlas.getRevierServiceStatus() > 0) {
                            Cursor cursor = MyApplication.dbRevierInfo.GetRevierMeldungCursor(true, atlas.CategoryId);
                            if (cursor != null)
                                if (cursor.moveToFirst()) {
                                    do {
                                        RevierMeldungTbl rmeldung = new RevierMeldungTbl(cursor);
                                        if (rmeldung.Latitude != 0 && rmeldung.Corrected == 0)
                                            korrekturmeldungoverlay.addOverlayItem(rmeldung.Latitude
                                                    , rmeldung.Longitude
                                                    , rmeldung.Title
                                                    , ""
                                                    , 99
                                                    , rmeldung.Id);
                                    } while (cursor.moveToNext());
                                }
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                }
                overlayList.add(korrekturmeldungoverlay);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Stores the mode and switches follow-location to match; myLocationOverlay must already exist.
     * The activity title gets the current zoom level, or -1 while ShowZoomLevelinTitle is false.
     */
    public void setMapViewMode(int aMode) {
        mapMode = aMode;
        if(homeActivity != null) {
            if(ShowZoomLevelinTitle)
                homeActivity.setZoomlevelTitle(getZoomLevel());
            else
                homeActivity.setZoomlevelTitle(-1);
        }
        if(mapMode == MapModeCenterOwnPositionNorth || mapMode == MapModeCenterOwnPositionVoraus)
            myLocationOverlay.enableFollowLocation();
        else
            myLocationOverlay.disableFollowLocation();
        invalidate();
    }

    /**
     * Fits the map to the route's bounding box, then, if requested, raises the zoom to the route's
     * VisibleMinZoomLevel. For example, a box that fits at zoom 9 with a minimum of 12 ends at 12.
     * A zoom already above the minimum stays.
     */
    public void setMapViewCenterToRoute(TrackOrRouteTbl aTrackOrRoute, boolean bChangeZoom) {
        if(aTrackOrRoute == null)
            return;

        BoundingBoxE6 bbox = aTrackOrRoute.calcBoundingBox();
        if(bbox != null)
            zoomToBoundingBox(bbox);
        if(bChangeZoom  && getZoomLevel() < aTrackOrRoute.VisibleMinZoomLevel)
            setMapViewZoomLevel(aTrackOrRoute.VisibleMinZoomLevel);
    }

    /**
     * Does nothing for a track without a bounding box or without any stored points; otherwise it
     * zooms like setMapViewCenterToRoute.
     */
    public void setMapViewCenterToTrack(TrackOrRouteTbl aTrackOrRoute, boolean bChangeZoom) {
        if(aTrackOrRoute == null || aTrackOrRoute.getBoundingBox() == null)
            return;

        if(MyApplication.dbNavPro.getAnzTrackOrRoutePoints(aTrackOrRoute.Guid) == 0)
            return;
        zoomToBoundingBox(aTrackOrRoute.getBoundingBox());
        if(bChangeZoom && getZoomLevel() < aTrackOrRoute.VisibleMinZoomLevel)
            setMapViewZoomLevel(aTrackOrRoute.VisibleMinZoomLevel);
    }

    /**
     * In a follow mode, the view switches to viewing first and reports this to the activity;
     * otherwise the side menu is closed. Zoom is raised to the point's minimum before centering,
     * and the point's E6 coordinates become the new center.
     */
    public void setMapViewCenterToPosPoint(PosPointTbl posPoint, boolean bSetVisibleMinZoomLevel) {
        if(posPoint == null)
            return;

        if(mapMode == MapModeCenterOwnPositionNorth || mapMode == MapModeCenterOwnPositionVoraus) {
            setMapViewMode(MapModeViewing);
            if(homeActivity != null)
                homeActivity.setMapViewMode(MapModeViewing,false);
        }
        else
        if(homeActivity != null)
            homeActivity.closeLMenu();
        if(bSetVisibleMinZoomLevel && getZoomLevel() < posPoint.VisibleMinZoomLevel)
            setMapViewZoomLevel(posPoint.VisibleMinZoomLevel);
        setMapViewCenter(posPoint.LatitudeE6, posPoint.LongitudeE6);
    }

    /**
     * Both center helpers do nothing until initMapView has set mapController.
     */
    public void setMapViewCenter(int latitudeE6, int longitudeE6) {
        if(mapController != null)
            mapController.setCenter(new GeoPoint(latitudeE6, longitudeE6));
    }

    public void setMapViewCenter(final GeoPoint aCenter) {
        if(mapController != null)
            mapController.setCenter(aCenter);
    }

    /**
     * Clamps the request into range; for example, 20 gives 18 and 3 gives 6. It always reports the
     * clamped level through onZoomLevelChanged.
     */
    public void setMapViewZoomLevel(int aZoomLevel) {
        if(mapController != null) {
            int newzoomlevel = Math.min(maxZoomLevel, Math.max(aZoomLevel, minZoomLevel));
            mapController.setZoom(newzoomlevel);
            onZoomLevelChanged(newzoomlevel);
        }
    }

    /**
     * MapView handles the event first (panning, pinching, overlays), but the returned value is
     * only the gesture detector's result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return gDetector.onTouchEvent(event);
    }

    /**
     * Called for every zoom change, from the map listener and from the zoom helpers.
     */
    void onZoomLevelChanged(int aZoomLevel) {
        if(ShowZoomLevelinTitle && homeActivity != null)
            homeActivity.setZoomlevelTitle(aZoomLevel);

        oldZoomLevel = aZoomLevel;
    }

    /**
     * True when the zoom crosses aMinZoomLevel in either direction between oldZoomLevel and
     * aZoomLevel. For example, with a threshold of 13, going from 12 to 13 or from 13 to 12 gives
     * true, and going from 13 to 14 gives false.
     */
    boolean initNecessary(int aMinZoomLevel, int aZoomLevel, int aMinZoomLevel2) {
        return (oldZoomLevel >= aMinZoomLevel && aZoomLevel < aMinZoomLevel) ||
                (oldZoomLevel < aMinZoomLevel && aZoomLevel >= aMinZoomLevel);
    }

    /**
     * Only marks the map; reloadMap later rebuilds it.
     */
    public void releaseMap() {
        isReleased = true;
    }

    /**
     * Rebuilds with bReload true, but only after releaseMap; otherwise it does nothing.
     */
    public void reloadMap() {
        if(isReleased)
            initMapView(true);
    }


    /**
     * Converts the box corners to pixels at zoom 22 with TileSystem, then subtracts half the map
     * size so that (0,0) is the map center, as scrollTo expects. North-west becomes left/top and
     * south-east becomes right/bottom. A null box removes the limit.
     */
    @Override
    public void setScrollableAreaLimit(final BoundingBoxE6 pBoundingBox) {

        int mapSize = TileSystem.MapSize(22);
        if (pBoundingBox == null) {
            _scrollableAreaLimit = null;
            return;
        }

        int west, north, east, south;
        Point topLeft = TileSystem.LatLongToPixelXY( pBoundingBox.getLatNorthE6()/1E6,
                pBoundingBox.getLonWestE6()/1E6, 22, null);
        topLeft.offset(-mapSize/2, -mapSize/2);
        west = topLeft.x;
        north = topLeft.y;

        Point bottomRight = TileSystem.LatLongToPixelXY( pBoundingBox.getLatSouthE6()/1E6,
                pBoundingBox.getLonEastE6()/1E6, 22, null);
        bottomRight.offset(-mapSize/2, -mapSize/2);

        east = bottomRight.x;
        south = bottomRight.y;

        _scrollableAreaLimit = new Rect(west, north, east, south);
    }

    /**
     * Wraps x around the world width and clamps y to the map height, using the pending zoom. It
     * then clamps to the scroll limit shifted down to the current zoom; for example, zoom 10
     * divides the zoom-22 values by 2^12. If homeActivity is null while a limit is set, the call
     * returns without scrolling.
     */
    @Override
    public void scrollTo(int x, int y) {

        int mapSize = TileSystem.MapSize(getZoomLevel(true));

        int mapSizeHalf = (mapSize / 2);
        while (x < -mapSizeHalf)
            x += mapSizeHalf * 2;
        while (x > mapSizeHalf)
            x -= mapSizeHalf * 2;
        if (y < -mapSizeHalf)
            y = -mapSizeHalf;
        if (y > mapSizeHalf)
            y = mapSizeHalf;

        if (_scrollableAreaLimit != null ) {
            int zoomDiff = 22 - getZoomLevel();
            int left = (_scrollableAreaLimit.left >> zoomDiff);
            int top = (_scrollableAreaLimit.top >> zoomDiff);
            int right = (_scrollableAreaLimit.right >> zoomDiff);
            int bottom = (_scrollableAreaLimit.bottom >> zoomDiff);

            if(homeActivity == null)
                return;

            // The limit is narrowed by half a screen on each side so the screen edges stay inside
            // the box. When the box is smaller than the screen, sw or sh equals its size, both
            // bounds meet at its center, and the view is pinned there.
            int sw = Math.min(homeActivity.getScreenWidth(), right - left);
            int sh = Math.min(homeActivity.getScreenHeight(), bottom - top);
            int left2 = left + sw / 2;
            int top2 = top + sh / 2;
            int right2 = right - sw / 2;
            int bottom2 = bottom - sh / 2;

            if ( x < left2)
                x = left2;
            else if (x > right2)
                x = right2;

            if (y < top2)
                y = top2;
            else if (y > bottom2)
                y = bottom2;
        }

        super.scrollTo(x, y);

        ScrollEvent lScrollEvent = null;
        // Listeners get the clamped coordinates, not the requested ones.
        if (mListener != null) {
            lScrollEvent = new ScrollEvent(this, x, y);
            mListener.onScroll(lScrollEvent);
        }

    }

    /**
     * Advances fling and animation steps. While the scroller runs, a position is applied only if
     * the zoom has not changed, and a finished scroller resets the zoom to the current level
     * before applying its last position.
     */
    @Override
    public void computeScroll() {

        // Zoom im MapView deaktivieren
        final Scroller scroller = getScroller();
        // getZoomLevel(false) is the level currently shown, not a pending target.
        int startZoom = getZoomLevel(false);

        if (scroller.computeScrollOffset()) {
            if (scroller.isFinished()) {
                getController().setZoom(startZoom);
                // The last step of a fling or animateTo is applied too.
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            }
            else if (getZoomLevel() == startZoom)
                scrollTo(scroller.getCurrX(), scroller.getCurrY());


            postInvalidate(); // Keep on drawing until the animation has finished.
        }
    }

    /**
     * True between the start and the end of a multitouch pinch, tracked through selectObject.
     */
    private boolean mPinching;

    @Override
    public void selectObject(Object obj, MultiTouchController.PointInfo pt) {
        // A selected object means a pinch has started, null that it has ended.
        mPinching = obj != null;
        super.selectObject(obj, pt);
    }

    public boolean isPinching() {
        return mPinching;
    }

    /**
     * GpsTime 0 means no fix yet and always counts as timed out. Otherwise a fix 25,000 ms old
     * gives true and one 5,000 ms old gives false.
     */
    public static boolean isLocationTimedOut() {
        long ms = System.currentTimeMillis() - MyApplication.GpsTime;
        return MyApplication.GpsTime == 0 || ms > MIN_TIME_FOR_LOST_SIGNAL;
    }

    /**
     * Both overrides hand the fixed bounds to MapView, so its own zoom handling stays within 6 to
     * 18.
     */
    @Override
    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    @Override
    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    /**
     * Overlays get a double tap first; if none consumes it, the map zooms in one level centered on
     * the tapped point.
     */
    private class MapViewDoubleClickListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (getOverlayManager().onDoubleTap(e, MapViewEx.this))
                return true;
            IGeoPoint center = getProjection().fromPixels(e.getX(), e.getY());
            return zoomInFix(center);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (getOverlayManager().onDoubleTapEvent(e, MapViewEx.this))
                return true;

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    /**
     * Every callback returns false except the single tap that adds a route point, so panning and
     * overlay handling in MapView proceed as usual.
     */
    class MyOnGestureListener implements GestureDetector.OnGestureListener {

    MyOnGestureListener() {

    }

    /**
     * Any touch down closes the side menu.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        if(homeActivity != null)
            homeActivity.closeLMenu();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                           float arg3) {
        if(homeActivity != null)
            homeActivity.closeLMenu();
        return false;
    }

    /**
     * Dragging the map in a follow mode switches to viewing mode and reports it to the activity,
     * so the follow-location overlay is turned off; in viewing mode the menu is only closed.
     */
    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {

        if(mapMode == MapViewEx.MapModeCenterOwnPositionNorth || mapMode == MapViewEx.MapModeCenterOwnPositionVoraus) {
            setMapViewMode(MapViewEx.MapModeViewing);
            if(homeActivity != null)
                homeActivity.setMapViewMode(MapViewEx.MapModeViewing, false);
        }
        else
        if(homeActivity != null)
            homeActivity.closeLMenu();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
        /*
         * LongPress ist nicht Dasselbe wie zweimal in Folge runterdrucken
         * sondern bezeichnet das Halten einer Berührung an einem
         * unbewegten Ort für eine bestimmte Zeit.
         */
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    /**
     * While a route is selected and in mode 2, a tap appends a waypoint at the tapped position.
     * Its order is one past the route's last point, or 0 for an empty route. After a successful
     * insert (id above 0), the route's points in EditRouteModel are reloaded and the tap is
     * consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        if(homeActivity != null)
            homeActivity.closeLMenu();
        TrackOrRouteTbl selectedRoute = EditRouteModel.getInstance().getSelectedRoute();
        if(routeOverlayList != null && selectedRoute != null) {
            // only a route in edit mode accepts new points
            if(selectedRoute.getMode() != 2)
                return false;

            int x = (int)arg0.getX();
            int y = (int)arg0.getY();
            final IGeoPoint p = MapViewEx.this.getProjection().fromPixels(x, y);

            // Get last point order
            int nextOrder = 0;
            PosPointTbl lastPosPoint = MyApplication.dbNavPro.getLastPosPointfromRoute(selectedRoute.Guid);
            if(lastPosPoint != null)
                nextOrder = lastPosPoint.getOrder()+1;
            // The waypoint gets an empty name and inherits the route's VisibleMinZoomLevel.
            final PosPointTbl newRoutePoint = PosPointTbl.createWayPoint("", selectedRoute.Guid, p, selectedRoute.VisibleMinZoomLevel, nextOrder);
            long posPointId = MyApplication.dbNavPro.updateOrInsertPosPoint(newRoutePoint);
            if(posPointId > 0) {
                EditRouteModel.getInstance().populateSelectedRoutePosPoints();
                return true;
            }
        }

        return false;
    }


}
}
