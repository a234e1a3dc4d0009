/*
 * Shows the points of one stored track in a list panel and lets the user zoom to the track, toggle
 * its map visibility, delete all its points, filter the rows and export them as GPX. The
 * constructor loads the track by its guid, fills the header and wires the buttons, then
 * populateTrackPointList reads the points from the database and installs a fresh
 * TrackPointListAdapter. The adapter reports row clicks back through onItemClick and
 * onDetailClick, which move the map and hand the point to the NavProBoxController. Changes to
 * points or visibility end by rebuilding the map's track overlay so list and map stay in step.
 */
package de.zalrera.kartenwerft.navpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TrackPointList {

    /**
     * Replaced by each call to populateTrackPointList; the filter watcher and scrollToItem act on
     * whatever instance is current, so they see only the latest point list.
     */
    TrackPointListAdapter _adapter;
    /**
     * Looked up on the first populateTrackPointList call and reused afterwards.
     */
    ListView trackPointListView;

    int selectedRowIndex = -1;

    // Filter
    private EditText filterText = null;

    RelativeLayout _activeNavToolLayout;
    /**
     * Loaded once from the database in the constructor; saveTrack writes its visibility flag back,
     * so later reads see the user's last toggle.
     */
    final TrackOrRouteTbl track;
    MainActivity _parent;
    NavProBoxController _navToolBox;
    final LinearLayout _toolbar;
    final RelativeLayout _filterbar;

    final CheckBox checkBoxTrackVisible;
    final ImageButton buttonExport;
    final ImageView buttonUp;

    public TrackPointList(MainActivity parent, NavProBoxController toolbox, String guid,
            RelativeLayout activeNavToolLayout) {
        _activeNavToolLayout = activeNavToolLayout;
        // The track must be loaded before anything else, since the header, listeners and point
        // query all read its guid, name and dates.
        track = MyApplication.dbNavPro.getTrackOrRoute(guid);
        _parent = parent;
        _navToolBox = toolbox;
        _toolbar = (LinearLayout) _parent.findViewById(R.id.Toolbar);
        _filterbar = (RelativeLayout) _parent.findViewById(R.id.Filterbar);

        TextView textViewTitle  = (TextView) activeNavToolLayout.findViewById(R.id.title);
        TextView textViewDate   = (TextView) _parent.findViewById(R.id.detail);

        EditTrackModel editTrackModel = EditTrackModel.getInstance();
        // An active track has only a start time shown, "Aktiv seit" plus its start, and a red
        // title; any other track shows a range of the form "start bis end".
        if (editTrackModel.isActiveTrack(track.Guid)) {
            textViewDate.setText("Aktiv seit " + stringhelper.DateTime2Txt(track.getStartDateTime()));
            textViewTitle.setTextColor(Color.RED);
        } else {
            textViewDate.setText(
                    stringhelper.DateTime2Txt(track.getStartDateTime()) +
                    " bis " +
                    stringhelper.DateTime2Txt(track.getEndDateTime()));
            textViewTitle.setTextColor(parent.getResources().getColor(R.color.kw_textcolor));
        }
        textViewTitle.setText(track.Name);

        LinearLayout listItem       = (LinearLayout) activeNavToolLayout.findViewById(R.id.item);
        listItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zoom auf die Trackausdehnung
                if (track.getBoundingBox() != null) {
                    _parent.extMapView.zoomToBoundingBox(track.getBoundingBox());
                }
            }
        });

        checkBoxTrackVisible = (CheckBox) _activeNavToolLayout.findViewById(R.id.checkBoxVisible);
        // Visible is stored as an int, 1 for shown and 0 for hidden.
        checkBoxTrackVisible.setChecked((track.Visible == 1) ? true : false);
        checkBoxTrackVisible.setOnClickListener(_OnVisibleClickListener);
        initButtonDeleteListener();

        buttonExport = (ImageButton) _activeNavToolLayout.findViewById(R.id.export);
        buttonExport.setOnClickListener(onToolbarClickListener);

        buttonUp = (ImageView) _activeNavToolLayout.findViewById(R.id.detailup);
        buttonUp.setOnClickListener(onToolbarClickListener);

        initFilterButton();

        // The search box is looked up on the parent activity rather than on this panel, and the
        // watcher is only attached when it exists.
        filterText = (EditText) _parent.findViewById(R.id.search_box);
        if (filterText != null) {
            filterText.addTextChangedListener(filterTextWatcher);
        }

        // Called last because it creates the adapter that the filter watcher and scrollToItem rely
        // on.
        populateTrackPointList();
    }

    private View.OnClickListener _OnVisibleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Persist the new checkbox state first, then rebuild the overlay so the map reads the
            // updated flag.
            saveTrack();
            _parent.extMapView.initTrackOverlay();
        }

    };

    View.OnClickListener onToolbarClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by identity.
            if (v == buttonUp)
            {
                _navToolBox.onActivateTrackDetail(track);
            } else if (v == buttonExport) {
                // Reads the full point list ordered by _id straight from the database, so the
                // export ignores any filter currently applied to the rows.
                List<PosPointTbl> posPointList = MyApplication.dbNavPro.getListOfPosPoints(track.Guid, new int[]{}, -1, "_id ASC");
                if (posPointList == null || posPointList.size() == 0) {
                    Toast.makeText(_parent, "Liste ist leer!", Toast.LENGTH_SHORT).show();
                } else {
                    exportTrackPointListToGpx(posPointList);
                }
            }
        }
    };

    /**
     * Copies the checkbox state into track.Visible and writes the whole track record; the return
     * value is always true.
     */
    boolean saveTrack() {
        if (checkBoxTrackVisible.isChecked()) {
            track.Visible = 1;
        } else {
            track.Visible = 0;
        }
        MyApplication.dbNavPro.updateOrInsertTrackOrRoute(track);

        return true;
    }

    //
    // Listeners
    //

    private void initButtonDeleteListener() {
        ImageButton buttonDelete = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After the deletion the list is rebuilt from the database and the
                                // overlay reinitialized, so both show the track's new state.
                                MyApplication.dbNavPro.deleteListOfPosPoints(track.Guid, new int[]{}, 1);
                                populateTrackPointList();
                                _parent.extMapView.initTrackOverlay();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                ActivityUtil.AlertDialogBuilder(_parent)
                        .setTitle(_parent.getString(R.string.DeleteAllTrackPoints)).setPositiveButton(
                        _parent.getString(R.string.yes), dialogClickListener).setNegativeButton(_parent.getString(R.string.no),
                        dialogClickListener).show();
            }

        });
    }

    /** Show Filter */
    private void initFilterButton() {
        ImageView buttonFilter = (ImageView) _activeNavToolLayout.findViewById(R.id.filter);
        buttonFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _filterbar.setVisibility(View.VISIBLE);
                _toolbar.setVisibility(View.INVISIBLE);
                // Focus moves to the search box before the keyboard is requested, because the
                // keyboard is shown for the window's current focus view.
                filterText.requestFocus();
                View view = _parent.getWindow().getCurrentFocus();
                InputMethodManager imm = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0, null);
                _parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });

        ImageView buttonFilterCancel = (ImageView) _activeNavToolLayout.findViewById(R.id.FilterButtonCancel);
        buttonFilterCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset
                filterText.setText("");
                _filterbar.setVisibility(View.GONE);
                _toolbar.setVisibility(View.VISIBLE);
                View view = _parent.getWindow().getCurrentFocus();
                // The keyboard is hidden through a focused view's window token, so nothing is done
                // when no view has focus.
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) _parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

        });
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //pass filter text to the adapter class
            _adapter.getFilter().filter(s);
        }
    };

    //
    // ListView Events
    //
    public void scrollToItem(PosPointTbl posPoint) {
        // Returns silently when there is no point, no adapter yet or an empty list.
        if (posPoint == null)
            return;
        if (_adapter == null) {
            return;
        }
        if (_adapter.getCount() == 0) {
            return;
        }
        // The position is looked up by Id among the rows currently shown, so a point hidden by the
        // filter yields -1 and the list does not move.
        int itemPosition = _adapter.getItemPosition(posPoint);
        if (itemPosition >= 0) {
            trackPointListView.setSelection(itemPosition);
        }
    }

    public void populateTrackPointList() {
        if (trackPointListView == null)
            trackPointListView = (ListView) _activeNavToolLayout.findViewById(R.id.list);

        List<PosPointTbl> posPointArray = new ArrayList<PosPointTbl>();
        Cursor cursor = null;
        try {
            cursor = MyApplication.dbNavPro.GetPosPointCursor(track.Guid, "_id ASC");
            // moveToFirst returns false for an empty result, in which case the list stays empty
            // and an empty adapter is still installed.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PosPointTbl posPoint = new PosPointTbl(cursor);
                    posPointArray.add(posPoint);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null)
                cursor.close();
            // The adapter is built in finally so the list view always gets one, holding whatever
            // points were read before any failure; a new adapter also starts with no filter
            // snapshot and no selected row.
            _adapter = new TrackPointListAdapter(_parent, trackPointListView, this,
                    R.layout.list_row_track, posPointArray);
            trackPointListView.setAdapter(_adapter);
        }
    }

    public void onItemClick(PosPointTbl posPoint) {
        // Zoom auf den anzukickenden Punkt
        _parent.extMapView.setMapViewCenterToPosPoint(posPoint, true);
        // Forces every row to redraw so the highlight of the row the adapter just marked as
        // selected becomes visible.
        trackPointListView.invalidateViews();
    }

    public void onDetailClick(PosPointTbl posPoint) {
        // Zoom auf den anzukickenden Punkt
        _parent.extMapView.setMapViewCenterToPosPoint(posPoint, true);
        _navToolBox.onActivateTrackPointDetail(posPoint);
        // The shared EditTrackModel is told about the newly selected point as well.
        EditTrackModel.getInstance().SelectedTrackPointNavBoxChanged(posPoint);
    }

    //
    // Export
    //
    void exportTrackPointListToGpx(List<PosPointTbl> posPointList) {
        // The GPX text is turned into bytes with the platform default charset and streamed into a
        // file in the share directory.
        String sGPX = GpxHelper.exportTrackPointListToGpx(posPointList);
        InputStream in = new ByteArrayInputStream(sGPX.getBytes());
        // The base name is the track name with TrackOrRouteTbl.TrackPunktListFileName appended;
        // getNextFreeName then combines it with the ".gpx" extension for the share directory.
        String FileName = track.Name + TrackOrRouteTbl.TrackPunktListFileName;

        String tempFileName = FileHelper.getNextFreeName(FileName, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
        File tempFile =
                FileHelper.writeInputStreamToPathFile(
                        FileHelper.KARTENWERFTPRO_SHARE_DIR(),
                        tempFileName,
                        in);

        // Sharing is skipped when the file could not be written.
        if (tempFile != null) {
            ShareHelper.shareFile(_parent, tempFileName, tempFile);
        }
    }
}
