package de.zalrera.kartenwerft.activities;

import de.zalrera.kartenwerft.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in servers of stubs/server, launches the app's
 * launcher activity under Robolectric, lets the start-up sync finish and writes target/start.png
 * of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The app must be pointed at these servers before it starts, so that its start-up sync
        // reaches them.
        StandInServer.start().pointAppAt();
        MainActivity activity = AppRunner.start();
        AppRunner.runUntil(() -> MainActivityTest.chartIsDrawn(activity));
        AppRunner.screenshot(activity, "start.png");
    }
}
