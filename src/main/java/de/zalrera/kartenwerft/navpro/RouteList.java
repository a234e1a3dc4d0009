package de.zalrera.kartenwerft.navpro;

import android.database.Cursor;
import android.os.AsyncTask;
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
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam_Toaster;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Liste der Routen im NavPro-Bereich (Layout lay_routelist). Aufbau wie TrackList: Toolbar mit
 * Filter, Neu, Loeschen, Export und Import.
 */
public class RouteList {
    /**
     * PosPointTypeId der Routen in der Tabelle TrackOrRoute (und ihrer Routenpunkte).
     */
    static final int ROUTE_TYPE = 6;

    /**
     * Set once in the constructor; used to open the route detail and to reach its edit mode and
     * the Dropbox chooser.
     */
    public NavProBoxController NavToolBox = null;

    MainActivity _parent = null;
    RelativeLayout _activeNavToolLayout = null;
    private EditText filterText = null;
    final RelativeLayout  _filterbar;
    final LinearLayout  _toolbar;
    RouteListAdapter _adapter;
    ListView routeListView = null;

    /**
     * The running import tasks are kept so that a new import can cancel one that is still running.
     */
    ImportGpxTask importGpxTask;
    ImportKwxTask importKwxTask;

    /**
     * populateRouteList runs before any button is wired, so _adapter and the list view exist
     * before a handler or the filter can use them.
     */
    public RouteList(MainActivity parent, NavProBoxController navToolBox, RelativeLayout activeNavToolLayout) {
        this._activeNavToolLayout = activeNavToolLayout;
        this._parent = parent;
        this.NavToolBox = navToolBox;
        this._filterbar = (RelativeLayout) parent.findViewById(R.id.Filterbar);
        this._toolbar = (LinearLayout) this._parent.findViewById(R.id.Toolbar);

        filterText = (EditText) this._parent.findViewById(R.id.search_box);
        if (filterText != null) {
            filterText.addTextChangedListener(filterTextWatcher);
        }

        populateRouteList();
        initDeleteButton();
        initExportButton();
        ActivityUtil.initFilterBar(_parent, _activeNavToolLayout, _filterbar, _toolbar, filterText);
        initImportButton();
        initAddButton();
    }

    /**
     * Neue, leere Route anlegen, im Bearbeitungsmodus (2) auswaehlen und ihr Detail oeffnen. Im
     * Modus 2 fuegt ein Tippen in die Karte Routenpunkte hinzu (MapViewEx.onSingleTapUp).
     */
    void newRoute() {
        // The GUID is the key under which the new row is read back after the insert.
        String routeGuid = UUID.randomUUID().toString();
        // Der Zaehler wird vor dem Einfuegen gelesen; bei 3 Routen heisst die neue "Route 4".
        int routeCount = MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, -1);
        TrackOrRouteTbl route = new TrackOrRouteTbl(routeGuid);
        route.PosPointTypeId = ROUTE_TYPE;
        route.Name = "Route " + (routeCount + 1);
        route.Visible = 1;
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(route);
        // read route again (Created, _id)
        route = MyApplication.dbNavPro.getTrackOrRoute(routeGuid);
        // If the row cannot be read back, neither the overlay nor the detail is touched.
        if (route == null) {
            return;
        }

        // show in map
        _parent.extMapView.initRouteOverlay();

        // Detail oeffnen; RouteDetail startet im Modus 1 und waehlt die Route im Modell aus.
        NavToolBox.onActivateRouteDetail(route);

        // Danach Bearbeitungsmodus einschalten: updateEditMode setzt Modus 2 an der Route, meldet
        // sie mit EditRouteModel.SelectedRouteNavBoxChanged und stellt das Detail auf Bearbeiten.
        NavToolBox.routeDetail.updateEditMode(2);
    }

    public void populateRouteList() {
        // The list view is looked up only on the first call and reused on every refresh.
        if (routeListView == null) {
            routeListView = (ListView) this._activeNavToolLayout.findViewById(R.id.list);
        }
        List<TrackOrRouteTbl> routeList = new ArrayList<TrackOrRouteTbl>();
        Cursor cursor = null;
        try {
            // Typ 6 = Routen, -1 = unabhaengig von Visible; sortiert nach Namen (_DbNavPro)
            cursor = MyApplication.dbNavPro.GetTrackOrRouteCursor(ROUTE_TYPE, -1);
            // A null or empty cursor leaves the list empty, and the adapter is still set below.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    TrackOrRouteTbl trackOrRoute = new TrackOrRouteTbl(cursor);
                    routeList.add(trackOrRoute);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // show the routes read so far
        } finally {
            // Wie in TrackList: auch nach einem Fehler bekommt die Liste einen Adapter mit den bis
            // dahin gelesenen Routen.
            _adapter = new RouteListAdapter(_parent, routeListView, this, R.layout.list_row_marker, routeList);
            routeListView.setAdapter(_adapter);
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void onItemClick(TrackOrRouteTbl route) {
        _parent.extMapView.setMapViewCenterToRoute(route, true);
        // Zeilen neu zeichnen, damit die markierte Zeile hervorgehoben wird
        routeListView.invalidateViews();
    }

    public void onDetailClick(TrackOrRouteTbl route) {
        // Modus 1 (ausgewaehlt), wie ihn RouteDetail beim Oeffnen setzt; sonst wuerde der
        // folgende Aufruf den Modus im Modell wieder auf 0 stellen.
        route.setMode(1);
        NavToolBox.onActivateRouteDetail(route);
        EditRouteModel.getInstance().SelectedRouteNavBoxChanged(route);
    }

    public void onVisibleClick(TrackOrRouteTbl route) {
        // Jeder Wert ausser 1 gilt als ausgeblendet, das Umschalten endet immer bei 0 oder 1.
        if (route.Visible == 1) {
            route.Visible = 0;
        } else {
            route.Visible = 1;
        }
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(route);

        // Neueinzeichnen damit die Route sichtbar wird
        _parent.extMapView.initRouteOverlay();
    }

    private void initAddButton() {
        final ImageView addButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.Add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Die neue Route wird nicht aktiv, deshalb ist (anders als bei Tracks) keine
                // Rueckfrage noetig. Das Detail ersetzt die Liste.
                newRoute();
            }
        });
    }

    private void initDeleteButton() {
        ImageView deleteButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Wie in TrackList: Loeschen waehlt Eintrag 1 (sichtbare) vor.
                ExportHelper.chooseVisibleFilter(_parent, "Welche Routen sollen gelöscht werden?", getRoutesChooseItems(), 1, new ExportHelper.OnChosen() {
                    public void chosen(int visibleFilter) {
                        // Routes are read before the delete, so the active-route check sees
                        // exactly the rows about to go.
                        List<TrackOrRouteTbl> lsRoutes = MyApplication.dbNavPro.getListOfTrackOrRoutes(ROUTE_TYPE, visibleFilter);
                        // Die aktive Route wird vor dem Loeschen abgewaehlt, damit das Modell nicht
                        // auf eine geloeschte Route zeigt.
                        for(TrackOrRouteTbl r : lsRoutes) {
                            if (EditRouteModel.getInstance().isActiveRoute(r.Guid)) {
                                // aktive Route abwaehlen
                                EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
                            }
                        }
                        // Derselbe Filter wie oben, damit genau die gepruefte Auswahl geloescht wird.
                        MyApplication.dbNavPro.deleteListOfTrackOrRoutes(ROUTE_TYPE, visibleFilter);

                        // Map routes wieder injizieren
                        populateRouteList();

                        // Redraw the map so that deleted routes disappear from it.
                        _parent.extMapView.initRouteOverlay();
                    }
                });
            }
        });
    }

    /**
     * The entries show three counts: all (-1), visible (1) and hidden (0). For example, 5 routes
     * with 3 visible gives 5, 3 and 2.
     */
    String[] getRoutesChooseItems() {
        return ExportHelper.getVisibleFilterItems("Routen", MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, -1),
                MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, 1), MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, 0));
    }

    private void initExportButton() {
        ImageView exportButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Export preselects entry 0, while delete preselects entry 1.
                ExportHelper.chooseVisibleFilter(_parent, "Welche Routen sollen exportiert werden?", getRoutesChooseItems(), 0, new ExportHelper.OnChosen() {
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
                // Routes are read only after both dialogs are answered, so the export matches the
                // database at that moment.
                List<TrackOrRouteTbl> lsRoutes = MyApplication.dbNavPro.getListOfTrackOrRoutes(ROUTE_TYPE, visibleFilter);
                // 0 = GPX, 1 = KWX ohne Bilder, 2 = KWX mit Bildern; alles andere GPX.
                if (fileFormat == 1) {
                    exportRouteListToKwx(lsRoutes, false);
                } else if (fileFormat == 2) {
                    exportRouteListToKwx(lsRoutes, true);
                } else {
                    exportRouteListToGpx(lsRoutes);
                }
            }
        });
    }

    void exportRouteListToKwx(List<TrackOrRouteTbl> lsRoutes, boolean includePictures) {
        // Routenpunkte aller Routen (Typ 6) in Wegpunkt-Reihenfolge
        List<PosPointTbl> lsRoutePoints = MyApplication.dbNavPro.getListOfTrackOrRoutePoints(lsRoutes, ROUTE_TYPE, PosPointTbl.SORT_ORDER_WAYPOINT_ASC);
        // A null point list exports and shares nothing. An empty list still goes to KwxHelper.
        if (lsRoutePoints != null) {
            // This stays null when pictures are not included.
            List<PosPointPictureTbl> lsRoutePictures = null;
            // Bilder werden ueber die Guids der exportierten Punkte gesucht.
            if (includePictures) {
                // List of PosPoint guids
                List<String> lsPosPointGuids = new ArrayList<String>();
                for(PosPointTbl p : lsRoutePoints) {
                    lsPosPointGuids.add(p.Guid);
                }
                lsRoutePictures = MyApplication.dbNavPro.getListOfPosPointPictures(lsPosPointGuids);
            }
            File path = KwxHelper.exportRouteListToKwx(lsRoutes, lsRoutePoints, lsRoutePictures);

            // A null path means no file was written, so nothing is shared.
            if (path != null) {
                // Share it
                ShareHelper.shareFile(_parent, path.getName(), path);
            }
        }
    }

    void exportRouteListToGpx(List<TrackOrRouteTbl> lsRoutes) {
        // getBytes() with no argument encodes in the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(GpxHelper.exportRouteListToGpx(lsRoutes).getBytes());
        // Freier Name im Share-Ordner, damit ein frueherer Export nicht ueberschrieben wird.
        String filename = FileHelper.getNextFreeName(TrackOrRouteTbl.RouteListFileName, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
        File path = FileHelper.writeInputStreamToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), filename, bais);
        if (path != null) {
            // Share it
            ShareHelper.shareFile(_parent, filename, path);
        }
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
                doImportRouteList(path);
            }
        });
    }

    /**
     * Importiert eine Routenliste; ".kwx" ueber ImportKwxTask, alles andere als GPX. Wird auch vom
     * NavProBoxController fuer die Dropbox-Auswahl aufgerufen.
     */
    public void doImportRouteList(final String filename) {
        // The suffix check is case-sensitive, so a ".KWX" file takes the GPX path.
        if (filename.endsWith(".kwx")) {
            // Nur wenn Routen aus der Datei schon vorhanden sind, wird nachgefragt. Nein oder
            // Abbrechen importiert nichts.
            ExportHelper.askBeforeOverwrite(_parent, KwxHelper.getAnzRoutesKwxFileInDatabase(filename) > 0,
                    "Routen aus dieser Datei sind bereits vorhanden. Sollen sie überschrieben werden?", new Runnable() {
                public void run() {
                    doImportKwx(filename);
                }
            });
        } else {
            doImportGpx(filename);
        }
    }

    void doImportKwx(String filename) {
        // Ein laufender Import wird abgebrochen, bevor ein neuer startet.
        if (this.importKwxTask != null && this.importKwxTask.getStatus() == AsyncTask.Status.RUNNING)
            this.importKwxTask.cancel(true);
        this.importKwxTask = new ImportKwxTask(_parent, _parent.getCancelListener(), true);
        this.importKwxTask.setDownloadReady(importFinishListener);
        // Both task kinds report to the same importFinishListener.
        this.importKwxTask.execute(filename, "route");
    }

    void doImportGpx(String filename) {
        // A running GPX import is cancelled before a new one starts, as for KWX.
        if (this.importGpxTask != null && this.importGpxTask.getStatus() == AsyncTask.Status.RUNNING)
            this.importGpxTask.cancel(true);
        this.importGpxTask = new ImportGpxTask(_parent, _parent.getCancelListener(), true);
        this.importGpxTask.setDownloadReady(importFinishListener);
        this.importGpxTask.execute(filename, "route");
    }

    /**
     * Ergebnis beider Import-Tasks: Anzahl der importierten Routen als Text.
     */
    private OnFinishListener_ObjectParam_Toaster importFinishListener = new OnFinishListener_ObjectParam_Toaster() {
        @Override
        public void finish(Object result) {
            /* Ergebis Funktion ausfuehren */
            if (result != null && result.toString().length() > 0) {
                try {
                    // A non-numeric result throws, and the exception's message is shown instead.
                    int anz = Integer.valueOf(result.toString());
                    // Only a positive count refreshes the list and the map. Zero or a negative
                    // count just reports that nothing was imported.
                    if (anz > 0) {
                        if (anz == 1) {
                            Toast.makeText(_parent, "Eine Route wurde importiert.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(_parent, anz + " Routen wurden importiert.", Toast.LENGTH_LONG).show();
                        }

                        // Map routes wieder injizieren
                        populateRouteList();

                        _parent.extMapView.initRouteOverlay();
                    } else {
                        Toast.makeText(_parent, "Es wurde keine Route importiert.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(_parent, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void toast(String message) {
            Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Jede Eingabe filtert den aktuellen Adapter neu (wie in TrackList).
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This filters whichever adapter populateRouteList set last.
            _adapter.getFilter().filter(s);
        }
    };
}
