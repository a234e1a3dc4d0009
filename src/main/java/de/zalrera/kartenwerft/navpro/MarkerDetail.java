/*
 * Shows and edits one position point (a PosPointTbl) in a panel of the navigation tool box. The
 * constructor binds the panel's views and fills them through setPosPoint. A shared editChanged
 * flag is set by the text watcher and by the dialogs, and savePosPoint writes the point to
 * MyApplication.dbNavPro only while that flag is set. updateEditMode switches the panel between
 * read-only and editable. The photo, symbol, zoom-level, export, delete and active-waypoint
 * actions each update the point, the database and the EditPosPointModel singleton, then refresh
 * the views.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.FotoActivity;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.controls.ImageButtonWithColorFilter;
import de.zalrera.kartenwerft.controls.ViewZoomLevelChooser;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.SymbolType;
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.map.MapViewEx;
import de.zalrera.kartenwerft.map.Position;
import de.zalrera.kartenwerft.preferences.PreferencesAllgemeinActivity;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ImageHelper;
import de.zalrera.kartenwerft.utils.maskededittext.MaskedEditText;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MarkerDetail {
	/**
	 * The point the panel shows, replaced by setPosPoint. Almost every method reads it without a
	 * null check, so it must be assigned before they run.
	 */
	PosPointTbl PosPoint;
	NavProBoxController _navToolBox;
	MainActivity _parent;
	RelativeLayout _activeNavToolLayout;
	int activeMarkerTab = 0;

	/**
	 * Holds the last value passed to updateEditMode. It drives which fields are enabled and
	 * whether setMode gets 2 or 1.
	 */
	boolean EditMode;

	final EditText editTextName, editTextNote;
	final TextView textViewName, buttonView, buttonSymbol, tvDist, tvBearing;
	final MaskedEditText editTextDate, editLat, editLon;

	final ImageButton buttonDeleteFoto, buttonGallery, buttonCamera,
			buttonFullScreenFoto, buttonExport;

	@SuppressWarnings("unused")
	String distUnit = "0";
	/**
	 * True only when setImage decoded a bitmap for the point. It gates the delete-photo action and
	 * the full-screen button.
	 */
	boolean hasImage = false;

	/**
	 * Dirty flag. The text watcher sets it on every text change, including setText calls made by
	 * this class, and the dialogs and the visibility checkbox set it explicitly. savePosPoint
	 * writes only while it is set and clears it after a successful write.
	 */
	boolean editChanged = false;

	final ImageView buttonUp;
	final ImageButton buttonActiveWaypoint;
	final ImageButtonWithColorFilter buttonEdit;

	final CheckBox checkBoxPosPointVisible;

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	public MarkerDetail(MainActivity parent, NavProBoxController navToolBox,
			PosPointTbl posPoint, RelativeLayout layout) {
		// The layout is stored first because initButtonDeleteListener and the lookups below read
		// _activeNavToolLayout, not the parameter.
		_activeNavToolLayout = layout;
		_parent = parent;
		_navToolBox = navToolBox;

		LinearLayout item = (LinearLayout) layout.findViewById(R.id.item);
		// The handler reads the PosPoint field when clicked, not the constructor argument, so
		// after a later setPosPoint it centers the map on the new point.
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				_parent.extMapView.setMapViewCenterToPosPoint(PosPoint, true);
			}
		});

		editTextName = (EditText) layout.findViewById(R.id.editName);
		textViewName = (TextView) layout.findViewById(R.id.title);
		// Each editable field gets the same two listeners: the watcher marks the point dirty, and
		// the focus listener saves pending edits when the field loses focus.
		editTextName.addTextChangedListener(textWatcher);
		editTextName.setOnFocusChangeListener(onfocusChangeListener);

		editTextNote = (EditText) layout.findViewById(R.id.editmarkerNote);
		editTextNote.addTextChangedListener(textWatcher);
		editTextNote.setOnFocusChangeListener(onfocusChangeListener);

		editTextDate = (MaskedEditText) layout.findViewById(R.id.editmarkerDate);
		editTextDate.addTextChangedListener(textWatcher);
		editTextDate.setOnFocusChangeListener(onfocusChangeListener);

		editLat = (MaskedEditText) layout.findViewById(R.id.editlat);
		editLat.addTextChangedListener(textWatcher);
		editLat.setOnFocusChangeListener(onfocusChangeListener);
		// A long press on either coordinate field opens the general preferences, where the
		// position format used by updateUnits is chosen. SettingsChanged on the parent is raised
		// first.
		editLat.setOnLongClickListener(onLongClickListener);

		editLon = (MaskedEditText) layout.findViewById(R.id.editlon);
		editLon.addTextChangedListener(textWatcher);
		editLon.setOnFocusChangeListener(onfocusChangeListener);
		editLon.setOnLongClickListener(onLongClickListener);

		// Must run after _activeNavToolLayout has been assigned, since the delete button is looked
		// up from it.
		initButtonDeleteListener();

		// fotograf
		buttonDeleteFoto = (ImageButton) _activeNavToolLayout
				.findViewById(R.id.deletefoto);
		buttonDeleteFoto.setOnClickListener(onFotoClickListener);
		
		buttonGallery = (ImageButton) _activeNavToolLayout
				.findViewById(R.id.gallery);
		buttonGallery.setOnClickListener(onFotoClickListener);
		
		buttonCamera = (ImageButton) _activeNavToolLayout
				.findViewById(R.id.camera);
		buttonCamera.setOnClickListener(onFotoClickListener);
		
		buttonFullScreenFoto = (ImageButton) _activeNavToolLayout
				.findViewById(R.id.fullscreenfoto);
		buttonFullScreenFoto.setOnClickListener(onFotoClickListener);

		buttonView = (TextView) _activeNavToolLayout.findViewById(R.id.editmarkerview);
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPosPointMinZoomLevelView();
			}
		});

		buttonSymbol = (TextView) _activeNavToolLayout.findViewById(R.id.editmarkersymb);
		buttonSymbol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPosPointSymbol();
			}
		});
		
		tvDist = (TextView) _activeNavToolLayout.findViewById(R.id.dist_val);
		tvBearing = (TextView) _activeNavToolLayout.findViewById(R.id.bearing_val);

		buttonExport = (ImageButton) _activeNavToolLayout.findViewById(R.id.export);
		buttonExport.setOnClickListener(onToolbarClickListener);

		buttonUp = (ImageView) _activeNavToolLayout.findViewById(R.id.detailup);
		buttonUp.setOnClickListener(onToolbarClickListener);

		buttonActiveWaypoint = (ImageButton) _activeNavToolLayout
				.findViewById(R.id.nextwaypoint);
		buttonActiveWaypoint.setOnClickListener(onToolbarClickListener);

		buttonEdit = (ImageButtonWithColorFilter) _activeNavToolLayout
				.findViewById(R.id.edit);
		buttonEdit.setOnClickListener(onToolbarClickListener);

		checkBoxPosPointVisible = (CheckBox) _activeNavToolLayout
				.findViewById(R.id.checkBoxVisible);
		checkBoxPosPointVisible.setOnClickListener(_OnVisibleClickListener);

		// PosPoint
		setPosPoint(posPoint);
		updateUnits();
		// The initial mode comes from the point itself. Calling updateEditMode(false) also sets
		// mode 1 and saves any pending edits.
		updateEditMode(posPoint.IsEditMode());
		onActiveWayPointChanged();
		setImage();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	View.OnClickListener onFotoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view == buttonDeleteFoto) {
				// Without a shown photo there is nothing to delete, so no dialog opens.
				if (!hasImage)
					return;

				// Wollen wir wirklich das Photo l?schen?
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Runs only for the positive button. It deletes every picture row for
							// the point's Guid, then setImage reloads, finds none and hides the
							// full-screen button.
							MyApplication.dbNavPro
									.deletePosPointPictures(PosPoint.Guid);
							setImage();
							break;
						}
					}
				};
				AlertDialog.Builder builder = ActivityUtil  
						.AlertDialogBuilder(_parent);
				builder.setTitle(
						_parent.getString(R.string.DeleteFotoQuestion))
						.setPositiveButton(_parent.getString(R.string.yes),
								dialogClickListener)
						.setNegativeButton(_parent.getString(R.string.no),
								dialogClickListener).show();
			}

			if (view == buttonGallery) {
				// Opens the system image picker with request code 1. The picked image comes back
				// to the parent activity's onActivityResult, not to this class.
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				_parent.startActivityForResult(intent, 1);
			}

			if (view == buttonCamera) {
				// The camera intent (request code 2) is sent only when the device reports a
				// camera; otherwise a long toast explains why nothing happens.
				if (_parent.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA)) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					_parent.startActivityForResult(intent, 2);
				} else
					Toast.makeText(
							_parent,
							_parent.getString(R.string.NoCameraAvailableMessage),
							Toast.LENGTH_LONG).show();
			}

			if (view == buttonFullScreenFoto) 
			{
				// Only the first picture of the list is ever shown, the same one setImage
				// displays.
				List<PosPointPictureTbl> listOfPosPointPictures = MyApplication.dbNavPro
						.getListOfPosPointPictures(PosPoint.Guid);
				if (listOfPosPointPictures == null
						|| listOfPosPointPictures.size() == 0)
					return;
				File imagefile = FileHelper
						.getImageFile(
								FileHelper.KARTENWERFTPRO_MEDIA_DIR(),
								listOfPosPointPictures
										.get(0).Guid);

				// A database row can exist without its file. In that case the click does nothing.
				if (imagefile != null && imagefile.exists()) {

					Intent intent = new Intent(_parent, FotoActivity.class);
					intent.putExtra("imagepath",
							imagefile.getAbsolutePath());
					intent.putExtra("name", PosPoint.Name);
					_parent.startActivity(intent);
				}
			}
		}
	};

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	View.OnClickListener onToolbarClickListener = new View.OnClickListener() {
		// Dispatches the toolbar buttons by identity: edit toggle, export, back to list and active
		// waypoint.
		public void onClick(View view) {
			// Edit mode on/off
			if (view == buttonEdit) {
				// wenn WayPoint dann deaktivieren
				if (EditPosPointModel.getInstance().isActiveWayPoint(PosPoint.Guid)) {
					EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
					_navToolBox.updateActiveWayPoint(null);
					onActiveWayPointChanged();
				}

				// Turning edit mode off flushes pending edits inside updateEditMode. Afterwards
				// the model is told about the point with its new mode.
				updateEditMode(!EditMode);
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(
						PosPoint);
			}
			
			// export
			if (view == buttonExport) {
				chooseFileFormatDoExport();
			}
			
			// Zur?ck in die Liste
			if (view == buttonUp) {
				// Pending edits are written before the panel leaves. On success editChanged is
				// cleared, so the following updateEditMode(false) does not save a second time.
				savePosPoint();

				updateEditMode(false);
				// Passing null tells the model that no point is selected any more.
				EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(null);
				_navToolBox.onActivateMarkerList();
			}

			// Next WayPoint
			if (view == buttonActiveWaypoint) {

				// noch nicht definiert?
				if (_navToolBox.getActiveWayPoint() == null) {
					setPosPointToActiveWayPoint();
				} else if (EditPosPointModel.getInstance().isActiveWayPoint(PosPoint.Guid))
				{
					EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);

					_navToolBox.updateActiveWayPoint(null);
					onActiveWayPointChanged();
					PosPoint.setMode(1);
					EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(
							PosPoint);
				} else
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								setPosPointToActiveWayPoint();
								break;
							}
						}
					};
					AlertDialog.Builder builder = ActivityUtil
							.AlertDialogBuilder(_parent);
					// Both placeholders in the question text are replaced by waypoint names. For
					// example, "%NEXTWAYPOINT%" becomes the current active waypoint's name and
					// "%NEWNEXTWAYPOINT%" becomes this point's name.
					builder.setMessage(
							_parent.getString(R.string.ChangeNextWayPointQuestion)
									.replace("%NEXTWAYPOINT%",
											_navToolBox.getActiveWayPoint()
													.getWaypointName())
									.replace("%NEWNEXTWAYPOINT%",
											PosPoint.getWaypointName()))
							.setPositiveButton(_parent.getString(R.string.yes),
									dialogClickListener)
							.setNegativeButton(_parent.getString(R.string.no),
									dialogClickListener).show();
				}
			}
		}
	};

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private View.OnClickListener _OnVisibleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editChanged = true; // sonst wird kein update gemacht
			savePosPoint();

			EditPosPointModel.getInstance().populatePosPoints();
			EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(
					PosPoint);
		}
	};

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			editChanged = true;
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		// Returning true consumes the long click, so no further long-click handling follows.
		public boolean onLongClick(View v) {
			_parent.SettingsChanged = true;
			Intent intent = new Intent(_parent,
					PreferencesAllgemeinActivity.class);
			_parent.startActivity(intent);

			return true;
		}
	};

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private View.OnFocusChangeListener onfocusChangeListener = new View.OnFocusChangeListener() {
		// setOnFocusChangeListener replaces a view's single focus listener, so the masked fields
		// get their focus events passed on through their own onFocusChanged.
		public void onFocusChange(View view, boolean bFocused) {
			if (view == editLat)
				editLat.onFocusChanged(view, bFocused);
			if (view == editLon)
				editLon.onFocusChanged(view, bFocused);
			if (view == editTextDate)
				editTextDate.onFocusChanged(view, bFocused);

			// Losing focus with unsaved changes writes the point, so edits persist without an
			// explicit save button.
			if (editChanged && !bFocused)
				savePosPoint();
		}
	};

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////
	boolean savePosPoint() {
		if (editChanged) {
			// The position is parsed from the current texts of the two masked coordinate fields.
			Position pos = new Position(editLat.getText().toString(),
					editLon.getText().toString(), "");

			if (!_parent.extMapView.isPositionInBoundingBox(pos)) {
				Toast.makeText(_parent,
						_parent.getString(R.string.PositionOutsideBoundingBoxMessage),
						Toast.LENGTH_SHORT).show();
				return false;
			}

			PosPoint.Name = editTextName.getText().toString();
			textViewName.setText(PosPoint.Name);
			PosPoint.Description = editTextNote.getText().toString();

			if (checkBoxPosPointVisible.isChecked())
				PosPoint.Visible = 1;
			else
				PosPoint.Visible = 0;

			// The fields are rewritten from the parsed E6 values, so they show the canonical
			// formatted text. The watcher events this fires are cancelled by the reset of
			// editChanged below.
			PosPoint.LatitudeE6 = pos.getLatitudeE6();
			editLat.setText(stringhelper.getFormattedLatString(PosPoint.LatitudeE6));
			PosPoint.LongitudeE6 = pos.getLongitudeE6();
			editLon.setText(stringhelper.getFormattedLonString(PosPoint.LongitudeE6));

			// alten Datumswert als default vorgeben
			PosPoint.Created = stringhelper.Txt2DateTime(editTextDate.getText()
					.toString(), PosPoint.Created);
			editTextDate.setText(stringhelper.DateTime2Txt(PosPoint.Created));

			((TextView) _parent.findViewById(R.id.date)).setText(stringhelper
					.DateTime2Txt(PosPoint.Created));

			MyApplication.dbNavPro.updateOrInsertPosPoint(PosPoint);

			// The model is notified only after the database write, so listeners see the saved
			// values.
			EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(PosPoint);
		}	
		
		// Reached on the success path and when nothing changed. The bounding-box failure returns
		// earlier and keeps the flag set.
		editChanged = false;
		
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////
	public void updateUnits() {
		// The profile value picks the coordinate format. "2" uses the DDMMSSss hint and mask, "1"
		// uses DDdddddd, and any other value, including the default "0", uses DDMMmmm.
		String sFormatLatLon = MyApplication
				.getProfileString("position_format", "0");

		if (sFormatLatLon.equals("2")) {
			editLat.setHint(R.string.poshint_lat_DDMMSSss);
			editLat.setMask(_parent.getString(R.string.posformat_lat_DDMMSSss));

			editLon.setHint(R.string.poshint_lon_DDMMSSss);
			editLon.setMask(_parent.getString(R.string.posformat_lon_DDMMSSss));

		} else if (sFormatLatLon.equals("1")) {
			editLat.setHint(R.string.poshint_lat_DDdddddd);
			editLat.setMask(_parent.getString(R.string.posformat_lat_DDdddddd));

			editLon.setHint(R.string.poshint_lon_DDdddddd);
			editLon.setMask(_parent.getString(R.string.posformat_lon_DDdddddd));
		} else // default
		{
			editLat.setHint(R.string.poshint_lat_DDMMmmm);
			editLat.setMask(_parent.getString(R.string.posformat_lat_DDMMmmm));

			editLon.setHint(R.string.poshint_lon_DDMMmmm);
			editLon.setMask(_parent.getString(R.string.posformat_lon_DDMMmmm));
		}

		// After the masks change, the coordinates are formatted again so the field texts match the
		// new mask. This is skipped when no point is assigned.
		if (PosPoint != null) {
			editLat.setText(stringhelper.getFormattedLatString(PosPoint.LatitudeE6));
			editLon.setText(stringhelper.getFormattedLonString(PosPoint.LongitudeE6));
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	public void updateBearingAndDistance(Location currentLoc) {
		// Wenn indikator gesetzt und Timeout, dann Anzeige zur?cksetzen.
		if (MapViewEx.isLocationTimedOut()) {
			tvBearing.setText(" - ");
			tvDist.setText(" - ");
		} else if (currentLoc != null) {
			GeoPoint geo = PosPoint.getGeoPoint();
			// With an array of length two, Location.distanceBetween writes the distance in meters
			// to index 0 and the initial bearing in degrees to index 1.
			float[] distResults = new float[2] ;
			distResults[0] = 0f;
			distResults[1] = 0f;
			
			try {
				// Any exception from the calculation shows dashes in both fields and ends the
				// update.
				Location.distanceBetween(currentLoc.getLatitude(),
						currentLoc.getLongitude(), geo.getLatitude(),
						geo.getLongitude(), distResults);
			} catch (Exception ex)
			{
				tvBearing.setText(" - ");
				tvDist.setText(" - ");
				return;
			}
			
			// The bearing from distanceBetween lies between -180 and 180. Negative values are
			// shifted into 0..360, for example -45 becomes 315.
			if (distResults[1] < 0)
				distResults[1] += 360.0;
	
			tvBearing.setText(stringhelper.number2Text(distResults[1], 1) + "" + "°");
	
			tvDist.setText(stringhelper.getFormattedDistanceString(distResults[0], 2));
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////
	public void setPosPoint(PosPointTbl posPoint) {
		// A null point is ignored, and the panel keeps showing the previous point.
		if (posPoint == null)
			return;

		PosPoint = posPoint;

		((TextView) _parent.findViewById(R.id.date)).setText(stringhelper
				.DateTime2Txt(posPoint.Created));

		editTextName.setText(posPoint.Name);
		textViewName.setText(posPoint.Name);
		editTextNote.setText(posPoint.Description);
		editTextDate.setText(stringhelper.DateTime2Txt(posPoint.Created));

		editLat.setText(stringhelper.getFormattedLatString(posPoint.LatitudeE6));
		editLon.setText(stringhelper.getFormattedLonString(posPoint.LongitudeE6));

		// The checkbox is checked only for Visible == 1. Any other value shows as hidden.
		checkBoxPosPointVisible.setChecked(PosPoint.Visible == 1);

		// The stored zoom level is matched against the first two entries of MinVisibleZoomLevels.
		// Any other value, including an unknown one, shows the third text.
		if (posPoint.VisibleMinZoomLevel == ViewZoomLevelChooser.MinVisibleZoomLevels[0])
			buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[0]);
		else if (posPoint.VisibleMinZoomLevel == ViewZoomLevelChooser.MinVisibleZoomLevels[1])
			buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[1]);
		else
			buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[2]);

		// Symbol
		if (posPoint.PosPointTypeId == 7) {
			buttonSymbol.setText("MOB");
			buttonSymbol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.marker_mob_for_textview,
					0,
					R.drawable.dropdown_ic_arrow_pressed_holo_dark,
					0);
		} else {
			buttonSymbol
					.setText(SymbolType.MarkerSymbolText[posPoint.Symbol]);
			buttonSymbol.setCompoundDrawablesWithIntrinsicBounds(
					SymbolType.MarkerSymbolRes_TextView[posPoint.Symbol],
					0,
					R.drawable.dropdown_ic_arrow_pressed_holo_dark,
					0);
		}

		setImage();

		// Cleared last because the setText calls above fired the text watcher. Without this,
		// merely showing a point would count as an edit.
		editChanged = false;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	public void setImage() {
		hasImage = false;

		// The image view is looked up through the parent activity, not through the panel layout.
		ImageView imageView = (ImageView) _parent.findViewById(R.id.markerFoto);

		// bild einlesen
		final float dstWidth = _parent.getResources().getDimension(R.dimen.NavtoolFotoWidth);
		final float dstHeight = _parent.getResources().getDimension(R.dimen.NavtoolFotoHeight);

		File imagefile;
		List<PosPointPictureTbl> listOfPosPointPictures = MyApplication.dbNavPro
				.getListOfPosPointPictures(PosPoint.Guid);
		if (listOfPosPointPictures != null
				&& listOfPosPointPictures.size() > 0) {
			imagefile = FileHelper.getImageFile(
					FileHelper.KARTENWERFTPRO_MEDIA_DIR(),
					listOfPosPointPictures.get(0).Guid);

			if (imagefile != null && imagefile.exists()) {
				Bitmap bitmap = ImageHelper.decodeSampledBitmapFromPath(
						imagefile.getAbsolutePath(),
						(int) dstWidth, (int) dstHeight);

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					hasImage = true;
				}
			}
		}
		
		if(hasImage)
			buttonFullScreenFoto.setVisibility(View.VISIBLE);
		else
		{
			// When no bitmap could be shown, the old bitmap is released and a transparent drawable
			// is set, so a previous point's photo does not stay visible.
			imageView.setImageBitmap(null);
			imageView.destroyDrawingCache();
			imageView.setImageResource(R.drawable.transparent);
			
			buttonFullScreenFoto.setVisibility(View.GONE);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	private void selectPosPointSymbol() {
		AlertDialog.Builder builder = ActivityUtil  
				.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.SymbolChooserQuestion));
		builder.setNegativeButton(_parent.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(_parent.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog ad = (AlertDialog) dialog; 
						
						RadioGroup rg = (RadioGroup) ad.findViewById(R.id.radiogroup);  
						int selected = rg.getCheckedRadioButtonId();
						RadioButton sel = (RadioButton)ad.findViewById(selected);
						// The checked button's tag is parsed as the new symbol index. For example,
						// tag "4" sets Symbol to 4, and the label and icon come from entry 4 of
						// the SymbolType arrays.
						String symbId = sel.getTag().toString();

						PosPoint.Symbol = Integer.parseInt(symbId);
						buttonSymbol.setText(SymbolType.MarkerSymbolText[PosPoint.Symbol]);
						buttonSymbol.setCompoundDrawablesWithIntrinsicBounds(
								SymbolType.MarkerSymbolRes_TextView[PosPoint.Symbol],
								0,
								R.drawable.dropdown_ic_arrow_pressed_holo_dark,
								0);
						
						// editChanged is forced so that savePosPoint writes the symbol, which the
						// text watcher never sees.
						editChanged = true;
						savePosPoint();
						
						dialog.dismiss();
					}
				});

		// Hoizontal Scroll View in dem sich die Radiobuttons befinden
		HorizontalScrollView hsv = (HorizontalScrollView)LayoutInflater.from(_parent)  
				.inflate(R.layout.lay_markersymbol_radiobuttons, null);

		// Radiobutton welches vorselektiert werden soll
		RadioGroup rg = (RadioGroup)hsv.findViewById(R.id.radiogroup);
		int count = rg.getChildCount();
		String symbId = String.valueOf(PosPoint.Symbol);

		// Preselects the first radio button whose tag text equals the current symbol index.
		for (int i = 0; i < count; i++) {
			View o = rg.getChildAt(i);
		    if (o instanceof RadioButton && o.getTag().toString().equals(symbId)) 
		    {  
		        ((RadioButton)o).setChecked(true);  
		        break;
		    }
		}

		builder.setView(hsv);  
		builder.create().show();
	}

	// ////////////////////////////////////////////////////////////////////////////
	private void selectPosPointMinZoomLevelView() {
		// The chooser is created with the point's current minimum zoom level.
		ViewZoomLevelChooser vzlc = new ViewZoomLevelChooser(_parent, PosPoint.VisibleMinZoomLevel);

		vzlc.setPositiveButton(_parent.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Zugriff auf checked item von Dialog
						AlertDialog ad = (AlertDialog) dialog;
						int selId = ad.getListView().getCheckedItemPosition();

						// The point is written only when the selected level differs from the
						// stored one.
						if (PosPoint.VisibleMinZoomLevel != ViewZoomLevelChooser.MinVisibleZoomLevels[selId]) {
							// evnt. update
							PosPoint.VisibleMinZoomLevel = ViewZoomLevelChooser.MinVisibleZoomLevels[selId];
							buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[selId]);

							editChanged = true;
							savePosPoint();
						}
						dialog.dismiss();
					}
				});

		vzlc.create().show();
	}

	// ////////////////////////////////////////////////////////////////////////////
	void chooseFileFormatDoExport() {
		// Offers the export formats in a single-choice list with the first entry preselected. The
		// checked index is read when "yes" is pressed.
		String[] aChooseFormatItems = ExportHelper.getChooseFileFormatItems(true);
		AlertDialog.Builder builder = ActivityUtil  
				.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.FileFormatChooserTitle));

		// This click handler is intentionally empty; the choice is read from the dialog's list
		// view in the positive handler.
		builder.setSingleChoiceItems(aChooseFormatItems, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setPositiveButton(_parent.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Zugriff auf checked item von Dialog. Evtl null
						AlertDialog ad = (AlertDialog) dialog;
						if (ad.getListView() != null) {
							int selId = ad.getListView().getCheckedItemPosition();

							List<PosPointTbl> posPoints = new ArrayList<PosPointTbl>();
							posPoints.add(PosPoint);

							// export zu gpx oder kwx
							if (selId == 1) {
								ExportHelper.exportMarkerListToKwx(_parent, posPoints, null);

							} else if (selId == 2) {
								// The pictures are fetched through the overload that takes a list
								// of Guids, here holding only this point's Guid.
								List<String> oneGuid = new ArrayList<String>();
								oneGuid.add(PosPoint.Guid);
								List<PosPointPictureTbl> posPointPictures = MyApplication.dbNavPro
										.getListOfPosPointPictures(oneGuid);

								ExportHelper.exportMarkerListToKwx(_parent, posPoints,
										posPointPictures);

							} else 
							{
								// The gpx export uses the fixed marker-list file name, not the
								// point's name.
								String filename = PosPointTbl.MarkerListFileName;
								ExportHelper.exportMarkerListToGpx(_parent, posPoints, filename);
							}
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(_parent.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// NEXT WAYPOINT
	void onActiveWayPointChanged() {
		if (EditPosPointModel.getInstance().isActiveWayPoint(PosPoint.Guid)) {
			buttonActiveWaypoint
					.setBackgroundResource(R.drawable.ic_menu_mrk2wpt_active);

			editTextName.setTextColor(Color.RED);
			textViewName.setTextColor(Color.RED);

			// setPosPointToActiveWayPoint makes the point visible before it becomes active, and
			// the locked checkbox keeps it from being hidden in that state.
			checkBoxPosPointVisible.setEnabled(false);
		} else {
			buttonActiveWaypoint
					.setBackgroundResource(R.drawable.ic_menu_mrk2wpt);

			editTextName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
			textViewName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));

			checkBoxPosPointVisible.setEnabled(true);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	public void onItemClick(PosPointTbl posPoint) {
		// Marker in Mitte setzen
		_parent.extMapView.setMapViewCenterToPosPoint(posPoint, true);
	}

	// ////////////////////////////////////////////////////////////////////////////
	void setPosPointToActiveWayPoint() {
		
		// wenn edit mode, dann diesen abschalten
		if (EditMode) {
			updateEditMode(!EditMode);
			EditPosPointModel.getInstance().SelectedPosPointNavBoxChanged(
					PosPoint);
		}

		PosPoint.setMode(3);

		// sichtbar machen
		if (PosPoint.Visible == 0) {
			// The checkbox is ticked before the save because savePosPoint reads Visible from the
			// checkbox, not from the point.
			checkBoxPosPointVisible.setChecked(true);
			editChanged = true;
			savePosPoint();

			// updtae marker list
			EditPosPointModel.getInstance().populatePosPoints();
		}

		EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null); // deaktivieren
		// The new waypoint is set in the model and then in the nav box, and
		// onActiveWayPointChanged applies the red styling.
		EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(PosPoint);
		_navToolBox.updateActiveWayPoint(PosPoint);
		onActiveWayPointChanged();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public void updateEditMode(boolean _editMode) {
		EditMode = _editMode;
		if (EditMode) {
			PosPoint.setMode(2);
		}
		else {
			PosPoint.setMode(1);
			
			// Pending edits are flushed while the fields still hold the typed text.
			if(editChanged)
				savePosPoint();
		}

		if (EditMode) {
			textViewName.setVisibility(View.GONE);
			editTextName.setVisibility(View.VISIBLE);
			editTextName.setBackgroundResource(R.drawable.shape_editbg);
			editTextNote.setBackgroundResource(R.drawable.shape_editbg);
			editTextDate.setBackgroundResource(R.drawable.shape_editbg);
			editLat.setBackgroundResource(R.drawable.shape_editbg);
			editLon.setBackgroundResource(R.drawable.shape_editbg);
			buttonView.setBackgroundResource(R.drawable.selector_navcombo);

			// A type 7 point's symbol is never editable, so its symbol button always gets the
			// disabled background.
			if (PosPoint.PosPointTypeId == 7)
				buttonSymbol.setBackgroundResource(R.drawable.shape_editbg_disabled);
			else
				buttonSymbol.setBackgroundResource(R.drawable.selector_navcombo);
		} else {
			textViewName.setVisibility(View.VISIBLE);
			editTextName.setVisibility(View.GONE);
			editTextName.setBackgroundColor(_parent.getResources().getColor(R.color.transparent));
			editTextDate.setBackgroundResource(R.drawable.shape_editbg_disabled);
			editTextNote.setBackgroundResource(R.drawable.shape_editbg_disabled);
			editLat.setBackgroundResource(R.drawable.shape_editbg_disabled);
			editLon.setBackgroundResource(R.drawable.shape_editbg_disabled);
			buttonView.setBackgroundResource(R.drawable.shape_editbg_disabled);
			buttonSymbol.setBackgroundResource(R.drawable.shape_editbg_disabled);
		}

		editTextName.setEnabled(EditMode);
		editTextNote.setEnabled(EditMode);
		editTextDate.setEnabled(EditMode);
		editLat.setEnabled(EditMode);
		editLon.setEnabled(EditMode);
		buttonView.setEnabled(EditMode);
		// For type 7 the symbol button's enabled state is left as it was.
		if (PosPoint.PosPointTypeId != 7)
			buttonSymbol.setEnabled(EditMode);

		if (hasImage)
			buttonFullScreenFoto.setVisibility(View.VISIBLE);
		else
			buttonFullScreenFoto.setVisibility(View.GONE);

		// The delete, gallery and camera photo buttons appear only in edit mode. The full-screen
		// button depends only on hasImage.
		if (EditMode) {
			buttonDeleteFoto.setVisibility(View.VISIBLE);
			buttonGallery.setVisibility(View.VISIBLE);
			buttonCamera.setVisibility(View.VISIBLE);
			
			buttonEdit.setBackgroundResource(R.drawable.ic_menu_editon);
		} else {
			buttonDeleteFoto.setVisibility(View.GONE);
			buttonGallery.setVisibility(View.GONE);
			buttonCamera.setVisibility(View.GONE);
			
			buttonEdit.setBackgroundResource(R.drawable.ic_menu_editoff);
		}
		
		// The waypoint styling is applied again because the name field's visibility and background
		// changed above.
		onActiveWayPointChanged();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private void initButtonDeleteListener() {
		// extra Callback Listener fuer eine dialog Anzeige
		ImageButton buttonDeleteWayPoint = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);
		buttonDeleteWayPoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Marker wirklich l?schen
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							MyApplication.dbNavPro.deletePosPoint(PosPoint.Guid);
							EditPosPointModel.getInstance().populatePosPoints();
							_navToolBox.onActivateMarkerList();
							break;
						}
					}
				};
				AlertDialog.Builder builder = ActivityUtil .AlertDialogBuilder(_parent);
				builder.setTitle(_parent.getString(R.string.MarkerDeleteQuestion))
						.setPositiveButton(_parent.getString(R.string.yes),
								dialogClickListener)
						.setNegativeButton(_parent.getString(R.string.no),
								dialogClickListener).show();
			}
		});
	}

	/**
	 * export waypoint to gpx
	 **/
	void exportPosPointToGpx(PosPointTbl posPoint) {
		// gpx file schreiben
		// Liste von Points exportieren
		List<PosPointTbl> pointList = new ArrayList<PosPointTbl>();
		pointList.add(posPoint);
		String sWaypointListToGpx = GpxHelper.exportWayPointListToGpx(pointList);

		// gpx file schreiben und senden
		InputStream is = new ByteArrayInputStream(sWaypointListToGpx.getBytes());
		// The base name is the point's name plus "_" and the marker-list file name.
		// getNextFreeName picks a name with the ".gpx" extension that is still free in the share
		// directory.
		String name = posPoint.Name + "_" + PosPointTbl.MarkerListFileName;
		String filename = FileHelper.getNextFreeName(name, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());

		File f = FileHelper.writeInputStreamToPathFile(
				FileHelper.KARTENWERFTPRO_SHARE_DIR(), filename, is);
		// If the file could not be written, nothing is sent.
		if (f != null) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_SUBJECT, filename);
			// The file is attached as a file Uri, and the chooser title is "Send email...".
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			i.setType("text/plain");

			_parent.startActivity(Intent.createChooser(i, "Send email..."));
		}
	}
}
