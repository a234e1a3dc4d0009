package de.zalrera.kartenwerft.navpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

    public NavProBoxController NavToolBox = null;

    MainActivity _parent = null;
    RelativeLayout _activeNavToolLayout = null;
    private EditText filterText = null;
    final RelativeLayout  _filterbar;
    final LinearLayout  _toolbar;
    RouteListAdapter _adapter;
    ListView routeListView = null;

    ImportGpxTask importGpxTask;
    ImportKwxTask importKwxTask;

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
        initFilterButton();
        initImportButton();
        initAddButton();
    }

    /**
     * Neue, leere Route anlegen, im Bearbeitungsmodus (2) auswaehlen und ihr Detail oeffnen. Im
     * Modus 2 fuegt ein Tippen in die Karte Routenpunkte hinzu (MapViewEx.onSingleTapUp).
     */
    void newRoute() {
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
        if (routeListView == null) {
            routeListView = (ListView) this._activeNavToolLayout.findViewById(R.id.list);
        }
        List<TrackOrRouteTbl> routeList = new ArrayList<TrackOrRouteTbl>();
        Cursor cursor = null;
        try {
            // Typ 6 = Routen, -1 = unabhaengig von Visible; sortiert nach Namen (_DbNavPro)
            cursor = MyApplication.dbNavPro.GetTrackOrRouteCursor(ROUTE_TYPE, -1);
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

    private void initFilterButton() {
        final ImageView clearButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.filter);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _filterbar.setVisibility(View.VISIBLE);
                _toolbar.setVisibility(View.INVISIBLE);

                // Soft-Keyboard automatisch einblenden
                filterText.requestFocus();
                View view = _parent.getWindow().getCurrentFocus();
                InputMethodManager imm = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0, null);
                _parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });

        final ImageView cancelButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.FilterButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Das Leeren des Textes setzt ueber den TextWatcher den Filter zurueck.
                filterText.setText("");
                _filterbar.setVisibility(View.GONE);
                _toolbar.setVisibility(View.VISIBLE);

                // Soft-Keyboard wegmachen
                View view = _parent.getWindow().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) _parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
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
                String [] chooseItems = getRoutesChooseItems();

                AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
                if (chooseItems.length == 0) {
                    // no AlertDialog
                    Toast.makeText(_parent, _parent.getString(R.string.ListEmptyMessage), Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.setTitle("Welche Routen sollen gelöscht werden?");
                // Wie in TrackList: Loeschen waehlt Eintrag 1 (sichtbare) vor.
                if (chooseItems.length > 1) {
                    builder.setSingleChoiceItems(chooseItems, 1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                }
                builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog alertDialog = (AlertDialog)dialog;
                        int visibleFilter = -1;
                        if (alertDialog.getListView() != null) {
                            // 0 = alle (-1), 1 = sichtbare (1), 2 = ausgeblendete (0); Reihenfolge wie
                            // in getRoutesChooseItems.
                            switch (alertDialog.getListView().getCheckedItemPosition()) {
                                case 1:
                                    visibleFilter = 1; break;
                                case 2:
                                    visibleFilter = 0; break;
                                default:
                                    visibleFilter = -1; break;
                            }
                        }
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

                        _parent.extMapView.initRouteOverlay();

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }

    /**
     * Liefert keinen, einen (alle) oder drei Eintraege (alle, sichtbare, ausgeblendete), wie
     * TrackList.getTracksChooseItems.
     */
    String[] getRoutesChooseItems() {
        List<String> result = new ArrayList<String>();
        int anzAllRoutes, anzVisibleRoutes, anzInvisibleRoutes;
        anzAllRoutes = MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, -1);
        anzVisibleRoutes = MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, 1);
        anzInvisibleRoutes = MyApplication.dbNavPro.getAnzTrackOrRoutes(ROUTE_TYPE, 0);
        if (anzAllRoutes == 0) {
            return result.toArray(new String[0]);
        } else {
            result.add("Alle Routen (" + anzAllRoutes + ")");
            if (anzVisibleRoutes > 0 && anzInvisibleRoutes > 0) {
                result.add("Alle sichtbaren Routen (" + anzVisibleRoutes + ")");
                result.add("Alle ausgeblendeten Routen (" + anzInvisibleRoutes + ")");
            }
            return result.toArray(new String[result.size()]);
        }
    }

    private void initExportButton() {
        ImageView exportButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String [] chooseItems = getRoutesChooseItems();

                AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
                if (chooseItems.length == 0) {
                    // no AlertDialog
                    Toast.makeText(_parent, _parent.getString(R.string.ListEmptyMessage), Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.setTitle("Welche Routen sollen exportiert werden?");
                if (chooseItems.length > 1) {
                    builder.setSingleChoiceItems(chooseItems, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                }
                builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog alertDialog = (AlertDialog)dialog;
                        int chosenItems = 0;
                        int visibleFilter = -1;
                        if (alertDialog.getListView() != null) {
                            chosenItems = alertDialog.getListView().getCheckedItemPosition();
                        }
                        switch (chosenItems) {
                            case 1:
                                visibleFilter = 1; break;
                            case 2:
                                visibleFilter = 0; break;
                            default:
                                visibleFilter = -1; break;
                        }
                        chooseFileFormatDoExport(visibleFilter);

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }

    void chooseFileFormatDoExport(final int visibleFilter) {
        String [] chooseItems = ExportHelper.getChooseFileFormatItems(true);

        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
        builder.setTitle(_parent.getString(R.string.FileFormatChooserTitle));
        builder.setSingleChoiceItems(chooseItems, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
        builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog)dialog;
                // 0 = GPX, 1 = KWX ohne Bilder, 2 = KWX mit Bildern; alles andere GPX.
                if (alertDialog.getListView() != null) {
                    int chosenItems = alertDialog.getListView().getCheckedItemPosition();
                    List<TrackOrRouteTbl> lsRoutes = MyApplication.dbNavPro.getListOfTrackOrRoutes(ROUTE_TYPE, visibleFilter);
                    if (chosenItems == 1) {
                        exportRouteListToKwx(lsRoutes, false);
                    } else if (chosenItems == 2) {
                        exportRouteListToKwx(lsRoutes, true);
                    } else {
                        // default: choosenItems == 0
                        exportRouteListToGpx(lsRoutes);
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void exportRouteListToKwx(List<TrackOrRouteTbl> lsRoutes, boolean includePictures) {
        // Routenpunkte aller Routen (Typ 6) in Wegpunkt-Reihenfolge
        List<PosPointTbl> lsRoutePoints = MyApplication.dbNavPro.getListOfTrackOrRoutePoints(lsRoutes, ROUTE_TYPE, PosPointTbl.SORT_ORDER_WAYPOINT_ASC);
        if (lsRoutePoints != null) {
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

            if (path != null) {
                // Share it
                ShareHelper.shareFile(_parent, path.getName(), path);
            }
        }
    }

    void exportRouteListToGpx(List<TrackOrRouteTbl> lsRoutes) {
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
        if (filename.endsWith(".kwx")) {
            // Nur wenn Routen aus der Datei schon vorhanden sind, wird nachgefragt. Nein oder
            // Abbrechen importiert nichts.
            if (KwxHelper.getAnzRoutesKwxFileInDatabase(filename) > 0) {
                // Soll ich die vorhandenen Routen ueberschreiben?
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                doImportKwx(filename);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
                builder.setMessage("Routen aus dieser Datei sind bereits vorhanden. Sollen sie überschrieben werden?").
                        setPositiveButton(_parent.getString(R.string.yes), dialogClickListener).
                        setNegativeButton(_parent.getString(R.string.no), dialogClickListener).show();
            } else {
                doImportKwx(filename);
            }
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
        this.importKwxTask.execute(filename, "route");
    }

    void doImportGpx(String filename) {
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
                    int anz = Integer.valueOf(result.toString());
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
            _adapter.getFilter().filter(s);
        }
    };
}
