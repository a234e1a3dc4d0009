package de.zalrera.kartenwerft;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting for Robolectric: its SDK 35 ZoomButtonsController has no zoom controls, so the
 * calls with which osmdroid enables them would fail. The app never shows them
 * (MapViewEx sets setBuiltInZoomControls(false)).
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    /**
     * Does nothing; because the app never shows the zoom controls, ignoring these calls changes
     * nothing it draws.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
