package de.zalrera.kartenwerft.dlg;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.server_api.UploadRevierMeldungKorrekturTask;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Listen-Variante von ReviermeldungenAdapter fuer die Meldungen im Kartenausschnitt
 * (RevierInfosAllgemeinListeDlg): jede Gruppe ist eine Meldung, ihr einziges Kind zeigt Text, Link
 * und die Erledigt-Checkbox. Gleiche Layouts und ViewHolder wie ReviermeldungenAdapter.
 */
public class ReviermeldungenLocalAdapter extends BaseExpandableListAdapter
{
	MainActivity _parent;
	LayoutInflater inflater;
	ExpandableListView listView;
	List<RevierMeldungTbl> revierMeldungen;
	UploadRevierMeldungKorrekturTask uploadKorrekturmeldungTask;
	/**
	 * Gruppe, die nach dem Hochladen einer Korrektur wieder aufgeklappt wird.
	 */
	int expandedGroupPos = 0;

	public ReviermeldungenLocalAdapter(MainActivity parent, ExpandableListView lv, List<RevierMeldungTbl> list) {
		_parent = parent;
		listView = lv;
		inflater = parent.getLayoutInflater();
		// Eine null-Liste wird als leere Liste behandelt (getGroupCount() == 0).
		revierMeldungen = (list != null) ? list : new ArrayList<RevierMeldungTbl>();
	}

	@Override
	public int getGroupCount() {
		return revierMeldungen.size();
	}

	/**
	 * Jede Meldung hat genau eine Kindzeile mit ihren Details.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getRevierMeldungItem(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getRevierMeldungItem(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		ReviermeldungenAdapter.GroupViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_grouprow_reviermeldung, parent, false);
			viewHolder = new ReviermeldungenAdapter.GroupViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ReviermeldungenAdapter.GroupViewHolder) convertView.getTag();
		}

		RevierMeldungTbl revMeldung = getRevierMeldungItem(groupPosition);

		TextView tv = viewHolder.getTextViewTitle();
		tv.setText(revMeldung.Title);

		tv = viewHolder.getTextViewDate();
		tv.setText(stringhelper.Date2Txt(revMeldung.CreationDate));

		tv = viewHolder.getTextViewAbstract();
		// Zugeklappte Gruppen zeigen die Kurzmeldung als gekuerzt an.
		if (isExpanded)
			tv.setText(revMeldung.Abstract);
		else
			tv.setText(revMeldung.Abstract + "\n [...]");

		// Nicht korrigierte Meldungen (Corrected 0) in Rot
		if(revMeldung.Corrected == 0) {
			tv.setTextColor(Color.RED);
		} else {
			tv.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
		}

		// Zebra-Optik
		if(groupPosition % 2 == 0) {
			convertView.setBackgroundResource(R.color.listitembackcolor1);   // Farbe entsprechend setzen
		} else {
			convertView.setBackgroundResource(R.color.listitembackcolor2);
		}
		return convertView;
	}

	/**
	 * Korrektur-Status für die Meldung (mit id) hochladen; danach die Meldung neu aus der
	 * Datenbank lesen und Karte, Liste und Menue auffrischen.
	 */
	void uploadKorrekturMeldung(int isCorrected, final int pos, final int revierMeldungID, final int atlasCategoryID) {
		// Eine neue Korrektur bricht ein laufendes Hochladen ab.
		if (uploadKorrekturmeldungTask != null && uploadKorrekturmeldungTask.getStatus() == AsyncTask.Status.RUNNING) {
			uploadKorrekturmeldungTask.cancel(true);
		}

		uploadKorrekturmeldungTask = new UploadRevierMeldungKorrekturTask(_parent, null, true);
		uploadKorrekturmeldungTask.setDownloadReady(new OnFinishListener_ObjectParam() {
			@Override
			public void finish(Object obj) {
				_parent.extMapView.initOverlays(true);		// Map-Icons neu setzen (Korrigiert).
				_parent.extMapView.invalidate();

				// Die Liste haelt Kopien; die Meldung wird mit dem neuen Status neu gelesen.
				RevierMeldungTbl reloaded = MyApplication.dbRevierInfo.GetRevierMeldung(revierMeldungID);
				if (reloaded != null) {
					for (int i = 0; i < revierMeldungen.size(); i++) {
						if (revierMeldungen.get(i).Id == revierMeldungID) {
							revierMeldungen.set(i, reloaded);
						}
					}
				}
				notifyDataSetChanged();
				if (expandedGroupPos < getGroupCount())
					listView.expandGroup(expandedGroupPos);
				_parent.revierMeldungMenu.RefreshExpandedMenuItems();
			}
		});
		Integer[] paramValues = { isCorrected, revierMeldungID, atlasCategoryID };
		expandedGroupPos = pos;
		uploadKorrekturmeldungTask.execute(paramValues);
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ReviermeldungenAdapter.ChildViewHolder viewHolder = null;

		if (convertView != null) {
			viewHolder = (ReviermeldungenAdapter.ChildViewHolder) convertView.getTag();
		}

		if (viewHolder == null) {
			convertView = inflater.inflate(R.layout.list_childrow_reviermeldung, parent, false);
			viewHolder = new ReviermeldungenAdapter.ChildViewHolder(convertView);
			convertView.setTag(viewHolder);
		}

		RevierMeldungTbl revMeldung = getRevierMeldungItem(groupPosition);

		TextView tv = viewHolder.getTextViewBody();
		tv.setText(Html.fromHtml(revMeldung.Body), TextView.BufferType.SPANNABLE);

		// Link nur als Text ("Beschreibung:\nLink"), wie in ReviermeldungenAdapter
		tv = viewHolder.getTextViewLink();
		ImageView img = viewHolder.getImageViewLink();
		if(!TextUtils.isEmpty(revMeldung.Link)) {
			img.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(revMeldung.LinkDescription + ":\n" + revMeldung.Link);
		} else {
			img.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}

		CheckBox cb = viewHolder.getCheckBoxCorrected();
		// Negatives Corrected blendet die Checkbox aus; 0/1 = nicht erledigt/erledigt.
		if(revMeldung.Corrected >= 0) {
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(revMeldung.Corrected == 1);
			cb.setTag(revMeldung);

			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CompoundButton cb = (CompoundButton) v;
					final int isCorrected = cb.isChecked() ? 1 : 0;
					RevierMeldungTbl rev = (RevierMeldungTbl) cb.getTag();
					if (rev == null)
						return;
					uploadKorrekturMeldung(isCorrected, groupPosition, rev.Id, rev.idAtlasCategory);
				}
			});
		} else {
			cb.setVisibility(View.GONE);
		}

		// Zebra-Optik
		if(groupPosition % 2 == 0) {
			convertView.setBackgroundResource(R.color.listitembackcolor1);   // Farbe entsprechend setzen
		} else {
			convertView.setBackgroundResource(R.color.listitembackcolor2);
		}

		return convertView;
	}

	/**
	 * Meldung an der Position; null, wenn es dort keine gibt.
	 */
	RevierMeldungTbl getRevierMeldungItem(int groupPosition)
	{
		if (groupPosition >= 0 && groupPosition < revierMeldungen.size())
			return revierMeldungen.get(groupPosition);
		else
			return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Kindzeilen muessen auswaehlbar sein, damit der Klick darauf die Gruppe zuklappt.
		return true;
	}
}
