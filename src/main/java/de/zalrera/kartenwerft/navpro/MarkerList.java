package de.zalrera.kartenwerft.navpro;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;


import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointType;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.utils.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste der Markierungen im NavPro-Bereich (Layout lay_markerlist). Aufbau wie TrackList: Toolbar
 * mit Filter, Neu, Loeschen, Export und Import.
 */
public class MarkerList {
    /**
     * Markierungen sind PosPoints der Typen Marker (1) und MoB (7), wie im MarkerOverlay.
     */
    static final int[] MARKER_TYPES = new int[]{PosPointType.Marker, PosPointType.MoB};

    /**
     * Public and set in the constructor; detail, delete and import go through it.
     */
    public NavProBoxController NavToolBox = null;

    MainActivity _parent = null;
    RelativeLayout _activeNavToolLayout = null;
    private EditText filterText = null;
    final RelativeLayout  _filterbar;
    final LinearLayout  _toolbar;
    MarkerListAdapter _adapter;
    ListView markerListView = null;

    public MarkerList(MainActivity parent, NavProBoxController navToolBox, RelativeLayout activeNavToolLayout) {
        this._activeNavToolLayout = activeNavToolLayout;
        this._parent = parent;
        this.NavToolBox = navToolBox;
        // Filter bar and toolbar are looked up on the activity, while the buttons come from the
        // tool layout.
        this._filterbar = (RelativeLayout) parent.findViewById(R.id.Filterbar);
        this._toolbar = (LinearLayout) this._parent.findViewById(R.id.Toolbar);

        filterText = (EditText) this._parent.findViewById(R.id.search_box);
        // Without a search box no watcher is registered, and the list stays unfiltered.
        if (filterText != null) {
            filterText.addTextChangedListener(filterTextWatcher);
        }

        // This creates _adapter, which filterTextWatcher uses on every text change.
        populateMarkerList();
        initDeleteButton();
        initExportButton();
        ActivityUtil.initFilterBar(_parent, _activeNavToolLayout, _filterbar, _toolbar, filterText);
        initImportButton();
        initAddButton();
    }

    public void populateMarkerList() {
        // The list view is looked up once and reused when the list is reloaded.
        if (markerListView == null) {
            markerListView = (ListView) this._activeNavToolLayout.findViewById(R.id.list);
        }
        List<PosPointTbl> markerList = new ArrayList<PosPointTbl>();
        Cursor cursor = null;
        try {
            // Markierungen und MoB, unabhaengig von Visible (-1), nach Namen sortiert
            cursor = MyApplication.dbNavPro.GetPosPointCursor("", MARKER_TYPES, -1, PosPointTbl.SORT_ORDER_DEFAULT);
            // An empty result leaves the list empty, but it still gets an adapter below.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PosPointTbl posPoint = new PosPointTbl(cursor);
                    markerList.add(posPoint);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // die bisher gelesenen Markierungen anzeigen
        } finally {
            // Wie in TrackList: auch nach einem Fehler bekommt die Liste einen Adapter mit den
            // bis dahin gelesenen Markierungen.
            _adapter = new MarkerListAdapter(_parent, markerListView, this, R.layout.list_row_marker, markerList);
            // Every reload installs a new adapter, so filterTextWatcher always uses the latest
            // one.
            markerListView.setAdapter(_adapter);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void onItemClick(PosPointTbl posPoint) {
        _parent.extMapView.setMapViewCenterToPosPoint(posPoint, true);
        // Zeilen neu zeichnen, damit die markierte Zeile hervorgehoben wird
        markerListView.invalidateViews();
    }

    public void onDetailClick(PosPointTbl posPoint) {
        NavToolBox.onActivateMarkerDetail(posPoint);
        EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(posPoint);
    }

    public void onVisibleClick(PosPointTbl posPoint) {
        // Jeder Wert ausser 1 gilt als ausgeblendet, das Umschalten endet immer bei 0 oder 1.
        if (posPoint.Visible == 1) {
            posPoint.Visible = 0;
        } else {
            posPoint.Visible = 1;
        }
        // Saved before repopulating, so the map reads the new visibility from the database.
        MyApplication.dbNavPro.updateOrInsertPosPoint(posPoint);

        // Neueinzeichnen damit die Markierung sichtbar wird
        EditPosPointModel.getInstance().populatePosPoints();
    }

    private void initAddButton() {
        final ImageView addButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.Add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                addMarker();
            }
        });
    }

    /**
     * Neue Markierung in der Kartenmitte anlegen und ihre Detailansicht oeffnen.
     */
    void addMarker() {
        PosPointTbl newPosPoint = PosPointTbl.createMarker(PosPointType.Marker, "",
                _parent.extMapView.getMapCenter(), _parent.extMapView.getZoomLevel());
        // If no marker was created, no detail view is opened.
        if (newPosPoint == null) {
            return;
        }

        // re-read markers from db
        EditPosPointModel.getInstance().populatePosPoints();

        // Markerdetail oeffnen, wie bei einem Klick auf das Detail-Symbol der Liste
        newPosPoint.setMode(1);
        // Opens the detail view and selects the new marker in the model, as a list click does.
        onDetailClick(newPosPoint);
    }

    private void initDeleteButton() {
        ImageView deleteButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Wie in TrackList: Loeschen waehlt Eintrag 1 (sichtbare) vor.
                ExportHelper.chooseVisibleFilter(_parent, "Welche Markierungen sollen gelöscht werden?", getMarkersChooseItems(), 1, new ExportHelper.OnChosen() {
                    public void chosen(int visibleFilter) {
                        // Read with the same filter as the delete, so the check covers exactly the
                        // markers that are removed.
                        List<PosPointTbl> lsMarkers = MyApplication.dbNavPro.getListOfPosPoints("", MARKER_TYPES, visibleFilter, PosPointTbl.SORT_ORDER_DEFAULT);
                        // Der aktive Wegpunkt wird vor dem Loeschen abgewaehlt, damit Modell und
                        // Navigationsanzeige nicht auf eine geloeschte Markierung zeigen.
                        for (PosPointTbl p : lsMarkers) {
                            if (EditPosPointModel.getInstance().isActiveWayPoint(p.Guid)) {
                                // aktiven Wegpunkt abwaehlen
                                EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
                                NavToolBox.updateActiveWayPoint(null);
                            }
                        }
                        // Runs only after the active waypoint was deselected.
                        MyApplication.dbNavPro.deleteListOfPosPoints("", MARKER_TYPES, visibleFilter);

                        // Map marker wieder injizieren
                        EditPosPointModel.getInstance().populatePosPoints();
                        // Reloaded so deleted rows disappear from the list.
                        populateMarkerList();
                    }
                });
            }
        });
    }

    String[] getMarkersChooseItems() {
        // Counts for all (-1), visible (1) and hidden (0) markers, in that order.
        return ExportHelper.getVisibleFilterItems("Markierungen", MyApplication.dbNavPro.getAnzPosPoints("", MARKER_TYPES, -1),
                MyApplication.dbNavPro.getAnzPosPoints("", MARKER_TYPES, 1), MyApplication.dbNavPro.getAnzPosPoints("", MARKER_TYPES, 0));
    }

    private void initExportButton() {
        ImageView exportButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Export preselects entry 0 (all), while delete preselects entry 1.
                ExportHelper.chooseVisibleFilter(_parent, "Welche Markierungen sollen exportiert werden?", getMarkersChooseItems(), 0, new ExportHelper.OnChosen() {
                    public void chosen(int visibleFilter) {
                        chooseFileFormatDoExport(visibleFilter);
                    }
                });
            }
        });
    }

    void chooseFileFormatDoExport(final int visibleFilter) {
        ExportHelper.chooseFileFormat(_parent, new ExportHelper.OnChosen() {
            public void chosen(int fileFormat) {
                // Markers are read only after the format is chosen, so they match the database at
                // that moment.
                List<PosPointTbl> lsMarkers = MyApplication.dbNavPro.getListOfPosPoints("", MARKER_TYPES, visibleFilter, PosPointTbl.SORT_ORDER_DEFAULT);
                // 0 = GPX, 1 = KWX ohne Bilder, 2 = KWX mit Bildern; alles andere GPX.
                if (fileFormat == 1) {
                    exportMarkerListToKwx(lsMarkers, false);
                } else if (fileFormat == 2) {
                    exportMarkerListToKwx(lsMarkers, true);
                } else {
                    ExportHelper.exportMarkerListToGpx(_parent, lsMarkers, PosPointTbl.MarkerListFileName);
                }
            }
        });
    }

    void exportMarkerListToKwx(List<PosPointTbl> lsMarkers, boolean includePictures) {
        // Stays null when pictures are not requested.
        List<PosPointPictureTbl> lsMarkerPictures = null;
        // Bilder werden ueber die Guids der exportierten Markierungen gesucht.
        if (includePictures) {
            // List of PosPoint guids
            List<String> lsPosPointGuids = new ArrayList<String>();
            for (PosPointTbl p : lsMarkers) {
                lsPosPointGuids.add(p.Guid);
            }
            // A single query fetches the pictures for all exported markers.
            lsMarkerPictures = MyApplication.dbNavPro.getListOfPosPointPictures(lsPosPointGuids);
        }
        // schreibt die Datei in den Share-Ordner und teilt sie
        ExportHelper.exportMarkerListToKwx(_parent, lsMarkers, lsMarkerPictures);
    }

    private void initImportButton() {
        ImageView importButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.importbtn);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                chooseFileDirectoryDoImport();
            }
        });
    }

    void chooseFileDirectoryDoImport() {
        ExportHelper.chooseImportFile(_parent, NavToolBox.DropboxChooser, new OnFinishListener_StringParam() {
            public void finish(String path) {
                doImportMarkerList(path);
            }
        });
    }

    /**
     * Importiert eine Markierungsliste; ".kwx" ueber KwxHelper, alles andere als GPX. Wird auch vom
     * NavProBoxController fuer die Dropbox-Auswahl aufgerufen.
     */
    public void doImportMarkerList(final String filename) {
        // The suffix check is case-sensitive; a name ending in ".KWX" takes the GPX path.
        if (filename.endsWith(".kwx")) {
            // Nur wenn Markierungen aus der Datei schon vorhanden sind, wird nachgefragt. Nein oder
            // Abbrechen importiert nichts.
            ExportHelper.askBeforeOverwrite(_parent, KwxHelper.getAnzMarkerKwxFileInDatabase(filename) > 0,
                    "Markierungen aus dieser Datei sind bereits vorhanden. Sollen sie überschrieben werden?", new Runnable() {
                public void run() {
                    doImportKwx(filename);
                }
            });
        } else {
            doImportGpx(filename);
        }
    }

    void doImportKwx(String filename) {
        int anz = KwxHelper.importMarkerListFromKwx(_parent, filename);
        // -1: Dateiversion zu neu. importMarkerListFromKwx hat dazu schon die Meldung
        // "Datei hat eine neue Version ..." angezeigt, deshalb hier keine zweite Meldung.
        if (anz < 0) {
            return;
        }
        showImportResult(anz);
    }

    void doImportGpx(String filename) {
        // A negative GPX result is not treated separately; it counts as nothing imported.
        int anz = GpxHelper.importMarkerListFromGPX(filename);
        showImportResult(anz);
    }

    void showImportResult(int anz) {
        // Zero or a negative count shows the "none imported" message and does not reload the list.
        if (anz > 0) {
            if (anz == 1) {
                Toast.makeText(_parent, "Eine Markierung wurde importiert.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(_parent, anz + " Markierungen wurden importiert.", Toast.LENGTH_LONG).show();
            }

            // Map marker wieder injizieren
            EditPosPointModel.getInstance().populatePosPoints();
            // Reloaded only when something was imported, so new markers show up in the list.
            populateMarkerList();
        } else {
            Toast.makeText(_parent, "Es wurde keine Markierung importiert.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Jede Eingabe filtert den aktuellen Adapter neu (wie in TrackList).
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            _adapter.getFilter().filter(s);
        }
    };
}
