/*
 * Drives the detail panel for one point of a route. It fills the name, note, coordinate and
 * distance fields from a PosPointTbl, switches between a read-only and an editable layout, and
 * writes edits back through MyApplication.dbNavPro. The shown point lives in RoutePoint, which
 * setPosPoint replaces when the user inserts a neighbouring waypoint. The text watcher, the focus
 * listener and updateEditMode all send pending edits to saveRoutePoint, guarded by the EditChanged
 * flag. The toolbar and photo listeners add or delete waypoints, attach or remove a picture and
 * mark the point as the active waypoint, reporting each change to the EditRouteModel and
 * EditPosPointModel singletons and to the NavProBoxController.
 */
package de.zalrera.kartenwerft.navpro;

import android.text.TextUtils;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.map.Position;
import de.zalrera.kartenwerft.preferences.PreferencesAllgemeinActivity;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.GeometricHelper;
import de.zalrera.kartenwerft.utils.ImageHelper;
import de.zalrera.kartenwerft.utils.maskededittext.MaskedEditText;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.List;


public class RoutePointDetail {

	public final String TAG = "RoutePointDetail";

	final TextView tvDist2Next, tvDist2Prev, tvStart, tvEnd;
	final TextView textViewName;
	/**
	 * Point currently shown. setPosPoint replaces it, and saveRoutePoint and the mode setters
	 * change it in place, so every listener acts on whichever point was shown last.
	 */
	PosPointTbl RoutePoint;
	final EditText editTextName;
	final EditText editTextNote;
	final TextView textViewDateTitle;
	final MaskedEditText editLat;
	final MaskedEditText editLon;

	final ImageButton buttonDeleteFoto;
	final ImageButton buttonGallery;
	final ImageButton buttonCamera;
	final ImageButton buttonFullScreenFoto;
	final ImageButton buttonEdit;

	final ImageButton buttonActivateWpt;
	final ImageButton addWaypointBefore;
	final ImageButton addWaypointBehind;
	final ImageView buttonUp;

	final CheckBox checkBoxPosPointVisible;

	int activeMarkerTab = 0;
	String distUnit = "0";

	NavProBoxController _navToolBox;
    RelativeLayout _activeNavToolLayout;
	MainActivity _parent;

	/**
	 * Set only by setImage, when a picture was decoded and displayed. updateEditMode reads it to
	 * show or hide the full-screen button, and the delete-photo handler ignores clicks while it is
	 * false.
	 */
	boolean hasImage = false;
	/**
	 * Dirty flag for the name, note and coordinate fields; the text watcher sets it, and it is
	 * cleared only at the end of saveRoutePoint.
	 */
	boolean EditChanged = false;
    /**
     * True while the constructor fills the fields, so that setText calls made there do not count
     * as user edits.
     */
    boolean init = false;


    /**
     * A long press on either coordinate field opens the general preferences; SettingsChanged is
     * raised on the parent before the launch.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			_parent.SettingsChanged = true;

			Intent intent = new Intent(_parent, PreferencesAllgemeinActivity.class);
			_parent.startActivity(intent);

			return true;
		}
	};


    private TextWatcher textWatcher  = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text written during construction is ignored; any later change, including setText
            // from code, marks the panel dirty.
            if (!init) {
                EditChanged = true;
            }
        }
    };


    /**
     * One listener serves all four photo buttons and branches on the clicked view.
     */
    View.OnClickListener onFotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v == buttonDeleteFoto) {
				// Nothing is deleted while no picture is shown, so no confirmation dialog appears.
				if (!hasImage) return;

				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Removes every picture linked to the point's Guid, then
							// setImage(true) redraws the empty placeholder and force-saves the
							// point.
							MyApplication.dbNavPro.deletePosPointPictures(RoutePoint.Guid);
								setImage(true);
						}
					}
				};
				AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
				builder.setTitle(_parent.getString(R.string.DeleteFotoQuestion))
						.setPositiveButton(_parent.getString(R.string.yes), dialogOnClickListener)
						.setNegativeButton(_parent.getString(R.string.no), dialogOnClickListener)
						.show();
			}

			if (v == buttonGallery) {
				// Request code 1 marks a gallery pick and code 2 below marks a camera capture, so
				// the two results can be told apart when they return to the parent activity.
				Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				_parent.startActivityForResult(pickPhoto, 1);
			}

			if (v == buttonCamera) {
				// Devices without a camera feature get a toast instead of the capture intent.
				if (_parent.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					_parent.startActivityForResult(takePicture, 2);
				}
				else {
					Toast.makeText(_parent, _parent.getString(R.string.NoCameraAvailableMessage), Toast.LENGTH_LONG).show();
				}
			}

			if (v == buttonFullScreenFoto) {
				// Only the first picture of the point is shown full screen; a null list, an empty
				// list or a missing file ends the click silently.
				List<PosPointPictureTbl> PosPointPictures = MyApplication.dbNavPro.getListOfPosPointPictures(RoutePoint.Guid);
				if (PosPointPictures == null) return;
				if (PosPointPictures.size() == 0) return;

				File filePosPointPicture = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), PosPointPictures.get(0).Guid);
				if (filePosPointPicture == null) return;
				if (!filePosPointPicture.exists()) return;

				Intent intent = new Intent(_parent, FotoActivity.class);

				intent.putExtra("imagepath", filePosPointPicture.getAbsolutePath());
				intent.putExtra("name", RoutePoint.getWaypointName());
				_parent.startActivity(intent);
			}

		}
	};


	View.OnClickListener onToolbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrackOrRouteTbl mRoute;

			if (v == buttonEdit) {
				// Toggle: a point in edit mode is switched with mode 1, otherwise with mode 2.
				// Before the switch with mode 2, the route that owns the point is deactivated if
				// it is the active route.
				if (RoutePoint.IsEditMode()){
					updateEditMode(1);
				}
				else {
					if (EditRouteModel.getInstance().isActiveRoute(RoutePoint.TrackOrRouteGuid)) {
						EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
					}
					updateEditMode(2);
				}
			}
			
			if (v == buttonActivateWpt) {
				mRoute = MyApplication.dbNavPro.getTrackOrRoute(RoutePoint.TrackOrRouteGuid);

				// Three cases. If the point is already the active waypoint, it is deactivated. If
				// another waypoint is active and this route is not, the user must confirm the
				// switch. Otherwise the route and the point are activated at once.
				if (EditRouteModel.getInstance().isActiveWayPoint(RoutePoint.Guid)) {
					EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
					_navToolBox.updateActiveWayPoint(null);
					updateEditMode(1);
				}
				else if (_navToolBox.getActiveWayPoint() != null && !EditRouteModel.getInstance().isActiveRoute(RoutePoint.TrackOrRouteGuid)) {
					DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// On confirmation the waypoint held by EditPosPointModel is
								// cleared first, and the route is read again from the database
								// before it becomes the active route.
								EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);

								TrackOrRouteTbl mRoute = MyApplication.dbNavPro.getTrackOrRoute(RoutePoint.TrackOrRouteGuid);
								EditRouteModel.getInstance().ActiveRouteNavBoxChanged(mRoute);
								setPosPointToActiveWayPoint();
								updateEditMode(1);
							}
						}
					};

					AlertDialog.Builder dialogBuilder = ActivityUtil.AlertDialogBuilder(_parent)
							.setMessage(_parent.getString(R.string.ChangeNextWayPointQuestion).replace("%NEXTWAYPOINT%",_navToolBox.getActiveWayPoint().getWaypointName()).replace("%NEWNEXTWAYPOINT%", RoutePoint.getWaypointName()))
							.setPositiveButton(_parent.getString(R.string.yes), dialogOnClickListener)
							.setNegativeButton(_parent.getString(R.string.no), dialogOnClickListener);

					dialogBuilder.show();
				}
				else {
					EditRouteModel.getInstance().ActiveRouteNavBoxChanged(mRoute);
					setPosPointToActiveWayPoint();
					updateEditMode(1);
				}

			}

			if (v == buttonUp) {
				// Pending edits are saved and edit mode is left. The selected-point notification
				// is then cleared, and the route list opens with this point passed along.
				saveRoutePoint(false);
				updateEditMode(1);
				mRoute = MyApplication.dbNavPro.getTrackOrRoute(RoutePoint.TrackOrRouteGuid);
				EditRouteModel.getInstance().SelectedRoutePointNavBoxChanged(null);
				_navToolBox.onActivateRoutePointList(mRoute, RoutePoint);
			}
			
			// Insert before: saves edits and deactivates the route if it is active, then places a
			// new unnamed waypoint halfway between the previous point and this one.
			if (v == addWaypointBefore) {
				saveRoutePoint(false);
				if (EditRouteModel.getInstance().isActiveRoute(RoutePoint.TrackOrRouteGuid)) {
					EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
				}

				PosPointTbl previousPt = MyApplication.dbNavPro.getPreviousWayPoint(RoutePoint);
				// The first point has no predecessor, so inserting before it is refused with a
				// toast.
				if (previousPt == null) {
					Toast.makeText(_parent, "Einfügen vor dem ersten Wegpunkt nicht möglich!",Toast.LENGTH_LONG).show();
					return;
				}

				GeoPoint mid = GeometricHelper.getMidBetweenGeoPoints(previousPt.getGeoPoint(), RoutePoint.getGeoPoint());
				// A null midpoint, or a null result from createWayPoint, ends the click silently;
				// by then the save and any route deactivation above have already happened.
				if (mid == null) return;

				// The new point inherits this point's minimum zoom level and takes the order after
				// the previous point (an order of 4 gives 5). insertPosPointIntoRoute receives
				// previousPt as its anchor.
				PosPointTbl newpt = PosPointTbl.createWayPoint("", RoutePoint.TrackOrRouteGuid, mid, RoutePoint.VisibleMinZoomLevel, previousPt.getOrder()+1);
				if (newpt == null) return;

				EditRouteModel.getInstance().getSelectedRoute().insertPosPointIntoRoute(newpt, previousPt);

				// From here on the panel shows the new point in edit mode, so RoutePoint refers to
				// newpt. The map centre, the route distances, the point list and the selection all
				// use it.
				setPosPoint(newpt);
				updateEditMode(2);
				setImage(false);
				_parent.extMapView.setMapViewCenterToPosPoint(RoutePoint, true);

				MyApplication.dbNavPro.updateDistanceOfRouteComplete(RoutePoint.TrackOrRouteGuid);
				EditRouteModel.getInstance().populateSelectedRoutePosPoints();
				EditRouteModel.getInstance().SelectedRoutePointNavBoxChanged(RoutePoint);
			}

			// Mirror of the insert-before branch. The new point lies halfway to the next point,
			// takes this point's order plus one (an order of 7 gives 8) and uses this point as the
			// anchor.
			if (v == addWaypointBehind) {
				saveRoutePoint(false);
				if (EditRouteModel.getInstance().isActiveRoute(RoutePoint.TrackOrRouteGuid)) {
					EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
				}

				PosPointTbl afterPt = MyApplication.dbNavPro.getNextWayPoint(RoutePoint);
				// The last point has no successor, so inserting after it is refused with a toast.
				if (afterPt == null) {
					Toast.makeText(_parent, "Einfügen nach dem letzten Wegpunkt nicht möglich!",Toast.LENGTH_LONG).show();
					return;
				}

				GeoPoint mid = GeometricHelper.getMidBetweenGeoPoints(RoutePoint.getGeoPoint(), afterPt.getGeoPoint());
				if (mid == null) return;

				PosPointTbl newpt = PosPointTbl.createWayPoint("", RoutePoint.TrackOrRouteGuid, mid, RoutePoint.VisibleMinZoomLevel, RoutePoint.getOrder()+1);
				if (newpt == null) return;

				EditRouteModel.getInstance().getSelectedRoute().insertPosPointIntoRoute(newpt, RoutePoint);

				setPosPoint(newpt);
				updateEditMode(2);
				setImage(false);

				_parent.extMapView.setMapViewCenterToPosPoint(RoutePoint, true);

				MyApplication.dbNavPro.updateDistanceOfRouteComplete(RoutePoint.TrackOrRouteGuid);
				EditRouteModel.getInstance().populateSelectedRoutePosPoints();
				EditRouteModel.getInstance().SelectedRoutePointNavBoxChanged(RoutePoint);
			}

		}
	};

	
	/**
	 * Looks up the widgets in root and wires the listeners; only the date title and, later, the
	 * photo view come from the parent activity. It then fills the panel from startPosPoint. init
	 * stays true for the whole constructor, so nothing filled here marks the panel dirty.
	 */
	public RoutePointDetail(MainActivity parent, NavProBoxController navt, PosPointTbl startPosPoint, RelativeLayout root) {

        init = true;

        _activeNavToolLayout = root;
        _parent = parent;
        _navToolBox = navt;

		editTextName = (EditText) root.findViewById(R.id.editName);
		textViewName = (TextView) root.findViewById(R.id.title);
		editTextName.addTextChangedListener(textWatcher);
		editTextName.setOnFocusChangeListener(onfocusChangeListener);

		editTextNote = (EditText) root.findViewById(R.id.editmarkerNote);
		editTextNote.addTextChangedListener(textWatcher);
		editTextNote.setOnFocusChangeListener(onfocusChangeListener);
		
		textViewDateTitle = (TextView) _parent.findViewById(R.id.date);

		editLat = (MaskedEditText) root.findViewById(R.id.editlat);
		editLat.addTextChangedListener(textWatcher);
		editLat.setOnFocusChangeListener(onfocusChangeListener);
		editLat.setOnLongClickListener(onLongClickListener);

		editLon = (MaskedEditText) root.findViewById(R.id.editlon);
		editLon.addTextChangedListener(textWatcher);
		editLon.setOnFocusChangeListener(onfocusChangeListener);
		editLon.setOnLongClickListener(onLongClickListener);

		LinearLayout item = (LinearLayout) root.findViewById(R.id.item);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_parent.extMapView.setMapViewCenterToPosPoint(RoutePoint, true);
			}
		});

		// The delete button is wired by a helper and is not kept as a field.
		initButtonDeleteListener();
		
		buttonDeleteFoto = (ImageButton) _activeNavToolLayout.findViewById(R.id.deletefoto);
		buttonDeleteFoto.setOnClickListener(onFotoClickListener);

		buttonGallery = (ImageButton) _activeNavToolLayout.findViewById(R.id.gallery);
		buttonGallery.setOnClickListener(onFotoClickListener);

		buttonCamera = (ImageButton) _activeNavToolLayout.findViewById(R.id.camera);
		buttonCamera.setOnClickListener(onFotoClickListener);

		buttonFullScreenFoto = (ImageButton) _activeNavToolLayout.findViewById(R.id.fullscreenfoto);
		buttonFullScreenFoto.setOnClickListener(onFotoClickListener);

		tvDist2Next = (TextView) _activeNavToolLayout.findViewById(R.id.next_val);
		tvDist2Prev = (TextView) _activeNavToolLayout.findViewById(R.id.prev_val);
		tvStart = (TextView) _activeNavToolLayout.findViewById(R.id.start_val);
		tvEnd = (TextView) _activeNavToolLayout.findViewById(R.id.end_val);
		
		buttonActivateWpt = (ImageButton) _activeNavToolLayout.findViewById(R.id.route_startstop);
		buttonActivateWpt.setOnClickListener(onToolbarClickListener);

		buttonUp = (ImageView) _activeNavToolLayout.findViewById(R.id.detailup);
		buttonUp.setOnClickListener(onToolbarClickListener);

		addWaypointBehind = (ImageButton) _activeNavToolLayout.findViewById(R.id.addwptbehind);
		addWaypointBehind.setOnClickListener(onToolbarClickListener);

		addWaypointBefore = (ImageButton) _activeNavToolLayout.findViewById(R.id.addwptbefore);
		addWaypointBefore.setOnClickListener(onToolbarClickListener);

		buttonEdit = (ImageButton) _activeNavToolLayout.findViewById(R.id.edit);
		buttonEdit.setOnClickListener(onToolbarClickListener);


		checkBoxPosPointVisible = (CheckBox) _activeNavToolLayout.findViewById(R.id.checkBoxVisible);
		checkBoxPosPointVisible.setVisibility(View.INVISIBLE);

        // updateUnits sets the coordinate masks first. Its own setPosPoint call returns at once
        // because RoutePoint is still null, so the explicit setPosPoint below does the filling.
        updateUnits();
		setPosPoint(startPosPoint);
		// A start point reporting mode 2 opens in edit mode; any other mode opens in view mode.
		if (startPosPoint.getMode() == 2) {
			updateEditMode(2);
		}
		else {
			updateEditMode(1);
		}
		setImage(false);

        init = false;

	}

	/**
	 * Makes the shown point the active waypoint. A route in edit mode is switched to mode 3 and
	 * published again as the selected route. The previous active waypoint in EditPosPointModel is
	 * cleared. The point itself gets mode 3 before it is announced to EditRouteModel and to the
	 * nav box.
	 */
	void setPosPointToActiveWayPoint() {
		if (EditRouteModel.getInstance().isRouteModeEditMode(RoutePoint.TrackOrRouteGuid)) {
			TrackOrRouteTbl mRoute;
			mRoute = MyApplication.dbNavPro.getTrackOrRoute(RoutePoint.TrackOrRouteGuid);
			mRoute.setMode(3);

			EditRouteModel.getInstance().SelectedRouteNavBoxChanged(mRoute);
		}

		EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
		RoutePoint.setMode(3);
		EditRouteModel.getInstance().ActiveWayPointNavBoxChanged(RoutePoint);

        _navToolBox.updateActiveWayPoint(RoutePoint);
	}

	/**
	 * Wires the delete button to a confirmation dialog that removes the shown point from its
	 * route.
	 */
	private void initButtonDeleteListener() {

		ImageButton buttonDelete = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							TrackOrRouteTbl mRoute;
							// An active route is deactivated before one of its points is removed.
							if (EditRouteModel.getInstance().isActiveRoute(RoutePoint.TrackOrRouteGuid)) {
								EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
							}
							mRoute = MyApplication.dbNavPro.getTrackOrRoute(RoutePoint.TrackOrRouteGuid);
  				 	 	    // The predecessor is looked up before the deletion, while the point
  				 	 	    // still exists to look from. It becomes the point handed to the route
  				 	 	    // list, and it may be null.
  				 	 	    PosPointTbl pp = MyApplication.dbNavPro.getPreviousWayPoint(RoutePoint);
							MyApplication.dbNavPro.deletePosPoint(RoutePoint.Guid);
							// Distances of the whole route are recomputed after the removal, and
							// the selected route's point list is reloaded.
							MyApplication.dbNavPro.updateDistanceOfRouteComplete(RoutePoint.TrackOrRouteGuid);
  				 	 	    EditRouteModel.getInstance().populateSelectedRoutePosPoints();
							_navToolBox.onActivateRoutePointList(mRoute, pp);
						}
					}
				};

				AlertDialog.Builder dialogBuilder = ActivityUtil.AlertDialogBuilder(_parent)
						.setTitle(_parent.getString(R.string.DeleteRoutePointQuestion))
						.setPositiveButton(_parent.getString(R.string.yes), dialogOnClickListener)
						.setNegativeButton(_parent.getString(R.string.no), dialogOnClickListener);
				
				dialogBuilder.show();

			}
		});
	}


	/**
	 * Switches the panel between the view and edit layouts for the given mode. Edits typed so far
	 * are saved first while the point is still in edit mode, before the fields may be disabled.
	 * The title turns red and the activate icon changes when the point is the active waypoint.
	 * Editors and photo buttons are then shown or hidden, and the point is finally published as
	 * the selected route point. Any exception is logged and the rest of the update is skipped.
	 */
	public void updateEditMode(int mode) {
		try {
			if (RoutePoint.IsEditMode())
				saveRoutePoint(false);

			RoutePoint.setMode(mode);

			if (EditRouteModel.getInstance().isActiveWayPoint(RoutePoint.Guid)) {
				textViewName.setTextColor(Color.RED);
				buttonActivateWpt.setBackgroundResource(R.drawable.ic_menu_route_activ);
			}
			else {
				textViewName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
				buttonActivateWpt.setBackgroundResource(R.drawable.ic_menu_route_notactiv);
			}

			if (RoutePoint.IsEditMode()) {
				textViewName.setVisibility(View.GONE);
				editTextName.setVisibility(View.VISIBLE);

				// An unnamed point gets an empty edit field and its generated name in the date
				// title. A named point shows its name for editing, and the date title gets
				// getWaypointDefaultNameWhenDifferent.
				if (TextUtils.isEmpty(RoutePoint.Name)) {
					editTextName.setText("");
					textViewDateTitle.setText(RoutePoint.getWaypointName());
				}
				else {
					textViewDateTitle.setText(RoutePoint.getWaypointDefaultNameWhenDifferent());
					editTextName.setText(RoutePoint.Name);
				}
				editTextName.setBackgroundResource(R.drawable.shape_editbg);
				editTextNote.setBackgroundResource(R.drawable.shape_editbg);

				editLat.setBackgroundResource(R.drawable.shape_editbg);
				editLon.setBackgroundResource(R.drawable.shape_editbg);

				editLat.setEnabled(true);
				editLon.setEnabled(true);
			}
			else {
				editLat.setBackgroundResource(R.drawable.shape_editbg_disabled);
				editLon.setBackgroundResource(R.drawable.shape_editbg_disabled);

				editLat.setEnabled(false);
				editLon.setEnabled(false);

				textViewName.setVisibility(View.VISIBLE);
				// In view mode the title text is replaced only for unnamed points; a named point
				// keeps the text last written by setPosPoint or saveRoutePoint.
				if (TextUtils.isEmpty(RoutePoint.Name)) {
					textViewName.setText(RoutePoint.getWaypointName());
				}
				textViewDateTitle.setText(RoutePoint.getWaypointDefaultNameWhenDifferent());

				editTextName.setVisibility(View.GONE);
				editTextName.setBackgroundColor(_parent.getResources().getColor(R.color.transparent));
				editTextNote.setBackgroundResource(R.drawable.shape_editbg_disabled);
			}

			editTextName.setEnabled(RoutePoint.IsEditMode());
			editTextNote.setEnabled(RoutePoint.IsEditMode());

			// The full-screen button follows hasImage alone, so setImage must have run for the
			// current point.
			if (hasImage) {
				buttonFullScreenFoto.setVisibility(View.VISIBLE);
			}
			else {
				buttonFullScreenFoto.setVisibility(View.GONE);
			}

			if (RoutePoint.IsEditMode()) {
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

			EditRouteModel.getInstance().SelectedRoutePointNavBoxChanged(RoutePoint);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}


	/**
	 * Shared by the name, note and both coordinate fields. The masked fields also receive the
	 * event through their own onFocusChanged, and any edited field saves when it loses focus.
	 */
	View.OnFocusChangeListener onfocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (v == editLat)
				editLat.onFocusChanged(v, hasFocus);

			if (v == editLon)
				editLon.onFocusChanged(v, hasFocus);

		    if (EditChanged && !hasFocus) {
				saveRoutePoint(false);
		    }
		}
	};

	
	/**
	 * Writes the fields back into RoutePoint and persists it when edits are pending or doForce is
	 * set. It returns false only when the typed position lies outside the map's bounding box. In
	 * that case the name and note are already changed on the object but nothing is stored, and
	 * EditChanged stays set, so the next focus loss or mode change tries again. Otherwise it
	 * returns true, also when nothing was dirty.
	 */
	boolean saveRoutePoint(boolean doForce) {

	    if (EditChanged || doForce) {

			RoutePoint.setWaypointName(editTextName.getText().toString());
			textViewName.setText(RoutePoint.getWaypointName());
			RoutePoint.Description = editTextNote.getText().toString();

			// The coordinate texts are turned into a Position and checked against the map's
			// bounding box before anything is stored.
			Position pos = new Position(editLat.getText().toString(), editLon.getText().toString(), "");
			if (!_parent.extMapView.isPositionInBoundingBox(pos)) {
				Toast.makeText(_parent, _parent.getString(R.string.PositionOutsideBoundingBoxMessage), Toast.LENGTH_SHORT).show();
				return false;
			}
			RoutePoint.LatitudeE6 = pos.getLatitudeE6();
			// Each coordinate field is rewritten from the stored E6 value so the display matches
			// what was saved. These setText calls fire the watcher, which is why EditChanged is
			// cleared only after them.
			editLat.setText(stringhelper.getFormattedLatString(RoutePoint.LatitudeE6));
			RoutePoint.LongitudeE6 = pos.getLongitudeE6();
			editLon.setText(stringhelper.getFormattedLonString(RoutePoint.LongitudeE6));

			// After the point is inserted or updated, the route's distances are recomputed and the
			// selected route's point list is reloaded, so they reflect the new position.
			MyApplication.dbNavPro.updateOrInsertPosPoint(RoutePoint);

			MyApplication.dbNavPro.updateDistanceOfRouteComplete(RoutePoint.TrackOrRouteGuid);
			EditRouteModel.getInstance().populateSelectedRoutePosPoints();
	    }
	    // Reached on every path except the bounding-box rejection, including when nothing was
	    // dirty.
	    EditChanged = false;

		return true;
	}


	/**
	 * Chooses the hint and input mask for both coordinate fields from the profile key
	 * position_format, default "0". A value of "2" selects the DDMMSSss resources, "1" the
	 * DDdddddd resources, and any other value the DDMMmmm resources. It then redraws the point so
	 * its coordinates are written again under the new mask; exceptions are logged.
	 */
	public void updateUnits() {
		try {
			
			//get profile
			String position_format = MyApplication.getProfileString("position_format", "0");
			if (position_format.equals("2")) {
				//DD MM SS s
				editLat.setHint(R.string.poshint_lat_DDMMSSss);
				editLat.setMask(_parent.getString(R.string.posformat_lat_DDMMSSss));
							
				editLon.setHint(R.string.poshint_lon_DDMMSSss);
				editLon.setMask(_parent.getString(R.string.posformat_lon_DDMMSSss));
			}
			else if (position_format.equals("1")) {
				//DD,ddddddd
				editLat.setHint(R.string.poshint_lat_DDdddddd);
				editLat.setMask(_parent.getString(R.string.posformat_lat_DDdddddd));
								
				editLon.setHint(R.string.poshint_lon_DDdddddd);
				editLon.setMask(_parent.getString(R.string.posformat_lon_DDdddddd));
			}
			else {
				editLat.setHint(R.string.poshint_lat_DDMMmmm);
				editLat.setMask(_parent.getString(R.string.posformat_lat_DDMMmmm));
								
				editLon.setHint(R.string.poshint_lon_DDMMmmm);
				editLon.setMask(_parent.getString(R.string.posformat_lon_DDMMmmm));
			}
			
			setPosPoint(RoutePoint);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}


	/**
	 * Makes pPosPoint the shown point and fills every field; a null argument leaves the panel
	 * unchanged. The coordinates are formatted from the E6 values. The distance and bearing to the
	 * neighbouring waypoints, and the route distances from the start and to the end, are read
	 * fresh from the database.
	 */
	public void setPosPoint(PosPointTbl pPosPoint) {
		if (pPosPoint == null) return;
		RoutePoint = pPosPoint;

		editTextName.setText(pPosPoint.getWaypointName());
		textViewName.setText(pPosPoint.getWaypointName());
		textViewDateTitle.setText(pPosPoint.getWaypointDefaultNameWhenDifferent());
		editTextNote.setText(pPosPoint.Description);
		editLat.setText(stringhelper.getFormattedLatString(pPosPoint.LatitudeE6));
		editLon.setText(stringhelper.getFormattedLonString(pPosPoint.LongitudeE6));


	    PosPointTbl previousPt = MyApplication.dbNavPro.getPreviousWayPoint(RoutePoint);
	    if (previousPt != null) {
            // distanceBetween writes the distance in metres to results[0]. Because the array has
            // two slots, it also writes the initial bearing to results[1], which can be negative.
            // A bearing of -45 becomes 315, so bearings always show between 0 and 360.
            float[] results = new float[]{0,0};
            try{
                Location.distanceBetween(previousPt.getLatitude(), previousPt.getLongitude(), RoutePoint.getLatitude(), RoutePoint.getLongitude(), results);
                if (results[1] < 0){
                    results[1] = results[1] + 360;
                }
                tvDist2Prev.setText(stringhelper.getFormattedDistanceString(results[0],2) +" / "+ stringhelper.number2Text(results[1],1) + _parent.getString(R.string.degree));
            } catch (Exception e){
                // Any failure while computing or formatting falls back to the same placeholder
                // used when no neighbour exists.
                tvDist2Prev.setText("- / -");
            }
	    } else {
			tvDist2Prev.setText("- / -");
		}

	    // Same calculation towards the next waypoint, measured from this point; a bearing of -120
	    // is shown as 240.
	    PosPointTbl nextPt = MyApplication.dbNavPro.getNextWayPoint(RoutePoint);
	    if (nextPt != null) {
            float[] results = new float[]{0,0};
            try{
                Location.distanceBetween(RoutePoint.getLatitude(), RoutePoint.getLongitude(), nextPt.getLatitude(), nextPt.getLongitude(), results);
                if (results[1] < 0){
                    results[1] = results[1] + 360;
                }
                tvDist2Next.setText(stringhelper.getFormattedDistanceString(results[0],2) +" / "+ stringhelper.number2Text(results[1],1) + _parent.getString(R.string.degree));
            } catch (Exception e){
                tvDist2Next.setText("- / -");
            }
	    } else {
			tvDist2Next.setText("- / -");
		}


		PosPointTbl FirstPos = MyApplication.dbNavPro.getFirstPosPointfromRoute(RoutePoint.TrackOrRouteGuid);
        PosPointTbl LastPos = MyApplication.dbNavPro.getLastPosPointfromRoute(RoutePoint.TrackOrRouteGuid);
		// The start and end distances are refreshed only when the route has both a first and a
		// last point; otherwise these fields keep their previous text.
		if (FirstPos != null && LastPos != null) {
            double dist = MyApplication.dbNavPro.getRouteDistanceToPosPoint(RoutePoint);
            TextView tvStart = (TextView) _parent.findViewById(R.id.start_val);
			tvStart.setText(stringhelper.getFormattedDistanceString(dist,2));
            dist = MyApplication.dbNavPro.getRouteDistanceFromPosPoint(RoutePoint);
            TextView tvEnd = (TextView) _parent.findViewById(R.id.end_val);
			tvEnd.setText(stringhelper.getFormattedDistanceString(dist,2));
		}

		TrackOrRouteTbl pRoute = MyApplication.dbNavPro.getTrackOrRoute(pPosPoint.TrackOrRouteGuid);
		
		// The checkbox mirrors the route's Visible flag, with 1 meaning checked, although the
		// constructor hides it.
		checkBoxPosPointVisible.setChecked(pRoute.Visible == 1 ? true : false);

		// Loads the point's picture without forcing a save.
		setImage(false);
		
	}


	/**
	 * Shows the first picture linked to RoutePoint, decoded at the size of the NavtoolFotoWidth
	 * and NavtoolFotoHeight dimensions, and records success in hasImage. Without a picture view or
	 * a point it returns with hasImage false and leaves the button untouched. Without a usable
	 * list, file or bitmap it clears the view to a transparent drawable and hides the full-screen
	 * button.
	 */
	public void setImage(boolean doForce){
		hasImage = false;
		ImageView image = (ImageView) _parent.findViewById(R.id.markerFoto);
		if (image == null) return;
		if (RoutePoint == null) return;

        float rw = _parent.getResources().getDimension(R.dimen.NavtoolFotoWidth);
        float rh = _parent.getResources().getDimension(R.dimen.NavtoolFotoHeight);
		
		List<PosPointPictureTbl> PosPointPictures = MyApplication.dbNavPro.getListOfPosPointPictures(RoutePoint.Guid);
		if (PosPointPictures != null) {
			if (PosPointPictures.size() > 0) {
				File filePosPointPicture = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), PosPointPictures.get(0).Guid);
				if (filePosPointPicture != null) {
					if (filePosPointPicture.exists()) {
						Bitmap bm = ImageHelper.decodeSampledBitmapFromPath(filePosPointPicture.getAbsolutePath(), (int) rw, (int) rh);
						if (bm != null) {
							image.setImageBitmap(bm);
							hasImage = true;
						}
					}
				}
			}
		}

		if (hasImage)
        	buttonFullScreenFoto.setVisibility(View.VISIBLE);
        else {
			image.setImageBitmap(null);
			image.destroyDrawingCache();
			image.setImageResource(R.drawable.transparent);
			buttonFullScreenFoto.setVisibility(View.GONE);
        }

		// doForce persists the point even when no text was edited, as the photo delete handler
		// does after removing the pictures.
		if (doForce)
			saveRoutePoint(true);

	}


}
