package de.zalrera.kartenwerft.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.zalrera.kartenwerft.R;

/**
 * Static helpers for dialogs and for the filter bar of NavPro lists.
 */
public class ActivityUtil {

    /** AlertDialog.Builder with the light dialog theme used by all dialogs of the app. */
    public static AlertDialog.Builder AlertDialogBuilder(Context c) {
        return new AlertDialog.Builder(c, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * The filter and cancel buttons of a NavPro list (in layout): the filter bar with its search box
     * takes the toolbar's place, with the soft keyboard, and back again, with the filter cleared.
     */
    public static void initFilterBar(final Activity parent, View layout, final View filterbar, final View toolbar, final EditText filterText) {
        layout.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                filterbar.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the toolbar's space, so the layout does not shift while
                // filtering.
                toolbar.setVisibility(View.INVISIBLE);

                // Soft-Keyboard automatisch einblenden
                filterText.requestFocus();
                // Read after requestFocus, so the keyboard is shown for the search box.
                View view = parent.getWindow().getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0, null);
                // This keeps the keyboard visible even if showSoftInput had no effect.
                parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });

        layout.findViewById(R.id.FilterButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Das Leeren des Textes setzt ueber den TextWatcher den Filter zurueck.
                filterText.setText("");
                // GONE here, unlike INVISIBLE for the toolbar above, frees the filter bar's space.
                filterbar.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);

                // Soft-Keyboard wegmachen
                View view = parent.getWindow().getCurrentFocus();
                // With no focused view there is no window token, so hiding is skipped.
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }
}
