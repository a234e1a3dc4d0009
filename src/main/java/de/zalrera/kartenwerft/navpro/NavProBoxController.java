/*
 * Runs the slide-in navigation tool box next to the map, which shows one panel at a time for
 * markers, tracks, measuring or routes. Each panel is a layout inflated into NavProContainer and
 * driven by its own controller object, and activeNaviViewId records which panel is shown and is
 * passed on to the models. The box registers as listener with four model singletons, whose
 * selection callbacks open the box when needed and then reuse or replace the current panel. The
 * box is opened and closed by setting the container width, and that width is also how open and
 * closed are told apart. The class also writes GPS fixes to the active track when distance, time
 * or course thresholds from the profile are exceeded, attaches pictures to points, and runs a
 * one-second Timer that posts route map refreshes to the main thread.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dropbox.chooser.android.DbxChooser;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.activities.OnSwipeTouchListener;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.interfaces.MeasModel;
import de.zalrera.kartenwerft.interfaces.OnNavBoxMeasStateListener;
import de.zalrera.kartenwerft.interfaces.OnNavBoxPosPointStateListener;
import de.zalrera.kartenwerft.interfaces.OnNavBoxRouteStateListener;
import de.zalrera.kartenwerft.interfaces.OnNavBoxTrackStateListener;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.GeoPoint;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the four nav-box listener interfaces, so the models can call the selected*Changed
 * methods below once the constructor has registered this instance.
 */
public class NavProBoxController implements OnNavBoxPosPointStateListener, OnNavBoxTrackStateListener, OnNavBoxRouteStateListener, OnNavBoxMeasStateListener {
    static final String TAG = "NavToolBoxController";
    /**
     * Static, so it is one value for the whole process rather than one per controller;
     * updateActiveWayPoint resets it to false on every waypoint change.
     */
    public static boolean messageShown;
    final float NavToolBoxPixelWidth;
    /**
     * Last fix handed to updateLocation; null until the first call.
     */
    public Location lastOwnLocation;
    /**
     * Read from the profile key route_xte_max in updateUnits, default 50; showXteAlarm below is
     * set in the same method.
     */
    public int routeXteMaxTolerance;
    public boolean showXteAlarm;
    /**
     * The one panel layout currently inside NavProContainer; each onActivate method removes it
     * before inflating the next, and closing the box removes it and sets it to null.
     */
    RelativeLayout activeNavProLayout = null;
    /**
     * Panel controllers, one field per view; a field keeps its last controller after another view
     * is shown, which is why refresh code checks both the field and activeNaviViewId.
     */
    MarkerList markerList = null;
    MarkerDetail markerDetail = null;
    MeasDetail measDetail = null;
    TrackList trackList = null;
    TrackDetail trackDetail = null;
    TrackPointList trackPointList = null;
    TrackPointDetail trackPointDetail = null;
    RouteList routeList = null;
    RouteDetail routeDetail = null;
    RoutePointList routePointList = null;
    RoutePointDetail routePointDetail = null;
    /**
     * Tab ids 0 to 3; the tab survives closing, so reopening the box shows the same tab's list
     * again.
     */
    int activeNaviToolTab = 0;
    final int MARKERTAB = 0;
    final int TRACKTAB = 1;
    final int MEASTAB = 2;
    final int ROUTETAB = 3;
    /**
     * View ids are grouped by tab in decades (1-2 marker, 11-14 track, 21 meas, 31-34 route) so
     * setActiveViewId can derive the tab from a range; 0 marks the box as closed.
     */
    int activeNaviViewId = 0;
    final int MARKERLIST = 1;
    final int MARKERDETAIL = 2;
    final int TRACKLIST = 11;
    final int TRACKDETAIL = 12;
    final int TRACKPOINTLIST = 13;
    final int TRACKPOINTDETAIL = 14;
    final int MEASDETAIL = 21;
    final int ROUTELIST = 31;
    final int ROUTEDETAIL = 32;
    final int ROUTEPOINTLIST = 33;
    final int ROUTEPOINTDETAIL = 34;
    MainActivity _parent;
    RelativeLayout NavProContainer;
    ToggleButton btn_showMarker;
    ToggleButton btn_showTrack;
    ToggleButton btn_showMeas;
    ToggleButton btn_showRoute;
    TranslateAnimation animation;
    long lastUpdate;
    public DbxChooser DropboxChooser;
    // Timer
    MainTimerTask myTask = null;
    /**
     * Timer for the periodic route refresh; it is created together with myTask in ToggleShowNavPro
     * and both are cleared together in selectedRouteChanged.
     */
    Timer myTimer = null;
    /**
     * Tick counter shared by the timer task and the callbacks; it is set to 0 when a timer starts
     * or the watched route is selected again, which postpones the next refresh.
     */
    int timerRun = 0;
    /**
     * Set when opening the box hid NavInfoContainer for lack of room, so closing can make it
     * visible again.
     */
    boolean navInfoWasVisible = false;
    /**
     * Track recording thresholds filled by updateUnits: distance in metres, as compared with
     * Location.distanceBetween, time in seconds, and course change in degrees.
     */
    int trackDistanceInterval;
    int trackTimeInterval;
    int trackCourseInterval;

    /**
     * Must run after the activity's content view is set, because the four toggle buttons are
     * looked up by id and wired at once. Registering with the four model singletons lets them call
     * the listener methods of this instance.
     */
    public NavProBoxController(MainActivity mainActivity, RelativeLayout navProContainer) {
        _parent = mainActivity;
        // initialize DropBox-Chooser
        DropboxChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");

        // initialize MarkerDetailListener
        EditPosPointModel.getInstance().setNavBoxListener(this);
        EditTrackModel.getInstance().setNavBoxListener(this);
        EditRouteModel.getInstance().setNavBoxListener(this);
        MeasModel.getInstance().setNavBoxListener(this);

        // getDimension returns the value already converted to pixels for the current display.
        NavToolBoxPixelWidth = mainActivity.getResources().getDimension(R.dimen.NavtoolBoxWidth);

        btn_showMarker = (ToggleButton) _parent.findViewById(R.id.btn_showMarker);
        // A button click only picks the tab; the checked state is then set by enableToggleButton
        // inside the chosen onActivate method, so exactly one of the buttons ends up checked.
        btn_showMarker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActiveNaviToolboxTab(MARKERTAB);
            }
        });
        btn_showTrack = (ToggleButton) _parent.findViewById(R.id.btn_showTrack);
        btn_showTrack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActiveNaviToolboxTab(TRACKTAB);
            }
        });
        btn_showMeas = (ToggleButton) _parent.findViewById(R.id.btn_showMeas);
        btn_showMeas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActiveNaviToolboxTab(MEASTAB);
            }
        });
        btn_showRoute = (ToggleButton) _parent.findViewById(R.id.btn_showRoute);
        btn_showRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActiveNaviToolboxTab(ROUTETAB);
            }
        });

        // The container is stored before updateUnits; every panel field is still null at this
        // point, so that call only loads the track and XTE settings from the profile.
        NavProContainer = navProContainer;
        // read units from Sharedpreferences
        updateUnits();

        new TranslateAnimation(0, 400, 0, 0).setDuration(5000);
    }

    /**
     * Clears the route, track and position-point selections in their models before showing the
     * chosen tab's list; any id other than 0, 1 or 3 lands on the measurement panel.
     */
    public void setActiveNaviToolboxTab(int tabId) {

        activeNaviToolTab = tabId;

        // init
        EditRouteModel.getInstance().SelectedRouteNavBoxChanged(null);
        EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
        EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);

        if (activeNaviToolTab == MARKERTAB)
            onActivateMarkerList();
        else if (activeNaviToolTab == TRACKTAB)
            onActivateTrackList();
        else if (activeNaviToolTab == ROUTETAB)
            onActivateRouteList();
        else
            onActivateMeas();
    }

    /**
     * Width above 0 counts as open. Closing clears selections, tells the models view id 0, drops
     * the list and meas controllers and restores NavInfoContainer if opening had hidden it.
     * Opening requires Pro mode, sets a width of 250sp, hides NavInfoContainer when both do not
     * fit, then shows the selected point's detail or the remembered tab's list. Unless opening
     * returned early, the five map buttons get the new visibility at the end.
     */
    public void ToggleShowNavPro() {

        // detect Whether toolbox is shown
        boolean wasOpen = NavProContainer.getWidth() > 0;

        // Remove wheel
        if (activeNavProLayout != null) {
            NavProContainer.removeView(activeNavProLayout);
            activeNavProLayout = null;
        }

        if (wasOpen) { //Toolbox is open

            EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
            EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
            TrackOrRouteTbl mRoute = EditRouteModel.getInstance().getSelectedRoute();
            // A route still in edit mode keeps its selection; instead a timer starts that checks
            // the route every second.
            if( mRoute != null && EditRouteModel.getInstance().isRouteModeEditMode(mRoute.Guid)) {
                // set timer for animation
                timerRun = 0;
                // Each close with an edited route creates a new Timer thread; any earlier timer
                // is cancelled first.
                if (myTimer != null) myTimer.cancel();
                // The task carries the route Guid so it can test each tick whether that route is
                // still in edit mode; selectedRouteChanged compares the same Guid with the current
                // selection.
                myTask = new MainTimerTask(mRoute.Guid);
                myTimer = new Timer();
                // Delay 0 and period 1000 ms: the first run happens at once, on the Timer's own
                // thread rather than the UI thread.
                myTimer.schedule(myTask, 0, 1000);
            } else {
                EditRouteModel.getInstance().SelectedRouteNavBoxChanged(null);
            }

            activeNaviViewId = 0;

            // inform models of close
            EditPosPointModel.getInstance().setNavControlActiveViewId(activeNaviViewId);
            EditRouteModel.getInstance().setNavControlActiveViewId(activeNaviViewId);
            MeasModel.getInstance().setNavControlActiveViewId(activeNaviViewId);

            // Hide NavToolBox
            ViewGroup.LayoutParams params = NavProContainer.getLayoutParams();
            // The same LayoutParams object is changed and set back; the setLayoutParams call is
            // what triggers the new layout.
            params.width = 0;
            NavProContainer.setLayoutParams(params);

            // Only these four controllers are dropped; the detail and point-list controllers stay
            // referenced, so null-guarded calls elsewhere can still reach them.
            markerList = null;
            measDetail = null;
            trackList = null;
            routeList = null;

            if (navInfoWasVisible) {
                // show Box withInfos
                _parent.NavInfoContainer.setVisibility(View.VISIBLE);
            }

        } else { // Toolbox is closed

            // Check if we are in Pro active
            if (!_parent.isNavPro())
                return;

            // Pro is active
            // set width for 250sp
            ViewGroup.LayoutParams params1 = NavProContainer.getLayoutParams();
            // applyDimension with COMPLEX_UNIT_SP multiplies by the display's scaledDensity, so
            // with a scaledDensity of 2 the box becomes 500 px wide, cast down to int.
            params1.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 250, _parent.getResources().getDisplayMetrics());
            NavProContainer.setLayoutParams(params1);

            navInfoWasVisible = false;
            // The info box is hidden only if it is visible and would not fit beside the tool box:
            // 400 px of info plus 500 px of box on an 800 px screen gives 900 > 800, so it is
            // hidden and remembered for restore.
            if((_parent.NavInfoContainer.getVisibility() == View.VISIBLE) &&
                    (_parent.NavInfoContainer.getWidth() + params1.width > _parent.ScreenWidth)) {

                // Hide Box withInfos
                navInfoWasVisible = true;
                _parent.NavInfoContainer.setVisibility(View.INVISIBLE);
            }

            // show detail of selected point, else the active tab
            if (EditPosPointModel.getInstance().getSelectedPosPoint() != null) onActivateMarkerDetail(EditPosPointModel.getInstance().getSelectedPosPoint());
            else if (EditRouteModel.getInstance().getSelectedRoutePoint() != null) onActivateRoutePointDetail(EditRouteModel.getInstance().getSelectedRoutePoint());
            else {
                // With no selected position point or route point, the remembered tab picks the
                // list, using the same mapping as setActiveNaviToolboxTab but without clearing any
                // selection.
                if (activeNaviToolTab == MARKERTAB) onActivateMarkerList();
                else if (activeNaviToolTab == TRACKTAB) onActivateTrackList();
                else if (activeNaviToolTab == ROUTETAB) onActivateRouteList();
                else onActivateMeas();
            }
        }

        // !wasOpen is the new state, so true means the box has just been opened.
        MoveButtonOnShowNavTool(_parent.NavModeButton, !wasOpen);
        MoveButtonOnShowNavTool(_parent.NavProButton, !wasOpen);
        MoveButtonOnShowNavTool(_parent.ZoomPlusButton, !wasOpen);
        MoveButtonOnShowNavTool(_parent.ZoomMinusButton, !wasOpen);
        MoveButtonOnShowNavTool(_parent.ShowAllRevierInfosButton, !wasOpen);
    }

    /**
     * Derives the tab from the view id range and sends the id to three models; 13 (TRACKPOINTLIST)
     * is not below 11 but is below 21, so the track tab is set.
     */
    void setActiveViewId(int viewId) {

        if (viewId < TRACKLIST) activeNaviToolTab = MARKERTAB;
        else if (viewId < MEASDETAIL) activeNaviToolTab = TRACKTAB;
        else if (viewId < ROUTELIST) activeNaviToolTab = MEASTAB;
        else activeNaviToolTab = ROUTETAB;

        activeNaviViewId = viewId;

        EditPosPointModel.getInstance().setNavControlActiveViewId(activeNaviViewId);
        EditRouteModel.getInstance().setNavControlActiveViewId(activeNaviViewId);
        MeasModel.getInstance().setNavControlActiveViewId(activeNaviViewId);
    }

    /**
     * Every onActivate method keeps the same order: record the view id, remove the old layout,
     * check the tab's button, inflate and add the new layout, build its controller, then place it
     * below NavControl.
     */
    public void onActivateMarkerList() {

        // inform models of mode
        setActiveViewId(MARKERLIST);

        // Inflate Wheel
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showMarker);
        // Inflating with a null root ignores the layout_ attributes of the file's root, so the
        // view gets default RelativeLayout params from addView.
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_markerlist, null);
        NavProContainer.addView(activeNavProLayout);
        markerList = new MarkerList(_parent, this, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        // The rule goes into params already attached to the view, and the layout pass requested by
        // addView applies it; it only has effect if a sibling with id NavControl sits in the same
        // container.
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    /**
     * Used for points picked from the list as well as for new or selected points; callers that
     * already show MARKERDETAIL reuse markerDetail through setPosPoint instead.
     */
    public void onActivateMarkerDetail(PosPointTbl posPoint) {
        // inform models of mode
        setActiveViewId(MARKERDETAIL);

        // set wheel to markerdetail
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showMarker);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_markerdetail, null);
        NavProContainer.addView(activeNavProLayout);
        markerDetail = new MarkerDetail(_parent, this, posPoint, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    public void onActivateRouteList() {

        // inform models of mode
        setActiveViewId(ROUTELIST);

        // Inflate Wheel
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showRoute);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_routelist, null);
        NavProContainer.addView(activeNavProLayout);
        routeList = new RouteList(_parent, this, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    /**
     * selectedRouteChanged only calls this with a non-null route; the route is passed straight to
     * RouteDetail.
     */
    public void onActivateRouteDetail(TrackOrRouteTbl route) {

        // inform models of mode
        setActiveViewId(ROUTEDETAIL);

        // Inflate Wheel
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showRoute);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_routedetail, null);
        NavProContainer.addView(activeNavProLayout);
        routeDetail = new RouteDetail(_parent, this, route, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    /**
     * Checks the given button and unchecks the other three, so passing a button not among them
     * unchecks all four; only btn_showRoute is tested for null.
     */
    private void enableToggleButton(ToggleButton toggleButton) {

        if ( btn_showRoute != null)
            btn_showRoute.setChecked(btn_showRoute == toggleButton);
        btn_showMarker.setChecked(btn_showMarker == toggleButton);
        btn_showTrack.setChecked(btn_showTrack == toggleButton);
        btn_showMeas.setChecked(btn_showMeas == toggleButton);
    }

    public void onActivateTrackList() {
        // inform models of mode
        setActiveViewId(TRACKLIST);

        // Inflate Wheel
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showTrack);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_tracklist, null);
        NavProContainer.addView(activeNavProLayout);
        trackList = new TrackList(_parent, this, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    public void onActivateMeas() {
        // inform models of mode
        setActiveViewId(MEASDETAIL);

        // set wheel to measure
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showMeas);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_measdetail, null);
        NavProContainer.addView(activeNavProLayout);
        measDetail = new MeasDetail(_parent, this, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    /**
     * route must be non-null because its Guid is read at once; with a null activeWaypoint the list
     * keeps its initial scroll position.
     */
    public void onActivateRoutePointList(TrackOrRouteTbl route, PosPointTbl activeWaypoint) {
        // inform models of mode
        setActiveViewId(ROUTEPOINTLIST);

        // set wheel to RoutePointList
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showRoute);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_routepointlist, null);
        NavProContainer.addView(activeNavProLayout);
        routePointList = new RoutePointList(_parent, this, route.Guid, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);

        // Scroll to active Waypoint if posible
        if(activeWaypoint != null)
            routePointList.scrollToItem(activeWaypoint);
    }

    /**
     * posPoint can be null here, for example when selectedRoutePointChanged fires with no
     * selection while the box is open.
     */
    public void onActivateRoutePointDetail(PosPointTbl posPoint) {
        // inform models of mode
        setActiveViewId(ROUTEPOINTDETAIL);

        // set wheel to RoutePointDetail
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showRoute);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_routepointdetail, null);
        NavProContainer.addView(activeNavProLayout);
        routePointDetail = new RoutePointDetail(_parent, this, posPoint, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    /**
     * track must be non-null because its Guid is read before the controller is built.
     */
    public void onActivateTrackPointList(TrackOrRouteTbl track, PosPointTbl activeWaypoint) {
        // inform models of mode
        setActiveViewId(TRACKPOINTLIST);

        // set wheel to TrackPointList
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showTrack);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_trackpointlist, null);
        NavProContainer.addView(activeNavProLayout);
        trackPointList = new TrackPointList(_parent, this, track.Guid, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);

        // Scroll to active Waypoint if posible
        if(activeWaypoint != null)
            trackPointList.scrollToItem(activeWaypoint);
    }

    public void onActivateTrackPointDetail(PosPointTbl posPoint) {
        // inform models of mode
        setActiveViewId(TRACKPOINTDETAIL);

        // set wheel to TrackPointDetail
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showTrack);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_trackpointdetail, null);
        NavProContainer.addView(activeNavProLayout);
        trackPointDetail = new TrackPointDetail(_parent, this, posPoint, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    public void onActivateTrackDetail(TrackOrRouteTbl track) {
        // inform models of mode
        setActiveViewId(TRACKDETAIL);

        // set wheel to TrackDetail
        if (activeNavProLayout != null) NavProContainer.removeView(activeNavProLayout);
        enableToggleButton(btn_showTrack);
        activeNavProLayout = (RelativeLayout) View.inflate(_parent, R.layout.lay_trackdetail, null);
        NavProContainer.addView(activeNavProLayout);
        trackDetail = new TrackDetail(_parent, this, track, activeNavProLayout);

        // place layout below the NavControl
        RelativeLayout.LayoutParams wheelLayoutParams = (RelativeLayout.LayoutParams) activeNavProLayout.getLayoutParams();
        wheelLayoutParams.addRule(RelativeLayout.BELOW, R.id.NavControl);
    }

    /**
     * Called when the NavtoolBox is shown or hidden; the button is currently not moved.
     *
     * @param v              - the button
     * @param ToolsIsVisible - whether the NavtoolBox becomes visible
     */
    void MoveButtonOnShowNavTool(View v,
                                 boolean ToolsIsVisible) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    /**
     * The method adds new waypoint to Database and Map
     *
     * @param testPoint - Location where waypoint should be added;
     */
    public void addNextWayPoint(GeoPoint testPoint, int PosPointTypeAktMapModus) {

        // The marker gets an empty title and the current map zoom; a null result means no marker
        // was made, and then nothing else happens.
        PosPointTbl newPosPoint
                = PosPointTbl.createMarker(PosPointTypeAktMapModus, "", testPoint, _parent.extMapView.getZoomLevel());
        // On success the model list is reloaded from the database first, so the marker is in it
        // before it is centred, given mode 3 and made the model's active waypoint; the box is
        // opened if its width is 0.
        if (newPosPoint != null) {

            // re-read waypoint from db
            EditPosPointModel.getInstance().populatePosPoints();

            // center to new Point
            _parent.extMapView.setMapViewCenterToPosPoint(newPosPoint, true);

            // Select created POsPoint and prepare for editing
            // Open Markerdetail-Tab in NavtBox
            newPosPoint.setMode(3);
            // Change created POSPoint.
            EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(newPosPoint);

            // open Protool-Area
            if (NavProContainer.getWidth() == 0) ToggleShowNavPro();

            // If the box was just opened, ToggleShowNavPro has already built a detail or list
            // panel, so this test sees the view shown after opening.
            if (markerDetail != null && activeNaviViewId == MARKERDETAIL) {
                markerDetail.setPosPoint(newPosPoint);
            } else {
                onActivateMarkerDetail(newPosPoint);
            }

            // Makes the new marker the active waypoint, which also refreshes the info rows and the
            // route model.
            updateActiveWayPoint(newPosPoint);
        }
    }

    /**
     * to change the active waypoint
     *
     * @param activePosPoint - the next waypoint
     */
    public void updateActiveWayPoint(PosPointTbl activePosPoint) {
        // release Alarm
        _parent.releaseXteAlarmTimer();

        // Runs after the XTE alarm timer is released; a null waypoint is handed on as is and hides
        // the waypoint rows below.
        EditRouteModel.getInstance().ActiveWayPointNavBoxChanged(activePosPoint);

        messageShown = false;

        // Rows are only toggled while the info box is visible; otherwise they keep their last
        // state until the next change.
        if (_parent.NavInfoContainer.getVisibility() == View.VISIBLE) {
            RelativeLayout rngtableRow = (RelativeLayout) _parent.findViewById(R.id.rngtableRow);
            RelativeLayout vmgtableRow = (RelativeLayout) _parent.findViewById(R.id.vmgtableRow);
            RelativeLayout brgtableRow = (RelativeLayout) _parent.findViewById(R.id.brgtableRow);
            RelativeLayout etatableRow = (RelativeLayout) _parent.findViewById(R.id.etatableRow);
            RelativeLayout xtetableRow = (RelativeLayout) _parent.findViewById(R.id.xtetableRow);
            RelativeLayout ttgtableRow = (RelativeLayout) _parent.findViewById(R.id.ttgtableRow);
            RelativeLayout disttableRow = (RelativeLayout) _parent.findViewById(R.id.disttableRow);
            RelativeLayout etaroutetableRow = (RelativeLayout) _parent.findViewById(R.id.etaroutetableRow);
            RelativeLayout ttgroutetableRow = (RelativeLayout) _parent.findViewById(R.id.ttgroutetableRow);

            // A row is shown only when its profile switch is on (default on) and a waypoint
            // exists: with a null waypoint all nine rows become GONE, and with navigation_show_xte
            // off only the XTE row hides.
            Boolean brgComplete = MyApplication.getProfileBoolean("navigation_show_brg", true) && activePosPoint != null;
            Boolean rngComplete = MyApplication.getProfileBoolean("navigation_show_rng", true) && activePosPoint != null;
            Boolean vmgComplete = MyApplication.getProfileBoolean("navigation_show_vmg", true) && activePosPoint != null;
            Boolean etaComplete = MyApplication.getProfileBoolean("navigation_show_eta", true) && activePosPoint != null;
            Boolean xteComplete = MyApplication.getProfileBoolean("navigation_show_xte", true) && activePosPoint != null;
            Boolean ttgComplete = MyApplication.getProfileBoolean("navigation_show_ttg", true) && activePosPoint != null;
            Boolean distComplete = MyApplication.getProfileBoolean("navigation_show_dist", true) && activePosPoint != null;
            Boolean etaroute = MyApplication.getProfileBoolean("navigation_show_eta_route", true) && activePosPoint != null;
            Boolean ttgroute = MyApplication.getProfileBoolean("navigation_show_ttg_route", true) && activePosPoint != null;

            if (brgComplete) brgtableRow.setVisibility(View.VISIBLE);
            else brgtableRow.setVisibility(View.GONE);
            if (rngComplete) rngtableRow.setVisibility(View.VISIBLE);
            else rngtableRow.setVisibility(View.GONE);
            if (vmgComplete) vmgtableRow.setVisibility(View.VISIBLE);
            else vmgtableRow.setVisibility(View.GONE);
            if (etaComplete) etatableRow.setVisibility(View.VISIBLE);
            else etatableRow.setVisibility(View.GONE);
            if (xteComplete) xtetableRow.setVisibility(View.VISIBLE);
            else xtetableRow.setVisibility(View.GONE);
            if (ttgComplete) ttgtableRow.setVisibility(View.VISIBLE);
            else ttgtableRow.setVisibility(View.GONE);
            if (distComplete) disttableRow.setVisibility(View.VISIBLE);
            else disttableRow.setVisibility(View.GONE);
            if (etaroute) etaroutetableRow.setVisibility(View.VISIBLE);
            else etaroutetableRow.setVisibility(View.GONE);
            if (ttgroute) ttgroutetableRow.setVisibility(View.VISIBLE);
            else ttgroutetableRow.setVisibility(View.GONE);
        }

        // The rows get the values for the new waypoint at once, not only with the next fix.
        _parent.updateNavInfo();

        // Route
        TrackOrRouteTbl actRoute = EditRouteModel.getInstance().getSelectedRoute();

        // update the active view
        switch (activeNaviViewId) {
            // Only the panel being shown is refreshed: the marker and route point details get the
            // new waypoint, the route detail gets the selected route.
            case MARKERDETAIL:
                if (markerDetail != null) markerDetail.setPosPoint(activePosPoint);
                break;
            case ROUTEDETAIL:
                if (routeDetail != null) routeDetail.setRouteToView(actRoute);
                break;
            case ROUTEPOINTLIST:
                if (routeList != null)
                    routeList.populateRouteList();
                break;
            case ROUTEPOINTDETAIL:
                if (routePointDetail != null) routePointDetail.setPosPoint(activePosPoint);
                // falls through: the marker list is refreshed as well
            case MARKERLIST:
                if (markerList != null) markerList.populateMarkerList();
                break;
            default:
                break;
        }
    }

    /**
     * the methos is called to tell the different to update the units by user change
     */
    public void updateUnits() {

        // The detail controllers for markers, tracks, measuring and track points are refreshed
        // whenever they exist; the route panels only when they are the view being shown.
        if (markerDetail != null) markerDetail.updateUnits();
        if (trackDetail != null) trackDetail.updateUnits();
        if (routeDetail != null && activeNaviViewId == ROUTEDETAIL) routeDetail.updateUnits();
        if (routeList != null && activeNaviViewId == ROUTELIST) routeList.populateRouteList();
        if (routePointList != null && activeNaviViewId == ROUTEPOINTLIST) routePointList.updateUnits();
        if (routePointDetail != null && activeNaviViewId == ROUTEPOINTDETAIL) routePointDetail.updateUnits();
        if (measDetail != null) measDetail.updateUnits();
        if (trackPointDetail != null) trackPointDetail.updateUnits();

        // Track Paremeter
        String strIntval = MyApplication.getProfileString("track_distance_interval", "100");
        trackDistanceInterval = stringhelper.Text2Int(strIntval, 100);
        strIntval = MyApplication.getProfileString("track_time_interval", "30"); // Seconds
        trackTimeInterval = stringhelper.Text2Int(strIntval, 30);
        strIntval = MyApplication.getProfileString("track_course_interval", "90");
        // The three thresholds are read again on every call, so a settings change takes effect
        // with the next recorded fix.
        trackCourseInterval = stringhelper.Text2Int(strIntval, 90);

        // XTE-Alarm
        strIntval = MyApplication.getProfileString("route_xte_max", "50");
        // Public fields, read from outside this method after it has run.
        routeXteMaxTolerance = stringhelper.Text2Int(strIntval, 50);
        showXteAlarm = MyApplication.getProfileBoolean("navigation_show_xte_max_alarm", true);
    }

    /**
     * Takes the result Intent of an image picker or camera. Without a content Uri, the thumbnail
     * Bitmap under the extra key data is written to a file by FileHelper, and the method stops if
     * that yields no Uri. The picture is then attached to the point of whichever detail view is
     * shown.
     */
    public void savePicture(Activity mActivity, Intent data) {

        Uri selectedImage = data.getData();

        if (selectedImage == null) {
            // This usually is the default Camera-App without uri support
            // create a tempfile and copy content from cameraApp data
            Bundle dataBundle = data.getExtras();
            Bitmap bitmapImage = (Bitmap) dataBundle.get("data");
            selectedImage = FileHelper.saveImage(mActivity, bitmapImage);

            if (selectedImage == null) return;
        }

        // Hurra we have a picture
        // So update imageview from result
        switch (activeNaviViewId) {
            case MARKERDETAIL:
                // Existing picture rows of the point are deleted first, so the point keeps only
                // the new one; the image is copied into the media directory under the new row's
                // Guid.
                if (markerDetail != null) {
                    // delete images if exists
                    MyApplication.dbNavPro.deletePosPointPictures(markerDetail.PosPoint.Guid);

                    PosPointPictureTbl img = new PosPointPictureTbl(markerDetail.PosPoint.Guid);
                    MyApplication.dbNavPro.insertPosPointPicture(img);

                    FileHelper.copyImageFromContentUri(selectedImage, FileHelper.KARTENWERFTPRO_MEDIA_DIR(), img.Guid);

                    // Fill Imageview
                    markerDetail.setImage();
                }
                break;
            // Same delete, insert and copy sequence as for markers, keyed by the route point's
            // Guid.
            case ROUTEPOINTDETAIL:
                if (routePointDetail != null) {
                    // delete images if exists
                    MyApplication.dbNavPro.deletePosPointPictures(routePointDetail.RoutePoint.Guid);

                    PosPointPictureTbl img1 = new PosPointPictureTbl(routePointDetail.RoutePoint.Guid);
                    MyApplication.dbNavPro.insertPosPointPicture(img1);

                    FileHelper.copyImageFromContentUri(selectedImage, FileHelper.KARTENWERFTPRO_MEDIA_DIR(), img1.Guid);

                    // Fill Imageview
                    routePointDetail.setImage(true);
                }
                break;
            // Same sequence again, keyed by the track point's Guid.
            case TRACKPOINTDETAIL:
                if (trackPointDetail != null) {
                    // delete images if exists
                    MyApplication.dbNavPro.deletePosPointPictures(trackPointDetail.TrackPoint.Guid);

                    PosPointPictureTbl img = new PosPointPictureTbl(trackPointDetail.TrackPoint.Guid);
                    MyApplication.dbNavPro.insertPosPointPicture(img);

                    FileHelper.copyImageFromContentUri(selectedImage, FileHelper.KARTENWERFTPRO_MEDIA_DIR(), img.Guid);

                    // Fill Imageview
                    trackPointDetail.setImage(true);
                }
                break;
            // In any other view the image is not attached to any point.
            default:
                break;
        }
    }

    /**
     * Deletes the image file of each picture row for the Guid; no database row is removed here.
     * Afterwards the marker and track point panels, where they exist, set their image again.
     */
    public void deletePosPointPictures(String guid) {
        for (PosPointPictureTbl img : MyApplication.dbNavPro.getListOfPosPointPictures(guid)) {
            FileHelper.deleteImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), img.Guid);
        }

        if (markerDetail != null) markerDetail.setImage();
        if (trackPointDetail != null) trackPointDetail.setImage(true);
    }

    /**
     * Each swipe direction only shows a short toast naming that direction; onTouch hands every
     * event to the gesture detector and returns its result, which decides whether the touch is
     * consumed.
     */
    public void setSwingListener(RelativeLayout cView, Context context) {

        cView.setOnTouchListener(new OnSwipeTouchListener(context) {

            public void onSwipeRight() {
                Toast.makeText(context, "right", Toast.LENGTH_SHORT).show();
            }

            public void onSwipeLeft() {
                Toast.makeText(context, "left", Toast.LENGTH_SHORT).show();
            }

            public void onSwipeTop() {
                Toast.makeText(context, "top", Toast.LENGTH_SHORT).show();
            }

            public void onSwipeBottom() {
                Toast.makeText(context, "bottom", Toast.LENGTH_SHORT).show();
            }

            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * this method writes a point to track depeded of the parameters fro distance, time and turn of heading
     *
     * @param currentLocation - location, that shall be added.
     */
    public void writePointToTrack(Location currentLocation) {

        // Any exception, such as a missing row view or a database error, is logged and the fix is
        // dropped.
        try {

            // The track distance row follows its profile switch before any check, so this happens
            // even when no track is active.
            RelativeLayout trkdisttableRow = (RelativeLayout) _parent.findViewById(R.id.trkdisttableRow);

            // Set View to visible
            if (MyApplication.getProfileBoolean("navigation_show_trkdist", true)) trkdisttableRow.setVisibility(View.VISIBLE);
            else trkdisttableRow.setVisibility(View.GONE);

            float[] results = {0};

            // Nothing is recorded without an active track or a location.
            if (EditTrackModel.getInstance().getActiveTrack() == null) return;
            if (currentLocation == null) return;

            String activeTrackGuid = EditTrackModel.getInstance().getActiveTrack().Guid;

            // Für JEDEN Punkt eines Track-Segments:
            // -> Zeit
            // -> Entfernung
            // -> Richtungswechsel
            // to Vorgängerpunkt im Segment
            //
            // Positionen aufzeichnen für gleiche ODER unterschiediche Segmente
            // Übernahme von "creation=Zeit" nur für neuen Punkt ohne Parent

            // Get Last PosPoint from Track
            // But first we must get the count of Points.
            // If we have more the 1 point, we get the last one
            // and check the intervals.
            // Without a previous point the location is written at once.
            int anzPosPoints = MyApplication.dbNavPro.getAnzPosPoints(activeTrackGuid, new int[0], -1) + 1;
            // The count plus one exceeds 1 when the track already has at least one point; only
            // then are the intervals checked against the last stored point.
            if (anzPosPoints > 1) {

                // writing of location will be depending on Interval and timing and Richting
                long timeNow = System.currentTimeMillis();
                PosPointTbl lastTrackPoint = MyApplication.dbNavPro.getLastPosPointfromTrack(activeTrackGuid);
                if (lastTrackPoint != null) {

                    // results[0] receives the distance in metres from the last track point to the
                    // fix.
                    Location.distanceBetween(lastTrackPoint.getLatitude(), lastTrackPoint.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), results);
                    // Wall-clock milliseconds since the last point was created.
                    long timeDiff = timeNow - lastTrackPoint.Created.getTime();
                    double courseDelta = 0.0d;

                    // courseDelta stays 0 without a bearing. Example: a bearing of 100 against a
                    // last Cog of 300 gives |-200| = 200, which is folded to 160.
                    if (currentLocation.hasBearing() ) {
                        // The turn is taken across north where shorter, so 350° against 10°
                        // gives 20.
                        courseDelta = (double) currentLocation.getBearing() - lastTrackPoint.Cog;
                        courseDelta = Math.abs(courseDelta);
                        if (courseDelta > 180) courseDelta = 360 - courseDelta;
                    }

                    // With the defaults of 100 m, 30 s and 90°, a fix 40 m and 10 s after the last
                    // point but 95° off its course is written, because the course test fails; the
                    // fix is skipped only when all three values are below.
                    if((results[0] < trackDistanceInterval) &&
                            (timeDiff < (trackTimeInterval * 1000) ) &&
                            (courseDelta < trackCourseInterval))
                        return;

                    // Without a bearing both thresholds must be reached: a fix 150 m away after 10
                    // s passes the first test but is skipped here, because 10 s is below 30 s.
                    if(!currentLocation.hasBearing() &&
                            ((results[0] < trackDistanceInterval) ||
                            (timeDiff < (trackTimeInterval * 1000) )))
                        return;
                }
            }

            // Any insert result of 0 or more counts as written and refreshes the track views.
            if (writeLocationToTrack(currentLocation, activeTrackGuid, false) >= 0)
                updateTrack();

        } catch (Exception ex) {
            Log.e(TAG, "writePointToTrack " + ex);
        }
    }

    /**
     * Refreshes the track detail if it exists and the point list only while it is shown, then
     * reloads the active track's points in the model; nothing happens without an active track.
     */
    public void updateTrack() {
        if (EditTrackModel.getInstance().getActiveTrack() == null) return;

        // TrackDetail
        if (trackDetail != null) {
            trackDetail.updateViews();
        }
        // Tractpointlist
        if (activeNaviViewId == TRACKPOINTLIST && trackPointList != null) {
            trackPointList.populateTrackPointList();
        }

        EditTrackModel.getInstance().populateActiveTrackPosPoints();
    }

    /**
     * creating a TrackPoint and append to Track
     *
     * @param targetTrackGuid - Track
     * @return result of updateOrInsertPosPoint
     */
    public long writeLocationToTrack(Location currentLocation, String targetTrackGuid, boolean createTitle) {

        // The title is an optional TPT prefix plus the one-based number of the new point,
        // zero-padded to six digits: a track with 41 points gets 000042 or TPT 000042.
        String title = createTitle ? "TPT " : "";
        title += String.format("%06d", MyApplication.dbNavPro.getAnzPosPoints(targetTrackGuid, new int[0], -1) + 1);
        PosPointTbl newTrackTrkPt = PosPointTbl.createTrackPoint(title, currentLocation);

        // Calculate distance to HeadPoint of Track
        PosPointTbl prevPoint = MyApplication.dbNavPro.getLastPosPointfromTrack(targetTrackGuid);
        // The first point of a track has no predecessor and keeps the Distance it was created
        // with.
        if(prevPoint != null)
            newTrackTrkPt.Distance = MyApplication.dbNavPro.getDistanceBetweenPosPoints(prevPoint, newTrackTrkPt);

        if (createTitle) newTrackTrkPt.ShowTitle = 1;
        newTrackTrkPt.TrackOrRouteGuid = targetTrackGuid;
        // The point is tied to the target track before it is inserted.
        long inserted = MyApplication.dbNavPro.updateOrInsertPosPoint(newTrackTrkPt);

        // Track totals are updated only for a positive row id, on the track the point went to.
        if (inserted > 0) {
            // Insert point was successful, so update trackparameter
            newTrackTrkPt.Id = (int) inserted;
            // The track row is read back by Guid and its totals are updated with the new point,
            // which by now carries its row Id; if the track is missing, the totals stay unchanged.
            TrackOrRouteTbl targetTrack = MyApplication.dbNavPro.getTrackOrRoute(targetTrackGuid);
            if (targetTrack != null)
                targetTrack.updateTrackValuesAfterAddPoint(newTrackTrkPt);
        }
        // The raw insert result is returned so writePointToTrack can decide whether to refresh.
        return inserted;
    }

    /**
     * Passes the chosen file path to whichever list panel is shown; detail views and the
     * measurement panel ignore it.
     */
    public void doImport(String importPath) {
        // Choosen file with Importpath
        switch (activeNaviViewId) {
            case MARKERLIST:
                if (markerList != null) markerList.doImportMarkerList(importPath);
                break;
            case TRACKLIST:
                if (trackList != null) trackList.doImportTrackList(importPath);
                break;
            case ROUTELIST:
                if (routeList != null) routeList.doImportRouteList(importPath);
                break;
            default:
                break;
        }
    }

    /**
     * The position-point model takes precedence; the route model's active waypoint is used only
     * when the marker model has none.
     */
    public PosPointTbl getActiveWayPoint() {
        PosPointTbl activePosPoint = EditPosPointModel.getInstance().getActiveWayPoint();

        if (activePosPoint == null)
            activePosPoint = EditRouteModel.getInstance().getActiveWayPoint();

        return activePosPoint;
    }

    /**
     * Same precedence as getActiveWayPoint: the route model's start location is used only when the
     * position-point model has none.
     */
    public GeoPoint getLocationAtStartNextWayPoint() {
        GeoPoint gp = EditPosPointModel.getInstance().locationAtStartNextWayPoint;
        if (gp == null)
            gp = EditRouteModel.getInstance().locationAtStartNextWayPoint;

        return gp;
    }

    /**
     * The setter is decided by whether a route is active, whereas the getter checks the
     * position-point model first.
     */
    public void setLocationAtStartNextWayPoint(Location location) {

        if (EditRouteModel.getInstance().getActiveRoute() != null)
            EditRouteModel.getInstance().setLocationAtStartActiveWayPoint(location);
        else
            EditPosPointModel.getInstance().setLocationAtStartNextWayPoint(location);

    }

    /**
     * markerDetail and measDetail receive every fix whenever they exist, even while another view
     * is shown.
     */
    public void updateLocation(Location location) {
        lastOwnLocation = location;

        if (markerDetail != null) markerDetail.updateBearingAndDistance(location);
        if (measDetail != null) measDetail.updateLocation(location);

    }

    @Override
    public void selectedPosPointChanged() {

        // A cleared selection leaves the box unchanged.
        PosPointTbl mPosPoint = EditPosPointModel.getInstance().getSelectedPosPoint();
        if (mPosPoint == null) return;

        // open Protool-Area
        if (NavProContainer.getWidth() == 0) {
            // A point already in edit mode does not open a closed box.
            if (mPosPoint.IsEditMode()) return;
            ToggleShowNavPro();
        }

        // Reuses the shown marker panel; otherwise onActivateMarkerDetail builds one, so
        // markerDetail is set before updateEditMode is called on it.
        if (markerDetail != null && activeNaviViewId == MARKERDETAIL) {
            markerDetail.setPosPoint(mPosPoint);
            markerDetail.updateEditMode(mPosPoint != null && mPosPoint.IsEditMode());
        } else {
            onActivateMarkerDetail(mPosPoint);
            markerDetail.updateEditMode(mPosPoint != null && mPosPoint.IsEditMode());
        }
    }

    @Override
    public void selectedTrackChanged() {

        // The track may be null; it is passed on unchanged.
        TrackOrRouteTbl mTrack = EditTrackModel.getInstance().getSelectedTrack();

        // open Protool-Area
        if (NavProContainer.getWidth() == 0) {
            ToggleShowNavPro();
        }

        if (trackDetail != null && activeNaviViewId == TRACKDETAIL) {
            trackDetail.setTrackToView(mTrack);
        } else {
            onActivateTrackDetail(mTrack);
        }
    }

    @Override
    public void selectedRouteChanged() {

        TrackOrRouteTbl mRoute = EditRouteModel.getInstance().getSelectedRoute();

        // A cleared route selection stops and drops the timer, so no further map refresh is
        // posted.
        if (mRoute == null) {

            if (myTimer != null) {
                myTask.cancel();
                myTimer.cancel();
                myTask = null;
                myTimer = null;
            }

            return;
        }

        // Selecting the route the timer watches again only resets the counter, which pushes back
        // the next refresh; the box is not opened.
        if (myTask != null && EditRouteModel.getInstance().isSelectedRoute(myTask.RouteGuid)) {
            timerRun = 0;
            return;
        }

        // open Protool-Area
        if (NavProContainer.getWidth() == 0) {
            ToggleShowNavPro();
        }

        // A route detail that is shown is refreshed in place; a shown route point detail keeps its
        // point only if that point belongs to the selected route, compared by Guid while ignoring
        // case.
        if (routeDetail != null && activeNaviViewId == ROUTEDETAIL) {
            routeDetail.setRouteToView(mRoute);
        } else if (routePointDetail != null && activeNaviViewId == ROUTEPOINTDETAIL) {

            PosPointTbl p = EditRouteModel.getInstance().getSelectedRoutePoint();
            // if Point is in Route => Set to selected Point to view
            // else set Route to Routedetail-View.
            if (p != null) {
                if (p.TrackOrRouteGuid.equalsIgnoreCase(mRoute.Guid) ) {
                    routePointDetail.setPosPoint(p);
                } else {
                    onActivateRouteDetail(mRoute);
                }
            } else {
                onActivateRouteDetail(mRoute);
            }

        } else if (routePointList != null && activeNaviViewId == ROUTEPOINTLIST) {
            // A shown route point list is repopulated instead of replaced.
            routePointList.populateRoutePointList();
        } else {
            // Any other view switches to the route detail.
            onActivateRouteDetail(mRoute);
        }
    }

    @Override
    public void selectedTrackPointChanged() {
        // Unlike a position point, a selected track point opens a closed box even when it is null.
        PosPointTbl mTPosPoint = EditTrackModel.getInstance().getSelectedTrackPoint();

        // open Protool-Area
        if (NavProContainer.getWidth() == 0) {
            ToggleShowNavPro();
        }

        if (trackPointDetail != null && activeNaviViewId == TRACKPOINTDETAIL) {
            trackPointDetail.setPosPoint(mTPosPoint);
        } else {
            onActivateTrackPointDetail(mTPosPoint);
        }
    }

    @Override
    public void selectedRoutePointChanged() {

        PosPointTbl mPosPoint = EditRouteModel.getInstance().getSelectedRoutePoint();


        // open Protool-Area
        if (NavProContainer.getWidth() == 0) {
            // A cleared or edited route point does not open a closed box.
            if (mPosPoint == null || mPosPoint.IsEditMode()) return;
            ToggleShowNavPro();
        }

        // The mode is passed on only for a non-null point.
        if (routePointDetail != null && activeNaviViewId == ROUTEPOINTDETAIL) {
            routePointDetail.setPosPoint(mPosPoint);
            if (mPosPoint != null) routePointDetail.updateEditMode(mPosPoint.getMode());
        } else {
            onActivateRoutePointDetail(mPosPoint);
        }
    }

    @Override
    public void selectedMeasChanged() {

        // Measurement changes only reach the meas panel while it is the view being shown.
        if (measDetail != null && activeNaviViewId == MEASDETAIL) {
            measDetail.setMeas(MeasModel.getInstance().getMeas());
        }
    }

    /**
     * This controller takes no action on this callback.
     */
    @Override
    public void populatePosPoints() {

    }

    /**
     * Runs once a second on the Timer thread after a close that left a route in edit mode; it
     * keeps the route's Guid so it can test that state on each tick.
     */
    class MainTimerTask extends TimerTask {

        public String RouteGuid = "";

        public MainTimerTask(String guid) {
            RouteGuid = guid;
        }

        @Override
        public void run() {
            // reset the counter while the route is not in edit mode
            if (!EditRouteModel.getInstance().isRouteModeEditMode(RouteGuid )) {
                timerRun = 0;
                return;
            }
            // update the screen every 10 seconds
            if (timerRun < 10) {
                // Ticks that find timerRun between 0 and 9 only count up; the tick that finds 10
                // resets it and posts, so a refresh goes out on every eleventh tick, about every
                // 11 seconds.
                timerRun++;
            } else {
                // update the screen
                timerRun = 0;
                // A Handler on the main Looper moves the model call and the map invalidation from
                // the Timer thread onto the UI thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Passes null to the model's map-selection change, then asks the map view
                        // to redraw.
                        EditRouteModel.getInstance().SelectedRouteMapChanged(null);
                        _parent.extMapView.postInvalidate();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }
}
