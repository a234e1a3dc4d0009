/*
 * Shows one stored route in the navigation tool panel and lets the user edit, show or hide,
 * delete, export and start or stop routing for it. The constructor finds the panel's views and
 * wires their listeners, then loads the route with setRouteToView and sets view mode 1 through
 * updateEditMode. Edits flow back through saveRoute or the visibility listener into
 * MyApplication.dbNavPro, followed by a redraw of the route overlay. The editChanged flag is
 * shared by the text watcher, the focus listener, the chooser dialogs and saveRoute. Mode and
 * active-route changes are published to the EditRouteModel singleton, and panel navigation goes
 * through the NavProBoxController.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RouteDetail
{
	final String TAG = "RouteDetail";
	/**
	 * Current route record; setRouteToView replaces it with a fresh copy from the database, and
	 * every listener reads it at click time, so they always act on the latest copy.
	 */
	public TrackOrRouteTbl Route;
	MainActivity _parent;
	/**
	 * Dirty flag: set by any text change in the name or note field and by the chooser dialogs;
	 * saveRoute writes only while it is true, then clears it.
	 */
	boolean editChanged = false;
	RelativeLayout _activeNavToolLayout;
	NavProBoxController _navToolBox;
	final EditText editTextName;
	final TextView textViewName;
	final EditText editTextNote;
	final CheckBox checkBoxRouteVisible;
	final ImageButton buttonEdit;
	final ImageButton buttonNextWpt;
	final ImageButton buttonExport;
	final ImageView buttonUp;
	final TextView buttonRoutePointList;
	final ImageButton buttonStartStopRouting;
	final TextView buttonView;
	final TextView buttonLineType;
	final TextView buttonColor;
	
	/**
	 * Listeners are attached before any data is loaded. When updateUnits runs at the end of
	 * construction, the Route field is still null, so it returns at once; setRouteToView then
	 * fills it. setRouteToView must come before updateEditMode(1), because updateEditMode
	 * dereferences the Route field.
	 */
	public RouteDetail(final MainActivity mainActivity, final NavProBoxController navToolBox, TrackOrRouteTbl Route,
			RelativeLayout activeNavToolLayout)
	{
		_activeNavToolLayout = activeNavToolLayout;
		_parent = mainActivity;
		_navToolBox = navToolBox;
		editTextName = (EditText) activeNavToolLayout.findViewById(R.id.editName);
		textViewName = (TextView) activeNavToolLayout.findViewById(R.id.title);
		// Both edit fields share one watcher and one focus listener, so typing in either marks the
		// route dirty, and leaving either field saves it.
		editTextName.addTextChangedListener(textWatcher);
		editTextName.setOnFocusChangeListener(onfocusChangeListener);
		editTextNote = (EditText) activeNavToolLayout.findViewById(R.id.editmarkerNote);
		editTextNote.addTextChangedListener(textWatcher);
		editTextNote.setOnFocusChangeListener(onfocusChangeListener);
		checkBoxRouteVisible = (CheckBox) _activeNavToolLayout.findViewById(R.id.checkBoxVisible);
		checkBoxRouteVisible.setOnClickListener(_OnVisibleClickListener);
		
		// Edit button
		buttonEdit = (ImageButton) _activeNavToolLayout.findViewById(R.id.edit);
		buttonEdit.setOnClickListener(onToolbarClickListener);
		
		// Next WPT button for active route
		buttonNextWpt = (ImageButton) _activeNavToolLayout.findViewById(R.id.next_wpt);
		buttonNextWpt.setOnClickListener(onToolbarClickListener);
		
		// center map view on route
		final LinearLayout item = (LinearLayout) activeNavToolLayout.findViewById(R.id.item);
		item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses RouteDetail.this.Route rather than the constructor argument, so the map
				// centres on the copy most recently reloaded from the database.
				_parent.extMapView.setMapViewCenterToRoute(RouteDetail.this.Route, true);
			}
		});
		
		// Export button
		buttonExport = (ImageButton) _activeNavToolLayout.findViewById(R.id.export);
		buttonExport.setOnClickListener(onToolbarClickListener);
		
		// Up button
		buttonUp = (ImageView) _activeNavToolLayout.findViewById(R.id.detailup);
		buttonUp.setOnClickListener(onToolbarClickListener);
		
		// Route point list button
		buttonRoutePointList = (TextView) _activeNavToolLayout.findViewById(R.id.wpt_val);
		buttonRoutePointList.setOnClickListener(onToolbarClickListener);
		
		// Start/Stopp routing
		buttonStartStopRouting = (ImageButton) _activeNavToolLayout.findViewById(R.id.route_startstop);
		buttonStartStopRouting.setOnClickListener(onToolbarClickListener);
		
		// select route minZoomLevel
		buttonView = (TextView) _activeNavToolLayout.findViewById(R.id.editmarkerview);
		buttonView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectRouteViewMinZoomLevel();
			}
		});
		
		// route delete
		initButtonDeleteListener();
		
		// route line type
		buttonLineType = (TextView) _activeNavToolLayout.findViewById(R.id.val_linetype);
		buttonLineType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectRouteLineType();
			}
		});
		
		// route color
		buttonColor = (TextView) _activeNavToolLayout.findViewById(R.id.linecolor_val);
		buttonColor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectRouteColor();
			}
		});
		
		// Ersteinstellung
		updateUnits();
		
		// Daten in die Felder bringen
		setRouteToView(Route);
		
		// EditMode = 1
		updateEditMode(1);
	}
	
	public void updateViews()
	{
		setRouteToView(Route);
	}

	/**
	 * loads the route from the database and shows it in the views
	 * 
	 * @param Route
	 */
	void setRouteToView(TrackOrRouteTbl Route)
	{
		// A null argument leaves the panel and the Route field untouched.
		if (Route == null)
			return;
		
		try
		{
			// Route in die Variable
			this.Route = MyApplication.dbNavPro.getTrackOrRoute(Route.Guid);
			
			// Edit Mode auf gespeicherten Wert stellen
			updateEditMode(Route.getMode());
			
			final TextView textViewDate = ((TextView) _parent.findViewById(R.id.date));
			
			// These views are looked up in the whole activity, not the panel, and are filled only
			// when present there.
			if (textViewDate != null)
			{
				textViewDate.setText(Route.getRouteDistance(2));
			}
			
			final TextView textViewDistance = ((TextView) _parent.findViewById(R.id.dist_val));
			
			if (textViewDistance != null)
			{
				textViewDistance.setText(this.Route.getRouteDistance(2));
			}
			
			// Name
			textViewName.setText(this.Route.Name);
			// Calling setText fires the shared TextWatcher, so loading a route also sets
			// editChanged; the next focus loss on either field then writes the route back through
			// saveRoute.
			editTextName.setText(this.Route.Name);
			
			// Notiz
			editTextNote.setText(this.Route.Description);
			
			// RoutePointsListe als Button
			int anzWpts = MyApplication.dbNavPro.getAnzTrackOrRoutePoints(this.Route.Guid);
			// Singular or plural label: 0 gives "0 Wegpunkte", 1 gives "1 Wegpunkt", 5 gives "5
			// Wegpunkte".
			if (anzWpts != 1)
			{
				buttonRoutePointList.setText(anzWpts + " Wegpunkte");
			}
			else
			{
				buttonRoutePointList.setText(anzWpts + " Wegpunkt");
			}
			
			// Checkbox für Sichtbar setzen
			this.checkBoxRouteVisible.setChecked((this.Route.Visible == 1) ? true : false);
			
			// Only the first two entries of MinVisibleZoomLevels are compared; any other stored
			// value shows the third text.
			if (this.Route.VisibleMinZoomLevel == ViewZoomLevelChooser.MinVisibleZoomLevels[0])
			{
				buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[0]);
			}
			else if (this.Route.VisibleMinZoomLevel == ViewZoomLevelChooser.MinVisibleZoomLevels[1])
			{
				buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[1]);
			}
			else
			{
				buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[2]);
			}
			
			// Linetype
			buttonLineType.setText(SymbolType.RouteLineTypeText[Route.LineType]);
			// LineType is used directly as an index into both SymbolType arrays, with a dropdown
			// arrow drawn on the right.
			buttonLineType.setCompoundDrawablesWithIntrinsicBounds(	SymbolType.RouteLineTypeRes_TextView[Route.LineType],
																												0,
																												R.drawable.dropdown_ic_arrow_pressed_holo_dark,
																												0);
			
			// Color
			int colorselectIx = 0;
			if (this.Route.Rgb != null)
			{
				if (this.Route.Rgb.equalsIgnoreCase("BLUE"))
				{
					colorselectIx = 0;
				}
				else if (this.Route.Rgb.equalsIgnoreCase("RED"))
				{
					colorselectIx = 1;
				}
				else if (this.Route.Rgb.equalsIgnoreCase("GREEN"))
				{
					colorselectIx = 2;
				}
				else if (this.Route.Rgb.equalsIgnoreCase("BLACK"))
				{
					colorselectIx = 3;
				}
			}
			
			buttonColor.setText(SymbolType.RouteColorText[colorselectIx]);
			buttonColor.setCompoundDrawablesWithIntrinsicBounds(SymbolType.RouteColorRes_TextView[colorselectIx],
																													0,
																													R.drawable.dropdown_ic_arrow_pressed_holo_dark,
																													0);
		}
		catch (Exception ex)
		{
			// Any failure while loading is only logged, which can leave the fields partly filled.
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Makes the route's first point the active waypoint. If the route is in mode 2, it is first
	 * switched to mode 3, and that change is published.
	 */
	void setPosPointToActiveWayPoint()
	{
		// Edit Mode auf 3 zurückstellen
		if (Route.getMode() == 2)
		{
			updateEditMode(3);
			EditRouteModel.getInstance().SelectedRouteNavBoxChanged(Route);
		}
		
		// ersten Wegpunkt der Route holen
		PosPointTbl posPoint = MyApplication.dbNavPro.getFirstPosPointfromRoute(this.Route.Guid);
		// The point read from the database is set to mode 3 before it is published to the model
		// and to the nav box.
		posPoint.setMode(3);
		
		// Nächsten Wegpunkt setzen
		EditRouteModel.getInstance().ActiveWayPointNavBoxChanged(posPoint);
		
		// Active posPoint im NavBox setzen
		_navToolBox.updateActiveWayPoint(posPoint);
	}
	
	/**
	 * choose FileFormat dialog for export of this route
	 */
	void chooseFileFormatDoExport()
	{
		// The single-choice list starts with item 0 checked; the choice listener is empty because
		// the selection is read only when the positive button is pressed.
		final String[] items = ExportHelper.getChooseFileFormatItems(true);
		
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.FileFormatChooserTitle));
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				AlertDialog dialog = (AlertDialog) dialog1;
				// Position 1 exports KWX without pictures, and 2 exports KWX with pictures.
				// Position 0, or -1 when nothing is checked, falls through to GPX.
				if (dialog.getListView() != null)
				{
					int selectedItemPosition = dialog.getListView().getCheckedItemPosition();
					List<TrackOrRouteTbl> listRoutes = new ArrayList<TrackOrRouteTbl>();
					listRoutes.add(Route);
					
					if (selectedItemPosition == 1)
					{
						exportRouteListToKwx(listRoutes, false);
					}
					else if (selectedItemPosition == 2)
					{
						exportRouteListToKwx(listRoutes, true);
					}
					else
					{
						// GPX is default
						exportRouteListToGpx(listRoutes);
					}
				}
				
				// The negative button below only dismisses, so cancelling exports nothing.
				dialog1.dismiss();
			}
		});
		
		builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * 
	 * @param routeListToExport
	 * @param exportWithPics
	 */
	void exportRouteListToKwx(List<TrackOrRouteTbl> routeListToExport, boolean exportWithPics)
	{
		// get route points
		List<PosPointTbl> routePoints = MyApplication.dbNavPro.getListOfTrackOrRoutePoints(	routeListToExport,
																																												6,
																																												"WayPointOrder ASC");
		// Points are fetched for all listed routes in WayPointOrder ascending order. If the fetch
		// returns null, no file is written and nothing is shared.
		if (routePoints != null)
		{
			List<PosPointPictureTbl> listOfPictures = null;
			
			// Without pictures, listOfPictures stays null when passed to KwxHelper.
			if (exportWithPics)
			{
				// get list of pictures for route points
				List<String> posPointGuids = new ArrayList<String>();
				Iterator<PosPointTbl> routePointIt = routePoints.iterator();
				// Collects the Guid of every point, so their pictures can be fetched in a single
				// query.
				while (routePointIt.hasNext())
				{
					PosPointTbl posPoint = routePointIt.next();
					posPointGuids.add(posPoint.Guid);
				}
				
				listOfPictures = MyApplication.dbNavPro.getListOfPosPointPictures(posPointGuids);
			}
			
			// export to kwx file
			File outFile = KwxHelper.exportRouteListToKwx(routeListToExport, routePoints, listOfPictures);
			
			// The share sheet opens only if KwxHelper returned a file.
			if (outFile != null)
			{
				ShareHelper.shareFile(_parent, outFile.getName(), outFile);
			}
		}
	}
	
	/**
	 * export to gpx
	 * 
	 * @param routeListToExport
	 */
	void exportRouteListToGpx(List<TrackOrRouteTbl> routeListToExport)
	{
		String routeXml = GpxHelper.exportRouteListToGpx(routeListToExport);
		// getBytes() with no argument encodes the XML in the platform's default charset.
		ByteArrayInputStream stream = new ByteArrayInputStream(routeXml.getBytes());
		
		// The name returned here is used both to write the file and as the share title, so the two
		// always match.
		String fileName = FileHelper.getNextFreeName(	TrackOrRouteTbl.RouteListFileName,
																									".gpx",
																									FileHelper.KARTENWERFTPRO_SHARE_DIR());
		
		File outFile = FileHelper.writeInputStreamToPathFile(	FileHelper.KARTENWERFTPRO_SHARE_DIR(), fileName,
																													stream);
		
		if (outFile != null)
		{
			ShareHelper.shareFile(_parent, fileName, outFile);
		}
	}
	
	/**
	 * Copies the name and note fields into Route, persists it, republishes the route and rebuilds
	 * the overlay. Always returns true, and clears editChanged even when nothing was written.
	 */
	boolean saveRoute()
	{
		if (editChanged)
		{
			// The fields are read only here, so other properties set on Route by the callers (zoom
			// level, line type, colour) are saved together with whatever text is in the fields.
			Route.Name = editTextName.getText().toString();
			textViewName.setText(Route.Name);
			
			Route.Description = editTextNote.getText().toString();
			
			MyApplication.dbNavPro.updateOrInsertTrackOrRoute(Route);
			
			// update route layout
			EditRouteModel.getInstance().SelectedRouteNavBoxChanged(Route);
			_parent.extMapView.initRouteOverlay();
		}
		
		editChanged = false;
		
		return true;
	}

	private TextWatcher textWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		// Only the final callback sets the flag; any change, including a setText done by the code
		// itself, counts.
		public void afterTextChanged(Editable s)
		{
			editChanged = true;
		}
	};
	
	/**
	 * Saves only when a field loses focus after a change; gaining focus, or losing it with no
	 * change, does nothing.
	 */
	private View.OnFocusChangeListener onfocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// die View hat den Fokus verloren
			if (editChanged && !hasFocus)
			{
				saveRoute();
			}
			
		}
	};
	
	/**
	 * One listener serves the toolbar buttons and tells them apart by comparing the clicked view
	 * with each field.
	 */
	View.OnClickListener onToolbarClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == buttonEdit)
			{
				// Edit an/aus
				// EditMode in der Instanz merken
				if (Route.getMode() == 2)
				{
					updateEditMode(1);
				}
				else
				{
					// if selected route is active -> switch active off
					if (EditRouteModel.getInstance().isActiveRoute(Route.Guid))
					{
						EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
					}
					
					updateEditMode(2);
				}
				
				// update selected route
				EditRouteModel.getInstance().SelectedRouteNavBoxChanged(Route);
			}
			else if (v == buttonNextWpt)
			{
				// aktiven Wegpunkt suchen
				PosPointTbl actPosPoint = EditRouteModel.getInstance().getActiveWayPoint();
				// Nothing happens when no waypoint is active or when the active one has no
				// successor.
				if (actPosPoint == null)
				{
					return;
				}
				
				// den nächsten Wegpunkt suchen
				PosPointTbl nextPosPoint = MyApplication.dbNavPro.getNextWayPoint(actPosPoint);
				if (nextPosPoint == null)
				{
					return;
				}
				
				// Den nächsten Wegpunkt setzen
				EditRouteModel.getInstance().ActiveWayPointNavBoxChanged(nextPosPoint);
				// The next waypoint goes to both the model and the nav box, the same pair that
				// setPosPointToActiveWayPoint updates.
				_navToolBox.updateActiveWayPoint(nextPosPoint);
			}
			else if (v == buttonUp)
			{
				// Leaving the detail view resets the mode to 0 and clears the selected route
				// before the panel switches back to the route list.
				updateEditMode(0);
				EditRouteModel.getInstance().SelectedRouteNavBoxChanged(null);
				_navToolBox.onActivateRouteList();
			}
			else if (v == buttonRoutePointList)
			{
				// Selektierte Route rausgeben
				updateEditMode(1);
				// Publishes the route in view mode before opening its point list, so the list
				// panel receives the current selection.
				EditRouteModel.getInstance().SelectedRouteNavBoxChanged(Route);
				
				// zur Routenpunktliste springen
				_navToolBox.onActivateRoutePointList(Route, null);
			}
			else if (v == buttonExport)
			{
				chooseFileFormatDoExport();
			}
			else if (v == buttonStartStopRouting)
			{
				// Refuses to start or stop when the point count is 0, and only shows a toast.
				if (MyApplication.dbNavPro.getAnzPosPoints(Route.Guid, new int[0], -1) == 0)
				{
					Toast.makeText(_parent, "Keine Wegpunkte in Route!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// active route is switched off, otherwise this route is started
				if (EditRouteModel.getInstance().isActiveRoute(Route.Guid))
				{
					// Stopping: clears the active route, returns to view mode and clears the nav
					// box's active waypoint.
					EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
					updateEditMode(1);
					
					_navToolBox.updateActiveWayPoint(null);
				}
				else if (_navToolBox.getActiveWayPoint() != null)
				{
					// Routing wird schon ausgeführt
					DialogInterface.OnClickListener routingListener = new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The same listener handles both buttons; only the positive button
							// replaces the current waypoint with this route's first point, and the
							// negative button changes nothing.
							if (which == AlertDialog.BUTTON_POSITIVE)
							{
								// Active posPoint im NavBox löschen
								EditPosPointModel.getInstance().ActiveWayPointNavBoxChanged(null);
								
								// set this route as active route
								EditRouteModel.getInstance().ActiveRouteNavBoxChanged(Route);
								
								// set pos point to active waypoint
								setPosPointToActiveWayPoint();
								
								// edit mode auf selected
								updateEditMode(1);
							}
						}
					};
					
					AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
					
					// Confirmation when another waypoint is already active: the message names the
					// current waypoint and this route's first point.
					PosPointTbl firstPointOfNewRoute = MyApplication.dbNavPro.getFirstPosPointfromRoute(Route.Guid);
					
					String questionString = _parent.getString(R.string.ChangeNextWayPointQuestion);
					// Fills the %NEXTWAYPOINT% and %NEWNEXTWAYPOINT% placeholders of the localized
					// string with plain text replacement.
					questionString = questionString.replace(	"%NEXTWAYPOINT%",
																											_navToolBox.getActiveWayPoint().getWaypointName());
					questionString = questionString.replace(	"%NEWNEXTWAYPOINT%",
																										firstPointOfNewRoute.getWaypointName());
					
					builder.setMessage(questionString).setPositiveButton(	_parent.getString(R.string.yes),
																																routingListener).setNegativeButton(	_parent.getString(R.string.no),
																																																						routingListener).show();
				}
				else
				{
					// set this route as active route
					EditRouteModel.getInstance().ActiveRouteNavBoxChanged(Route);
					
					// set pos point to active waypoint
					setPosPointToActiveWayPoint();
					
					// edit mode auf selected
					updateEditMode(1);
				}
			}
		}
	};
	
	private View.OnClickListener _OnVisibleClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Route Visible ändern
			if (checkBoxRouteVisible.isChecked())
			{
				// The checkbox is stored as 1 or 0. The change is written at once, apart from
				// editChanged, and the overlay is rebuilt so the map follows immediately.
				Route.Visible = 1;
			}
			else
			{
				Route.Visible = 0;
			}
			
			MyApplication.dbNavPro.updateOrInsertTrackOrRoute(Route);
			_parent.extMapView.initRouteOverlay();
		}
	};
	
	/**
	 * shows the route distance
	 */
	public void updateUnits()
	{
		// Both the date and distance views show getRouteDistance(2).
		if (Route == null)
			return;
		
		final TextView textViewDate = ((TextView) _parent.findViewById(R.id.date));
		textViewDate.setText(Route.getRouteDistance(2));
		
		final TextView textViewDistance = ((TextView) _parent.findViewById(R.id.dist_val));
		textViewDistance.setText(Route.getRouteDistance(2));
	}
	
	/**
	 * Sets the mode on Route, publishes it as the selected route on every call, then restyles the
	 * panel. Being the active route controls the name colour and the start/stop and next-waypoint
	 * icons; mode 2 controls which name view is shown and the edit backgrounds.
	 */
	void updateEditMode(int editMode)
	{
		Route.setMode(editMode);
		EditRouteModel.getInstance().SelectedRouteNavBoxChanged(Route);
		
		if (EditRouteModel.getInstance().isActiveRoute(Route.Guid))
		{
			textViewName.setTextColor(Color.RED);
			buttonStartStopRouting.setBackgroundResource(R.drawable.ic_menu_route_activ);
			buttonNextWpt.setBackgroundResource(R.drawable.ic_menu_next_wpt_enabled);
		}
		else
		{
			textViewName.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
			buttonStartStopRouting.setBackgroundResource(R.drawable.ic_menu_route_notactiv);
			buttonNextWpt.setBackgroundResource(R.drawable.ic_menu_next_wpt_disabled);
		}
		
		if (Route.getMode() == 2)
		{
			textViewName.setVisibility(View.GONE);
			editTextName.setVisibility(View.VISIBLE);
			
			editTextName.setBackgroundResource(R.drawable.shape_editbg);
			editTextNote.setBackgroundResource(R.drawable.shape_editbg);
			buttonView.setBackgroundResource(R.drawable.selector_navcombo);
			buttonLineType.setBackgroundResource(R.drawable.selector_navcombo);
			buttonColor.setBackgroundResource(R.drawable.selector_navcombo);
		}
		else
		{
			textViewName.setVisibility(View.VISIBLE);
			editTextName.setVisibility(View.GONE);
			editTextName.setBackgroundColor(_parent.getResources().getColor(R.color.transparent));
			
			editTextNote.setBackgroundResource(R.drawable.shape_editbg_disabled);
			buttonView.setBackgroundResource(R.drawable.shape_editbg_disabled);
			buttonLineType.setBackgroundResource(R.drawable.shape_editbg_disabled);
			buttonColor.setBackgroundResource(R.drawable.shape_editbg_disabled);
		}
		
		// Fields are enabled for every mode above 1, so in mode 3 they are usable while still
		// showing the read-only name label and disabled backgrounds.
		editTextName.setEnabled(Route.getMode() > 1);
		editTextNote.setEnabled(Route.getMode() > 1);
		buttonView.setEnabled(Route.getMode() > 1);
		buttonLineType.setEnabled(Route.getMode() > 1);
		buttonColor.setEnabled(Route.getMode() > 1);
		
		// Edit-Button auf Edit oder kein Edit stellen
		if (Route.getMode() == 2)
		{
			buttonEdit.setBackgroundResource(R.drawable.ic_menu_editon);
		}
		else
		{
			buttonEdit.setBackgroundResource(R.drawable.ic_menu_editoff);
		}
	}
	
	private void initButtonDeleteListener()
	{
		ImageButton deleteButton = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int result)
					{
						// Only the positive button deletes; the negative one just closes the
						// dialog.
						if (result == AlertDialog.BUTTON_POSITIVE)
						{
							// Route löschen
							if (EditRouteModel.getInstance().isActiveRoute(Route.Guid))
							{
								EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
							}
							
							MyApplication.dbNavPro.deleteTrackOrRoute(Route.Guid);
							_parent.extMapView.initRouteOverlay();
							_navToolBox.onActivateRouteList();
						}
					}
				};
				
				AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
				builder.setTitle(_parent.getString(R.string.DeleteRouteQuestion)).setPositiveButton(	_parent.getString(R.string.yes),
																																														listener).setNegativeButton(	_parent.getString(R.string.no),
																																																												listener).show();
			}
		});
	}
	
	/**
	 * Opens the zoom-level chooser on the current value and saves only when the chosen level
	 * differs from the stored one.
	 */
	private void selectRouteViewMinZoomLevel()
	{
		ViewZoomLevelChooser viewZoomLevelChooser = new ViewZoomLevelChooser(_parent, Route.VisibleMinZoomLevel);
		viewZoomLevelChooser.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				AlertDialog dialog = (AlertDialog) dialog1;
				// The checked list position indexes both MinVisibleZoomLevels and
				// MinVisibleZoomLevelTexts, so the two arrays must stay in the same order.
				int selIxTextVis = dialog.getListView().getCheckedItemPosition();
				if (Route.VisibleMinZoomLevel != ViewZoomLevelChooser.MinVisibleZoomLevels[selIxTextVis])
				{
					Route.VisibleMinZoomLevel = ViewZoomLevelChooser.MinVisibleZoomLevels[selIxTextVis];
					buttonView.setText(ViewZoomLevelChooser.MinVisibleZoomLevelTexts[selIxTextVis]);
					
					// Setting the flag makes saveRoute persist the new level, which it would
					// otherwise skip.
					editChanged = true;
					saveRoute();
				}
				
				dialog1.dismiss();
			}
		});
		
		AlertDialog alertDialog = viewZoomLevelChooser.create();
		alertDialog.show();
	}
	
	/**
	 * export to gpx
	 * 
	 * @param routeToExport
	 * @param routePoints
	 */
	void exportRouteToGpx(TrackOrRouteTbl routeToExport, List<PosPointTbl> routePoints)
	{
		// An empty or null point list shows a message instead of exporting; the GPX content itself
		// comes from GpxHelper and the route alone.
		if (routePoints == null || routePoints.size() == 0)
		{
			Toast.makeText(	_parent,
											_parent.getString(R.string.FileExportRouteNoRoutePointsMessage),
											Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Create GPX
		List<TrackOrRouteTbl> routeListToExport = new ArrayList<TrackOrRouteTbl>();
		routeListToExport.add(routeToExport);
		String routeXml = GpxHelper.exportRouteListToGpx(routeListToExport);
		ByteArrayInputStream stream = new ByteArrayInputStream(routeXml.getBytes());
		
		// The file name starts with the route name, followed by the shared route-list file name.
		String fileName = FileHelper.getNextFreeName(	routeToExport.Name + "_" + TrackOrRouteTbl.RouteListFileName,
																									".gpx",
																									FileHelper.KARTENWERFTPRO_SHARE_DIR());
		
		File outFile = FileHelper.writeInputStreamToPathFile(	FileHelper.KARTENWERFTPRO_SHARE_DIR(), fileName,
																													stream);
		
		if (outFile != null)
		{
			// share gpx file
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));
			emailIntent.setType("text/plain");
			_parent.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}
	
	/**
	 * Dialog for the line type: radio buttons carry the type number as their tag, the current type
	 * is pre-checked, and confirming stores the tag of the checked button.
	 */
	private void selectRouteLineType()
	{
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.LineChooserQuestion));
		
		builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				dialog1.dismiss();
			}
		});
		
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				AlertDialog dialog = (AlertDialog) dialog1;
				RadioButton rbt;
				
				RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radiogroup);
				int selectedId = rg.getCheckedRadioButtonId();
				rbt = ((RadioButton) dialog.findViewById(selectedId));
				String tag = rbt.getTag().toString();
				// The tag string becomes the LineType and the index into the SymbolType arrays;
				// for example, tag "2" stores 2 and shows entry 2.
				int lineType = Integer.parseInt(tag);
				
				Route.LineType = lineType;
				buttonLineType.setText(SymbolType.RouteLineTypeText[lineType]);
				buttonLineType.setCompoundDrawablesWithIntrinsicBounds(	SymbolType.RouteLineTypeRes_TextView[lineType],
																													0,
																													R.drawable.dropdown_ic_arrow_pressed_holo_dark,
																													0);
				
				editChanged = true;
				saveRoute();
				
				dialog1.dismiss();
			}
		});
		
		View v = LayoutInflater.from(_parent).inflate(R.layout.lay_routelinetype_radiobuttons, null);
		HorizontalScrollView scrollView = (HorizontalScrollView) v;
		RadioGroup rg = (RadioGroup) scrollView.findViewById(R.id.radiogroup);
		int count = rg.getChildCount();
		String lineType = String.valueOf(Route.LineType);
		// Checks the first radio button whose tag equals the current LineType in text form, such
		// as "1" for 1; if none matches, nothing is pre-checked.
		for (int i = 0; i < count; i++)
		{
			View o = rg.getChildAt(i);
			if (o instanceof RadioButton)
			{
				RadioButton rb = (RadioButton) o;
				String key = rb.getTag().toString();
				if (key.equals(lineType))
				{
					// den richtigen Radiobutton markieren in der List
					rb.setChecked(true);
					break;
				}
			}
		}
		
		// The inflated layout's root is the scroll view, so it is the view handed to the builder.
		builder.setView(scrollView);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Dialog for the colour, structured like selectRouteLineType: the tags 0 to 3 map to BLUE,
	 * RED, GREEN and BLACK, matching the indices setRouteToView derives.
	 */
	private void selectRouteColor()
	{
		AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(_parent);
		builder.setTitle(_parent.getString(R.string.LineColorChooserQuestion));
		
		builder.setNegativeButton(_parent.getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				dialog1.dismiss();
			}
		});
		
		builder.setPositiveButton(_parent.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				AlertDialog dialog = (AlertDialog) dialog1;
				RadioButton rbt;
				
				RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radiogroup);
				int selectedId = rg.getCheckedRadioButtonId();
				rbt = ((RadioButton) dialog.findViewById(selectedId));
				String tag = rbt.getTag().toString();
				int lineType = Integer.parseInt(tag);
				
				// A tag outside 0 to 3 leaves Rgb unchanged but is still used as the array index
				// below.
				if (lineType == 0)
				{
					Route.Rgb = "BLUE";
				}
				else if (lineType == 1)
				{
					Route.Rgb = "RED";
				}
				else if (lineType == 2)
				{
					Route.Rgb = "GREEN";
				}
				else if (lineType == 3)
				{
					Route.Rgb = "BLACK";
				}
				
				buttonColor.setText(SymbolType.RouteColorText[lineType]);
				buttonColor.setCompoundDrawablesWithIntrinsicBounds(SymbolType.RouteColorRes_TextView[lineType],
																														0,
																														R.drawable.dropdown_ic_arrow_pressed_holo_dark,
																														0);
				
				editChanged = true;
				saveRoute();
				
				dialog1.dismiss();
			}
		});
		
		View v = LayoutInflater.from(_parent).inflate(R.layout.lay_routecolor_radiobuttons, null);
		HorizontalScrollView scrollView = (HorizontalScrollView) v;
		RadioGroup rg = (RadioGroup) scrollView.findViewById(R.id.radiogroup);
		int count = rg.getChildCount();
		
		// no color counts as blue
		String lineType = "0";
		// Reverses the mapping used on confirm. Null or BLUE pre-selects "0", and a name matching
		// none of the four also stays at "0".
		if (Route.Rgb == null)
		{
			lineType = "0";
		}
		else if (Route.Rgb.equalsIgnoreCase("RED"))
		{
			lineType = "1";
		}
		else if (Route.Rgb.equalsIgnoreCase("GREEN"))
		{
			lineType = "2";
		}
		else if (Route.Rgb.equalsIgnoreCase("BLUE"))
		{
			lineType = "0";
		}
		else if (Route.Rgb.equalsIgnoreCase("BLACK"))
		{
			lineType = "3";
		}
		
		// Same pre-check loop as the line type dialog, stopping at the first matching tag.
		for (int i = 0; i < count; i++)
		{
			View o = rg.getChildAt(i);
			if (o instanceof RadioButton)
			{
				RadioButton rb = (RadioButton) o;
				String key = rb.getTag().toString();
				if (key.equals(lineType))
				{
					// den richtigen Radiobutton markieren in der List
					rb.setChecked(true);
					break;
				}
			}
		}
		
		builder.setView(scrollView);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
