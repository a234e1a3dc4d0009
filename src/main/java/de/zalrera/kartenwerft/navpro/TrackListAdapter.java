/*
 * Feeds a ListView with tracks, one row per TrackOrRouteTbl, showing its name, start time and a
 * visibility check box, and lets the user narrow the rows by text. getView inflates or reuses a
 * row through a ViewHolder and marks the track EditTrackModel reports as active with a red title
 * and an "Aktiv seit" prefix. Three shared listeners map a tapped child view back to a list
 * position and hand the matching track to the owning TrackList for detail, visibility or selection
 * handling. The filter searches a one-time copy of the full list and replaces trackArray with the
 * matches.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackListAdapter extends BaseAdapter implements Filterable {

    /**
     * Tracks currently shown; the filter replaces it with its result list.
     */
    public List<TrackOrRouteTbl> trackArray;

	Activity _activity;
	
    /**
     * Copied from trackArray on the first filtering run only; all later runs search this copy,
     * never an earlier filtered result.
     */
    List<TrackOrRouteTbl> mOriginalValues; // Original Values
    
    /**
     * Position of the last tapped row, drawn in the selected colour; -1 when none is selected.
     */
    int selectedRowIndex = -1;
    
    TrackList _trackList;
    
    ListView _listView;
    
	/**
	 * The context is cast to Activity, whose inflater and resources getView uses.
	 */
	public TrackListAdapter(final Context context, final ListView listView, final TrackList trackList, final int maxPadding, List<TrackOrRouteTbl> aTrackArray) {

		this.trackArray = aTrackArray;
		this._activity = (Activity) context;
		this._listView = listView;
		this._trackList = trackList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		TrackOrRouteTbl track = (TrackOrRouteTbl) this.getItem(position);
		
		// A null convertView means no row to recycle, so one is inflated and its ViewHolder kept
		// as the tag for later reuse.
		if (convertView == null) {
			convertView = _activity.getLayoutInflater().inflate(R.layout.list_row_marker, parent, false);
			mViewHolder = new ViewHolder(convertView);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		TextView textViewTitle = mViewHolder.getTextViewTitle();
		textViewTitle.setText(track.Name);
		
		// Erstellungsdatum oder (aktiv vom xx bis xx)
		TextView textViewScore = mViewHolder.getTextViewCreated();
		// Both branches set the time text and the title colour, so a recycled row never keeps
		// another track's active styling; the active row reads "Aktiv seit " followed by the
		// formatted start time.
		if (EditTrackModel.getInstance().isActiveTrack(track.Guid)) { 
			textViewScore.setText("Aktiv seit " + stringhelper.DateTime2Txt(track.getStartDateTime()));
			textViewTitle.setTextColor(Color.RED);
		} else {
			textViewScore.setText(stringhelper.DateTime2Txt(track.getStartDateTime()));
			textViewTitle.setTextColor(_activity.getResources().getColor(R.color.kw_textcolor));
		}
		
		mViewHolder.getImageViewDetail().setOnClickListener(_OnDetailClickListener);
		
		// Ein- und Ausblenden der Track
		CheckBox cbVisible = mViewHolder.getCheckBoxVisible();
		// The listener only forwards the track to TrackList.onVisibleClick; it does not change
		// Visible itself.
		cbVisible.setOnClickListener(_OnVisibleClickListener);
		// Only Visible equal to 1 counts as checked; setChecked does not fire the OnClickListener,
		// so restoring the state while binding reports no visibility change.
		cbVisible.setChecked(track.Visible == 1);
		
		
		// Row taps select the row; taps on the detail icon and check box go to their own
		// listeners.
		mViewHolder.getListItem().setOnClickListener(_OnItemClickListener);
		
		// Reset on every call, since a recycled view could still hold the selection colour.
		convertView.setBackgroundColor((position == selectedRowIndex) ? _activity.getResources().getColor(R.color.listitem_selected)
		    : Color.TRANSPARENT);
		
		return convertView;
	}
	
	/**
	 * Finds each child view on first use and keeps it, so findViewById runs at most once per child
	 * per inflated row.
	 */
	static class ViewHolder {
		private View baseView;
		private TextView textViewTitle;
		private TextView textViewCreated;
		private ImageView imageViewdetail;
		private CheckBox checkBoxVisible;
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
		public TextView getTextViewCreated() {
			if (textViewCreated == null) {
				textViewCreated = (TextView) baseView.findViewById(R.id.date);
			}
			return textViewCreated;
		}
		public ImageView getImageViewDetail() {
			if (imageViewdetail == null) {
				imageViewdetail = (ImageView) baseView.findViewById(R.id.detail);
			}
			return imageViewdetail;
		}
		public CheckBox getCheckBoxVisible() {
			if (checkBoxVisible == null) {
				checkBoxVisible = (CheckBox) baseView.findViewById(R.id.checkBoxVisible);
			}
			return checkBoxVisible;
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		if (trackArray == null) {
			return 0;
		} else {
			return trackArray.size();
		}
	}

	@Override
	public Object getItem(final int position) {
		return trackArray.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the position, so a track's id changes when filtering moves it.
		return position;
	}

	private OnClickListener _OnDetailClickListener	= new OnClickListener() {
		
		@Override
		public void onClick(View v) { 
			View vwParentRow = (View)v.getParent();
			final int position = _listView.getPositionForView(vwParentRow);
			TrackOrRouteTbl item = (TrackOrRouteTbl)TrackListAdapter.this.getItem(position);

			_trackList.onDetailClick(item);
		}
	};	
	
	private OnClickListener _OnVisibleClickListener	= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// As in the other listeners, the check box's parent is taken as the row whose position
			// getPositionForView returns.
			View vwParentRow = (View)v.getParent();
			final int position = _listView.getPositionForView(vwParentRow);
			TrackOrRouteTbl item = (TrackOrRouteTbl)TrackListAdapter.this.getItem(position);

			_trackList.onVisibleClick(item);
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
    		
    		TrackOrRouteTbl item = (TrackOrRouteTbl)TrackListAdapter.this.getItem(position);

			_trackList.onItemClick(item);
		}
	};
	
	@Override
	public Filter getFilter() {
	    Filter filter = new Filter() {;
	    
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // On an empty query the result is mOriginalValues itself, so both fields then
	            // share one list.
	            trackArray = (ArrayList<TrackOrRouteTbl>)results.values; // has the filtered values
	            notifyDataSetChanged();  // notifies the data with new filtered values
	        }

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
	            List<TrackOrRouteTbl> FilteredArrList = new ArrayList<TrackOrRouteTbl>();

	            if (mOriginalValues == null) {
	                mOriginalValues = new ArrayList<TrackOrRouteTbl>(trackArray); // saves the original data in mOriginalValues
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
	                // Lowercasing both sides makes the match case-insensitive: a query "Tour"
	                // becomes "tour" and matches a track named "Bergtour".
	                constraint = constraint.toString().toLowerCase(Locale.getDefault());
	                for (int i = 0; i < mOriginalValues.size(); i++) {
	                    TrackOrRouteTbl data = mOriginalValues.get(i);
	                    // The search uses the Date2Txt form of the start time, while rows display
	                    // DateTime2Txt; name and date are joined without a separator.
	                    if ((data.Name + stringhelper.Date2Txt(data.getStartDateTime())).toLowerCase(Locale.getDefault()).contains(constraint.toString())) {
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
