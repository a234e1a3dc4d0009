/*
 * Shows a dialog with two tabs switched by toggle buttons: the area hints passed into the
 * constructor, which show at once, and the area reports for the visible map section, which an
 * asynchronous task loads on first demand. ListViewMode records the visible tab (0 for hints, 1
 * for reports). Each switch hides one list, shows the other, and swaps in a no-data text when the
 * chosen list is empty. The reports adapter is built only in the task's finish callback, and later
 * switches reuse it. Closing hands an empty string to the registered result listener before
 * dismissing.
 */
package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import org.osmdroid.api.IGeoPoint;

import java.util.List;

public class RevierInfosAllgemeinListeDlg extends BaseDlg implements View.OnClickListener
{
	private static final String TAG = "RevierInfosAllgemeinListe";

	/**
	 * Visible tab: 0 for the hints list, 1 for the reports list; chooseListViewMode and
	 * activateRevierMeldungenTab keep it in step with the toggle buttons.
	 */
	int ListViewMode = 0;

	// Revier-Hinweise
	ListView RevierhinweiseListview;
	RevierHinweiseAllgemeinAdapter adapterRevierHinweise;

	// Reviermeldungen
	ExpandableListView ReviermeldungenListview;
	/**
	 * Stays null until the first load task delivers a list; chooseListViewMode uses null to decide
	 * whether to start that load.
	 */
	ReviermeldungenLocalAdapter adapterReviermeldungen;

	// Eigener Container für eine der Listviews (wird ausgeblendet wenn die Liste leer ist).
	LinearLayout ListViewLinearlayout;
	LinearLayout DialogLinearlayout;

	TextView textViewNoData;

	// Buttons zum umschalten
	ToggleButton RevierMeldungenButton;
	ToggleButton RevierHinweiseButton;

	/**
	 * Handed to each load task; it cancels the current task, but only while that task is still
	 * running.
	 */
	DialogInterface.OnCancelListener oncancel = null;


	public interface OnMyDialogResult
	{
		void finish(String result);
	}


	OnMyDialogResult mDialogResult;
	/**
	 * The latest reports load; a running predecessor is cancelled before a new one replaces it, so
	 * only one callback fills the adapter.
	 */
	LoadLocalRevierMeldungenTask loadRevierMeldungen;

	// Map-Bereich
	IGeoPoint _topLeft, _bottomRight, _mapCenter;

	public RevierInfosAllgemeinListeDlg(Context context, List<RevierHinweisTbl> hinweise)
	{
		super(context, R.layout.dlg_revierinfos_allgemein);
		findViewById(R.id.divider).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_revierinfo);
		((TextView) findViewById(R.id.title)).setText(parent.getString(R.string.pref_header_revierinfo));

		RevierhinweiseListview = (ListView) findViewById(R.id.revierhinweiselistview);
		ReviermeldungenListview = (ExpandableListView) findViewById(R.id.reviermeldungenlistview);

		ListViewLinearlayout = (LinearLayout) findViewById(R.id.listviewlinearlayout);
		DialogLinearlayout = (LinearLayout) findViewById(R.id.dialog);
		textViewNoData = (TextView) findViewById(R.id.tvnodata);

		RevierMeldungenButton = (ToggleButton) findViewById(R.id.btnreviermeldungen);
		RevierMeldungenButton.setOnClickListener(this);

		RevierHinweiseButton = (ToggleButton) findViewById(R.id.btnrevierhinweise);
		// Starts on the hints tab to match ListViewMode 0.
		RevierHinweiseButton.setChecked(true);
		RevierHinweiseButton.setOnClickListener(this);

		closeButton.setOnClickListener(this);

		// Consumes child clicks by returning true and collapses the report's group, so tapping an
		// opened report's body closes it.
		ReviermeldungenListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition, int childPosition, long id) {
				// Gruppe collapsen wenn geöffnet.
				ReviermeldungenListview.collapseGroup(groupPosition);
				return true;
			}
		});

		oncancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (loadRevierMeldungen != null && loadRevierMeldungen.getStatus() == AsyncTask.Status.RUNNING) {
					loadRevierMeldungen.cancel(true);
				}
			}
		};

		// Revierhinweise sind initial sichtbar.
		ListViewMode = 0;

		// This local copy shadows the field; the map bounds stored here are read again, fresh,
		// when the reports are first loaded.
		IMainActivity parent = this.parent;
		_topLeft = parent.getMapViewTopLeft();
		_bottomRight = parent.getMapViewBottomRight();
		_mapCenter = parent.getMapViewCenter();

		// hinweise must not be null; its items are copied into an array for the adapter.
		adapterRevierHinweise = new RevierHinweiseAllgemeinAdapter(this.parent, hinweise.toArray(new RevierHinweisTbl[hinweise.size()]));
		if(adapterRevierHinweise == null || adapterRevierHinweise.getCount() == 0)
		{
			// Pins the current width as the minimum so the dialog does not narrow when the list
			// container is hidden.
			DialogLinearlayout.setMinimumWidth(DialogLinearlayout.getWidth());

			textViewNoData.setVisibility(View.VISIBLE);
			textViewNoData.setText(this.parent.getString(R.string.dlg_keineRevierHinweise));
			ListViewLinearlayout.setVisibility(View.GONE);	// Ganzen Container ausblenden.
		}
        else
		{
			ListViewLinearlayout.setVisibility(View.VISIBLE);
			textViewNoData.setVisibility(View.GONE);
        }

		if (adapterRevierHinweise != null) {
			RevierhinweiseListview.setAdapter(adapterRevierHinweise);
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v == closeButton)
		{
			if(mDialogResult != null)
				mDialogResult.finish("");
			this.dismiss();
		}
		else {
			// Any other click comes from one of the two toggle buttons.
			chooseListViewMode(v);
		}
	}

	/**
	 * Wechselt je nach Auswahl der ToggleButtons den Modus (Reviermeldungen oder Hinweise).
	 */
	void chooseListViewMode(View v) {
		final Button btn = (Button) v;

		// Hinweise
		if(btn == RevierHinweiseButton) {
			// Clicking the active tab's ToggleButton has already unchecked it; re-checking it
			// restores the tab look, and nothing else changes.
			if(ListViewMode == 0) {
				RevierHinweiseButton.setChecked(true);
				return;
			}

			// Fixing the current size as the minimum keeps the dialog from shrinking when the
			// shorter list or the no-data text replaces the other list.
			DialogLinearlayout.setMinimumHeight(DialogLinearlayout.getHeight());
			DialogLinearlayout.setMinimumWidth(DialogLinearlayout.getWidth());

			RevierMeldungenButton.setChecked(false);
			RevierhinweiseListview.setVisibility(View.VISIBLE);
			ListViewMode = 0;

			if(adapterRevierHinweise == null || adapterRevierHinweise.getCount() == 0) {
				DialogLinearlayout.setMinimumWidth(DialogLinearlayout.getWidth());
				textViewNoData.setVisibility(View.VISIBLE);
				textViewNoData.setText(parent.getString(R.string.dlg_keineRevierHinweise));
				ListViewLinearlayout.setVisibility(View.GONE);	// Ganzen Container ausblenden.
			} else {
				ListViewLinearlayout.setVisibility(View.VISIBLE);
				textViewNoData.setVisibility(View.GONE);
			}

			ReviermeldungenListview.setVisibility(View.GONE);	// Ausblenden.
		}

		// Meldungen
		if(btn == RevierMeldungenButton)
		{
			if(ListViewMode == 1) {
				RevierMeldungenButton.setChecked(true);
				return;
			}

			// On the first visit the reports load asynchronously and the tab changes only when the
			// task delivers; later visits switch at once.
			if(adapterReviermeldungen == null) {	// (Noch) kein Adapter.
				initRevierMeldungenAdapter();
			} else {
				activateRevierMeldungenTab();
			}
		}
	}

	/**
	 * Initialisiert die Reviermeldungen-Liste.
	 */
	void initRevierMeldungenAdapter() {
		if (loadRevierMeldungen != null && loadRevierMeldungen.getStatus() == AsyncTask.Status.RUNNING) {
			loadRevierMeldungen.cancel(true);
		}
		loadRevierMeldungen = new LoadLocalRevierMeldungenTask(parent, oncancel, true);
		loadRevierMeldungen.setDownloadReady(new OnFinishListener_ObjectParam() {
			@Override
			public void finish(Object obj) {
				try {
					// A result that is not a List leaves the adapter null and ListViewMode at 0;
					// exceptions while building the adapter are logged, not thrown.
					if(obj != null && obj instanceof List<?>) {
						List mylist = (List) obj;

						adapterReviermeldungen = new ReviermeldungenLocalAdapter(parent, ReviermeldungenListview, mylist);
						ReviermeldungenListview.setAdapter(adapterReviermeldungen);
						activateRevierMeldungenTab();
					}
				} catch (Exception e) {
					Log.e(TAG, "Revierhinweise holen. " + e);
				}
			}
		});

		// Re-reads the map bounds so the reports match the section visible now, not the one
		// visible when the dialog opened.
		IMainActivity parent = this.parent;
		_topLeft = parent.getMapViewTopLeft();
		_bottomRight = parent.getMapViewBottomRight();
		_mapCenter = parent.getMapViewCenter();
		// Order the task receives: top-left longitude, bottom-right latitude, width and height in
		// E6 degrees, then centre latitude and longitude; for example, top-left longitude 8000000
		// and bottom-right longitude 8500000 give a width of 500000.
		Integer[] mapCoords = { _topLeft.getLongitudeE6(),
				_bottomRight.getLatitudeE6(),
				Math.abs(_topLeft.getLongitudeE6() - _bottomRight.getLongitudeE6()),
				Math.abs(_topLeft.getLatitudeE6() - _bottomRight.getLatitudeE6()),
				_mapCenter.getLatitudeE6(),
				_mapCenter.getLongitudeE6() };
		// Async-task für die Reviermeldungen im Kartenausschnitt.
		loadRevierMeldungen.execute(mapCoords);
	}

	/**
	 * Zeigt die Meldungen an und versteckt die Hinweise.
	 */
	void activateRevierMeldungenTab() {
		// Only the height is pinned first; the width is pinned only when the list turns out empty.
		DialogLinearlayout.setMinimumHeight(DialogLinearlayout.getHeight());
		RevierHinweiseButton.setChecked(false);
		ReviermeldungenListview.setVisibility(View.VISIBLE);
		ListViewMode = 1;
		// With no adapter or zero report groups, the no-data text replaces the whole list
		// container.
		if(adapterReviermeldungen == null || adapterReviermeldungen.getGroupCount() == 0) {
			DialogLinearlayout.setMinimumWidth(DialogLinearlayout.getWidth());
			textViewNoData.setVisibility(View.VISIBLE);
			textViewNoData.setText(parent.getString(R.string.dlg_keineRevierMeldungen));
			ListViewLinearlayout.setVisibility(View.GONE);	// Ganzen Container ausblenden.
		} else {
			ListViewLinearlayout.setVisibility(View.VISIBLE);
			textViewNoData.setVisibility(View.GONE);
		}
		RevierhinweiseListview.setVisibility(View.GONE);	// Ausblenden.
	}

	/**
	 * Optional; when set, it receives an empty string on close.
	 */
	public void setDialogResult(OnMyDialogResult dialogResult){
		mDialogResult = dialogResult;
	}
}
