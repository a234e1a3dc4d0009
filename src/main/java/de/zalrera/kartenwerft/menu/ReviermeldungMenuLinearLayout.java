/*
 * Builds an expandable list of atlas rows and, under a chosen atlas, its section (Abschnitt) rows,
 * with notify checkboxes and status icons read from MyApplication.dbRevierInfo. Expanding the
 * atlas list first runs a DownloadRevierMeldungTask and fills the rows only in its finish
 * callback. Row roles are coded in the tag_index view tag: 1..n for collapsed installed atlases in
 * child order, the negated value for an expanded atlas, and 100, 200, ... for section rows.
 * Checkbox handlers write the notify flags to the database and then resync the visible checkboxes.
 * RefreshExpandedMenuItems redraws whichever atlas and section views were stored last in the two
 * Current fields.
 */
package de.zalrera.kartenwerft.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierAbschnittTbl;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.server_api.DownloadRevierMeldungTask;

public class ReviermeldungMenuLinearLayout extends LinearLayout {
	private static final String TAG = "RevierMeldungMenuLinearLayout";
    Context context;
    /**
     * Target of updateAtlasMenuTextView; the null-argument path reads the atlas id back from this
     * view's tag, so it must already be set.
     */
    TextView CurrentAtlasMenuTextView = null;
    /**
     * Target of updateRevierAbschnittMenuTextView; it is set by section expansion and by
     * showAreaMessage, and the null-argument path re-reads the section by this view's tag.
     */
    TextView CurrentRevierAbschnittTextView = null;
    /**
     * Handed to the download task so that cancelling its dialog also cancels the task while it is
     * still running.
     */
    DialogInterface.OnCancelListener oncancel = null;
    /**
     * Holds the most recently started download; the cancel listener and the next expand tap both
     * check its status.
     */
    DownloadRevierMeldungTask downloadRevierMeldung;
    
	public ReviermeldungMenuLinearLayout(Context context) {
        super(context);
        this.context = context;
		// Both constructors build the same listener; it reads the field at cancel time, so it
		// always targets the newest task.
		oncancel = new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	if(downloadRevierMeldung != null && downloadRevierMeldung.getStatus() == AsyncTask.Status.RUNNING) {
	        		downloadRevierMeldung.cancel(true);
	        	}
	        }
	      };
	}
	
	public ReviermeldungMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
		oncancel = new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	if(downloadRevierMeldung != null && downloadRevierMeldung.getStatus() == AsyncTask.Status.RUNNING) {
	        		downloadRevierMeldung.cancel(true);
	        	}
	        }
	      };
	}
	
	/**
	 * Acts as a toggle: a filled list is cleared, and an empty one starts a fresh download. A
	 * second tap before that download finishes still sees no children, so it cancels the running
	 * task and starts another.
	 */
	public void onExpandAtlasMenuClick() {
		if (getChildCount() > 0) {
			removeAllViews();
		} else {
			if(downloadRevierMeldung != null && downloadRevierMeldung.getStatus() == AsyncTask.Status.RUNNING) {
        		downloadRevierMeldung.cancel(true);
        	}

        	downloadRevierMeldung = new DownloadRevierMeldungTask(context, oncancel, true);
        	downloadRevierMeldung.setDownloadReady(new OnFinishListener_ObjectParam() {
				@Override
				public void finish(Object result) {

					Cursor cursor = null;
					// Counts only rows that are added, so installed atlases get tags 1..n that
					// match child positions 0..n-1; section insertion relies on this, and the
					// values must stay below 100 to avoid being treated as section rows.
					int index = 1;
					
					try {
						cursor = MyApplication.dbRevierInfo.GetAtlasCursor(false);
						if (cursor != null && cursor.moveToFirst()) {
							do {
								AtlasTbl atlasTbl = new AtlasTbl(cursor);
								if(atlasTbl.isInstalled()) {
									LinearLayout layout = (LinearLayout) View
											.inflate(context,
													R.layout.menu_row_reviermeldungen_atlas,
													null);
									View menuRow = layout.findViewById(R.id.item_row);
									menuRow.setTag(R.string.tag_index, index);

									CheckBox checkBox = (CheckBox) layout
											.findViewById(R.id.checkBoxOnline);
									checkBox.setChecked(atlasTbl.GetNotify == 1);

									TextView atlas = (TextView) layout
											.findViewById(R.id.atlas);
									atlas.setText(atlasTbl.Name);
									atlas.setTag(R.string.tag_index, index);
									atlas.setTag(R.string.tag_atlascategoryid,
											atlasTbl.CategoryId);

									TextView revierService = (TextView) layout
											.findViewById(R.id.revierservice);
									revierService.setTag(R.string.tag_index,
											index);
									revierService.setTag(
											R.string.tag_atlascategoryid,
											atlasTbl.CategoryId);
									// updateAtlasMenuTextView draws into the Current field, so it
									// must point at this row's view before the call; after the
									// loop it is left on the last atlas row.
									CurrentAtlasMenuTextView = revierService;
									updateAtlasMenuTextView(atlasTbl);
									// The row is detached from its inflated wrapper because a view
									// with a parent cannot be added to this layout.
									layout.removeView(menuRow);
									addView(menuRow);
									index++;
								}

							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
						Log.e(TAG, "Fehler beim Cursor holen. " + e);
					}

					// Closing after the try also covers a cursor obtained before an exception was
					// thrown and logged.
					if (cursor != null) {
						cursor.close();
					}
				}
			});
        	
        	downloadRevierMeldung.execute(new Integer[]{0});
		}
	}

	/**
	 * Redraws the two last-stored views from fresh database values; both Current fields must have
	 * been set beforehand.
	 */
	public void RefreshExpandedMenuItems() {
		updateAtlasMenuTextView(null);
		updateRevierAbschnittMenuTextView(null);
	}

	/**
	 * v is the tapped atlas name. All section rows are removed and every atlas is marked
	 * collapsed; then, unless v's atlas was the one already open, its sections are inserted below
	 * it. The index is read before the reset loop, so a negative value still signals that this
	 * atlas was open.
	 */
	public void onExpandRevierAbschnittMenuClick(View v) {
		// Section tags are row*100, and every atlas tag is below this value.
		final int index1000 = 100;

		// v is the atlas name; the service status of RefreshExpandedMenuItems goes to its row's revierservice view
		CurrentAtlasMenuTextView = (TextView) ((View) v.getParent()).findViewById(R.id.revierservice);
		int index = Integer.valueOf(v.getTag(R.string.tag_index).toString());

		// remove all section rows (their index is a multiple of 100)
		int i = 1;
		// After a removal the next child shifts into position ii, so i advances only when nothing
		// was removed.
		while (i <= getChildCount()) {
			int ii = i - 1;
			int textIndex = Integer.valueOf(getChildAt(ii).getTag(R.string.tag_index).toString());
			if (textIndex >= index1000) {
				removeViewAt(ii);
			} else
				i++;
		}
		// a negative index marks an expanded atlas row; reset all of them
		i = 0;
		int anz = getChildCount();
		while (i < anz) {
			RelativeLayout relativeLayout = (RelativeLayout) getChildAt(i++);
			TextView textView = (TextView) relativeLayout.findViewById(R.id.atlas);
			int textIndex = Integer.valueOf(textView.getTag(R.string.tag_index).toString());
			if (textIndex < 0) {
				textView.setTag(R.string.tag_index, textIndex * -1);
			}
		}

		// Tapping the open atlas only collapses it; its sections were removed above.
		if (index < 0) {
			v.setTag(R.string.tag_index, index * -1);
		} else {
			int atlasCategoryId = (Integer) v.getTag(R.string.tag_atlascategoryid);

			AtlasTbl atlasTbl = MyApplication.dbRevierInfo.getAtlasByCatId(atlasCategoryId);
			int revierServiceStatus = atlasTbl.getRevierServiceStatus();

			// A status of 0 or below shows no sections, and the atlas tag stays positive.
			if(revierServiceStatus <= 0)
				return;

			// The atlas with tag k sits at child k-1, so inserting at k places rows directly below
			// it. Because the position never advances, each later cursor row goes above the
			// earlier ones.
			int tag = index;
			int row = 1;

			Cursor cursor = MyApplication.dbRevierInfo.GetRevierAbschnittCursor(atlasCategoryId);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					LinearLayout layout = (LinearLayout) View
							.inflate(context,
									R.layout.menu_row_reviermeldungen_revierabschnitt,
									null);
					View menuRow = layout.findViewById(R.id.item_row);
					// Sections get 100, 200, 300, ..., so the removal loop's >= 100 test picks out
					// exactly these rows.
					int position = row * index1000;
					menuRow.setTag(R.string.tag_index, position);

					CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBoxOnline);
					// A section shows as checked only when both its own flag and its atlas's flag
					// are 1.
					boolean getNotify = cursor.getInt(cursor.getColumnIndex("getnotify")) == 1 && atlasTbl.GetNotify == 1;
					checkBox.setChecked(getNotify);

					TextView subatlas = (TextView) layout.findViewById(R.id.subatlas);
					subatlas.setTag(R.string.tag_index, position);
					subatlas.setTag(R.string.tag_revierabschnittid, cursor.getInt(cursor.getColumnIndex("category_id")));
					subatlas.setTag(R.string.tag_atlascategoryid, cursor.getInt(cursor.getColumnIndex("idAtlas")));
					
					RevierAbschnittTbl abschnittTbl = new RevierAbschnittTbl(cursor);
					CurrentRevierAbschnittTextView = subatlas;
					updateRevierAbschnittMenuTextView(abschnittTbl);

					layout.removeView(menuRow);
					addView(menuRow, tag);
					row++;

				} while (cursor.moveToNext());

				// The atlas is marked open only if at least one section row was added.
				v.setTag(R.string.tag_index, index * -1);
			}

			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Writes the atlas checkbox state to the atlas and to all of its sections, then mirrors it
	 * onto any visible section rows of that atlas.
	 */
	public void onRevierMessageForAtlas(View v) {
		RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
		TextView atlas = (TextView) relativeLayout.findViewById(R.id.atlas);
		
		int atlasCategoryId = (Integer)atlas.getTag(R.string.tag_atlascategoryid);
		
		CheckBox checkBox = (CheckBox) v;
		AtlasTbl atlasTbl = MyApplication.dbRevierInfo
				.getAtlasByCatId(atlasCategoryId);
		if (checkBox.isChecked()) {
			atlasTbl.GetNotify = 1;
		} else {
			atlasTbl.GetNotify = 0;
		}
		
		MyApplication.dbRevierInfo.updateAtlas(atlasTbl);
		
		MyApplication.dbRevierInfo.updateRevierAbschnittGetNotify(
				atlasTbl.CategoryId, atlasTbl.GetNotify);
		
		int anz = getChildCount();
		int countRevierMessageOfflineRows = MyApplication.dbRevierInfo
				.getAnzAtlas(true);
		// The rows are walked only when the list holds more children than getAnzAtlas(true)
		// returns; rows with no subatlas view are skipped.
		if (anz > countRevierMessageOfflineRows) {
			int ii = 0;
			while (ii < anz) {
				RelativeLayout relativeLayoutChild = (RelativeLayout) getChildAt(ii);
				TextView subatlasChild = (TextView) relativeLayoutChild.findViewById(R.id.subatlas);
				if (subatlasChild != null) {
					int catId = (Integer) subatlasChild.getTag(R.string.tag_atlascategoryid);
					if (atlasCategoryId == catId) {
						CheckBox checkBoxChild = (CheckBox) relativeLayoutChild
								.findViewById(R.id.checkBoxOnline);
						checkBoxChild
								.setChecked(atlasTbl.GetNotify == 1);
					}
				}
				ii = ii + 1;
			}
		}
	}

	/**
	 * Saves one section's flag. Checking it also sets its atlas flag to 1 and reloads every
	 * visible checkbox; unchecking leaves the atlas flag unchanged.
	 */
	public void onRevierMessageForAbschnitt(View v) {
		RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
		TextView subatlas = (TextView) relativeLayout
				.findViewById(R.id.subatlas);
		int revierabschnittId = (Integer) subatlas.getTag(R.string.tag_revierabschnittid);

		CheckBox checkBox = (CheckBox) v;
		RevierAbschnittTbl revierAbschnit = MyApplication.dbRevierInfo.getRevierAbschnitt(revierabschnittId);
		if (checkBox.isChecked()) {
			revierAbschnit.GetNotify = 1;
		} else {
			revierAbschnit.GetNotify = 0;
		}
		MyApplication.dbRevierInfo.updateRevierAbschnitt(revierAbschnit);

		if (revierAbschnit.GetNotify == 1) {
			AtlasTbl atlasTbl = MyApplication.dbRevierInfo.getAtlasByCatId(revierAbschnit.IdAtlasCategory);
			atlasTbl.GetNotify = revierAbschnit.GetNotify;
			MyApplication.dbRevierInfo.updateAtlas(atlasTbl);
			setOnlineCheckBoxes();
		}
	}

	/**
	 * Reloads every visible checkbox from the database, treating rows with a subatlas view as
	 * sections and rows with an atlas view as atlases.
	 */
	public void setOnlineCheckBoxes() {

		int anz = getChildCount();
		for (int ii = 0; ii < anz; ii++) {
			RelativeLayout relativeLayout = (RelativeLayout) getChildAt(ii);
			TextView subatlas = (TextView) relativeLayout
					.findViewById(R.id.subatlas);
			if (subatlas != null) {
				int revierabschnittId = (Integer) subatlas.getTag(R.string.tag_revierabschnittid);
				RevierAbschnittTbl revierAbschnittTbl = MyApplication.dbRevierInfo.getRevierAbschnitt(revierabschnittId);
				
				CheckBox checkBoxOnline = (CheckBox) relativeLayout.findViewById(R.id.checkBoxOnline);
				// Unlike expansion, this uses only the section's own flag and not the atlas flag
				// as well.
				checkBoxOnline.setChecked(revierAbschnittTbl.GetNotify == 1);
			} else {	
				TextView atlas = (TextView) relativeLayout.findViewById(R.id.atlas);
				if (atlas != null) {
					int atlasCategoryId = (Integer) atlas.getTag(R.string.tag_atlascategoryid);
					AtlasTbl atlasTbl = MyApplication.dbRevierInfo.getAtlasByCatId(atlasCategoryId);
					
					CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.checkBoxOnline);
					checkBox.setChecked(atlasTbl.GetNotify == 1);
				}
			}
		}
		
	}
	
	/**
	 * Stores v as the current section view so that a later RefreshExpandedMenuItems redraws this
	 * row, then asks the activity to show the dialog for the section.
	 */
	public void showAreaMessage(View v) {
		CurrentRevierAbschnittTextView =  (TextView) v;
		int revierabschnittId = (Integer) v.getTag(R.string.tag_revierabschnittid);
		RevierAbschnittTbl revierAbschnit = MyApplication.dbRevierInfo.getRevierAbschnitt(revierabschnittId);
		
		// The context must implement IMainActivity; the null check only guards a null context.
		IMainActivity iMainActivity = (IMainActivity) context;
		if(iMainActivity != null) {
			iMainActivity.showRevierMeldungDialog(revierabschnittId, revierAbschnit.Name);
		}
	}
	
	/**
	 * Chooses the icon from the service status (2, 1 or anything else) and, for 2 and 1, uses the
	 * update variant when getAnzRevierMeldungUncorrected returns a count above 0. Statuses 2 and 1
	 * share the same text.
	 */
	void updateAtlasMenuTextView(AtlasTbl atlasTbl) {
		if(atlasTbl == null) {
			int atlasCategoryId = (Integer) CurrentAtlasMenuTextView.getTag(R.string.tag_atlascategoryid);
			atlasTbl = MyApplication.dbRevierInfo.getAtlasByCatId(atlasCategoryId);
		}
		
		int countMessageForAtlas = MyApplication.dbRevierInfo.getAnzRevierMeldungUncorrected(atlasTbl.CategoryId);
		
		if(atlasTbl.getRevierServiceStatus() == 2) {
			if(countMessageForAtlas > 0) {
				CurrentAtlasMenuTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.submenu_rm_revierservice_aktiv_update, 0);
			}
			else {
				CurrentAtlasMenuTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.submenu_rm_revierservice_aktiv, 0);
			}
			CurrentAtlasMenuTextView.setText(R.string.revierservice_aktiv_menu);
		}
		else if(atlasTbl.getRevierServiceStatus() == 1) {
			if(countMessageForAtlas > 0) {
				CurrentAtlasMenuTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.submenu_revierservice_30tage_update, 0);
			}
			else {
				CurrentAtlasMenuTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.submenu_rm_revierservice_30tage, 0);
			}
			CurrentAtlasMenuTextView.setText(R.string.revierservice_aktiv_menu);
		}
		else {
			// This branch uses the relative setter, so the icon goes at the end edge, matching the
			// right slot of the other branches in left-to-right layouts.
			CurrentAtlasMenuTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.submenu_rm_revierservice_abgelaufen, 0);
			CurrentAtlasMenuTextView.setText(R.string.revierservice_abgelaufen_menu);
		}			
	}
	
	void updateRevierAbschnittMenuTextView(RevierAbschnittTbl revierAbschnitt) {
		if(revierAbschnitt == null) {
			int revierabschnittId = (Integer) CurrentRevierAbschnittTextView.getTag(R.string.tag_revierabschnittid);
			revierAbschnitt = MyApplication.dbRevierInfo.getRevierAbschnitt(revierabschnittId);
		}
		
		int countMessage = MyApplication.dbRevierInfo.getAnzReviermeldung(revierAbschnitt.Id, false);
		int countMessageNotOnServer = MyApplication.dbRevierInfo.getAnzReviermeldung(revierAbschnitt.Id, true);

		// A nonzero second count turns the text red and adds it; for example, a name X with counts
		// 5 and 2 shows "X (5,2)", and with 5 and 0 shows "X (5)".
		if(countMessageNotOnServer > 0) {
			CurrentRevierAbschnittTextView.setTextColor(Color.RED);
			String abschnittInfo;
			abschnittInfo = revierAbschnitt.Name + " (" + countMessage + "," + countMessageNotOnServer + ")";
			CurrentRevierAbschnittTextView.setText(abschnittInfo);
		}
		else {
			CurrentRevierAbschnittTextView.setTextColor(context.getResources().getColor(R.color.kw_textcolor));
			String abschnittInfo;
			abschnittInfo = revierAbschnitt.Name + " (" + countMessage + ")";
			CurrentRevierAbschnittTextView.setText(abschnittInfo);
		}			
	}
}
