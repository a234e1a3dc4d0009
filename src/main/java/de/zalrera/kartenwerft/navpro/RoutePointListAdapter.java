/*
 * Feeds a ListView with route points, one row per PosPointTbl, and lets the user narrow the rows
 * with a text filter. getView inflates or reuses a row and caches its child views in a ViewHolder.
 * It colours both labels red when EditRouteModel reports the point as the active waypoint, and
 * attaches the shared click listeners. Those listeners map a tapped child view back to a list
 * position and pass the matching point to the owning RoutePointList. The filter keeps a one-time
 * copy of the full list in mOriginalValues and replaces posPointArray with each result.
 */
package de.zalrera.kartenwerft.navpro;

import android.text.TextUtils;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


public class RoutePointListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Rows currently shown; the filter replaces it with its result list, so it can differ from the
	 * list given to the constructor.
	 */
	public List<PosPointTbl> posPointArray;

	Activity _activity;

	/**
	 * Position of the last tapped row, painted in the selected colour by getView; -1 means no row
	 * is selected.
	 */
	int selectedRowIndex = -1;
	
	ListView _listView;
	
	RoutePointList _routePointList;
	
    /**
     * Copied from posPointArray on the first filtering run only; every later run searches this
     * copy rather than an earlier filtered result.
     */
    List<PosPointTbl> mOriginalValues; // Original Values

	
	/**
	 * The context must be an Activity, since it is cast here and getView needs its layout inflater
	 * and resources.
	 */
	public RoutePointListAdapter(final Context context, final ListView listView, final RoutePointList routePointList , final int maxPadding, List<PosPointTbl> aPosPointArray) {
		
		this.posPointArray = aPosPointArray;
		this._activity = (Activity) context;
		this._listView = listView;
		this._routePointList = routePointList;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		PosPointTbl posPoint = (PosPointTbl) this.getItem(position);
		
		// With nothing to recycle, a row is inflated and its ViewHolder stored as the tag, so
		// later reuses find it with getTag.
		if (convertView == null) {
			convertView = _activity.getLayoutInflater().inflate(R.layout.list_row_trackpoint, parent, false);
			mViewHolder = new ViewHolder(convertView);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		
		TextView textViewTitle = mViewHolder.getTextViewTitle();
		textViewTitle.setText(posPoint.getWaypointName());
		// Every row resets to the normal colour in the other branch, because a recycled row may
		// still carry red from a previous point.
		if (EditRouteModel.getInstance().isActiveWayPoint(posPoint.Guid)) { 
			textViewTitle.setTextColor(Color.RED);
		} else {
			textViewTitle.setTextColor(_activity.getResources().getColor(R.color.kw_textcolor));
		}
		
		TextView textViewDefaultName = mViewHolder.getTextViewDefaultName();
		// Without an own Name the second line is cleared, so a recycled row shows no stale text.
		if (!TextUtils.isEmpty(posPoint.Name)) {
			textViewDefaultName.setText(posPoint.getWaypointDefaultNameWhenDifferent());
		} else {
			textViewDefaultName.setText("");
		}
		if (EditRouteModel.getInstance().isActiveWayPoint(posPoint.Guid)) { 
			textViewDefaultName.setTextColor(Color.RED);
		} else {
			textViewDefaultName.setTextColor(_activity.getResources().getColor(R.color.kw_textcolor));
		}
		
		// One listener instance serves every row; it finds the tapped row from the view's parent,
		// not from this position.
		mViewHolder.getImageViewDetail().setOnClickListener(_OnDetailClickListener);
		mViewHolder.getListItem().setOnClickListener(_OnItemClickListener);
		
		convertView.setBackgroundColor((position == selectedRowIndex) ? _activity.getResources().getColor(R.color.listitem_selected)
			    : Color.TRANSPARENT);
		
		return convertView;
	}
	
	/**
	 * Looks up each child view on first use and keeps it, so findViewById runs at most once per
	 * child per inflated row.
	 */
	static class ViewHolder {
		private View baseView;
		private TextView textViewTitle;
		private TextView textViewDefaultName;
		private ImageView imageViewdetail;
		private LinearLayout listItem;

		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}
		
		public LinearLayout getListItem() {
			if (listItem == null) {
				listItem = (LinearLayout) baseView.findViewById(R.id.listitem);
			}
			return listItem;
		}
		
		public TextView getTextViewTitle() {
			if (textViewTitle == null) {
				textViewTitle = (TextView) baseView.findViewById(R.id.title);			
			}
			return textViewTitle;
		}
		public TextView getTextViewDefaultName() {
			if (textViewDefaultName == null) {
				textViewDefaultName = (TextView) baseView.findViewById(R.id.date);
			}
			return textViewDefaultName;
		}
		public ImageView getImageViewDetail() {
			if (imageViewdetail == null) {
				imageViewdetail = (ImageView) baseView.findViewById(R.id.detail);
			}
			return imageViewdetail;
		}
	}

	@Override
	public int getCount() {
		if (posPointArray == null) {
			return 0;
		} else {
			return posPointArray.size();
		}
	}

	@Override
	public Object getItem(final int position) {
		return posPointArray.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Compares by Id, not by reference, over the currently shown list; returns -1 when no point
	 * has that Id.
	 */
	public int getItemPosition(PosPointTbl wanted) {
		int categoryItemCount = this.posPointArray.size();
		for (int i = 0; i < categoryItemCount; i++) {
			PosPointTbl m = this.posPointArray.get(i);
            if (wanted.Id == m.Id) {
                return i;
            }
		}
		return -1;
	}

	
	private OnClickListener _OnDetailClickListener	= new OnClickListener() {
		
		@Override
		public void onClick(View v) { 
			// The icon's parent is passed to getPositionForView as the row, and the position then
			// indexes the current posPointArray.
			View vwParentRow = (View)v.getParent();
			final int position = _listView.getPositionForView(vwParentRow);
			PosPointTbl item = (PosPointTbl)RoutePointListAdapter.this.getItem(position);

			_routePointList.onDetailClick(item);
		}
	};	
	
	private OnClickListener _OnItemClickListener	= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			View vwParentRow = (View)v.getParent();
			final int position = _listView.getPositionForView(vwParentRow);
			// Stored before the callback so the next getView pass paints this row as selected.
			selectedRowIndex = position;
    		_listView.refreshDrawableState();
    		
			PosPointTbl item = (PosPointTbl)RoutePointListAdapter.this.getItem(position);
			_routePointList.onItemClick(item);
			
		}
	};
	
	@Override
	public Filter getFilter() {
	    Filter filter = new Filter() {;
	    
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // On an empty query this is mOriginalValues itself, so both fields then refer to
	            // the same list.
	            posPointArray = (ArrayList<PosPointTbl>)results.values; // has the filtered values
	            notifyDataSetChanged();  // notifies the data with new filtered values
	        }

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
	            List<PosPointTbl> FilteredArrList = new ArrayList<PosPointTbl>();

	            if (mOriginalValues == null) {
	                mOriginalValues = new ArrayList<PosPointTbl>(posPointArray); // saves the original data in mOriginalValues
	            }

	            /********
	             * 
	             *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
	             *  else does the Filtering and returns FilteredArrList(Filtered)  
	             *
	             ********/
	            if (constraint == null || constraint.length() == 0) {

	                // set the Original result to return  
	                results.count = mOriginalValues.size();
	                results.values = mOriginalValues;
	            } else {
	                // Case-insensitive substring match: a query "Ha" becomes "ha" and matches any
	                // point whose lowercased name plus creation date text contains "ha".
	                constraint = constraint.toString().toLowerCase(Locale.getDefault());
	                for (int i = 0; i < mOriginalValues.size(); i++) {
	                	PosPointTbl data = mOriginalValues.get(i);
	                    // Name and date text are joined without a separator, so a match can span
	                    // the end of the name and the start of the date.
	                    if ((data.getWaypointName() + stringhelper.Date2Txt(data.Created)).toLowerCase(Locale.getDefault()).contains(constraint.toString())) {
	                        FilteredArrList.add(data);
	                    }
	                }
	                // set the Filtered result to return
	                results.count = FilteredArrList.size();
	                results.values = FilteredArrList;
	            }
	            return results;
	        }
	    };
	    return filter;
	}	
}
