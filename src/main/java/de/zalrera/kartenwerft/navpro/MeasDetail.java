/*
 * Drives the measurement panel for a MeasTbl line from point A to point B, showing the bearing in
 * both directions, the distance and both end points. buttonMeasA2B toggles a line starting at the
 * map center, and buttonMeasBoat2B toggles one starting at the last GPS fix, marked Type 1. The
 * swap button reverses A and B, and the marker button turns B into a marker. After most button
 * actions, the measurement is published through MeasModel and updateControls and updateButtons
 * redraw the text and icons. updateLocation keeps a Type 1 line anchored at the current fix and
 * fills the TTG and ETA rows, which are shown only for that type.
 */
package de.zalrera.kartenwerft.navpro;

import android.content.res.Configuration;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.MeasTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.interfaces.MeasModel;
import de.zalrera.kartenwerft.map.MapViewEx;
import de.zalrera.kartenwerft.utils.NavigationHelper;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.GeoPoint;

public class MeasDetail {

    MainActivity _parent;
    NavProBoxController _navToolBox;
    RelativeLayout _activeNavToolLayout;

    /**
     * Holds the current measurement, or null when none is shown; every update method checks for
     * null before reading it.
     */
    MeasTbl _meas;
    String distUnit = "0";
    boolean EditMode;
    boolean editChanged = false;

    final TextView tvPosA;
    final TextView tvPosB;
    final TextView tvDist;
    final TextView tvTtg;
    final TextView tvEta;
    final TableRow trTtg;
    final TableRow trEta;
    final TextView tvBearingA2B;
    final TextView tvBearingB2A;
    final ImageButton buttonMeas2Marker;
    final ImageButton buttonMeasA2B;
    final ImageButton buttonMeasBoat2B;
    final ImageButton buttonMeasChangeA2B;

    /**
     * One listener serves all four buttons and compares v by identity. The marker branch, the null
     * checks and the missing-GPS case return early, so they skip the publish and refresh at the
     * end.
     */
    View.OnClickListener onToolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == buttonMeas2Marker) {  // Messung A nach B als Marker
                if (_meas == null) {
                    return;
                }
                int zoomLevel = _parent.extMapView.getZoomLevel();
                // The marker is created at point B of the measurement, at the current map zoom
                // level.
                PosPointTbl posPoint = PosPointTbl.createMarker(1, "", _meas.getBearingPoint(), zoomLevel);
                // Only when a marker was created are the markers reloaded, the map centered on it,
                // the track point selection cleared and the marker detail opened.
                if (posPoint != null) {
                    // Marker neu lesen und aktuelle Position setzen
                    EditPosPointModel.getInstance().populatePosPoints();
                    _parent.extMapView.setMapViewCenterToPosPoint(posPoint, true);
                    EditTrackModel.getInstance().SelectedTrackPointNavBoxChanged(null);

                    _navToolBox.onActivateMarkerDetail(posPoint);
                    posPoint.setMode(1);
                    EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(posPoint);
                }
                return;
            }

            if (v == buttonMeasA2B) {  // Messung A nach B on/off
                // With no line or a boat line shown, the button replaces it with a new
                // center-based line; pressed while a Type 0 line is shown, it removes the line.
                if (_meas == null || _meas.Type != 0) {
                    GeoPoint mapCenter = (GeoPoint)_parent.extMapView.getMapCenter();
                    // zeige die Meslinie A2B senkrecht untereinander
                    int latitudeSpanE6 = _parent.extMapView.getBoundingBox().getLatitudeSpanE6();
                    // B is placed north of A by a fraction of the visible latitude span, 1/8 in
                    // portrait and 1/4 in landscape. For example, a span of 80000 E6 units gives
                    // an offset of 10000 (0.01°) in portrait and 20000 in landscape.
                    int offy = latitudeSpanE6 / 8;
                    if(MyApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        offy = latitudeSpanE6 / 4;  // Querformat
                    }
                    GeoPoint atPoint = new GeoPoint(mapCenter.getLatitudeE6() + offy, mapCenter.getLongitudeE6());
                    _meas = new MeasTbl(mapCenter, atPoint);
                }
                else {
                    _meas = null;
                }
            }

            if (v == buttonMeasBoat2B) {  // Messung Boot nach B on/off
                // This toggles the line the same way, but it needs a GPS fix; without one a toast
                // is shown and the method returns, leaving _meas unchanged.
                if (_meas == null || _meas.Type != 1) {
                    // Position von Gps soll Position A werden
                    if (_parent.LastKnownLocation == null) {
                        // LastKnownlocation not ready
                        Toast.makeText(_parent, "Keine GPS - Position verfügbar!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    GeoPoint boat = new GeoPoint(_parent.LastKnownLocation);

                    // zeige die Messlinie A2B senkrecht untereinander ab Bootsposition
                    int latitudeSpanE6 = _parent.extMapView.getBoundingBox().getLatitudeSpanE6();
                    int offy = latitudeSpanE6 / 8;
                    if(MyApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        offy = latitudeSpanE6 / 4;  // Querformat
                    }
                    GeoPoint atPoint = new GeoPoint(boat.getLatitudeE6() + offy, boat.getLongitudeE6());
                    _meas = new MeasTbl(boat, atPoint);
                    // Type 1 marks the line as anchored at the boat, so updateLocation moves A and
                    // the TTG and ETA rows become visible.
                    _meas.Type = 1;

                    // Karte auf Boots-Pos setzen
                    _parent.extMapView.setMapViewCenter(boat.getLatitudeE6(), boat.getLongitudeE6());
                }
                else {
                    _meas = null;
                }
            }
            if (v == buttonMeasChangeA2B) {  // Vertausche Start und Ziel der Messung
                if (_meas == null) {
                    return;
                }
                // The swap passes old B as the new A and a copy of old A as the new B.
                GeoPoint gptmp = new GeoPoint(_meas.getCenterPoint()); // alte Startpos als neuen Ziel
                _meas.update(_meas.getBearingPoint(), gptmp);
                // A swapped line is set to Type 0, so updateLocation no longer moves its start
                // point.
                _meas.Type = 0;
            }
            // The result is published even when it is null, so listeners are told when the line
            // was removed.
            MeasModel.getInstance().SelectedMeasNavBoxChanged(_meas);
            updateControls();
            updateButtons();
        }
    };

    /**
     * Looks up all views in the given layout and attaches the shared listener to each button. It
     * then loads the current measurement from MeasModel and draws the buttons and the values.
     */
    public MeasDetail(MainActivity parent, NavProBoxController NavToolBox, RelativeLayout layout) {
        // Werte der Messung und Buttons der Toolbox setzen

        _activeNavToolLayout = layout;
        _parent = (MainActivity)parent;
        _navToolBox = NavToolBox;

        // Controls Feststellen / Events setzen
        tvPosA = (TextView)layout.findViewById(R.id.posa_val);
        tvPosB = (TextView)layout.findViewById(R.id.posb_val);
        tvDist = (TextView)_activeNavToolLayout.findViewById(R.id.dist_val);
        tvTtg = (TextView)_activeNavToolLayout.findViewById(R.id.ttg_val);
        tvEta = (TextView)_activeNavToolLayout.findViewById(R.id.eta_val);
        trTtg = (TableRow)_activeNavToolLayout.findViewById(R.id.ttgrow);
        trEta = (TableRow)_activeNavToolLayout.findViewById(R.id.etarow);
        tvBearingA2B = (TextView)_activeNavToolLayout.findViewById(R.id.bearinga2b_val);
        tvBearingB2A = (TextView)_activeNavToolLayout.findViewById(R.id.bearingb2a_val);

        buttonMeas2Marker = (ImageButton) _activeNavToolLayout.findViewById(R.id.meas2marker);
        buttonMeas2Marker.setOnClickListener(onToolbarClickListener);

        buttonMeasA2B = (ImageButton) _activeNavToolLayout.findViewById(R.id.meas_a2b);
        buttonMeasA2B.setOnClickListener(onToolbarClickListener);

        buttonMeasBoat2B = (ImageButton) _activeNavToolLayout.findViewById(R.id.meas_boat2b);
        buttonMeasBoat2B.setOnClickListener(onToolbarClickListener);

        buttonMeasChangeA2B = (ImageButton) _activeNavToolLayout.findViewById(R.id.meas_change_a2b);
        buttonMeasChangeA2B.setOnClickListener(onToolbarClickListener);

        // Werte setzen
        MeasTbl curMeas = MeasModel.getInstance().getMeas();
        setMeas(curMeas);

        // Buttons setezn
        updateButtons();
        // Inhalt setzen
        updateUnits();
    }

    /**
     * All icons are grey when there is no line. Otherwise the button matching the line's type
     * shows the minus icon, since pressing it removes the line.
     */
    void updateButtons()
    {
        if (_meas == null)
        {
            buttonMeasA2B.setBackgroundResource(R.drawable.ic_menu_meas_a2b);  // Messlinie AB anzeigen
            buttonMeasBoat2B.setBackgroundResource(R.drawable.ic_menu_meas_boat2b);  // Messlinie ab Bootspos anzeigen
            buttonMeas2Marker.setBackgroundResource(R.drawable.ic_menu_meas_grau);  // Messlinie AB zu Marker
            buttonMeasChangeA2B.setBackgroundResource(R.drawable.ic_menu_meas_ab_change_grau);  // Messlinie Pos A und B vertauschen
        }
        else
        {
            if (_meas.Type == 0)
            {
                buttonMeasA2B.setBackgroundResource(R.drawable.ic_menu_meas_a2b_minus); // Messlinie AB loeschen
                buttonMeasBoat2B.setBackgroundResource(R.drawable.ic_menu_meas_boat2b); // Messlinie ab Bootspos anzeigen
            }
            else
            {
                buttonMeasA2B.setBackgroundResource(R.drawable.ic_menu_meas_a2b); // loeschen aus
                buttonMeasBoat2B.setBackgroundResource(R.drawable.ic_menu_meas_boat2b_minus);  // loeschen ein
            }
            buttonMeas2Marker.setBackgroundResource(R.drawable.ic_menu_meas2mrk);
            buttonMeasChangeA2B.setBackgroundResource(R.drawable.ic_menu_meas_ab_change);
        }
    }

    public void updateLocation(Location location) {
        // Only a Type 1 line is moved, and only when the location is present and not timed out.
        if (_meas == null || _meas.Type == 0 || location == null || MapViewEx.isLocationTimedOut()) {
            return;
        }

        // Inhalt von ETA/TTG/Position B
        GeoPoint newChoord = new GeoPoint(location.getLatitude(), location.getLongitude()); // NeuePosition als Start
        // A moves to the new fix and B stays where it is.
        _meas.update(newChoord, _meas.getBearingPoint());
        updateControls();

        // ETA/TTG berechnen
        if (MapViewEx.isLocationTimedOut()) {
            tvTtg.setText("-");
            tvEta.setText("-");
            return;
        }
        // TTG is measured from the fix to point B; a negative result is shown as dashes.
        long lTtg = NavigationHelper.calculateTtgInMilliSec(location, _meas.getBearingPoint(), null);
        if (lTtg < 0){
            tvTtg.setText("-");
            tvEta.setText("-");
            return;
        }

        // Text setzen
        String sTtg = stringhelper.TimeStampToDurationString(lTtg);
        tvTtg.setText(sTtg);
        tvEta.setText(NavigationHelper.calculateEtaString(location, _meas.getBearingPoint(), null));
    }

    /**
     * Redraws values and icons, so that changed unit settings take effect in the formatted text.
     */
    public void updateUnits() {
        updateControls();
        updateButtons();
    }

    /**
     * Only the texts are redrawn here, not the button icons; the constructor calls updateButtons
     * itself afterwards.
     */
    public void setMeas(MeasTbl meas) {
        _meas = meas;
        updateControls();
    }

    void updateControls() {
        // Inhalt der Controls

        if (_meas == null) {
            setEmpty();
            return;
        }

        // Controls setzen
        String txt;
        txt = stringhelper.number2Text(_meas.Bearing, 1) + " \u00b0";
        tvBearingA2B.setText(txt);

        // The back bearing is the bearing plus 180, wrapped for bearings in 0..360: 45 becomes
        // 225, and 270 becomes 450 and then 90.
        double b = _meas.Bearing; // bearing
        b += 180.0f;   // Zurueckschauen ist +180 wenn darueber, dann - 360 Grad
        if (b >= 360.0f) {
            b -= 360.0f;
        }
        txt = stringhelper.number2Text(b, 1) + " \u00b0";
        tvBearingB2A.setText(txt);

        // The distance is formatted with two decimals.
        txt = stringhelper.getFormattedDistanceString(_meas.Distance, 2);
        tvDist.setText(txt);

        // Position A
        txt = stringhelper.getFormattedLatString(_meas.getCenterPoint().getLatitudeE6()) + "\n"
                + stringhelper.getFormattedLonString(_meas.getCenterPoint().getLongitudeE6());
        tvPosA.setText(txt);

        // Position B
        txt = stringhelper.getFormattedLatString(_meas.getBearingPoint().getLatitudeE6()) + "\n"
                + stringhelper.getFormattedLonString(_meas.getBearingPoint().getLongitudeE6());
        tvPosB.setText(txt);

        // TableRow ttg und eta - nur sichtbar, wenn Messung von Boot nach Point
        if (_meas.Type == 1) {
            trEta.setVisibility(View.VISIBLE);
            trTtg.setVisibility(View.VISIBLE);
        }
        else {
            trEta.setVisibility(View.GONE);
            trTtg.setVisibility(View.GONE);
        }

    }

    /**
     * Resets every value to a dash and hides the TTG and ETA rows; the position fields keep the
     * two-line layout of latitude and longitude.
     */
    private void setEmpty() {
        // Werte löschen
        tvBearingA2B.setText(" - ");
        tvDist.setText(" - ");
        tvBearingB2A.setText(" - ");
        tvEta.setText(" - ");
        tvTtg.setText(" - ");
        trEta.setVisibility(View.GONE);
        trTtg.setVisibility(View.GONE);
        tvPosA.setText(" - \n - ");
        tvPosB.setText(" - \n - ");
    }

}
