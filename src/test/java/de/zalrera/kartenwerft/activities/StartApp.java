package de.zalrera.kartenwerft.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app's launcher activity under Robolectric, lets
 * the start-up sync finish and writes target/start.png of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppRunner.start();
        AppRunner.screenshot(activity, "start.png");
    }
}
