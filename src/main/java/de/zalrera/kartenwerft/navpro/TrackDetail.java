/*
 * Drives the track detail panel: it binds the widgets inside the given layout, loads one track
 * from MyApplication.dbNavPro and shows its name, note, dates, statistics and display style, and
 * writes user changes back to the database. Track holds the current record and is replaced by a
 * fresh database copy on every refresh in setTrackToView. editChanged is the shared dirty flag:
 * text edits and the style pickers set it, and saveTrack persists only while it is set and then
 * clears it. Which track is active for recording is held in the EditTrackModel singleton, and the
 * map overlay is rebuilt after each change that affects the drawn lines. When the database reports
 * stale statistics, a background UpdateTrackValuesTask recomputes them and then re-renders the
 * panel.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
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
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.controls.ViewZoomLevelChooser;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.SymbolType;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam_Toaster;
import de.zalrera.kartenwerft.server_api.AsyncTaskStringParamToaster;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * Holds no layout of its own; it attaches listeners to the widgets of an existing layout, so a
 * second instance on the same layout replaces the click listeners but adds another text watcher
 * next to the first.
 */
public class TrackDetail {

	/**
	 * Replaced by a freshly loaded database row in setTrackToView, so any field changed here but
	 * not yet saved is lost on the next refresh.
	 */
	public TrackOrRouteTbl Track;
	/**
	 * Changed only through updateEditMode, which also enables or disables the editable widgets to
	 * match.
	 */
	boolean EditMode;
	/**
	 * Dirty flag that saveTrack reads; the pickers set it just before calling saveTrack, because
	 * saveTrack writes nothing while it is false.
	 */
	boolean editChanged = false;

	/**
	 * Saves as soon as the name or note field loses focus with changes pending, so leaving a field
	 * is enough to persist it without a separate save button.
	 */
	private View.OnFocusChangeListener onfocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (editChanged && !hasFocus) {
				saveTrack();
			}
		}
	};

	/**
	 * Tells the toolbar buttons apart by comparing the clicked view with the button fields; these
	 * are assigned in the constructor, which always runs before any click can arrive.
	 */
	View.OnClickListener onToolbarClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view == buttonEdit) {
				updateEditMode(!EditMode);

			} else if (view == buttonUp) {
				// Edit mode is switched off before the navigation box is cleared and the list is
				// shown, so the panel is left in read-only state.
				updateEditMode(false);
				// clear board navigation
				EditTrackModel.getInstance().SelectedTrackNavBoxChanged(null);
				_navToolBox.onActivateTrackList();
			} else if (view == buttonTrackPointList) {
				_navToolBox.onActivateTrackPointList(Track, null);
			} else if (view == buttonExport) {
				chooseFileFormatDoExport();
			} else if (view == buttonStartStopTracking) {
				// If this track is currently recording, the click stops it by clearing the active
				// track in the model and resetting the name colours to the normal text colour.
				if (EditTrackModel.getInstance().isActiveTrack(Track.Guid)) {
					// --------------------------------------------------------------
					// stopp active Track
					// --------------------------------------------------------------
					EditTrackModel.getInstance().ActiveTrackNavBoxChanged(null);
					setTrackToView(Track);
					buttonStartStopTracking.setBackgroundResource(R.drawable.ic_menu_track_notacktive);
					editTextName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
					textViewName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
				} else {
					// --------------------------------------------------------------
					// start new Track, if not exists another active Track
					// --------------------------------------------------------------
					if (EditTrackModel.getInstance().getActiveTrack() != null) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The No button shares this listener; checking for BUTTON_POSITIVE
								// makes that click do nothing.
								if (which == AlertDialog.BUTTON_POSITIVE) {
									editTextName.setTextColor(Color.RED);
									textViewName.setTextColor(Color.RED);
									EditTrackModel.getInstance().ActiveTrackNavBoxChanged(Track);
									buttonStartStopTracking.setBackgroundResource(R.drawable.ic_menu_track_active);
								}
							}
						};
						AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
						String message = _parent.getString(R.string.ContinueTrackWhenTrackActiveQuestion);
						// Fills the two placeholders in the question text, e.g. "%ACTIVETRACK%"
						// becomes the name of the track already recording and "%NEWACTIVETRACK%"
						// the name of this one.
						message = message.replace("%ACTIVETRACK%", EditTrackModel.getInstance().getActiveTrack().Name);
						message = message.replace("%NEWACTIVETRACK%", Track.Name);
						builder.setMessage(message).setPositiveButton(_parent.getString(R.string.yes), dialogClickListener)
								.setNegativeButton(_parent.getString(R.string.no), dialogClickListener).show();

					} else {
						editTextName.setTextColor(Color.RED);
						textViewName.setTextColor(Color.RED);
						EditTrackModel.getInstance().ActiveTrackNavBoxChanged(Track);
						buttonStartStopTracking.setBackgroundResource(R.drawable.ic_menu_track_active);
					}
				}
			} else if (view == buttonAddTpt) {
				// Adding a point needs a position fix; without LastKnownLocation only a short
				// message is shown and nothing is written.
				if (_parent.LastKnownLocation == null) {
					Toast.makeText(_parent, _parent.getString(R.string.NoLocationAvailableMessage), Toast.LENGTH_SHORT).show();
				} else {
					// Pending name and note edits are saved first because setTrackToView below
					// reloads Track from the database and overwrites both fields.
					saveTrack();
					_navToolBox.writeLocationToTrack(_parent.LastKnownLocation, Track.Guid, true);
					setTrackToView(Track);
				}
			}

		}
	};

	/**
	 * Visibility is written to the database at once and is not tied to edit mode; updateEditMode
	 * never disables this checkbox.
	 */
	private View.OnClickListener _OnVisibleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (checkBoxTrackVisible.isChecked())
				Track.Visible = 1;
			else
				Track.Visible = 0;
			// Visible is stored as 1 or 0, and setTrackToView checks the box only for the value 1.
			MyApplication.dbNavPro.updateOrInsertTrackOrRoute(Track);
			
			 _parent.extMapView.initTrackOverlay();
		}
	};

	/**
	 * Marks the record dirty on every text change; the setText calls in setTrackToView fire this
	 * watcher too, so editChanged is also true right after each refresh.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			editChanged = true;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	/**
	 * Kept so that a new recalculation is started only when no earlier one is still running.
	 */
	UpdateTrackValuesTask updateTrackValuesTask;

	RelativeLayout _activeNavToolLayout;
	MainActivity _parent;
	NavProBoxController _navToolBox;
	/**
	 * Widgets are resolved once in the constructor and must exist in the supplied layout,
	 * otherwise the listener registration that follows fails with a null view.
	 */
	final EditText editTextName;
	final TextView textViewName;
	final EditText editTextNote;
	final CheckBox checkBoxTrackVisible;
	final ImageButton buttonEdit;
	final ImageButton buttonAddTpt;
	final ImageButton buttonExport;
	final ImageView buttonUp;
	final TextView buttonTrackPointList;
	final ImageButton buttonStartStopTracking;

	final TextView buttonView;
	final TextView buttonSymbol;
	final TextView buttonLineType;
	final TextView buttonColor;

	/**
	 * Resolves the widgets, installs all listeners, then shows the given track in read-only mode;
	 * setTrackToView needs every widget field to be assigned, so it has to run after the lookups.
	 */
	public TrackDetail(MainActivity parent, NavProBoxController navToolBox, TrackOrRouteTbl track, RelativeLayout active_trackdetails) {
		_activeNavToolLayout = active_trackdetails;
		_parent = parent;
		_navToolBox = navToolBox;
		editTextName = (EditText) active_trackdetails.findViewById(R.id.editName);
		textViewName = (TextView) active_trackdetails.findViewById(R.id.title);
		editTextName.addTextChangedListener(textWatcher);
		editTextName.setOnFocusChangeListener(onfocusChangeListener);

		editTextNote = (EditText) active_trackdetails.findViewById(R.id.editmarkerNote);
		editTextNote.addTextChangedListener(textWatcher);
		editTextNote.setOnFocusChangeListener(onfocusChangeListener);

		checkBoxTrackVisible = (CheckBox) _activeNavToolLayout.findViewById(R.id.checkBoxVisible);
		checkBoxTrackVisible.setOnClickListener(_OnVisibleClickListener);

		buttonEdit = (ImageButton) _activeNavToolLayout.findViewById(R.id.edit);
		buttonEdit.setOnClickListener(onToolbarClickListener);
		buttonAddTpt = (ImageButton) _activeNavToolLayout.findViewById(R.id.add_tpt);
		buttonAddTpt.setOnClickListener(onToolbarClickListener);
		
		LinearLayout ll_item = (LinearLayout) active_trackdetails.findViewById(R.id.item);
		// Tapping the item row zooms the map to the track's bounding box; a track without one, for
		// example one with no points yet, leaves the map unchanged.
		ll_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((Track != null) && (Track.getBoundingBox() != null))
					_parent.extMapView.zoomToBoundingBox(Track.getBoundingBox()); // goto Zoom View to BBox
			}
		});
		
		buttonExport = (ImageButton) _activeNavToolLayout.findViewById(R.id.export);
		buttonExport.setOnClickListener(onToolbarClickListener);
		buttonUp = (ImageView) _activeNavToolLayout.findViewById(R.id.detailup);
		buttonUp.setOnClickListener(onToolbarClickListener);
		buttonTrackPointList = (TextView) _activeNavToolLayout.findViewById(R.id.tpt_val);
		buttonTrackPointList.setOnClickListener(onToolbarClickListener);
		buttonStartStopTracking = (ImageButton) _activeNavToolLayout.findViewById(R.id.trackpoint_startstop);
		buttonStartStopTracking.setOnClickListener(onToolbarClickListener);

		buttonView = (TextView) _activeNavToolLayout.findViewById(R.id.editmarkerview);
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectTrackViewMinZoomLevel();

			}
		});

		initButtonDeleteListener();

		buttonSymbol = (TextView) _activeNavToolLayout.findViewById(R.id.sym_val);

		buttonSymbol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectTrackSymbol();
			}
		});

		buttonLineType = (TextView) _activeNavToolLayout.findViewById(R.id.val_linetype);
		buttonLineType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectTrackLineType();
			}
		});
		buttonColor = (TextView) _activeNavToolLayout.findViewById(R.id.linecolor_val);
		buttonColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectTrackColor();
			}
		});

		// updateUnits reads the position_format profile value but keeps no result, so this call
		// changes no widget.
		updateUnits();

		setTrackToView(track);
		updateEditMode(false);
	}

	/**
	 * Re-renders the current track; it does nothing until Track has been set once by the
	 * constructor.
	 */
	public void updateViews() {
		setTrackToView(Track);
	}

	/**
	 * A null argument leaves the panel unchanged. Only the argument's Guid is used to reload
	 * Track, but symbol and line type further down are read from the argument object itself, not
	 * from the reloaded row.
	 */
	void setTrackToView(TrackOrRouteTbl track) {
		if (track == null)
			return;

		Track = MyApplication.dbNavPro.getTrackOrRoute(track.Guid);
		
		// Update / Calculate TrackValues if not ok ...
		if (MyApplication.dbNavPro.checkTrackValuesNeedsUpdate(Track) == true) {
			// A new task is built only when none exists or the previous one is no longer RUNNING,
			// so repeated refreshes during a recalculation do not queue more work.
			if ((updateTrackValuesTask == null) || (updateTrackValuesTask.getStatus() != AsyncTask.Status.RUNNING) ) {
				// The last argument false is passed to the toaster base class as show, and finish
				// below reports the result text instead.
				updateTrackValuesTask = new UpdateTrackValuesTask(_parent, _parent.getCancelListener(), false); // kein Toast kommen lassen ...
				updateTrackValuesTask.setDownloadReady(new OnFinishListener_ObjectParam_Toaster() {
					// When recalculation ends, any non-empty message is shown and, only while
					// activeNaviViewId equals 12, the panel is refreshed from a newly loaded row
					// so the updated statistics appear.
					public void finish(Object object) {
						
						// wenn Object nicht leer ist, die zurückgegebene Meldung anzeigen
						if ((object != null) && (object.toString().length()>0))
							Toast.makeText(_parent, object.toString(), Toast.LENGTH_LONG).show();
						
						// mit UPDATE auch gleich die Werte in die View setzen ...
						if (_navToolBox.activeNaviViewId == 12) {
							TrackOrRouteTbl refreshTrack = MyApplication.dbNavPro.getTrackOrRoute(Track.Guid);
							setTrackToView(refreshTrack);
						}
					}
					public void toast(String text) {
						Toast.makeText(_parent, text, Toast.LENGTH_LONG).show();
					}
				});
				// The GUID is the single task parameter; doInBackground loads the track again by
				// guid[0].
				updateTrackValuesTask.execute(Track.Guid);
			}
		}

		// The date view is found through the activity, not the detail layout; if it is missing the
		// method returns here and none of the values below are set.
		TextView date = (TextView) _parent.findViewById(R.id.date);
		if (date == null)
			return;

		// Activiere Trackbuttons 
		Date startDateTime = Track.getStartDateTime();
		// An active track shows "Aktiv seit" with its start time and a red name; otherwise the
		// start time is shown, plus " bis " and the end time when one exists.
		if (EditTrackModel.getInstance().isActiveTrack(Track.Guid)) {
			date.setText("Aktiv seit " + stringhelper.DateTime2Txt(startDateTime));
			editTextName.setTextColor(Color.RED);
			textViewName.setTextColor(Color.RED);
		} else {
			if (Track.getEndDateTime() != null)
				date.setText(stringhelper.DateTime2Txt(startDateTime) + " bis " + stringhelper.DateTime2Txt(Track.getEndDateTime()));
			else
				date.setText(stringhelper.DateTime2Txt(startDateTime));
			editTextName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
			textViewName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
		}

		if (EditTrackModel.getInstance().isActiveTrack(Track.Guid))
			buttonStartStopTracking.setBackgroundResource(R.drawable.ic_menu_track_active);
		else
			buttonStartStopTracking.setBackgroundResource(R.drawable.ic_menu_track_notacktive);

		// --------------------------------------------------------------------
		// Title setzen
		// --------------------------------------------------------------------
		textViewName.setText(Track.Name);
		editTextName.setText(Track.Name);
		editTextNote.setText(Track.Description);
		// --------------------------------------------------------------------
		// Zahlenwerte setzen
		// --------------------------------------------------------------------
		int anz = MyApplication.dbNavPro.getAnzTrackOrRoutePoints(Track.Guid);
		// Chooses singular or plural: 1 gives "1 Trackpunkt", while 0 or 5 give "0 Trackpunkte" or
		// "5 Trackpunkte".
		if (anz != 1)
			buttonTrackPointList.setText(anz + " Trackpunkte");
		else
			buttonTrackPointList.setText(anz + " Trackpunkt");

		((TextView) _parent.findViewById(R.id.dist_val)).setText(Track.getDistance(2));
		((TextView) _parent.findViewById(R.id.time_val)).setText(stringhelper.TimeStampToDurationString(Track.getElapsedTime()));
		((TextView) _parent.findViewById(R.id.avgspeed_val)).setText(stringhelper.getFormattedSpeedString(Track.getAverageSpeed(), 1));
		((TextView) _parent.findViewById(R.id.maxspeed_val)).setText(stringhelper.getFormattedSpeedString(Track.getMaxSpeed(), 1));
		((TextView) _parent.findViewById(R.id.start_val)).setText(stringhelper.DateTime2Txt(Track.getStartDateTime()));
		((TextView) _parent.findViewById(R.id.end_val)).setText(stringhelper.DateTime2Txt(Track.getEndDateTime()));

		// --------------------------------------------------------------------
		// View Checkbox - auf dem Board anzeigen
		// --------------------------------------------------------------------
		checkBoxTrackVisible.setChecked((Track.Visible == 1 ? true: false)); // zeige / verberge das zugehörige Overlay

		// --------------------------------------------------------------------
		// Zoomverhalten - ab welchem Zoomfaktor ist das Element auf dem Board anzuzeigen
		// --------------------------------------------------------------------
		if (Track.VisibleMinZoomLevel == ViewZoomLevelChooser.MinVisibleZoomLevels[0]) {
			buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[0]);
		} else if (Track.VisibleMinZoomLevel == ViewZoomLevelChooser.MinVisibleZoomLevels[1]) {
			buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[1]);
		} else {
			buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[2]);
		}

		// symbol
		buttonSymbol.setText(SymbolType.TrackSymbolText[track.Symbol]);
		buttonSymbol.setCompoundDrawablesWithIntrinsicBounds(SymbolType.TrackSymbolRes_TextView[track.Symbol], 0, R.drawable.dropdown_ic_arrow_pressed_holo_dark, 0);
		// linetype
		buttonLineType.setText(SymbolType.TrackLineTypeText[track.LineType]);
		buttonLineType.setCompoundDrawablesWithIntrinsicBounds(SymbolType.TrackLineTypeRes_TextView[track.LineType], 0,
				R.drawable.dropdown_ic_arrow_pressed_holo_dark, 0);
		// color
		int colorIdx = 0;
		// Maps the stored colour name to an index, ignoring case: null or "RED" gives 0, "green"
		// gives 1, and an unknown name also stays at 0.
		if (Track.Rgb == null) {
			colorIdx = 0; // Color.RED
		} else {
			if (Track.Rgb.equalsIgnoreCase("RED")) {
				colorIdx = 0;
			} else if (Track.Rgb.equalsIgnoreCase("GREEN")) {
				colorIdx = 1;
			} else if (Track.Rgb.equalsIgnoreCase("BLUE")) {
				colorIdx = 2;
			} else if (Track.Rgb.equalsIgnoreCase("BLACK")) {
				colorIdx = 3;
			}
		}

		buttonColor.setText(SymbolType.TrackColorText[colorIdx]);
		buttonColor.setCompoundDrawablesWithIntrinsicBounds(SymbolType.TrackColorRes_TextView[colorIdx], 0,
				R.drawable.dropdown_ic_arrow_pressed_holo_dark, 0);
	}

	/**
	 * Offers the export formats with the first entry preselected; position 1 exports a kwx file
	 * without photos, 2 a kwx file with photos, and any other position a GPX file.
	 */
	void chooseFileFormatDoExport() {
		String[] items = ExportHelper.getChooseFileFormatItems(true);
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.FileFormatChooserTitle));
		// Left empty on purpose: the selection is read from the list view only when the Yes button
		// is pressed.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog ad = (AlertDialog) dialog;
				if (ad.getListView() != null) {
					int pos = ad.getListView().getCheckedItemPosition();
					// The export helpers take a list, so the single track is wrapped in a
					// one-element list.
					List<TrackOrRouteTbl> lst = new ArrayList<TrackOrRouteTbl>();
					lst.add(Track);
					if (pos == 1) {
						exportTrackListToKwx(lst, false);
					} else if (pos == 2) {
						exportTrackListToKwx(lst, true);
					} else {
						exportTrackListToGpx(lst);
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
		AlertDialog ad = builder.create();
		ad.show();

	}

	void exportTrackListToKwx(List<TrackOrRouteTbl> lstTracks, boolean includingPhotos) {
		// A null point list ends the export silently without a message or a file.
		List<PosPointTbl> tblTrackPoints = MyApplication.dbNavPro.getListOfTrackOrRoutePoints(lstTracks, 5, "_id ASC");
		if (tblTrackPoints == null)
			return;

		List<PosPointPictureTbl> PhotoList = null;
		// Photos are looked up by the GUIDs of the loaded points, so only pictures attached to
		// those points are included.
		if (includingPhotos) {
			List<String> guidList = new ArrayList<String>();
			for (PosPointTbl tptPoint : tblTrackPoints) {
				guidList.add(tptPoint.Guid);
			}
			PhotoList = MyApplication.dbNavPro.getListOfPosPointPictures(guidList);
		}
		// The file is shared only when the helper produced one; a null result ends the export
		// without any notice.
		File tmpAppPathFile = KwxHelper.exportTrackListToKwx(lstTracks, tblTrackPoints, PhotoList);
		if (tmpAppPathFile != null) {
			ShareHelper.shareFile(_parent, tmpAppPathFile.getName(), tmpAppPathFile);
		}
	}

	void exportTrackListToGpx(List<TrackOrRouteTbl> lstTracks) {
		// The GPX text is turned into bytes with the platform default charset before being written
		// to the share directory.
		String gpx = GpxHelper.exportTrackListToGpx(lstTracks);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(gpx.getBytes());

		// getNextFreeName picks a name that is still free in the share directory, so earlier
		// exports stay in place.
		String fileName = FileHelper.getNextFreeName(TrackOrRouteTbl.TrackListFileName, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
		File tmpAppPathFile = FileHelper.writeInputStreamToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), fileName, inputStream);
		if (tmpAppPathFile != null) {
			ShareHelper.shareFile(_parent, fileName, tmpAppPathFile);
		}
	}

	/**
	 * Writes name and note from the edit fields, stores the row, passes it to EditTrackModel and
	 * rebuilds the overlay, but only while editChanged is set; the flag is cleared either way and
	 * the result is always true.
	 */
	boolean saveTrack() {
		if (editChanged) {
			Track.Name = editTextName.getText().toString();
			textViewName.setText(Track.Name);
			Track.Description = editTextNote.getText().toString();
			MyApplication.dbNavPro.updateOrInsertTrackOrRoute(Track);
			// Send back the new Values to the TrackModel -> NavBoard ...
			EditTrackModel.getInstance().SelectedTrackNavBoxChanged(Track);
			// lines may have changed - renew the Track Overlay
			_parent.extMapView.initTrackOverlay();
		}
		editChanged = false;
		return true;
	}

	/**
	 * The delete button is wired here instead of in a field because it needs no other handling
	 * after setup.
	 */
	private void initButtonDeleteListener() {
		ImageButton btn_trackdetail_delete = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);
		btn_trackdetail_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_POSITIVE) {
							// An active track is deactivated before the row is deleted, so the
							// model does not keep recording into a track that no longer exists.
							if (EditTrackModel.getInstance().isActiveTrack(Track.Guid)) {
								EditTrackModel.getInstance().ActiveTrackNavBoxChanged(null);
							}
							MyApplication.dbNavPro.deleteTrackOrRoute(Track.Guid);
							// lines may have changed - renew the Track Overlay
							_parent.extMapView.initTrackOverlay();

							// After deletion the panel has no record to show, so navigation
							// returns to the track list.
							_navToolBox.onActivateTrackList();
						}
					}
				};
				AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
				builder.setTitle(_parent.getString(R.string.DeleteTrackQuestion))
				.setPositiveButton(_parent.getString(R.string.yes), dialogClickListener)
				.setNegativeButton(_parent.getString(R.string.no), dialogClickListener).show();
			}
		});

	}

	public void updateUnits() {
		MyApplication.getProfileString("position_format", "0");
	}

	/**
	 * Switches between the read-only title and the editable name field and enables the note and
	 * the four style buttons only in edit mode; the visibility checkbox and the toolbar buttons
	 * keep their state.
	 */
	void updateEditMode(boolean setToActive) {
		EditMode = setToActive;

		if (EditMode) {
			textViewName.setVisibility(View.GONE);
			editTextName.setVisibility(View.VISIBLE);
			editTextName.setBackgroundResource(R.drawable.shape_editbg);
			editTextNote.setBackgroundResource(R.drawable.shape_editbg);
			buttonView.setBackgroundResource(R.drawable.selector_navcombo);

			buttonSymbol.setBackgroundResource(R.drawable.selector_navcombo);
			buttonLineType.setBackgroundResource(R.drawable.selector_navcombo);

			buttonColor.setBackgroundResource(R.drawable.selector_navcombo);
		} else {
			textViewName.setVisibility(View.VISIBLE);
			editTextName.setVisibility(View.GONE);
			// The name field gets a transparent background here, while the other widgets switch to
			// the disabled edit shape.
			editTextName.setBackgroundColor(_parent.getResources().getColor(R.color.transparent));
			editTextNote.setBackgroundResource(R.drawable.shape_editbg_disabled);
			buttonView.setBackgroundResource(R.drawable.shape_editbg_disabled);

			buttonSymbol.setBackgroundResource(R.drawable.shape_editbg_disabled);

			buttonLineType.setBackgroundResource(R.drawable.shape_editbg_disabled);

			buttonColor.setBackgroundResource(R.drawable.shape_editbg_disabled);
		}

		editTextName.setEnabled(EditMode);
		editTextNote.setEnabled(EditMode);
		buttonView.setEnabled(EditMode);

		buttonSymbol.setEnabled(EditMode);
		buttonLineType.setEnabled(EditMode);
		buttonColor.setEnabled(EditMode);

		if (EditMode)
			buttonEdit.setBackgroundResource(R.drawable.ic_menu_editon);
		else
			buttonEdit.setBackgroundResource(R.drawable.ic_menu_editoff);

	}

	/**
	 * Preselects the current minimum zoom level; the checked position indexes MinVisibleZoomLevels
	 * and MinVisibleZoomLevelTexts, so the chooser's list must match those arrays in order.
	 */
	private void selectTrackViewMinZoomLevel() {
		ViewZoomLevelChooser viewZoomLevelChooser = new ViewZoomLevelChooser(_parent, Track.VisibleMinZoomLevel);
		viewZoomLevelChooser.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog ad = (AlertDialog) dialog;
				int pos = ad.getListView().getCheckedItemPosition();
				// Saves only when the level really changed, and because saveTrack also copies the
				// text fields, pending name and note edits are stored with it.
				if (Track.VisibleMinZoomLevel != ViewZoomLevelChooser.MinVisibleZoomLevels[pos]) {
					Track.VisibleMinZoomLevel = ViewZoomLevelChooser.MinVisibleZoomLevels[pos];
					buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[pos]);
					editChanged = true;
					saveTrack();
				}
				dialog.dismiss();
			}
		});
		AlertDialog ad = viewZoomLevelChooser.create();
		ad.show();
	}

	/**
	 * An empty or null point list shows a message and writes no file; the points are checked here
	 * but the GPX text is built from the track list alone.
	 */
	void exportTrackToGpx(TrackOrRouteTbl trackOrRoute, List<PosPointTbl> tblTrackPoints) {
		if ((tblTrackPoints == null) || (tblTrackPoints.size() == 0)) {
			Toast.makeText(_parent, _parent.getString(R.string.FileExportTrackNoTrackPointsMessage), Toast.LENGTH_SHORT).show();
			return;
		}

		List<TrackOrRouteTbl> lstTracks = new ArrayList<TrackOrRouteTbl>();
		lstTracks.add(trackOrRoute);
		String gpx = GpxHelper.exportTrackListToGpx(lstTracks);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(gpx.getBytes());

		// Prefixes the file name with the track name so that exports of different tracks are easy
		// to tell apart in the share directory.
		String fileName = FileHelper.getNextFreeName(trackOrRoute.Name + "_" + TrackOrRouteTbl.TrackListFileName, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
		File tmpAppPathFile = FileHelper.writeInputStreamToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), fileName, inputStream);
		if (tmpAppPathFile != null) {
			// ------------------------------------------
			// Share the GPX File ...
			// ------------------------------------------
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
			Uri uri = Uri.fromFile(tmpAppPathFile);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.setType("text/plain");
			_parent.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}

	/**
	 * Each radio button in the symbol layout carries its symbol index as a string tag; the tag
	 * matching the current Symbol is preselected, and on Yes the checked tag is parsed back into
	 * the index.
	 */
	private void selectTrackSymbol() {
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.SymbolChooserQuestion));
		builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog aDialog = (AlertDialog) dialog;
				RadioGroup rg = (RadioGroup) aDialog.findViewById(R.id.radiogroup);
				RadioButton rButtonChecked = (RadioButton) aDialog.findViewById(rg.getCheckedRadioButtonId());
				String tag = rButtonChecked.getTag().toString();
				// set Image
				int pos = Integer.parseInt(tag);
				Track.Symbol = pos;
				buttonSymbol.setText(SymbolType.TrackSymbolText[pos]);
				buttonSymbol.setCompoundDrawablesWithIntrinsicBounds(SymbolType.TrackSymbolRes_TextView[pos], 0, R.drawable.dropdown_ic_arrow_pressed_holo_dark, 0);

				// Setting the flag is needed because saveTrack writes nothing while it is false;
				// the choice is stored at once instead of waiting for a focus change.
				editChanged = true;
				saveTrack();

				dialog.dismiss();
			}
		});
		HorizontalScrollView scrollView = (HorizontalScrollView) LayoutInflater.from(_parent).inflate(R.layout.lay_tracksymbol_radiobuttons, null);
		RadioGroup rg = (RadioGroup) scrollView.findViewById(R.id.radiogroup);
		int anzRadioButtons = rg.getChildCount();
		// Comparing strings, e.g. Symbol 2 becomes "2" and checks the button tagged "2"; the loop
		// stops at the first match.
		String checkedValue = String.valueOf(this.Track.Symbol);
		for (int i = 0; i < anzRadioButtons; i++) {
			View v = rg.getChildAt(i);
			if (v instanceof RadioButton) {
				if (v.getTag().toString().equals(checkedValue)) {
					((RadioButton) v).setChecked(true);
					break;
				}
			}
		}
		builder.setView(scrollView);
		AlertDialog ad = (AlertDialog) builder.create();
		ad.show();
	}

	/**
	 * Works like the symbol chooser, but the tags index the line type arrays and the chosen value
	 * is stored in LineType.
	 */
	private void selectTrackLineType() {
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.LineChooserQuestion));
		builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog aDialog = (AlertDialog) dialog;
				RadioGroup rg = (RadioGroup) aDialog.findViewById(R.id.radiogroup);
				RadioButton rButtonChecked = (RadioButton) aDialog.findViewById(rg.getCheckedRadioButtonId());
				String tag = rButtonChecked.getTag().toString();
				// set Image
				int pos = Integer.parseInt(tag);
				Track.LineType = pos;
				buttonLineType.setText(SymbolType.TrackLineTypeText[pos]);
				buttonLineType.setCompoundDrawablesWithIntrinsicBounds(SymbolType.TrackLineTypeRes_TextView[pos], 0,
						R.drawable.dropdown_ic_arrow_pressed_holo_dark, 0);
				editChanged = true;
				saveTrack();

				dialog.dismiss();
			}
		});
		HorizontalScrollView scrollView = (HorizontalScrollView) LayoutInflater.from(_parent).inflate(R.layout.lay_tracklinetype_radiobuttons, null);
		RadioGroup rg = (RadioGroup) scrollView.findViewById(R.id.radiogroup);
		int anzRadioButtons = rg.getChildCount();
		String checkedValue = String.valueOf(this.Track.LineType);
		for (int i = 0; i < anzRadioButtons; i++) {
			View v = rg.getChildAt(i);
			if (v instanceof RadioButton) {
				if (v.getTag().toString().equals(checkedValue)) {
					((RadioButton) v).setChecked(true);
					break;
				}
			}
		}
		builder.setView(scrollView);
		AlertDialog ad = (AlertDialog) builder.create();
		ad.show();
	}

	/**
	 * Uses the same index-to-name mapping as setTrackToView, 0 RED, 1 GREEN, 2 BLUE and 3 BLACK,
	 * so both places have to change together.
	 */
	private void selectTrackColor() {
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.LineColorChooserQuestion));
		builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog aDialog = (AlertDialog) dialog;
				RadioGroup rg = (RadioGroup) aDialog.findViewById(R.id.radiogroup);
				RadioButton rButtonChecked = (RadioButton) aDialog.findViewById(rg.getCheckedRadioButtonId());
				String tag = rButtonChecked.getTag().toString();
				// set Image
				int pos = Integer.parseInt(tag);
				// A tag outside 0 to 3 leaves Rgb unchanged, but the text and icon are still taken
				// from the colour arrays at that index.
				if (pos == 0) {
					Track.Rgb ="RED";
				} else if (pos == 1) {
					Track.Rgb ="GREEN";
				} else if (pos == 2) {
					Track.Rgb ="BLUE";
				} else if (pos == 3) {
					Track.Rgb ="BLACK";
				}
				buttonColor.setText(SymbolType.TrackColorText[pos]);
				buttonColor.setCompoundDrawablesWithIntrinsicBounds(SymbolType.TrackColorRes_TextView[pos], 0, R.drawable.dropdown_ic_arrow_pressed_holo_dark, 0);

				editChanged = true;
				saveTrack();

				dialog.dismiss();
			}
		});
		HorizontalScrollView scrollView = (HorizontalScrollView) LayoutInflater.from(_parent).inflate(R.layout.lay_trackcolor_radiobuttons, null);
		RadioGroup rg = (RadioGroup) scrollView.findViewById(R.id.radiogroup);
		int anzRadioButtons = rg.getChildCount();
		// Starts at "0" so that a null colour, RED, or any unknown name preselects the first
		// button.
		String checkedValue = "0";
		if (Track.Rgb == null || Track.Rgb.equalsIgnoreCase("RED")) 
			checkedValue = "0";
		else if (Track.Rgb.equalsIgnoreCase("GREEN"))
			checkedValue = "1";
		else if (Track.Rgb.equalsIgnoreCase("BLUE"))
			checkedValue = "2";
		else if (Track.Rgb.equalsIgnoreCase("BLACK"))
			checkedValue = "3";
		for (int i = 0; i < anzRadioButtons; i++) {
			View v = rg.getChildAt(i);
			if (v instanceof RadioButton) {
				if (v.getTag().toString().equals(checkedValue)) {
					((RadioButton) v).setChecked(true);
					break;
				}
			}
		}
		builder.setView(scrollView);
		AlertDialog ad = (AlertDialog) builder.create();
		ad.show();
	}

	/**
	 * Recalculates the stored statistics of one track off the main thread; the parameter is its
	 * GUID.
	 */
	class UpdateTrackValuesTask extends AsyncTaskStringParamToaster {

		public UpdateTrackValuesTask(Context context, DialogInterface.OnCancelListener cancelListener, Boolean show) {
			super(context, cancelListener, show);
		}
		
		@Override
		protected String doInBackground(String... guid) {
			// "0" is the result returned when loading the track or the update throws.
			String res = "0";
			try {
				// The track is loaded again inside the task, so the recalculation works on the
				// current database row rather than on the panel's Track object.
				res = MyApplication.dbNavPro.getTrackOrRoute(guid[0]).updateTrackValues(true);	
			}
			catch(Exception ex){
				// The exception text is sent as progress so it can be shown to the user while the
				// task still returns normally.
				publishProgress(ex.getLocalizedMessage());
			}
			return res;
		}
	}
}
