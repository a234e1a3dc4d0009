/*
 * Drives the detail panel for one stored track point inside a navigation tool layout. It shows the
 * point's name, note, creation date, position, course, speed, distance from the track start and to
 * the track end, and its first photo. An edit toggle unlocks the name and note. Any text change
 * sets a dirty flag, which saveTrackPoint writes to the database on focus loss, on leaving edit
 * mode, when the photo is deleted, or when the Up button is pressed. Toolbar actions export the
 * point to GPX, copy it to a new marker, make it the next waypoint, or return to the track point
 * list. Deleting the point recomputes the following point's distance.
 */
package de.zalrera.kartenwerft.navpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.FotoActivity;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ImageHelper;
import de.zalrera.kartenwerft.utils.maskededittext.MaskedEditText;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackPointDetail {
    /**
     * True while the name and note fields are editable; updateEditMode reads the old value to
     * decide whether pending edits must be saved before switching.
     */
    boolean EditMode;

    MainActivity _parent;
    NavProBoxController _navToolBox;
    RelativeLayout _activeNavToolLayout;

    /* Points to edited Point */
    PosPointTbl TrackPoint;

    TextView textViewDate;
    TextView textViewDateTitle;

    EditText editTextName;
    TextView textViewName;

    EditText editTextNote;

    MaskedEditText editLat;
    MaskedEditText editLon;

    ImageButton buttonDeleteFoto;
    ImageButton buttonGallery;
    ImageButton buttonCamera;
    ImageButton buttonFullScreenFoto;
    TextView tvSog;
    TextView tvCog;
    TextView tvStart;
    TextView tvEnd;

    ImageView buttonUp;
    ImageButton Tpt2Mrk;
    ImageButton Tpt2Wpt;
    ImageButton buttonEdit;
    ImageButton buttonExport;

    CheckBox checkBoxPosPointVisible;

    int activeMarkerTab = 0;
    String distUnit = "0";
    /**
     * Set only by setImage, and true only when the first picture file exists and decodes. It
     * controls whether the full screen button shows and whether photo deletion asks at all.
     */
    boolean hasImage = false;

    /**
     * Dirty flag raised by textWatcher and cleared by every saveTrackPoint call. The watcher also
     * fires for the programmatic setText calls in setPosPoint, so loading a point leaves this flag
     * true.
     */
    boolean EditChanged = false;

    /**
     * Creates and stores a new marker at the track point's position, using the map's current zoom
     * level, and copies the track point's description into it. Returns null when there is no map
     * view or when the database reports a negative id, and the Tpt2Mrk handler then does nothing.
     */
    public PosPointTbl addMarker() {
        PosPointTbl ppt = null;

        if (_parent == null || _parent.extMapView == null) {
            return null;
        }

        int zoomLevel = _parent.extMapView.getZoomLevel();

        ppt = PosPointTbl.createMarker(1, "", TrackPoint.getGeoPoint(), zoomLevel);
        ppt.Description = TrackPoint.Description;
        long modifiedId = MyApplication.dbNavPro.updateOrInsertPosPoint(ppt);
        if (modifiedId < 0) {
            return null;
        }

        return ppt;
    }

    /**
     * Looks up and wires every view in the given layout, then loads the point. updateUnits runs
     * first, while TrackPoint is still null, so it only sets masks and hints. setPosPoint then
     * fills the texts, and updateEditMode(false) saves nothing because EditMode starts false.
     */
    public TrackPointDetail(MainActivity mainActivity,
                            NavProBoxController navToolBox,
                            PosPointTbl ppt,
                            RelativeLayout ableNavToolLayout) {

        _activeNavToolLayout=ableNavToolLayout;
        _parent=mainActivity;
        _navToolBox=navToolBox;

        // editTextName and textViewName occupy the same place; updateEditMode shows the edit field
        // only in edit mode and the plain title otherwise.
        editTextName = (EditText) _activeNavToolLayout.findViewById(R.id.editName);
        textViewName = (TextView) _activeNavToolLayout.findViewById(R.id.title);
        // Both listeners are attached before setPosPoint runs, so its setText calls already reach
        // textWatcher.
        editTextName.addTextChangedListener(textWatcher);
        editTextName.setOnFocusChangeListener(onfocusChangeListener);
        editTextNote = (EditText) _activeNavToolLayout.findViewById(R.id.editmarkerNote);
        editTextNote.addTextChangedListener(textWatcher);
        editTextNote.setOnFocusChangeListener(onfocusChangeListener);
        // Date views are looked up on the whole activity, not on the tool layout like the other
        // views.
        textViewDate = (TextView) _parent.findViewById(R.id.tvdate);
        textViewDateTitle = (TextView) _parent.findViewById(R.id.date);
        editLat = (MaskedEditText) _activeNavToolLayout.findViewById(R.id.editlat);
        editLon = (MaskedEditText) _activeNavToolLayout.findViewById(R.id.editlon);

        // Latitude and longitude stay disabled; nothing in this class enables them again, so the
        // position is display only.
        editLat.setBackgroundResource(R.drawable.shape_editbg_disabled);
        editLon.setBackgroundResource(R.drawable.shape_editbg_disabled);
        editLat.setEnabled(false);
        editLon.setEnabled(false);

        LinearLayout markerItem = (LinearLayout) _activeNavToolLayout.findViewById(R.id.item);
        // Tapping the item row recentres the map on the current track point.
        markerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _parent.extMapView.setMapViewCenterToPosPoint(TrackPoint, true);
            }
        });

        initButtonDeleteListener();

        buttonDeleteFoto = (ImageButton) _activeNavToolLayout.findViewById(R.id.deletefoto);
        buttonDeleteFoto.setOnClickListener(onFotoClickListener);

        buttonGallery = (ImageButton) _activeNavToolLayout.findViewById(R.id.gallery);
        buttonGallery.setOnClickListener(onFotoClickListener);

        buttonCamera = (ImageButton) _activeNavToolLayout.findViewById(R.id.camera);
        buttonCamera.setOnClickListener(onFotoClickListener);

        buttonFullScreenFoto = (ImageButton) _activeNavToolLayout.findViewById(R.id.fullscreenfoto);
        buttonFullScreenFoto.setOnClickListener(onFotoClickListener);

        tvSog = (TextView) _activeNavToolLayout.findViewById(R.id.sog_val);
        tvCog = (TextView) _activeNavToolLayout.findViewById(R.id.cog_val);
        tvStart = (TextView) _activeNavToolLayout.findViewById(R.id.start_val);
        tvEnd = (TextView) _activeNavToolLayout.findViewById(R.id.end_val);

        buttonExport = (ImageButton) _activeNavToolLayout.findViewById(R.id.export);
        buttonExport.setOnClickListener(onToolbarClickListener);

        buttonUp = (ImageView) _activeNavToolLayout.findViewById(R.id.detailup);
        buttonUp.setOnClickListener(onToolbarClickListener);

        Tpt2Wpt = (ImageButton) _activeNavToolLayout.findViewById(R.id.tpt2wpt);
        Tpt2Wpt.setOnClickListener(onToolbarClickListener);

        Tpt2Mrk = (ImageButton) _activeNavToolLayout.findViewById(R.id.tpt2mrk);
        Tpt2Mrk.setOnClickListener(onToolbarClickListener);

        buttonEdit = (ImageButton) _activeNavToolLayout.findViewById(R.id.edit);
        buttonEdit.setOnClickListener(onToolbarClickListener);

        checkBoxPosPointVisible = (CheckBox) _activeNavToolLayout.findViewById(R.id.checkBoxVisible);
        // The visibility checkbox is hidden, yet setPosPoint still sets its checked state from the
        // owning track.
        checkBoxPosPointVisible.setVisibility(View.INVISIBLE);

        this.updateUnits();
        this.setPosPoint(ppt);
        this.updateEditMode(false);
        this.setImage(false);
    }

    private void initButtonDeleteListener() {
        ImageButton buttonDelete = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The next point's distance is measured from its predecessor, so it is recomputed
                // after this point is removed (its save measures from the stored predecessor). If
                // the deleted point was the first one, the next point becomes first and its
                // distance is 0. If there is no next point, nothing is updated.
                DialogInterface.OnClickListener answerHandler= new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( which == DialogInterface.BUTTON_POSITIVE) {

                            // The track and both neighbours are read while the point is still
                            // stored. The list is then reopened with prevPt selected, which is
                            // null when the first point was deleted.
                            TrackOrRouteTbl track = MyApplication.dbNavPro.getTrackOrRoute(TrackPoint.TrackOrRouteGuid);

                            PosPointTbl prevPt=MyApplication.dbNavPro.getPreviousTrackPoint(TrackPoint);
                            PosPointTbl nextPt=MyApplication.dbNavPro.getNextTrackPoint(TrackPoint);
                            MyApplication.dbNavPro.deletePosPoint(TrackPoint.Guid);
                            if (nextPt!=null){
                                if (prevPt==null){
                                    nextPt.Distance=0;
                                } else {
                                    nextPt.Distance=MyApplication.dbNavPro.getDistanceBetweenPosPoints(prevPt,nextPt);
                                }
                                MyApplication.dbNavPro.updateOrInsertPosPoint(nextPt);
                            }

                            // The model's point list is refreshed before the list panel is
                            // reopened, so the list no longer contains the deleted point.
                            EditTrackModel.getInstance().populateSelectedTrackPosPoints();

                            _navToolBox.onActivateTrackPointList(track,prevPt);

                        }
                    }
                };

                ActivityUtil.AlertDialogBuilder(_parent)
                        .setTitle(_parent.getString(R.string.DeleteTrackPointQuestion))
                        .setPositiveButton(_parent.getString(R.string.yes), answerHandler)
                        .setNegativeButton(_parent.getString(R.string.no), answerHandler)
                        .show();

            }
        });
    }

    /**
     * Dispatches on view identity. Each branch is a separate if, and only one can match a given
     * button.
     */
    View.OnClickListener onToolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view == TrackPointDetail.this.buttonEdit) {
                TrackPointDetail.this.updateEditMode(!EditMode);
            }

            if (view == TrackPointDetail.this.buttonExport) {
                // The single point is wrapped in a list because the GPX exporter takes a list; the
                // file name comes from PosPointTbl.
                List<PosPointTbl> wayPointList = new ArrayList<PosPointTbl>();
                wayPointList.add(TrackPointDetail.this.TrackPoint);
                ExportHelper.exportMarkerListToGpx(_parent, wayPointList, PosPointTbl.TrackPointFileName);
            }

            if (view == TrackPointDetail.this.buttonUp) {

                // Pending edits are saved first. updateEditMode then finds EditChanged already
                // cleared, so its own save writes nothing twice.
                TrackPointDetail.this.saveTrackPoint(false);

                TrackPointDetail.this.updateEditMode(false);

                TrackOrRouteTbl track = MyApplication.dbNavPro.getTrackOrRoute(TrackPointDetail.this.TrackPoint.TrackOrRouteGuid);
                // The track point selection is cleared before the list opens with this point
                // selected.
                EditTrackModel.getInstance().SelectedTrackPointNavBoxChanged(null);
                _navToolBox.onActivateTrackPointList(track,TrackPoint);

            }

            if (view == TrackPointDetail.this.Tpt2Mrk) {

                // Order matters here: the marker list is repopulated so the new marker exists in
                // the model, the map is centred on it, the track point selection is cleared, and
                // then the marker detail opens and the new marker is selected.
                PosPointTbl ppt = TrackPointDetail.this.addMarker();
                if (ppt != null) {

                    EditPosPointModel.getInstance().populatePosPoints();
                    _parent.extMapView.setMapViewCenterToPosPoint(ppt,true);
                    EditTrackModel.getInstance().SelectedTrackPointNavBoxChanged(null);
                    _navToolBox.onActivateMarkerDetail(ppt);

                    ppt.setMode(1);
                    EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(ppt);
                }

            }

            if (view == TrackPointDetail.this.Tpt2Wpt) {

                // When a next waypoint is already active, the user confirms replacing it. The
                // message placeholders are filled with the current waypoint's name and this
                // point's name. Without an active waypoint, the point is set directly.
                if (_navToolBox.getActiveWayPoint() != null) {

                    DialogInterface.OnClickListener answerHandler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if ( which == DialogInterface.BUTTON_POSITIVE) {
                                EditTrackModel.getInstance().SelectedTrackPointNavBoxChanged(null);
                                _navToolBox.addNextWayPoint(TrackPoint.getGeoPoint(), 1);
                            }
                        }
                    };

                    ActivityUtil.AlertDialogBuilder(_parent).setMessage(
                             _parent.getString(R.string.ChangeNextWayPointQuestion)
                                    .replace("%NEXTWAYPOINT%", _navToolBox.getActiveWayPoint().Name)
                                    .replace("%NEWNEXTWAYPOINT%", TrackPoint.Name))
                            .setPositiveButton(_parent.getString(R.string.yes), answerHandler)
                            .setNegativeButton(_parent.getString(R.string.no), answerHandler)
                            .show();


                } else {
                    EditTrackModel.getInstance().SelectedTrackPointNavBoxChanged(null);
                    _navToolBox.addNextWayPoint(TrackPoint.getGeoPoint(), 1);
                }

            }

        }
    };

    View.OnClickListener onFotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view == TrackPointDetail.this.buttonDeleteFoto) {

                // With no displayed image there is nothing to delete, so no dialog appears.
                if (!TrackPointDetail.this.hasImage) return;

                DialogInterface.OnClickListener answerHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( which == DialogInterface.BUTTON_POSITIVE) {
                            // Removes all picture rows for this point. setImage(true) then clears
                            // the view and forces a save, so ShowTitle is recomputed without the
                            // photo.
                            MyApplication.dbNavPro.deletePosPointPictures(TrackPointDetail.this.TrackPoint.Guid);
                            TrackPointDetail.this.setImage(true);
                        }
                    }
                };

                ActivityUtil.AlertDialogBuilder(_parent)
                        .setTitle(_parent.getString(R.string.DeleteFotoQuestion))
                        .setPositiveButton(_parent.getString(R.string.yes), answerHandler)
                        .setNegativeButton(_parent.getString(R.string.no), answerHandler)
                        .show();
            }

            if (view == TrackPointDetail.this.buttonGallery) {
                // The picked image goes back to the parent activity under request code 1; the
                // camera capture below uses request code 2. This class does not attach the result
                // to the point.
                Intent getPictureIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                _parent.startActivityForResult(getPictureIntent, 1);

            }
            if (view == TrackPointDetail.this.buttonCamera) {
                PackageManager pm= _parent.getPackageManager();
                // Devices without a camera feature get a long toast instead of the capture intent.
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    _parent.startActivityForResult(intent, 2);

                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(_parent, _parent.getString(R.string.NoCameraAvailableMessage), duration);
                    toast.show();
                }
            }
            if (view == TrackPointDetail.this.buttonFullScreenFoto) {
                // Only the first picture is shown. The method returns silently when there are no
                // rows or the file is missing, and otherwise passes the absolute path and the
                // point's name to FotoActivity.
                List<PosPointPictureTbl> fotos = MyApplication.dbNavPro.getListOfPosPointPictures(TrackPointDetail.this.TrackPoint.Guid);
                if (fotos == null || fotos.size() == 0) return;

                File foto = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), fotos.get(0).Guid);

                if (foto == null || !foto.exists()) return;

                Intent intent = new Intent(_parent, FotoActivity.class);
                intent.putExtra("imagepath", foto.getAbsolutePath());
                intent.putExtra("name", TrackPointDetail.this.TrackPoint.Name);
                _parent.startActivity(intent);
            }

        }
    };


    /**
     * Any pending edits are saved whenever the panel was in edit mode before the switch, even when
     * it stays in edit mode. For example, turning editing off from true saves if EditChanged is
     * set, then locks the fields.
     */
    public void updateEditMode(boolean editMode) {

        if (EditMode) saveTrackPoint(false);

        EditMode = editMode;

        if (editMode) {
            textViewName.setVisibility(View.GONE);
            editTextName.setVisibility(View.VISIBLE);
            editTextName.setBackgroundResource(R.drawable.shape_editbg);
            editTextNote.setBackgroundResource(R.drawable.shape_editbg);
        } else {
            textViewName.setVisibility(View.VISIBLE);
            editTextName.setVisibility(View.GONE);
            // In view mode the name field gets a transparent background, while the note keeps the
            // disabled frame.
            editTextName.setBackgroundColor(_parent.getResources().getColor(R.color.transparent));
            editTextNote.setBackgroundResource(R.drawable.shape_editbg_disabled);
        }

        editTextName.setEnabled(EditMode);
        editTextNote.setEnabled(EditMode);

        // The full screen button depends only on hasImage; the delete, gallery and camera buttons
        // appear only in edit mode.
        if (hasImage) {
            buttonFullScreenFoto.setVisibility(View.VISIBLE);
        } else {
            buttonFullScreenFoto.setVisibility(View.GONE);
        }

        if (EditMode) {
            buttonDeleteFoto.setVisibility(View.VISIBLE);
            buttonGallery.setVisibility(View.VISIBLE);
            buttonCamera.setVisibility(View.VISIBLE);
            buttonEdit.setBackgroundResource(R.drawable.ic_menu_editon);
        }
        else {
            buttonEdit.setBackgroundResource(R.drawable.ic_menu_editoff);
            buttonDeleteFoto.setVisibility(View.GONE);
            buttonGallery.setVisibility(View.GONE);
            buttonCamera.setVisibility(View.GONE);
        }
    }

    /**
     * A null point is ignored, and the panel keeps showing the previous point.
     */
    public void setPosPoint(PosPointTbl ppt) {
        if (ppt == null) return;

        this.TrackPoint = ppt;
        textViewDate.setText(stringhelper.DateTime2Txt(ppt.Created));
        textViewDateTitle.setText(stringhelper.DateTime2Txt(ppt.Created));
        editTextName.setText(ppt.Name);
        textViewName.setText(ppt.Name);
        editTextNote.setText(ppt.Description);
        editLat.setText(stringhelper.getFormattedLatString(ppt.LatitudeE6));
        editLon.setText(stringhelper.getFormattedLonString(ppt.LongitudeE6));

        // Course is shown with one decimal followed by the degree string; speed uses the shared
        // speed formatter with one decimal.
        tvCog.setText(stringhelper.number2Text(ppt.Cog,1) + " " + _parent.getString(R.string.degree));
        tvSog.setText(stringhelper.getFormattedSpeedString(ppt.Sog,1));

        PosPointTbl ppFirst = MyApplication.dbNavPro.getFirstPosPointfromTrack(this.TrackPoint.TrackOrRouteGuid);
        PosPointTbl ppLast  = MyApplication.dbNavPro.getLastPosPointfromTrack(this.TrackPoint.TrackOrRouteGuid);

        // Start and end distances are shown only when the track has both a first and a last point;
        // otherwise those texts keep their previous values. They are written through activity
        // lookups rather than the tvStart and tvEnd fields.
        if (ppFirst !=null && ppLast !=null) {
            double distStart = MyApplication.dbNavPro.getTrackDistanceToPosPoint(this.TrackPoint);
            ((TextView) _parent.findViewById(R.id.start_val)).setText(stringhelper.getFormattedDistanceString(distStart, 2));

            double distEnd   = MyApplication.dbNavPro.getTrackDistanceFromPosPoint(this.TrackPoint);
            ((TextView) _parent.findViewById(R.id.end_val)).setText(stringhelper.getFormattedDistanceString(distEnd, 2));
        }

        // The owning track is looked up only to set the hidden visibility checkbox.
        TrackOrRouteTbl track = MyApplication.dbNavPro.getTrackOrRoute(ppt.TrackOrRouteGuid);
        checkBoxPosPointVisible.setChecked(track.Visible==1 ? true : false);

        // The photo is reloaded without saving, since loading a point changes nothing stored.
        this.setImage(false);
    }

    /**
     * Resets hasImage, then loads the first picture of the point, decoded and sampled to the
     * panel's photo dimensions. If there is no row, no file, or decoding fails, the view is
     * cleared to the transparent drawable and the full screen button is hidden. Passing true
     * forces a save afterwards.
     */
    public void setImage(boolean saveAfter) {

        this.hasImage = false;

        ImageView foto = (ImageView) _parent.findViewById(R.id.markerFoto);

        // getDimension returns pixels as floats; they are truncated to int for the sampled decode.
        float width =  _parent.getResources().getDimension(R.dimen.NavtoolFotoWidth);
        float height = _parent.getResources().getDimension(R.dimen.NavtoolFotoHeight);

        List<PosPointPictureTbl> pics = MyApplication.dbNavPro.getListOfPosPointPictures(this.TrackPoint.Guid);
        if (pics != null && pics.size()>0) {

            File picFile  = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), pics.get(0).Guid);
            if (picFile != null && picFile.exists()) {
                Bitmap myBitmap =  ImageHelper.decodeSampledBitmapFromPath(picFile.getAbsolutePath(), (int)width, (int)height);

                if (myBitmap!=null) {
                    foto.setImageBitmap(myBitmap);
                    this.hasImage = true;
                }
            }
        }

        if (this.hasImage) {
            buttonFullScreenFoto.setVisibility(View.VISIBLE);
        } else {
            foto.setImageBitmap(null);
            foto.destroyDrawingCache();
            foto.setImageResource(R.drawable.transparent);
            buttonFullScreenFoto.setVisibility(View.GONE);
        }

        if (saveAfter) saveTrackPoint(true);

    }

    /**
     * Writes the point only when edits are pending or the caller forces it. It copies the name and
     * note from the fields, recomputes ShowTitle, stores the row, and repopulates the track model.
     * The dirty flag is cleared in every case, and the result is always true.
     */
    boolean saveTrackPoint(boolean saveForced) {
        if (EditChanged || saveForced) {

            TrackPoint.Name = editTextName.getText().toString();
            textViewName.setText(TrackPoint.Name);
            TrackPoint.Description = editTextNote.getText().toString();
            // ShowTitle must be recomputed before the update, so the stored row matches the new
            // name, note and photo state.
            this.setShowTrackPointTitle(TrackPoint);

            MyApplication.dbNavPro.updateOrInsertPosPoint(TrackPoint);

            EditTrackModel.getInstance().populateSelectedTrackPosPoints();

        }

        EditChanged = false;

        return true;
    }

    /**
     * Sets ShowTitle to 1 when the point has a real name, a non-empty note, or an existing first
     * photo file, and to 0 otherwise. For example, name "123456" with an empty note and no photo
     * gives 0. Name "1234567" gives 1, because matches needs the whole name to be exactly six
     * digits.
     */
    void setShowTrackPointTitle(PosPointTbl tpt) {

        boolean hasTitle = true;
        boolean hasNote  = true;
        boolean hasFoto  = false;

        hasTitle = !tpt.Name.matches("[0-9]{6}");
        hasNote  = (tpt.Description.length() > 0 ? true : false);

        List<PosPointPictureTbl> pics = MyApplication.dbNavPro.getListOfPosPointPictures(tpt.Guid);
        if (pics != null && pics.size()>0) {

            File picFile  = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), pics.get(0).Guid);
            // A picture row whose file is absent does not count as a photo.
            if (picFile == null || !picFile.exists()) {
                hasFoto = false;
            } else {
                hasFoto = true;
            }
        }

        tpt.ShowTitle = (hasTitle || hasNote|| hasFoto) ? 1 : 0;

    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Only the final callback matters: any change to the name or note marks the panel dirty.
        @Override
        public void afterTextChanged(Editable s) {
            EditChanged = true;
        }

    };

    private View.OnFocusChangeListener onfocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Leaving the name or note field with pending changes saves them without forcing, so
            // an untouched field never triggers a write.
            if (EditChanged && !hasFocus) saveTrackPoint(false);
        }
    };

    public void updateUnits() {

        // The profile value picks the mask and hint pair. "2" selects the DDMMSSss pair, "1"
        // selects the DDdddddd pair, and any other value, including the default "0", selects the
        // DDMMmmm pair.
        String posf = MyApplication.getProfileString("position_format", "0");
        if (posf.equals("2")) {
            editLat.setHint(R.string.poshint_lat_DDMMSSss);
            editLat.setMask(_parent.getString(R.string.posformat_lat_DDMMSSss));

            editLon.setHint(R.string.poshint_lon_DDMMSSss);
            editLon.setMask(_parent.getString(R.string.posformat_lon_DDMMSSss));
        } else if (posf.equals("1")) {
            editLat.setHint(R.string.poshint_lat_DDdddddd);
            editLat.setMask(_parent.getString(R.string.posformat_lat_DDdddddd));

            editLon.setHint(R.string.poshint_lon_DDdddddd);
            editLon.setMask(_parent.getString(R.string.posformat_lon_DDdddddd));
        } else {
            editLat.setHint(R.string.poshint_lat_DDMMmmm);
            editLat.setMask(_parent.getString(R.string.posformat_lat_DDMMmmm));

            editLon.setHint(R.string.poshint_lon_DDMMmmm);
            editLon.setMask(_parent.getString(R.string.posformat_lon_DDMMmmm));
        }

        // The current point's coordinates are re-rendered so they match the new mask. This is
        // skipped during construction, when TrackPoint is still null.
        if (this.TrackPoint != null) {
            editLat.setText(stringhelper.getFormattedLatString(TrackPoint.LatitudeE6));
            editLon.setText(stringhelper.getFormattedLonString(TrackPoint.LongitudeE6));
        }

    }

}
