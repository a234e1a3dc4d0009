/*
 * Serves as the base for the app's dialogs: it inflates the given layout into an untitled dialog
 * without dimming, exposes the layout's close button and the owning MainActivity, and sizes the
 * window to the screen. A static flag marks a dialog as starting until it is shown.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.utils.Utility;

public class BaseDlg extends Dialog {
    /**
     * The cast in the constructor throws ClassCastException unless the context is a MainActivity.
     */
    public MainActivity parent;
    int RecourceId = 0;
    static boolean isStarting;
    public ImageButton closeButton;

    public BaseDlg(Context context, int resourceId) {
        // custom dialog
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(resourceId);
        RecourceId = resourceId;

        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        parent = (MainActivity) context;

        closeButton = (ImageButton) findViewById(R.id.close);

        // isStarting is static, so it is shared by every BaseDlg. A dialog built while another one
        // has not yet been shown is dismissed at once. The flag is set again here and cleared by
        // the onShow listener.
        if (isStarting)
            dismiss();
        isStarting = true;

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isStarting = false;
            }
        });

        resize();
    }

    /**
     * Re-inflates the layout given to the constructor, replacing the current content.
     */
    public void setRecourceId() {
        setContentView(RecourceId);
    }

    public void resize() {
        DisplayMetrics metrics = new DisplayMetrics();
        parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = (int) Utility.convertPixelsToDp(metrics.widthPixels, parent);
        if (width > 500) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // For screens wider than 500 dp the width is 40% of the screen but at least 400 dp:
            // 1280 dp gives 512 dp, and 800 dp gives 400 dp.
            params.width = (int) Utility.convertDpToPixel(Math.max((int) ((double) width / 2.5), 400), parent);
            getWindow().setAttributes(params);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Narrower screens get 90% of the width but at least 320 dp: 411 dp gives 369 dp, and
            // 340 dp gives 320 dp.
            params.width = (int) Utility.convertDpToPixel((int) Math.max(320, width * 0.9), parent);
            getWindow().setAttributes(params);
        }
    }
}
