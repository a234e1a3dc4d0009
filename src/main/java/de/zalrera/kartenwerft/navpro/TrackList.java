/*
 * Drives the track list panel of the navigation tool box: it loads every row of type id 5 from the
 * navpro database into a filterable ListView and wires the panel's add, delete, export, filter and
 * import buttons. Track state is shared through the EditTrackModel singleton, which holds the
 * active and selected track. After each change that adds, removes or hides tracks, the code
 * reloads the list with populateTrackList and, where the map is affected, rebuilds the map's track
 * overlay. Export runs as a chain of dialogs: choose which tracks, then a file format, then write
 * the file and hand it to the share helper. Import runs the same way: choose a source, then a
 * file, confirm overwriting if needed, then start an async task whose callback refreshes the list.
 */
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

import com.dropbox.chooser.android.DbxChooser;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam_Toaster;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TrackList {
    /**
     * Controller that owns this panel; it is used to open the track detail view and to supply the
     * Dropbox chooser for import.
     */
    public NavProBoxController NavToolBox = null;

    MainActivity _parent = null;
    RelativeLayout _activeNavToolLayout = null;
    private EditText filterText = null;
    final RelativeLayout  _filterbar;
    final LinearLayout  _toolbar;
    /**
     * Replaced by every populateTrackList call, so the filter watcher and list clicks always work
     * on the newest adapter.
     */
    TrackListAdapter _adapter;
    ListView trackListView = null;

    /**
     * The import tasks are kept in fields so that starting a new import of the same kind can
     * cancel one that is still running.
     */
    ImportGpxTask importGpxTask;
    ImportKwxTask importKwxTask;

    /**
     * The filter bar, toolbar and search box are looked up in the whole activity, while the list
     * and the buttons come from the tool layout passed in.
     */
    public TrackList(MainActivity parent, NavProBoxController navToolBox, RelativeLayout activeNavToolLayout) {
        this._activeNavToolLayout = activeNavToolLayout;
        this._parent = parent;
        this.NavToolBox = navToolBox;
        this._filterbar = (RelativeLayout) parent.findViewById(R.id.Filterbar);
        this._toolbar = (LinearLayout) this._parent.findViewById(R.id.Toolbar);

        filterText = (EditText) this._parent.findViewById(R.id.search_box);
        // The search box may be missing from the activity; in that case no watcher is attached and
        // typing cannot filter the list.
        if (filterText != null) {
            filterText.addTextChangedListener(filterTextWatcher);
        }

        // The list is filled before the buttons are wired, so trackListView and _adapter already
        // exist when any listener runs.
        populateTrackList();
        initDeleteButton();
        initExportButton();
        initFilterButton();
        initImportButton();
        initAddButton();
    }

    /**
     * Does nothing if no track is active. Otherwise it clears IsActive, saves the track, and tells
     * the model that no track is active any more.
     */
    public void stopTrack() {
        if (EditTrackModel.getInstance().getActiveTrack() == null) {
            return;
        }
        TrackOrRouteTbl activeTrack = EditTrackModel.getInstance().getActiveTrack();
        activeTrack.IsActive = 0;
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(activeTrack);
        //notify trackdetail
        EditTrackModel.getInstance().ActiveTrackNavBoxChanged(null);
    }

    /**
     * Creates a visible, active track with a new random Guid and stores it. It then redraws the
     * map overlay, makes the track the active one in the model and opens its detail view. It does
     * not stop a track that is already running; initAddButton calls stopTrack first.
     */
    public void startTrack() {
        // Start new track
        String trackGuid = UUID.randomUUID().toString();
        // The count is taken before the insert, so with 3 existing tracks the new one is named
        // "Track 4". Names can repeat after deletes; the Guid is the identity.
        int trackCount = MyApplication.dbNavPro.getAnzTrackOrRoutes(5, -1);
        TrackOrRouteTbl track = new TrackOrRouteTbl(trackGuid);
        track.PosPointTypeId = 5;
        track.Name = "Track " + (trackCount + 1);
        track.Visible = 1;
        track.IsActive = 1;
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(track);
        // read track again
        track = MyApplication.dbNavPro.getTrackOrRoute(trackGuid);
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(track);

        // show in map
        _parent.extMapView.initTrackOverlay();

        EditTrackModel.getInstance().ActiveTrackNavBoxChanged(track);
        NavToolBox.onActivateTrackDetail(track);
    }

    /**
     * Reads all rows of type id 5 with visibility filter -1 into a new list and installs a new
     * adapter for it. The ListView is looked up only on the first call and reused after that.
     */
    public void populateTrackList() {
        if (trackListView == null) {
            trackListView = (ListView) this._activeNavToolLayout.findViewById(R.id.list);
        }
        List<TrackOrRouteTbl> trackList = new ArrayList<TrackOrRouteTbl>();
        Cursor cursor = null;
        try {
            cursor = MyApplication.dbNavPro.GetTrackOrRouteCursor(5, -1);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    TrackOrRouteTbl trackOrRoute = new TrackOrRouteTbl(cursor);
                    trackList.add(trackOrRoute);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // show the tracks read so far
        } finally {
            // Because this is in the finally block, the adapter is installed even when reading
            // fails. The list then shows whatever rows were read, and the cursor is always closed.
            _adapter = new TrackListAdapter(_parent, trackListView, this, R.layout.list_row_track, trackList);
            trackListView.setAdapter(_adapter);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void onItemClick(TrackOrRouteTbl track) {
        _parent.extMapView.setMapViewCenterToTrack(track, true);
        // Redraws every visible row after the map has been moved.
        trackListView.invalidateViews();
    }

    /**
     * Opens the detail view and marks the track as selected, not active, in the model.
     */
    public void onDetailClick(TrackOrRouteTbl track) {
        NavToolBox.onActivateTrackDetail(track);
        EditTrackModel.getInstance().SelectedTrackNavBoxChanged(track);
    }

    public void onVisibleClick(TrackOrRouteTbl track) {
        // Toggles visibility. Any value other than 1 becomes 1, so a stored 0 becomes 1 and a
        // stored 1 becomes 0.
        if (track.Visible == 1) {
            track.Visible = 0;
        } else {
            track.Visible = 1;
        }
        // The change is saved before the overlay is rebuilt, because the overlay is drawn from the
        // stored state.
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(track);

        // Neueinzeichnen damit der Track sichtbar wird
        _parent.extMapView.initTrackOverlay();
    }

    /**
     * The filter icon swaps the toolbar for the filter bar and brings up the keyboard. The cancel
     * icon clears the text, swaps the bars back and hides the keyboard.
     */
    private void initFilterButton() {
        final ImageView clearButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.filter);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _filterbar.setVisibility(View.VISIBLE);
                _toolbar.setVisibility(View.INVISIBLE);

                // Soft-Keyboard automatisch einblenden
                filterText.requestFocus();
                // Focus is requested first so that getCurrentFocus returns the search box, which
                // showSoftInput then uses as its target. The window's soft input mode is also set
                // to visible.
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
                // Clearing the text fires the watcher, so the adapter is filtered again with the
                // empty text before the bar is hidden.
                filterText.setText("");
                _filterbar.setVisibility(View.GONE);
                _toolbar.setVisibility(View.VISIBLE);

                // Soft-Keyboard wegmachen
                View view = _parent.getWindow().getCurrentFocus();
                // When nothing has focus, hiding the keyboard is skipped, since a window token is
                // needed for it.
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
                // When a track is already active, the user is asked first; %ACTIVETRACK% in the
                // message is replaced with that track's name.
                if (EditTrackModel.getInstance().getActiveTrack() != null) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The old track is stopped and saved as inactive before the
                                    // new one becomes active. The list is reloaded afterwards so
                                    // the new track appears in it.
                                    stopTrack();
                                    startTrack();
                                    populateTrackList();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
                    builder.setMessage(_parent.getString(R.string.NewTrackWhenTrackActive).replace("%ACTIVETRACK%", EditTrackModel.getInstance().getActiveTrack().Name)).setPositiveButton(_parent.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(_parent.getString(R.string.no), dialogClickListener).show();

                } else {
                    // With no active track, a new one is started straight away.
                    startTrack();
                    populateTrackList();
                }
            }
        });
    }

    private void initDeleteButton() {
        ImageView deleteButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The labels come from getTracksChooseItems. Their positions decide the visibility
                // filter used in the yes handler below.
                String [] chooseItems = getTracksChooseItems();

                AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
                // With no tracks at all, a toast is shown and no dialog is built.
                if (chooseItems.length == 0) {
                    // no AlertDialog
                    Toast.makeText(_parent, _parent.getString(R.string.ListEmptyMessage), Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.setTitle(_parent.getString(R.string.TracksDeleteQuestion));
                // The choice list is only added when there are three options. With a single
                // option, getListView returns null in the yes handler, the filter stays -1, and
                // all tracks are deleted.
                if (chooseItems.length > 1) {
                    // The delete dialog starts with position 1, the visible tracks, already
                    // checked, while the export dialog starts at position 0.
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
                            // Positions map to filters as follows: 0 gives -1 (all), 1 gives 1
                            // (visible), 2 gives 0 (invisible). Any other value, such as -1 when
                            // nothing is checked, gives -1.
                            switch (alertDialog.getListView().getCheckedItemPosition()) {
                                case 1:
                                    visibleFilter = 1; break;
                                case 2:
                                    visibleFilter = 0; break;
                                default:
                                    visibleFilter = -1; break;
                            }
                        }
                        List<TrackOrRouteTbl> lsTracks = MyApplication.dbNavPro.getListOfTrackOrRoutes(5, visibleFilter);
                        // If the active track is among those about to be deleted, the model is
                        // first told that no track is active.
                        for(TrackOrRouteTbl t : lsTracks) {
                            if (EditTrackModel.getInstance().isActiveTrack(t.Guid)) {
                                // aktiven Track abwaehlen
                                EditTrackModel.getInstance().ActiveTrackNavBoxChanged(null);
                            }
                        }
                        // Deletes with the same type id and filter as the list that was just
                        // checked, so the tracks checked are the tracks removed.
                        MyApplication.dbNavPro.deleteListOfTrackOrRoutes(5, visibleFilter);

                        // Map tracks wieder injzieren
                        populateTrackList();

                        // The map overlay is rebuilt after the list so removed tracks disappear
                        // from the map too.
                        _parent.extMapView.initTrackOverlay();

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
     * Builds the labels for the scope choice. It returns an empty array when there are no tracks,
     * one entry when all tracks share one visibility state, and otherwise three entries. For
     * example, 5 tracks with 2 visible and 3 invisible give the labels with counts 5, 2 and 3
     * filled in.
     */
    String[] getTracksChooseItems() {
        List<String> result = new ArrayList<String>();
        int anzAllTracks, anzVisibleTracks, anzInvisibleTracks;
        anzAllTracks = MyApplication.dbNavPro.getAnzTrackOrRoutes(5, -1);
        anzVisibleTracks = MyApplication.dbNavPro.getAnzTrackOrRoutes(5, 1);
        anzInvisibleTracks = MyApplication.dbNavPro.getAnzTrackOrRoutes(5, 0);
        if (anzAllTracks == 0) {
            return result.toArray(new String[0]);
        } else {
            result.add(_parent.getString(R.string.FileExportChooserAllItems).replace("%ANZITEMS%", String.valueOf(anzAllTracks)));
            // Visible and invisible entries appear only when both counts are above zero. This
            // keeps positions 1 and 2 matched to filters 1 and 0 in the dialogs.
            if (anzVisibleTracks > 0 && anzInvisibleTracks > 0) {
                result.add(_parent.getString(R.string.FileExportChooserAllVisibleItems).replace("%ANZVISIBLEITEMS%", String.valueOf(anzVisibleTracks)));
                result.add(_parent.getString(R.string.FileExportChooserAllInvisibleItems).replace("%ANZINVISIBLEITEMS%", String.valueOf(anzInvisibleTracks)));
            }
            return result.toArray(new String[result.size()]);
        }
    }

    private void initExportButton() {
        ImageView exportButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Uses the same scope labels and empty check as the delete button.
                String [] chooseItems = getTracksChooseItems();

                AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
                if (chooseItems.length == 0) {
                    // no AlertDialog
                    Toast.makeText(_parent, _parent.getString(R.string.ListEmptyMessage), Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.setTitle(_parent.getString(R.string.TracksExportQuestion));
                if (chooseItems.length > 1) {
                    builder.setSingleChoiceItems(chooseItems, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                }
                builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog alertDialog = (AlertDialog)dialog;
                        // Stays 0 when the dialog has no list, which covers the single-option case
                        // and maps to filter -1, meaning all tracks.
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
                        // The format choice opens as a second dialog, and the chosen filter is
                        // carried into it.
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

    /**
     * Asks for the file format, then exports the tracks that match visibleFilter.
     */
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
                if (alertDialog.getListView() != null) {
                    int chosenItems = alertDialog.getListView().getCheckedItemPosition();
                    // Position 1 exports KWX without pictures and position 2 exports KWX with
                    // pictures. Every other position, including 0 and none checked, exports GPX.
                    if (chosenItems == 1) {
                        List<TrackOrRouteTbl> lsTracks = MyApplication.dbNavPro.getListOfTrackOrRoutes(5, visibleFilter);
                        exportTrackListToKwx(lsTracks, false);
                    } else if (chosenItems == 2) {
                        List<TrackOrRouteTbl> lsTracks = MyApplication.dbNavPro.getListOfTrackOrRoutes(5, visibleFilter);
                        exportTrackListToKwx(lsTracks, true);
                    } else {
                        // default: choosenItems == 0
                        List<TrackOrRouteTbl> lsTracks = MyApplication.dbNavPro.getListOfTrackOrRoutes(5, visibleFilter);
                        exportTrackListToGpx(lsTracks);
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


    /**
     * Writes the given tracks, their points and, if asked, their point pictures into one KWX file
     * and shares it.
     */
    void exportTrackListToKwx(List<TrackOrRouteTbl> lsTracks, boolean includePictures) {
        // Points for all listed tracks come back in one list, ordered by _id in ascending order.
        List<PosPointTbl> lsTrackPoints = MyApplication.dbNavPro.getListOfTrackOrRoutePoints(lsTracks, 5, "_id ASC");
        // A null point list means nothing is written or shared.
        if (lsTrackPoints != null) {
            List<PosPointPictureTbl> lsTrackOrRoutePictures = null;
            // Pictures are looked up by the Guids of all collected points. Without
            // includePictures, null is passed on instead of a list.
            if (includePictures) {
                // List of PosPoint guids
                List<String> lsPosPointGuids = new ArrayList<String>();
                for(PosPointTbl p : lsTrackPoints) {
                    lsPosPointGuids.add(p.Guid);
                }
                lsTrackOrRoutePictures = MyApplication.dbNavPro.getListOfPosPointPictures(lsPosPointGuids);
            }
            File path = KwxHelper.exportTrackListToKwx(lsTracks, lsTrackPoints, lsTrackOrRoutePictures);

            // A null path means no file was written, so there is nothing to share.
            if (path != null) {
                // Share it
                ShareHelper.shareFile(_parent, path.getName(), path);
            }
        }
    }

    private void initImportButton() {
        ImageView importButton = (ImageView) this._activeNavToolLayout.findViewById(R.id.importbtn);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Import always starts with the choice of source.
                chooseFileDirectoryDoImport();
            }
        });
    }

    /**
     * Shows the source choices with position 0 checked and passes the position the user picks on
     * to importTrackListChooseFile.
     */
    void chooseFileDirectoryDoImport() {
        String [] chooseItems = ExportHelper.getChooseDirectoryItems();

        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
        builder.setTitle(_parent.getString(R.string.FileImportFromChooserQuestion));
        builder.setSingleChoiceItems(chooseItems, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
        builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog)dialog;
                if (alertDialog.getListView() != null) {
                    int chosenItems = alertDialog.getListView().getCheckedItemPosition();
                    importTrackListChooseFile(chosenItems);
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

    /**
     * Position 1 reads the share directory and position 0 the download directory. Every other
     * position launches the Dropbox chooser and returns; the chooser's result goes to the
     * activity, not to this class.
     */
    void importTrackListChooseFile(int choosenItems) {
        String fileNameItems[] = null;
        String path = null;

        // Stringliste der verfuegbaren Files
        if (choosenItems == 1) {
            path = FileHelper.KARTENWERFTPRO_SHARE_DIR();
            // Only file names ending in .kwx or .gpx are offered.
            fileNameItems = ExportHelper.getFileNameItemsInDirectory(path, ".kwx", ".gpx");
        } else if (choosenItems == 0) {
            path = FileHelper.DOWNLOAD_DIR;
            fileNameItems = ExportHelper.getFileNameItemsInDirectory(path, ".kwx", ".gpx");
        } else {
            // Dropbox...
            DbxChooser.ResultType dbxchooserResultType = DbxChooser.ResultType.FILE_CONTENT;
            // The chooser is asked for file content and started with request code 3.
            NavToolBox.DropboxChooser.forResultType(dbxchooserResultType).launch(_parent, 3);
            return;
        }

        // With no matching files, a toast is shown and no dialog is built.
        if (fileNameItems.length == 0) {
            // no files found
            Toast.makeText(_parent, _parent.getString(R.string.FileImportGpxKwxNotFoundMessage), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
        builder.setTitle(_parent.getString(R.string.FileImportTrackListChooserTitle));
        builder.setSingleChoiceItems(fileNameItems, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
        // Final copies are needed so the anonymous listener below can read the path and the names.
        final String finalPath = path;
        final String[] finalFileNameItems = fileNameItems;
        builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog)dialog;
                if (alertDialog.getListView() != null) {
                    int choosenItemsFile = alertDialog.getListView().getCheckedItemPosition();
                    // The range check skips the import when no file is checked, that is position
                    // -1.
                    if (choosenItemsFile >= 0 && choosenItemsFile < finalFileNameItems.length) {
                        // The directory string and the file name are joined directly, with nothing
                        // added between them.
                        doImportTrackList(finalPath + finalFileNameItems[choosenItemsFile]);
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

    /**
     * Sends a file to the importer for its type. Only names ending in .kwx, matched
     * case-sensitively, go to the KWX importer; every other name is read as GPX.
     */
    void doImportTrackList(final String filename) {
        if (filename.endsWith(".kwx")) {
            // If tracks from this KWX file are already in the database, the user must confirm.
            // Only yes starts the import; no does nothing.
            if (KwxHelper.getAnzTracksKwxFileInDatabase(filename) > 0) {
                // Soll ich die vorhandenen Tracks ueberschreiben?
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
                builder.setMessage(_parent.getString(R.string.FileImportKwxTracksOverwriteExistingQuestion)).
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
        // A KWX import that is still running is cancelled before the new one starts.
        if (this.importKwxTask != null && this.importKwxTask.getStatus() == AsyncTask.Status.RUNNING)
            this.importKwxTask.cancel(true);
        // A new task is built for each import because an AsyncTask instance can run only once.
        this.importKwxTask = new ImportKwxTask(_parent, _parent.getCancelListener(), true);
        this.importKwxTask.setDownloadReady(new OnFinishListener_ObjectParam_Toaster() {
            @Override
            public void finish(Object result) {
                /* Ergebis Funktion ausfuehren */
                if (result != null && result.toString().length() > 0) {
                    try {
                        // A result that is not a number throws, and the catch shows the
                        // exception's message as a toast.
                        int anz = Integer.valueOf(result.toString());
                        if (anz > 0) {
                            populateTrackList();
                            if (anz==1) {
                                String message = _parent.getString(R.string.FileImportOneTrackImportedMessage);
                                Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
                            } else {
                                String message = _parent.getString(R.string.FileImportAnzTrackImportedMessage).replace("%ANZTRACK%",String.valueOf(anz));
                                Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
                            }

                            // Map tracks wieder injzieren
                            populateTrackList();

                            // Redraws the map so the imported tracks appear on it.
                            _parent.extMapView.initTrackOverlay();
                        } else {
                            String message = _parent.getString(R.string.FileImportNoTrackImportedMessage);
                            Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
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
        });
        // The task gets the file name and the kind "track".
        this.importKwxTask.execute(filename, "track");
    }

    /**
     * Works the same way as doImportKwx, with the GPX task and the same result handling.
     */
    void doImportGpx(String filename) {
        if (this.importGpxTask != null && this.importGpxTask.getStatus() == AsyncTask.Status.RUNNING)
            this.importGpxTask.cancel(true);
        this.importGpxTask = new ImportGpxTask(_parent, _parent.getCancelListener(), true);
        this.importGpxTask.setDownloadReady(new OnFinishListener_ObjectParam_Toaster() {
            @Override
            public void finish(Object result) {
                /* wird automatisch ausgefuehrt,AsyncTask; Rueckgabewert an OnPostExecute kann ein Object sein */
                if (result != null && result.toString().length() > 0) {
                    try {
                        // The same parsing as for KWX: the result's text must be a whole number,
                        // or the catch below shows the error as a toast.
                        int anz = Integer.valueOf(result.toString());
                        if (anz > 0) {
                            populateTrackList();
                            if (anz==1) {
                                String message = _parent.getString(R.string.FileImportOneTrackImportedMessage);
                                Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
                            } else {
                                String message = _parent.getString(R.string.FileImportAnzTrackImportedMessage).replace("%ANZTRACK%",String.valueOf(anz));
                                Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
                            }

                            // Map tracks wieder injzieren
                            populateTrackList();

                            _parent.extMapView.initTrackOverlay();
                        } else {
                            String message = _parent.getString(R.string.FileImportNoTrackImportedMessage);
                            Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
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
        });
        // The task gets the file name and the kind "track".
        this.importGpxTask.execute(filename, "track");
    }

    /**
     * Builds the GPX text for the tracks, writes it to a new file in the share directory and
     * shares it. The name comes from getNextFreeName using the track list file name and the .gpx
     * extension.
     */
    void exportTrackListToGpx(List<TrackOrRouteTbl> lsTracks) {
        // getBytes without an argument encodes the text with the platform's default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(GpxHelper.exportTrackListToGpx(lsTracks).getBytes());
        String filename = FileHelper.getNextFreeName(TrackOrRouteTbl.TrackListFileName, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
        File path = FileHelper.writeInputStreamToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), filename, bais);
        // A null path means writing failed, so nothing is shared.
        if (path != null) {
            // Share it
            ShareHelper.shareFile(_parent, filename, path);
        }
    }

    /**
     * Field initializers run before the constructor body, so this watcher already exists when the
     * constructor attaches it to the search box.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every text change and filters whichever adapter populateTrackList installed
            // last.
            _adapter.getFilter().filter(s);
        }
    };
}
