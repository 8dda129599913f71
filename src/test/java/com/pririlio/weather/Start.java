package com.pririlio.weather;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the Weather activity on a phone-sized screen with the server stand-in
 * running, lets the first fetch finish and writes a screenshot of the window. The property
 * "mode" (a, b or c) starts it in that display mode, as the widget does with c.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.start(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Weather.class);
        // Only the first char of the property is used. Without the property, the default mode is
        // used.
        String mode = System.getProperty("mode");
        if (mode != null) {
            intent.putExtra("mode", mode.charAt(0));
        }
        Weather weather = Robolectric.buildActivity(Weather.class, intent).setup().get();
        Host.waitForFetch(0);
        // The path is printed so that the file in target can be found.
        System.out.println("Screenshot: " + Host.save(Host.screenshot(weather), "start.png").getAbsolutePath());
        // This class has no teardown, so the server is stopped here.
        Host.stopServer();
    }
}
