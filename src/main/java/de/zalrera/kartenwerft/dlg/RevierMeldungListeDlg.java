/*
 * Shows the reports of one area section in an expandable list, together with a checkbox that
 * switches notifications for that section. The constructor reads the section row from the app
 * database. It then fills the list from a group cursor, or shows a no-data text when the section
 * has no reports. A checkbox click writes the new notify flag back to the database and asks the
 * parent to refresh its online check boxes.
 */
package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierAbschnittTbl;

public class RevierMeldungListeDlg extends BaseDlg implements View.OnClickListener
{
	public interface OnMyDialogResult
	{
		public void finish(String result);
	}


	OnMyDialogResult mDialogResult;

	ExpandableListView listView;

	String RevierName;
	CheckBox ReceiveMsgBtn;
	/**
	 * Section row loaded once in the constructor; the checkbox edits and saves this same object.
	 */
	RevierAbschnittTbl revAbschnitt;

	ReviermeldungenAdapter adapterRevierMeldungen;

	public RevierMeldungListeDlg(Context context, int idRevierAbschnitt, String revierName) {
		super(context, R.layout.dlg_reviermeldungen);

		((TextView) findViewById(R.id.titlerevier)).setText(revierName);	// Revier-Namen setzen.

		ReceiveMsgBtn = (CheckBox) findViewById(R.id.checkBoxRevierMeldungEmpfangen);
		revAbschnitt = MyApplication.dbRevierInfo.getRevierAbschnitt(idRevierAbschnitt);
		// Checked only when the stored flag is exactly 1.
		ReceiveMsgBtn.setChecked(revAbschnitt.GetNotify == 1);

		listView = ((ExpandableListView)findViewById(R.id.revierlistview));

		// Adapter nur, wenn Meldungen vorhanden sind.
		if(MyApplication.dbRevierInfo.getReviermeldungArray(idRevierAbschnitt).length > 0) {
			Cursor cursor = MyApplication.dbRevierInfo.GetRevierMeldungCursor(idRevierAbschnitt);
			// The adapter casts this context to MainActivity, so parent must be one; the adapter
			// starts without a cursor until setGroupCursor below.
			adapterRevierMeldungen = new ReviermeldungenAdapter(idRevierAbschnitt,
					listView, parent,
					R.layout.list_grouprow_reviermeldung, R.layout.list_childrow_reviermeldung,
					new String[] {"title"}, new int[] { R.id.title },
					new String[] {"bodytext"}, new int[] { R.id.body });
			adapterRevierMeldungen.setGroupCursor(cursor);
			listView.setAdapter(adapterRevierMeldungen);
		} else {
			TextView textViewNoData = (TextView) findViewById(R.id.tvnodata);
			textViewNoData.setVisibility(View.VISIBLE);
			textViewNoData.setText(parent.getString(R.string.dlg_keineRevierMeldungen));
			// From here on, this local layout shadows the dialog's parent field inside the block.
			LinearLayout parent = (LinearLayout) findViewById(R.id.listviewlinearlayout);
			parent.setVisibility(View.GONE);	// Ganzen Container ausblenden.
		}

		// Consumes the click and closes the tapped report's group.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition, int childPosition, long id) {
				// Gruppe collapsen wenn geöffnet.
				listView.collapseGroup(groupPosition);
				return true;
			}
		});

		closeButton.setOnClickListener(this);
		ReceiveMsgBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if(v == ReceiveMsgBtn)
		{
			if(ReceiveMsgBtn.isChecked()) {
				revAbschnitt.GetNotify = 1;					// 1 = an.

				// Switching on also turns on notifications for the atlas of the section's
				// category; switching off leaves the atlas flag untouched.
				AtlasTbl atlas = MyApplication.dbRevierInfo.getAtlasByCatId(revAbschnitt.IdAtlasCategory);
				atlas.GetNotify = revAbschnitt.GetNotify;
				MyApplication.dbRevierInfo.updateAtlas(atlas);
			} else {
				revAbschnitt.GetNotify = 0;
			}
			// The section is saved in both cases, after the flag change.
			MyApplication.dbRevierInfo.updateRevierAbschnitt(revAbschnitt);
			if(parent != null)
				parent.revierMeldungMenuSetOnlineCheckBoxes();	// Refresh.
		}
		else if(v == closeButton)  {
			if(mDialogResult != null)	mDialogResult.finish("");
			this.dismiss();
		}
	}

	public void setDialogResult(OnMyDialogResult dialogResult){
		mDialogResult = dialogResult;
	}
}
