/*
 * Backs a list of routes: each row shows a route's name, its distance text and a visibility
 * checkbox, and it can be filtered by text. Clicks on a row, its detail icon or its checkbox are
 * turned back into a route by list position and passed to the owning RouteList. A row click also
 * records the selected position, and getView paints that row's background. Filtering swaps
 * routeArray for a filtered list, while mOriginalValues keeps the unfiltered routes from the first
 * filter run onward.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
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
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteListAdapter extends BaseAdapter implements Filterable {

    /**
     * Tapping a row's detail icon hands that row's route to RouteList.onDetailClick.
     */
    private OnClickListener _OnDetailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // getPositionForView climbs from the given view to its row in the ListView, so the
            // icon's parent is enough to find the row.
            int position = _listView.getPositionForView((View) v.getParent());
            TrackOrRouteTbl route = (TrackOrRouteTbl)getItem(position);
            _routeList.onDetailClick(route);
        }
    };

    /**
     * Tapping the checkbox only reports the route; the adapter does not change route.Visible
     * itself.
     */
    private OnClickListener _OnVisibleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = _listView.getPositionForView((View) v.getParent());
            TrackOrRouteTbl route = (TrackOrRouteTbl)getItem(position);
            _routeList.onVisibleClick(route);
        }
    };

    private OnClickListener _OnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = _listView.getPositionForView((View) v.getParent());

            // The index is a position in the current, possibly filtered, routeArray, not in the
            // full list, so it can point to a different route after the filter changes.
            selectedRowIndex = position;

            // The new index takes effect when rows are redrawn, because getView compares each
            // position with selectedRowIndex.
            _listView.refreshDrawableState();

            TrackOrRouteTbl route = (TrackOrRouteTbl)getItem(position);

            _routeList.onItemClick(route);
        }
    };

    Activity _activity;
    ListView _listView;
    RouteList _routeList;

    /**
     * -1 means no row is selected, so no row gets the highlight colour.
     */
    int selectedRowIndex = -1;

    /**
     * Rows shown right now; publishResults replaces it with each filter result.
     */
    public List<TrackOrRouteTbl> routeArray;
    /**
     * Stays null until the first filter run copies routeArray into it; after that, every filter
     * works from this copy.
     */
    List<TrackOrRouteTbl> mOriginalValues; // Original Values


    /**
     * Finds each child view on first use and keeps it, so a recycled row runs findViewById only
     * once per child.
     */
    static class ViewHolder {

        private View baseView;
        private LinearLayout listItem;
        private TextView textViewTitle;
        private TextView textViewCreated;
        private ImageView imageViewdetail;
        private CheckBox checkBoxVisible;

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

    /**
     * The context is cast to Activity because getView needs its LayoutInflater and resources.
     */
    public RouteListAdapter(Context context, ListView listView, RouteList rl, int textViewResourceId, List<TrackOrRouteTbl> rou) {
        this.routeArray = rou;
        _activity = (Activity) context;
        _listView = listView;
        _routeList = rl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        TrackOrRouteTbl route = (TrackOrRouteTbl)getItem(position);

        // Only a freshly inflated row gets a new ViewHolder; a recycled row already carries one as
        // its tag.
        if (convertView == null) {

            LayoutInflater inflator = _activity.getLayoutInflater();
            convertView = inflator.inflate(R.layout.list_row_marker, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TextView textViewTitle = viewHolder.getTextViewTitle();
        textViewTitle.setText(route.Name);
        TextView textViewCreated = viewHolder.getTextViewCreated();
        textViewCreated.setText(route.getRouteDistance(2));


        // The route being edited in EditRouteModel gets a red title; every other row is reset to
        // the normal colour, because a recycled row may still be red.
        if( EditRouteModel.getInstance().isActiveRoute(route.Guid)){
            textViewTitle.setTextColor(Color.RED);
        }
        else{
            textViewTitle.setTextColor(_activity.getResources().getColor(R.color.kw_textcolor));
        }

        ImageView imageViewdetail = viewHolder.getImageViewDetail();
        // The three listeners are shared by all rows; they find the row on each click, so the same
        // objects can be set again on recycled views.
        imageViewdetail.setOnClickListener(_OnDetailClickListener);

        CheckBox checkBoxVisible = viewHolder.getCheckBoxVisible();
        checkBoxVisible.setOnClickListener(_OnVisibleClickListener);

        boolean checked = false;

        // Only Visible == 1 counts as checked; any other value leaves the box empty.
        if (route.Visible == 1) {
            checked = true;
        }

        checkBoxVisible.setChecked(checked);

        LinearLayout listItem = viewHolder.getListItem();
        listItem.setOnClickListener(_OnItemClickListener);


        // The background is set in both branches so that a recycled row does not keep the
        // highlight of the row it showed before.
        if (position == selectedRowIndex)
        {
            convertView.setBackgroundColor(_activity.getResources().getColor(R.color.listitem_selected));
        }
        else
        {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }



       return convertView;
    }

	@Override
	public Filter getFilter(){
        // A new Filter is built on each call; every instance writes into the same routeArray and
        // mOriginalValues.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The filter result replaces the list that getCount and getItem read from.
                routeArray = (ArrayList<TrackOrRouteTbl>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults oReturn = new FilterResults();
                List<TrackOrRouteTbl> results = new ArrayList<TrackOrRouteTbl>();
                if (mOriginalValues == null)
                    mOriginalValues = new ArrayList<TrackOrRouteTbl>(routeArray); // saves the original data in mOriginalValues
                /********
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns results(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    oReturn.count = mOriginalValues.size();
                    oReturn.values = mOriginalValues;
                } else {
                    // The constraint and each route's text are both lowercased with the default
                    // locale, so matching ignores case.
                    constraint = constraint.toString().toLowerCase(Locale.getDefault());
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        TrackOrRouteTbl route = mOriginalValues.get(i);

                        // The search text is the name followed directly by the start date text, so
                        // a constraint can span both. Example: name "Elbe" and constraint "elbe"
                        // matches; so does a constraint made of the last name letters plus the
                        // first date characters.
                        String data = route.Name + stringhelper.Date2Txt(route.getStartDateTime());

                        if (data.toLowerCase(Locale.getDefault()).contains(constraint.toString())) {
                            results.add(route);
                        }
                    }
                    oReturn.count = results.size();
                    oReturn.values = results;
                }
                return oReturn;
            }
        };
        return filter;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows.
		if (routeArray == null) {
			return 0;
		}
        return routeArray.size();
	}

	@Override
	public Object getItem(int position) {
        return routeArray.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// Row ids are just positions, so they change whenever the filter changes the list.
		return position;
	}

}
