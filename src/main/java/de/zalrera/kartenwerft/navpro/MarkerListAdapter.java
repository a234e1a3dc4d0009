/*
 * Shows a list of PosPointTbl markers as rows and passes row taps on to the MarkerList. getView
 * inflates a row or reuses a recycled one, caching its child views in a ViewHolder. It then fills
 * in the name, the created date, the visibility checkbox and the background of the selected row.
 * The three click listeners map the tapped child's parent view back to a list position through the
 * ListView and look the marker up in posPointArray, so that list must match the rows on screen.
 * getFilter replaces posPointArray with a matching subset and keeps the first full list in
 * mOriginalValues.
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
import de.zalrera.kartenwerft.interfaces.EditPosPointModel;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MarkerListAdapter extends BaseAdapter implements Filterable
{
    /**
     * This is the list currently shown; getCount, getItem and the click handlers read it, and
     * publishResults replaces it.
     */
    public List<PosPointTbl> posPointArray;
    /**
     * Holds a snapshot of the unfiltered list, taken on the first filter run; it is null until
     * then.
     */
    List<PosPointTbl> mOriginalValues;
    Activity _activity;
    ListView _listView;
    /**
     * Holds the position of the highlighted row; -1 matches no position, so at first no row is
     * highlighted.
     */
    int selectedRowIndex = -1;
    MarkerList _markerList;

    public MarkerListAdapter(Context activity, ListView listView, MarkerList markerList, int track_id, List<PosPointTbl> posPointArray)
    {
        // The caller's list reference is stored directly, so the adapter shows whatever that list
        // holds when it next redraws.
        this.posPointArray = posPointArray;
        // The context is cast to Activity because getView needs its layout inflater; a Context
        // that is not an Activity throws ClassCastException here.
        this._activity = (Activity) activity;
        this._listView = listView;
        this._markerList = markerList;
    }

    private View.OnClickListener _OnDetailClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            View parentView = (View)v.getParent();
            // All rows share this listener, so the row is found from the tapped icon's parent view
            // instead of from a captured position.
            int pos = _listView.getPositionForView(parentView);
            PosPointTbl posPoint = (PosPointTbl) getItem(pos);
            // Mode 1 is set on the marker before it goes to onDetailClick.
            posPoint.setMode(1);
            _markerList.onDetailClick(posPoint);
       }
    };

    private View.OnClickListener _OnVisibleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            View parentView = (View)v.getParent();
            int pos = _listView.getPositionForView(parentView);
            PosPointTbl p = (PosPointTbl)getItem(pos);
            // Only a marker that is not the active waypoint has its visibility click passed on;
            // for the active waypoint the box, already toggled by the click, is forced back to
            // checked so it cannot be cleared.
            if (EditPosPointModel.getInstance().isActiveWayPoint(p.Guid) == false) {
                _markerList.onVisibleClick(p);
            }
            else {
                ((CheckBox) v).setChecked(true);
            }
        }
    };

    private View.OnClickListener _OnItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            View parentView = (View)v.getParent();
            int pos = _listView.getPositionForView(parentView);
            // Records the tapped position; getView compares each row's position with it to choose
            // the background color.
            selectedRowIndex = pos;  // markiere aktuelle Zeile
            _listView.refreshDrawableState();

            PosPointTbl p = (PosPointTbl)getItem(pos);
            _markerList.onItemClick(p);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // getItem indexes posPointArray directly, so a position outside that list throws.
        final PosPointTbl posPoint = (PosPointTbl) getItem(position);
        ViewHolder holder;
        // Rows are recycled: a new row and ViewHolder tag are created only when convertView is
        // null, which is why every field below, listeners and checkbox state included, is set
        // again on each call.
        if (view == null)
        {
            LayoutInflater inflater = _activity.getLayoutInflater();
            view = inflater.inflate(R.layout.list_row_marker, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        TextView textViewTitle = holder.getTextViewTitle();
        textViewTitle.setText(posPoint.Name);
        // The active waypoint's title is drawn in red; all other titles get the theme text color.
        if (EditPosPointModel.getInstance().isActiveWayPoint(posPoint.Guid) == true) {
            textViewTitle.setTextColor(Color.RED);
        }
        else{
            textViewTitle.setTextColor(_activity.getResources().getColor(R.color.kw_textcolor));
        }
        TextView textViewCreated = holder.getTextViewCreated();
        textViewCreated.setText(stringhelper.DateTime2Txt(posPoint.Created));

        ImageView imageViewdetail = holder.getImageViewDetail();
        imageViewdetail.setOnClickListener(_OnDetailClickListener);

        CheckBox checkBoxVisible = holder.getCheckBoxVisible();
        checkBoxVisible.setOnClickListener(_OnVisibleClickListener);
        // Only Visible == 1 checks the box; any other value clears it.
        if (posPoint.Visible == 1) {
            checkBoxVisible.setChecked(true);
        }
        else {
            checkBoxVisible.setChecked(false);
        }

        LinearLayout listItem = holder.getListItem();
        listItem.setOnClickListener(_OnItemClickListener);

        // Zeile markieren, wenn selected
        int iColor = 0;
        // Color 0 is fully transparent ARGB; the background is set in both cases because a
        // recycled row may still carry the selected color.
        if (position == selectedRowIndex) {
            iColor = _activity.getResources().getColor(R.color.listitem_selected);
        }
        view.setBackgroundColor(iColor);

        return view;
    }

    /**
     * Each getter looks up its child view on first use and caches it, so findViewById runs at most
     * once per child per inflated row.
     */
    static class ViewHolder
    {
        private View baseView;
        private TextView textViewCreated;      // Erstelldatum
        private TextView textViewTitle;        // Titel
        private CheckBox checkBoxVisible;      // Auswahl Checkbox
        private ImageView imageViewdetail;     // DetailBtn
        private LinearLayout listItem;         // Listenzeile

        public ViewHolder(View view)
        {
            this.baseView = view;
        }

        public LinearLayout getListItem()
        {
            if (listItem == null)
            {
                listItem = (LinearLayout) baseView.findViewById(R.id.listitem);
            }
            return listItem;
        }

        public TextView getTextViewTitle()
        {
            if (textViewTitle == null)
            {
                textViewTitle = (TextView) baseView.findViewById(R.id.title);
            }
            return textViewTitle;
        }

        public TextView getTextViewCreated()
        {
            if (textViewCreated == null)
            {
                textViewCreated = (TextView) baseView.findViewById(R.id.date);
            }
            return textViewCreated;
        }

        public ImageView getImageViewDetail()
        {
            if (imageViewdetail == null)
            {
                imageViewdetail = (ImageView) baseView.findViewById(R.id.detail);
            }
            return imageViewdetail;
        }

        public CheckBox getCheckBoxVisible()
        {
            if (checkBoxVisible == null)
            {
                checkBoxVisible = (CheckBox) baseView.findViewById(R.id.checkBoxVisible);
            }
            return checkBoxVisible;
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because both possible results are ArrayLists; for an empty
                // constraint this is mOriginalValues itself.
                posPointArray = (ArrayList<PosPointTbl>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults result = new FilterResults();
                ArrayList<PosPointTbl> filteredArray = new ArrayList<>();

                // Store our original list if it is not stored yet.
                if (mOriginalValues == null) {
                    // Every later filter searches this snapshot rather than the already narrowed
                    // list, so shortening the constraint brings entries back.
                    mOriginalValues = new ArrayList<>(posPointArray);
                }

                // A null or empty constraint returns the whole snapshot.
                if (constraint == null || (constraint.length() == 0)) {
                    result.count = mOriginalValues.size();
                    result.values = mOriginalValues;
                }
                else {
                    Locale locale = Locale.getDefault();
                    // The constraint and the row text are both lowercased with the default locale,
                    // so matching ignores case.
                    constraint = constraint.toString().toLowerCase(locale);
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        PosPointTbl posPoint = mOriginalValues.get(i);
                        String sCreatedDate = stringhelper.Date2Txt(posPoint.Created);
                        // Name and date text are joined with no separator, so a constraint can
                        // also match across the join, for example the last letters of the name
                        // followed by the first digits of the date.
                        String data = posPoint.Name + sCreatedDate;
                        if (data.toLowerCase(locale).contains(constraint.toString())) {
                            filteredArray.add(posPoint);
                        }
                    }
                    result.count = filteredArray.size();
                    result.values = filteredArray;
                }
                return result;
            }
        };

        return filter;
    }

    @Override
    public int getCount()
    {
        // A null list is shown as zero rows.
        if (this.posPointArray == null)
        {
            return 0;
        }
        else
        {
            return this.posPointArray.size();
        }
    }

    @Override
    public Object getItem(int index)
    {
        return posPointArray.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        // The id is simply the position, so a row's id changes whenever filtering changes the
        // list.
        return index;
    }
}
