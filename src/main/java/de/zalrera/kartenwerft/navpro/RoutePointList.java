/*
 * Drives the panel for a single route: the constructor loads the route by its guid, fills the
 * header with the route's name, distance and visibility, wires the header buttons, and then fills
 * the list of its route points. Reversing, deleting and filtering all change the database or the
 * adapter first; they then reload the list through populateRoutePointList, which builds a new
 * RoutePointListAdapter each time, and redraw the map overlay. Row clicks come back from the
 * adapter through onItemClick and onDetailClick, which centre the map on the point and inform
 * NavProBoxController and EditRouteModel.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RoutePointList {
	
	final String TAG = "RoutePointList";
	MainActivity _parent;
	int selectedRowIndex = -1;

	
	/**
	 * The main toolbar and the filter bar take turns on screen; the filter buttons show one and
	 * hide the other.
	 */
	final LinearLayout _toolbar;
	final RelativeLayout _filterbar;

	RelativeLayout _activeNavToolLayout;
	ListView routePointListView;
	RoutePointListAdapter _adapter;

	private EditText filterText = null;
	
	NavProBoxController _navToolBox;
	final TrackOrRouteTbl route;
	
	final CheckBox checkBoxRouteVisible;
	final ImageButton buttonExport;
	final ImageButton buttonReverseRoute;
	final ImageView buttonUp;

	/**
	 * A tap on the header checkbox writes the new visibility to the database, then rebuilds the
	 * route overlay so the map matches.
	 */
	private OnClickListener _OnVisibleClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            saveRoute();
            _parent.extMapView.initRouteOverlay();

        }
    };

	
	public RoutePointList(MainActivity parent, NavProBoxController navToolBox, String routeguid, RelativeLayout activeNavToolLayout){

        _activeNavToolLayout = activeNavToolLayout;
		// Every other member reads this route, so the constructor assumes the guid exists in the
		// database.
		route = MyApplication.dbNavPro.getTrackOrRoute(routeguid);

		_parent = parent;
		_navToolBox = navToolBox;
		_toolbar = (LinearLayout)parent.findViewById(R.id.Toolbar);
		_filterbar =(RelativeLayout)_parent.findViewById(R.id.Filterbar);

        TextView textViewTitle = (TextView)_activeNavToolLayout.findViewById(R.id.title);
        TextView textViewCreated = (TextView)_parent.findViewById(R.id.detail);

        textViewCreated.setText(route.getRouteDistance(2));

        textViewTitle.setText(route.Name);

        LinearLayout _rootItem = (LinearLayout)_activeNavToolLayout.findViewById(R.id.item);

        // Tapping the header centres the map on the whole route.
        _rootItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _parent.extMapView.setMapViewCenterToRoute(route, true);
            }
        });


        checkBoxRouteVisible = (CheckBox)_activeNavToolLayout.findViewById(R.id.checkBoxVisible);

        boolean checked = false;

        if (route.Visible == 1) {
            checked = true;
        }
        checkBoxRouteVisible.setChecked(checked);
        checkBoxRouteVisible.setOnClickListener(_OnVisibleClickListener);

        // The export, reverse and up buttons share one listener, which tells them apart by
        // comparing the clicked view.
        initButtonDeleteListener();

        buttonExport = (ImageButton)_activeNavToolLayout.findViewById(R.id.export);
        buttonExport.setOnClickListener(onToolbarClickListener);

        buttonReverseRoute= (ImageButton)_activeNavToolLayout.findViewById(R.id.reverseroute);
        buttonReverseRoute.setOnClickListener(onToolbarClickListener);

        buttonUp = (ImageView)_activeNavToolLayout.findViewById(R.id.detailup);
        buttonUp.setOnClickListener(onToolbarClickListener);

        initFilterButton();


		filterText = (EditText)_parent.findViewById(R.id.search_box);
		
		if(filterText != null){
			// The watcher calls _adapter, which populateRoutePointList sets just below.
			filterText.addTextChangedListener(filterTextWatcher);
		}
		
		populateRoutePointList();
		
	}


    OnClickListener onToolbarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == buttonUp) {
                _navToolBox.onActivateRouteDetail(route);
            }


			else if( v == buttonReverseRoute){


                // The route being edited in EditRouteModel is cleared first, so editing state does
                // not keep the old point order.
                if( EditRouteModel.getInstance().isActiveRoute(route.Guid)){
                    EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
                }

				int posOrder = 0;
				// Points are read in descending order and numbered from 0, which reverses them.
				// Example: A, B, C with orders 0, 1, 2 are read as C, B, A and saved as C=0, B=1,
				// A=2.
				List<PosPointTbl> _routepoints = MyApplication.dbNavPro.getListOfPosPoints(route.Guid, new int[]{}, -1, "WayPointOrder DESC");	
				
				
				// An empty route only shows a toast; nothing is written.
				if( _routepoints == null || _routepoints.size() == 0){	
					Toast toast = Toast.makeText( _parent, "Liste ist leer!", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}	
				
				
				for (PosPointTbl routepoint : _routepoints) {
					routepoint.setOrder(posOrder);
					MyApplication.dbNavPro.updateOrInsertPosPoint(routepoint);
					posOrder++;
				}			
				
				// After renumbering, the stored distance is recomputed, the model's point list and
				// this list are reloaded, and the map overlay is rebuilt, in that order.
				MyApplication.dbNavPro.updateDistanceOfRouteComplete(route.Guid);
				EditRouteModel.getInstance().populateSelectedRoutePosPoints();
				populateRoutePointList();
				_parent.extMapView.initRouteOverlay();
			}
			else if( v == buttonExport){


				// Export uses ascending order, so the file lists the points as the route runs.
				List<PosPointTbl> _routepoints = MyApplication.dbNavPro.getListOfPosPoints(route.Guid, new int[]{}, -1, "WayPointOrder ASC");				
				if( _routepoints == null || _routepoints.size() == 0){	
					Toast toast = Toast.makeText( _parent, "Liste ist leer!", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
	
				exportRoutePointListToGpx(_routepoints);
			}
    		
    	}
    };
    

	
	private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {     	
	    	// Each text change filters the current adapter; an empty text gives back the full
	    	// list.
	    	_adapter.getFilter().filter(s);
	    }

	};

	/**
	 * Copies the checkbox state into route.Visible as 1 or 0 and writes the route; it returns true
	 * in every case.
	 */
	boolean saveRoute() {

        if (checkBoxRouteVisible.isChecked()) {
            route.Visible = 1;
        } else {
            route.Visible = 0;
        }

        MyApplication.dbNavPro.updateOrInsertTrackOrRoute( route);

        return true;
    }


    private void initButtonDeleteListener() {

        ImageButton button = (ImageButton) _activeNavToolLayout.findViewById(R.id.delete);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:


                                // As in reverse, the route is cleared from EditRouteModel before
                                // its points are removed.
                                if( EditRouteModel.getInstance().isActiveRoute(route.Guid)){
                                    EditRouteModel.getInstance().ActiveRouteNavBoxChanged(null);
                                }

                                // Once the points are gone the list is reloaded from the database
                                // and the overlay rebuilt, so both show the route without them.
                                MyApplication.dbNavPro.deleteListOfPosPoints(route.Guid, new int[]{}, 1);
                                populateRoutePointList();
                                _parent.extMapView.initRouteOverlay();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                // Yes and No share one listener; only BUTTON_POSITIVE changes anything.
                ActivityUtil.AlertDialogBuilder(_parent)
                        .setTitle(_parent.getString(R.string.DeleteAllRoutePoints)).setPositiveButton(
                        _parent.getString(R.string.yes), dialogClickListener
                ).setNegativeButton(_parent.getString(R.string.no), dialogClickListener).show();

            }
        });
    }

	private void initFilterButton() {

        ImageView button = (ImageView)_activeNavToolLayout.findViewById(R.id.filter);
       	
       	button.setOnClickListener(new OnClickListener() {
       	    
       	    @Override	    
       	    public void onClick(View v) {  

       	    	_filterbar.setVisibility(View.VISIBLE);
       	    	// INVISIBLE hides the toolbar but keeps its space in the layout, while cancel
       	    	// later uses GONE for the filter bar.
       	    	_toolbar.setVisibility(View.INVISIBLE);
       	    	
       	    	// Focus goes to the search box first, so the keyboard opens for the view that now
       	    	// has focus.
       	    	filterText.requestFocus();
       	    	
    			View currentFocus = _parent.getWindow().getCurrentFocus();
    			
    			InputMethodManager imm = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.showSoftInput(currentFocus, 0, null);
	    	
    			_parent.getWindow().setSoftInputMode(
    		         WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);       	 	    	
        	    
		   	}
   	    
       	});
       	

        button = (ImageView)_activeNavToolLayout.findViewById(R.id.FilterButtonCancel);
       	
       	button.setOnClickListener(new OnClickListener() {
       	    
       	    @Override	    
       	    public void onClick(View v) {  

       	    	// stop filtering clean filter text
       	    	filterText.setText("");
       	    	
       	    	_filterbar.setVisibility(View.GONE);
       	    	_toolbar.setVisibility(View.VISIBLE);
       	    	
    			View currentFocus = _parent.getWindow().getCurrentFocus();
    			// The keyboard is hidden only when some view still has focus, because its window
    			// token is needed.
    			if( currentFocus != null){    			
	    			InputMethodManager imm = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);	    			
	    			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),0);  
    			}
	    	
		   	}
   	    
       	});
		
	}

	public void scrollToItem(PosPointTbl posPointTbl){
				
		if( posPointTbl == null)
			return;

		// Returns without scrolling if there is no point, no adapter yet or an empty list.
		if( _adapter == null){
			return;
		}
	
		if( _adapter.getCount() == 0){
			return;
		}
		else{
			int pos = _adapter.getItemPosition(posPointTbl);			
			// A negative position means the point is not in the current, possibly filtered, list,
			// so the list does not move.
			if( pos >= 0){
				routePointListView.setSelection(pos);
			}			
		}
	
	}

    /**
     * Rewrites the distance text from the route, for example after a unit change; it checks that
     * the distance view exists.
     */
    public void updateUnits() {
        if( route == null)
            return;

        TextView textViewCreated = (TextView)_parent.findViewById(R.id.detail);
        if (textViewCreated != null) {
            textViewCreated.setText(route.getRouteDistance(2));
        }
    }

	public void populateRoutePointList(){
		try {

			if (routePointListView == null) {
                // The ListView is looked up once and then reused on every reload.
                routePointListView = (ListView) _activeNavToolLayout.findViewById(R.id.list);
            }

            TextView textViewCreated = (TextView)_parent.findViewById(R.id.detail);
			
			textViewCreated.setText(route.getRouteDistance(2));
			
			TextView textViewTitle = (TextView)_activeNavToolLayout.findViewById(R.id.title);
            // The title turns red while this route is the one being edited in EditRouteModel.
            if( EditRouteModel.getInstance().isActiveRoute(route.Guid)){
                textViewTitle.setTextColor(Color.RED);
            }
            else{
                textViewTitle.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
            }
			
			List<PosPointTbl> _routepoints = new ArrayList<PosPointTbl>();

            Cursor pCursor = null;

            try {

				// Points are read in WayPointOrder, so the list shows them in route order.
				pCursor = MyApplication.dbNavPro.GetPosPointCursor(route.Guid, "WayPointOrder ASC");

				if (pCursor != null && pCursor.moveToFirst()) {
					do {
						PosPointTbl p1 = new PosPointTbl(pCursor);
						_routepoints.add(p1);
					} while (pCursor.moveToNext());				
					
				}				
				
			}
			catch (Exception e) {
				// keep the points read so far; the adapter is still set below
			}
			finally {
				
				if(pCursor != null){
					pCursor.close();
				}
				
				// A new adapter is made on every reload, so any earlier filter and row selection
				// are dropped; it sits in finally so the list is set even if reading stopped
				// early.
				_adapter = new RoutePointListAdapter(_parent, routePointListView,  this, R.layout.list_row_track, _routepoints);
				routePointListView.setAdapter(_adapter);
			}
		
		} catch (Exception e) {
			// Any other failure, such as a missing header view, is logged and the old adapter
			// stays in place.
			Log.e(TAG, e.toString());
		}		
	}

	public void onItemClick(PosPointTbl routepoint) {
		
		_parent.extMapView.setMapViewCenterToPosPoint(routepoint, true);
		
		// The rows are redrawn so the adapter can show which point was clicked.
		routePointListView.invalidateViews();
	}

	public void onDetailClick(PosPointTbl routepoint) {
		_parent.extMapView.setMapViewCenterToPosPoint( routepoint, true);
		_navToolBox.onActivateRoutePointDetail(routepoint);	

        // EditRouteModel is told which point is selected after the detail view has been opened.
        EditRouteModel.getInstance().SelectedRoutePointNavBoxChanged(routepoint);
	}


	
	void exportRoutePointListToGpx(List<PosPointTbl> routePoints) {
		
		String  gpxString = GpxHelper.exportRoutePointListToGpx( routePoints);

		// The GPX text is encoded with the platform's default charset.
		byte[] bytes = gpxString.getBytes();
		InputStream is = new ByteArrayInputStream(bytes);
		
		String displayname = route.Name + TrackOrRouteTbl.RoutePunktListFileName; 
		// The file name is the route name plus a fixed suffix; FileHelper picks the next free name
		// in the share folder so an earlier export stays as it is.
		String filesname = FileHelper.getNextFreeName(displayname, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
			
		File gpxsavefile = FileHelper.writeInputStreamToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), filesname, is);
		
		// The share sheet opens only when the file was written; a null file ends the export
		// quietly.
		if( gpxsavefile != null){
			
			ShareHelper.shareFile(_parent, filesname, gpxsavefile);
		}
			
	}

}
