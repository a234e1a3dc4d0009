package de.zalrera.kartenwerft.dlg;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.server_api.UploadRevierMeldungKorrekturTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Listen-Variante von ReviermeldungenAdapter fuer die Meldungen im Kartenausschnitt
 * (RevierInfosAllgemeinListeDlg): jede Gruppe ist eine Meldung, ihr einziges Kind zeigt Text, Link
 * und die Erledigt-Checkbox. Die Zeilen baut ReviermeldungenAdapter (groupView, childView).
 */
public class ReviermeldungenLocalAdapter extends BaseExpandableListAdapter implements ReviermeldungenAdapter.KorrekturUpload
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
		// So childPosition is always 0, and getChildId always returns 0.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getRevierMeldungItem(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Group and child share one report, because the child only shows details of its group.
		return getRevierMeldungItem(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, which shift when the list changes; this is why hasStableIds returns
		// false.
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
		return ReviermeldungenAdapter.groupView(inflater, convertView, parent, getRevierMeldungItem(groupPosition), groupPosition, isExpanded);
	}

	/**
	 * Korrektur-Status für die Meldung (mit id) hochladen; danach die Meldung neu aus der
	 * Datenbank lesen und Karte, Liste und Menue auffrischen.
	 */
	public void uploadKorrekturMeldung(int isCorrected, final int pos, final int revierMeldungID, final int atlasCategoryID) {
		// Eine neue Korrektur bricht ein laufendes Hochladen ab.
		if (uploadKorrekturmeldungTask != null && uploadKorrekturmeldungTask.getStatus() == AsyncTask.Status.RUNNING) {
			// Only a task that is still running is cancelled; a finished one is simply replaced
			// below.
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
				// If the report is no longer in the database, the old copy stays in the list
				// unchanged.
				if (reloaded != null) {
					for (int i = 0; i < revierMeldungen.size(); i++) {
						// No break: every entry with this id is replaced.
						if (revierMeldungen.get(i).Id == revierMeldungID) {
							revierMeldungen.set(i, reloaded);
						}
					}
				}
				notifyDataSetChanged();
				// Keeps expandGroup within range if the list is shorter than the stored position.
				if (expandedGroupPos < getGroupCount())
					listView.expandGroup(expandedGroupPos);
				_parent.revierMeldungMenu.RefreshExpandedMenuItems();
			}
		});
		// The task receives these values in the order status, report id, category id.
		Integer[] paramValues = { isCorrected, revierMeldungID, atlasCategoryID };
		// Set before execute so the finish listener reopens this upload's group; a later upload
		// overwrites it.
		expandedGroupPos = pos;
		uploadKorrekturmeldungTask.execute(paramValues);
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return ReviermeldungenAdapter.childView(inflater, convertView, parent, getRevierMeldungItem(groupPosition), groupPosition, this);
	}

	/**
	 * Meldung an der Position; null, wenn es dort keine gibt.
	 */
	RevierMeldungTbl getRevierMeldungItem(int groupPosition)
	{
		// Out-of-range positions, including negative ones, yield null, and the row builders
		// receive that null.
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
