/*
 * Backs an expandable list of area reports from the database: the group cursor holds one row per
 * report, and a child cursor is queried per group by its uid. Both group and child rows are drawn
 * from the report object built from the group cursor row. Static builders draw them and recycle
 * rows through a cached view holder. A child's checkbox sends the report's corrected state through
 * KorrekturUpload to uploadKorrekturMeldung. That method's task callback redraws the map overlays,
 * reloads the cursor for the section, re-expands the clicked group and refreshes the reports menu.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.server_api.UploadRevierMeldungKorrekturTask;
import de.zalrera.kartenwerft.utils.stringhelper;

public class ReviermeldungenAdapter extends SimpleCursorTreeAdapter
{
	/** What the checkbox of a child row calls: the adapter's upload of the correction. */
	interface KorrekturUpload {
		void uploadKorrekturMeldung(int isCorrected, int pos, int revierMeldungID, int atlasCategoryID);
	}

	Context context;
	MainActivity _parent;
	/**
	 * Section whose reports are reloaded after an upload.
	 */
	int revAbschittsID;
	LayoutInflater inflater;
	ExpandableListView listView;
	/**
	 * Only one upload is tracked; a running one is cancelled when the next starts.
	 */
	UploadRevierMeldungKorrekturTask uploadKorrekturmeldungTask;
	/**
	 * Group re-expanded after the reload; set just before each upload starts, and 0 until then.
	 */
	int expandedGroupPos = 0;

	public ReviermeldungenAdapter(int idRevierAbschnitt,
			ExpandableListView list, Context context, int groupLayout,
			int childLayout, String[] groupFrom, int[] groupTo,
			String[] childrenFrom, int[] childrenTo) {
		// No cursor yet; the owner supplies the group cursor later, for example through
		// setGroupCursor.
		super(context, null, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
		listView = list;
		revAbschittsID = idRevierAbschnitt;
		// context must be a MainActivity: it is cast to Activity for the inflater and to
		// MainActivity for the map and menu calls.
		inflater = ((Activity) context).getLayoutInflater();
		this.context = context;
		_parent = (MainActivity) context;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// given the group, we return a cursor for all the children within that group
		int uid = groupCursor.getInt(groupCursor.getColumnIndex("uid"));
		Cursor cursor = MyApplication.dbRevierInfo.GetRevierMeldungCursorUid(uid);
		return cursor;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		return groupView(inflater, convertView, parent, getRevierMeldungItem(groupPosition), groupPosition, isExpanded);
	}

	/**
	 * The group row of a report, also for ReviermeldungenLocalAdapter: a recycled row or a new one.
	 */
	static View groupView(LayoutInflater inflater, View convertView, ViewGroup parent, RevierMeldungTbl revMeldung, int groupPosition, boolean isExpanded)
	{
		GroupViewHolder viewHolder = null;

		// A new row gets its holder as its tag; a recycled row reuses that holder so its views are
		// not looked up again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_grouprow_reviermeldung, parent, false);
			viewHolder = new GroupViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		TextView tv = viewHolder.getTextViewTitle();
		tv.setText(revMeldung.Title);

		tv = viewHolder.getTextViewDate();
		tv.setText(stringhelper.Date2Txt(revMeldung.CreationDate));

		tv = viewHolder.getTextViewAbstract();
		// Collapsed groups mark the abstract as truncated, so "Sperrung" gets a line break and "
		// [...]" appended; expanded groups show it plain.
		if (isExpanded)
			tv.setText(revMeldung.Abstract);
		else
			tv.setText(revMeldung.Abstract + "\n [...]");

		// Red marks a report not yet corrected (Corrected 0); any other value uses the normal text
		// color.
		if(revMeldung.Corrected == 0) {
			tv.setTextColor(Color.RED);
		} else {
			tv.setTextColor(tv.getResources().getColor(R.color.kw_textcolor));
		}

		zebra(convertView, groupPosition);
		return convertView;
	}

	// Zebra-Optik
	static void zebra(View convertView, int groupPosition) {
		// Even positions get the first color and odd positions the second, so group 3 uses
		// listitembackcolor2; child rows pass their group's position and so share its color.
		if(groupPosition % 2 == 0) {
			convertView.setBackgroundResource(R.color.listitembackcolor1);   // Farbe entsprechend setzen
		} else {
			convertView.setBackgroundResource(R.color.listitembackcolor2);
		}
	}

	/**
	 * Korrektur-Status für die Meldung (mit id) hochladen.
	 */
	void uploadKorrekturMeldung(int isCorrected, final int pos, final int revierMeldungID, final int atlasCategoryID) {
		// Cancels before replacing, so only the newest upload's callback reloads the list.
		if (uploadKorrekturmeldungTask != null && uploadKorrekturmeldungTask.getStatus() == AsyncTask.Status.RUNNING) {
			uploadKorrekturmeldungTask.cancel(true);
		}

		uploadKorrekturmeldungTask = new UploadRevierMeldungKorrekturTask(context, null, true);
		uploadKorrekturmeldungTask.setDownloadReady(new OnFinishListener_ObjectParam() {
			@Override
			public void finish(Object obj) {
				_parent.extMapView.initOverlays(true);		// Map-Icons neu setzen (Korrigiert).
				_parent.extMapView.invalidate();

				// Reloads the whole section so changed corrected flags show; the clicked group is
				// then opened again from expandedGroupPos.
				Cursor cursor = MyApplication.dbRevierInfo.GetRevierMeldungCursor(revAbschittsID);
				changeCursor(cursor);
				listView.expandGroup(expandedGroupPos);
				_parent.revierMeldungMenu.RefreshExpandedMenuItems();
			}
		});
		// Parameter order the task reads: corrected flag (1 or 0), report id, atlas category id.
		Integer[] paramValues = { isCorrected, revierMeldungID, atlasCategoryID };
		// Stored before execute so the finish callback sees the position of this upload.
		expandedGroupPos = pos;
		uploadKorrekturmeldungTask.execute(paramValues);
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{// Inflate the child view (passing this to the view holder)
		// The child shows the group's report, not data from the child cursor; the anonymous
		// KorrekturUpload routes checkbox clicks back into this adapter.
		return childView(inflater, convertView, parent, getRevierMeldungItem(groupPosition), groupPosition, new KorrekturUpload() {
			public void uploadKorrekturMeldung(int isCorrected, int pos, int revierMeldungID, int atlasCategoryID) {
				ReviermeldungenAdapter.this.uploadKorrekturMeldung(isCorrected, pos, revierMeldungID, atlasCategoryID);
			}
		});
	}

	/**
	 * The child row of a report, also for ReviermeldungenLocalAdapter; its checkbox hands a
	 * correction to upload.
	 */
	static View childView(LayoutInflater inflater, View convertView, ViewGroup parent, RevierMeldungTbl revMeldung, final int groupPosition, final KorrekturUpload upload)
	{
		ChildViewHolder viewHolder = null;

		if (convertView != null) {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		// Also inflates a new row when a recycled view carries no ChildViewHolder tag.
		if (viewHolder == null) {
			convertView = inflater.inflate(R.layout.list_childrow_reviermeldung, parent, false);
			viewHolder = new ChildViewHolder(convertView);
			convertView.setTag(viewHolder);
		}

		TextView tv = viewHolder.getTextViewBody();
		// The body is rendered from HTML into styled text.
		tv.setText(Html.fromHtml(revMeldung.Body), TextView.BufferType.SPANNABLE);

		tv = viewHolder.getTextViewLink();
		ImageView img = viewHolder.getImageViewLink();
		// The link row and icon appear only for a non-empty link, shown as the description, a
		// colon, a line break, then the link.
		if(!TextUtils.isEmpty(revMeldung.Link)) {
			img.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(revMeldung.LinkDescription + ":\n" + revMeldung.Link);
		} else {
			img.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}

		CheckBox cb = viewHolder.getCheckBoxCorrected();
		// A negative Corrected value hides the checkbox; 1 checks it, and any other non-negative
		// value leaves it unchecked.
		if(revMeldung.Corrected >= 0) {
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(revMeldung.Corrected == 1 ? true : false);
			// The tag carries the report, so the click reads the id and category of the row's
			// current report.
			cb.setTag(revMeldung);

			// The listener is set anew on each bind, so a recycled row reports its new group
			// position.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CompoundButton cb = (CompoundButton) v;
					// The checkbox has already toggled, so its new state is the value uploaded.
					final int isCorrected = cb.isChecked() ? 1 : 0;
					RevierMeldungTbl rev = (RevierMeldungTbl) cb.getTag();
					if (rev == null)
						return;
					upload.uploadKorrekturMeldung(isCorrected, groupPosition, rev.Id, rev.idAtlasCategory);
				}
			});
		} else {
			cb.setVisibility(View.GONE);
		}

		zebra(convertView, groupPosition);

		return convertView;
	}

	RevierMeldungTbl getRevierMeldungItem(int groupPosition)
	{
		// Builds a fresh report object from the group cursor row on every call; returns null when
		// the adapter has no group there.
		if(getGroup(groupPosition) != null)
			return new RevierMeldungTbl((Cursor)getGroup(groupPosition));
		else
			return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows receive clicks, which the dialogs' child click listeners
		// use to collapse a group.
		return true;
	}

	/**
	 * Caches group row views after their first lookup, so findViewById runs at most once per view
	 * per row.
	 */
	static class GroupViewHolder {
		private View baseView;
		private TextView textViewTitle;
		private TextView textViewDate;
		public TextView textViewAbstract;
		private ImageView imageViewExpander;
		public int position;

		public GroupViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getExpanderImageView() {
			if (this.imageViewExpander == null) {
				this.imageViewExpander = (ImageView) this.baseView
						.findViewById(R.id.expander_image);
			}
			return this.imageViewExpander;
		}

		public TextView getTextViewTitle() {
			if (this.textViewTitle == null) {
				this.textViewTitle = (TextView) this.baseView.findViewById(R.id.title);
			}
			return this.textViewTitle;
		}

		public TextView getTextViewDate() {
			if (this.textViewDate == null) {
				this.textViewDate = (TextView) this.baseView.findViewById(R.id.date);
			}
			return this.textViewDate;
		}

		public TextView getTextViewAbstract() {
			if (this.textViewAbstract == null) {
				this.textViewAbstract = (TextView) this.baseView.findViewById(R.id.shortmessage);
			}
			return this.textViewAbstract;
		}
	}

	/**
	 * Applies the same lazy caching to the child row's body, checkbox and link views.
	 */
	static class ChildViewHolder {
		public TextView textViewBody;
		public CheckBox checkBoxCorrected;
		public TextView textViewLink;
		public ImageView imageViewLink;
		private View baseView;

		public ChildViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public TextView getTextViewBody() {
			if (this.textViewBody == null) {
				this.textViewBody = (TextView) this.baseView.findViewById(R.id.body);
			}
			return this.textViewBody;
		}

		public CheckBox getCheckBoxCorrected() {
			if (this.checkBoxCorrected == null) {
				this.checkBoxCorrected = (CheckBox) this.baseView.findViewById(R.id.checkBoxCorrected);
			}
			return this.checkBoxCorrected;
		}

		public TextView getTextViewLink() {
			if (this.textViewLink == null) {
				this.textViewLink = (TextView) this.baseView.findViewById(R.id.tvlink);
			}
			return this.textViewLink;
		}

		public ImageView getImageViewLink() {
			if (this.imageViewLink == null) {
				this.imageViewLink = (ImageView) this.baseView.findViewById(R.id.iconlink);
			}
			return this.imageViewLink;
		}
	}

}
