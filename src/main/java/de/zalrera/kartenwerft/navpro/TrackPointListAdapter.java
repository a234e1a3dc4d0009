/*
 * Supplies the rows of the track point list and narrows them with a text filter on name and
 * creation date. posPointArray holds the rows currently shown; the first filter run copies the
 * full list into mOriginalValues, and every later run filters that copy and replaces posPointArray
 * with its result. Row clicks are mapped back to positions at click time and forwarded to the
 * owning TrackPointList, while ViewHolder caches the child views of each recycled row.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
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
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackPointListAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows shown right now; after filtering this is the filtered list, and positions, counts and
     * selectedRowIndex all refer to it.
     */
    public List<PosPointTbl> posPointArray;
    /**
     * Full list snapshot, created by the first filter run and kept unchanged for the life of this
     * adapter.
     */
    List<PosPointTbl> mOriginalValues;

    Activity _activity;
    ListView _listView;
    /**
     * Position of the highlighted row in the current list, -1 for none.
     */
    int selectedRowIndex = -1;

    TrackPointList _trackPointList;

    public TrackPointListAdapter(Context context, ListView listView, TrackPointList trackPointList, int textViewResourceId, List<PosPointTbl> objects) {
        posPointArray = objects;
        _activity = (Activity) context;
        _listView = listView;
        _trackPointList = trackPointList;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final PosPointTbl posPoint = (PosPointTbl) getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = _activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_row_trackpoint, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps its holder in its tag, so its child views are not searched
            // again.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.getTextViewTitle().setText(posPoint.Name);
        viewHolder.getTextViewCreated().setText(stringhelper.DateTime2Txt(posPoint.Created));
        // The same two listener instances serve every row; they work out the row position when
        // clicked instead of capturing it here.
        viewHolder.getImageViewDetail().setOnClickListener(_OnDetailClickListener);
        viewHolder.getListItem().setOnClickListener(_OnItemClickListener);
        // The background is set in both cases because a recycled row would otherwise keep the
        // highlight of the row it last showed.
        convertView.setBackgroundColor((position == selectedRowIndex) ? _activity.getResources()
                .getColor(R.color.listitem_selected) : Color.TRANSPARENT);

        return convertView;
    }

    public int getItemPosition(PosPointTbl posPoint) {
        // Linear search comparing Ids that returns the first matching position or -1; for example
        // a point with Id 7 sitting third in the shown list gives 2.
        for (int i = 0, count = posPointArray.size(); i < count; i++) {
            if (posPoint.Id == posPointArray.get(i).Id) {
                return i;
            }
        }
        return -1;
    }

    //
    // Listener
    //
    private View.OnClickListener _OnDetailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The clicked view's parent lies inside the row, so the list can map it back to that
            // row's position.
            int position = _listView.getPositionForView((View) v.getParent());
            PosPointTbl posPoint = (PosPointTbl) getItem(position);
            _trackPointList.onDetailClick(posPoint);
        }

    };

    private View.OnClickListener _OnItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int position = _listView.getPositionForView((View) v.getParent());
            // The selection is stored before the map callback, whose invalidateViews redraws the
            // rows and paints this one highlighted.
            selectedRowIndex = position;
            _listView.refreshDrawableState();
            PosPointTbl posPoint = (PosPointTbl) getItem(position);
            _trackPointList.onItemClick(posPoint);
        }
    };

    //
    // Filter
    //
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering finished on a worker thread; the
                // shown list is swapped and the view redrawn.
                posPointArray = (ArrayList<PosPointTbl>) results.values; // has the filtered values
                notifyDataSetChanged(); // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                List<PosPointTbl> FilteredArrList = new ArrayList<PosPointTbl>();

                if (mOriginalValues == null) {
                    // Copying once keeps the unfiltered rows available, since posPointArray itself
                    // is replaced by each result.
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
                    // An empty constraint publishes the snapshot itself, so posPointArray then
                    // refers to mOriginalValues.
                    results.values = mOriginalValues;
                } else {
                    // Case is ignored on both sides using the default locale: the constraint "Wp"
                    // becomes "wp" and matches a point named "WP12", because its name plus
                    // creation date text is lowercased too.
                    constraint = constraint.toString().toLowerCase(Locale.getDefault());
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        PosPointTbl data = mOriginalValues.get(i);
                        String s = (data.Name + stringhelper.Date2Txt(data.Created)).toLowerCase(Locale.getDefault());
                        if (s.contains(constraint.toString())) {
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
    }

    public int getCount() {
        if (posPointArray == null)
            return 0;
        return posPointArray.size();
    }

    public Object getItem(int i) {
        return posPointArray.get(i);
    }

    public long getItemId(int i) {
        // The id is just the position, so it changes when filtering moves a point.
        return i;
    }

    /**
     * Looks up each child view on first use and keeps it for the life of the row view.
     */
    static class ViewHolder {
        private CheckBox checkBoxVisible;
        private LinearLayout listItem;
        private TextView textViewTitle;
        private TextView textViewCreated;
        private ImageView imageViewdetail;

        private View baseView;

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
    }
}
