/*
 * Builds a toggleable list of settings rows and maps a tapped row back to the preferences activity
 * it opens. Each row's caption is a localized string that also serves as its tag.
 * onSettingsSubMenuClick compares that tag with the same string resources, so the captions added
 * in onSettingsMenuClick and the branches there must stay in step. The routes and tracks rows
 * appear only when the profile value "navpro" is 1.
 */
package de.zalrera.kartenwerft.menu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.preferences.PreferencesAllgemeinActivity;
import de.zalrera.kartenwerft.preferences.PreferencesNavigationActivity;
import de.zalrera.kartenwerft.preferences.PreferencesProfileActivity;
import de.zalrera.kartenwerft.preferences.PreferencesRevierInfoActivity;
import de.zalrera.kartenwerft.preferences.PreferencesRouteActivity;
import de.zalrera.kartenwerft.preferences.PreferencesTrackActivity;

public class SettingsMenuLinearLayout extends LinearLayout {
	private static final String TAG = "SettingsMenuLinearLayout";
    Context context;
    final String PREFNAME = "prefName";
	public SettingsMenuLinearLayout(Context context) {
        super(context);
        this.context = context;
	}
	
	public SettingsMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
	}
	
	/**
	 * A filled list is cleared and an empty one is rebuilt, so each tap alternates between showing
	 * and hiding the rows.
	 */
	public void onSettingsMenuClick() {
		if (getChildCount() > 0) {
			removeAllViews();
		} else {
			addSettingsMenuItem(context.getString(R.string.pref_header_allgemein), R.drawable.submenu_kartenwerft);
			addSettingsMenuItem(context.getString(R.string.pref_header_navigationspanel), R.drawable.submenu_kurs);		
			// With "navpro" not set, the profile lookup returns 0 and both rows are left out;
			// their click branches then cannot be reached from this list.
			if(MyApplication.getProfileInt("navpro",0) == 1) {
				addSettingsMenuItem(context.getString(R.string.pref_header_routen), R.drawable.submenu_route);				
				addSettingsMenuItem(context.getString(R.string.pref_header_tracks), R.drawable.submenu_track);				
			}
			addSettingsMenuItem(context.getString(R.string.pref_header_revierinfo), R.drawable.submenu_revierinfo);			
			addSettingsMenuItem(context.getString(R.string.pref_headers_profil), R.drawable.submenu_benutzerprofil);
		}
	}
	
	/**
	 * Inflates one row, detaches it from its inflated wrapper so it can be added here, and stores
	 * the caption on both the row and its text view for click handling.
	 */
	private void addSettingsMenuItem(String caption, int iconResourceId) {
		LinearLayout layout = (LinearLayout) View
				.inflate(context,
						R.layout.menu_row_settings,
						null);
		View menuRow = layout.findViewById(R.id.item_row);
		// The caption is the lookup key, so two headers with the same text would both open the
		// activity of the first matching branch.
		menuRow.setTag(caption);

		TextView text = (TextView) layout.findViewById(R.id.item);
		text.setText(caption);
		text.setTag(caption);
		text.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0);
		layout.removeView(menuRow);
		addView(menuRow);		
	}

	/**
	 * Returns true after starting the activity whose header string equals the tag, and false for
	 * any other tag. The tag must not be null, because equals is called on it. The branches are
	 * tested in order, and the first match wins.
	 */
	public boolean onSettingsSubMenuClick(String tag) {
		if(tag.equals(context.getString(R.string.pref_header_navigationspanel))) {
			Intent intent = new Intent(context, PreferencesNavigationActivity.class);
			context.startActivity(intent);		
			return true;			
		}
		else if(tag.equals(context.getString(R.string.pref_header_revierinfo))) {
			Intent intent = new Intent(context, PreferencesRevierInfoActivity.class);
			context.startActivity(intent);		
			return true;			
		}
		else if(tag.equals(context.getString(R.string.pref_header_allgemein))) {
			Intent intent = new Intent(context, PreferencesAllgemeinActivity.class);
			context.startActivity(intent);		
			return true;			
		}
		else if(tag.equals(context.getString(R.string.pref_header_routen))) {
			Intent intent = new Intent(context, PreferencesRouteActivity.class);
			context.startActivity(intent);		
			return true;			
		}
		else if(tag.equals(context.getString(R.string.pref_header_tracks))) {
			Intent intent = new Intent(context, PreferencesTrackActivity.class);
			context.startActivity(intent);		
			return true;			
		}
		else if(tag.equals(context.getString(R.string.pref_headers_profil))) {
			Intent intent = new Intent(context, PreferencesProfileActivity.class);
			context.startActivity(intent);		
			return true;			
		}
		else
			return false;

	}
}
