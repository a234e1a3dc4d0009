/*
 * A vertical menu whose contents are toggled by onAtlasMenuClick. If it has children, one call
 * removes them all. Otherwise it adds one row per atlas row returned by the database cursor. Each
 * row's views are tagged with the atlas id so that click handlers can find the atlas.
 */
package de.zalrera.kartenwerft.menu;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;

public class AtlasMenuLinearLayout extends LinearLayout {
    private static final String TAG = "AtlasMenuLinearLayout";

    Context context = null;

    public AtlasMenuLinearLayout(Context ctx) {
        super(ctx);
        context = ctx;
    }

    public AtlasMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Removes all rows when some are shown. Otherwise it fills one row per cursor entry, and a
     * null or empty cursor adds nothing.
     */
    public void onAtlasMenuClick()
    {
        if (getChildCount() > 0)
            removeAllViews();
        else {
            Cursor rows = MyApplication.dbRevierInfo.GetAtlasCursor(false);
            if (rows != null && rows.moveToFirst()) {
                int counter = 1;
                do {
                    AtlasTbl atlas = new AtlasTbl(rows);

                    LinearLayout li = (LinearLayout) View.inflate(context, R.layout.menu_row_atlas, null);

                    View rowView = li.findViewById(R.id.item_row);
                    // The tag is a 1-based row position.
                    rowView.setTag(counter);

                    TextView textView = (TextView) li.findViewById(R.id.atlas);
                    textView.setText(atlas.Name);
                    textView.setTag(atlas.AtlasId);
                    // Atlases that are not the user's own hide the registered section and show
                    // only the activate action. The user's own atlases hide the not-registered
                    // section instead.
                    if (!atlas.IsMyAtlas()) {
                        ((LinearLayout) li.findViewById(R.id.atlas_registered)).setVisibility(View.GONE);
                        TextView tv = (TextView) li.findViewById(R.id.atlasactivate);
                        tv.setTag(atlas.AtlasId);
                    }
                    else {
                        ((LinearLayout) li.findViewById(R.id.atlas_notregistered)).setVisibility(View.GONE);
                        TextView dlbtn = (TextView) li.findViewById(R.id.atlasdownload);

                        // Installed atlases show their service status on the button, and those not
                        // yet installed show the install text and icon.
                        if (atlas.isInstalled()) {
                            atlas.setMenuTextViewForRevierServiceStatus(dlbtn);
                        }
                        else {
                            dlbtn.setText(R.string.dlg_atlasInstallieren);
                            dlbtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_installieren, 0, 0, 0);
                        }

                        dlbtn.setTag(atlas.AtlasId);
                    }

                    // The row is detached from its inflated parent before it is added here,
                    // because Android refuses to add a view that still has a parent.
                    li.removeView(rowView);
                    addView(rowView);
                    counter++;
                }
                while (rows.moveToNext());
            }
            // The cursor is closed after the loop whether or not any rows were found.
            if ( rows != null )
                rows.close();
        }
    }

}
