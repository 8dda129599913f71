package com.pririlio.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import weatherserver.WeatherServer;
import java.io.FileOutputStream;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmokeTest {
    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.util.DataSource[0].length == 0 ? new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(250, 0) : null);
        WeatherServer s = new WeatherServer(0, "Hello from the server", "1.1.0").start();
        System.setProperty("MIDlet_Info_URL", "http://127.0.0.1:" + s.getPort() + "/");
        ActivityController<Weather> c = Robolectric.buildActivity(Weather.class).setup();
        Weather w = c.get();
        for (int i = 0; i < 50; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        View v = w.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream o = new FileOutputStream("target/smoke.png");
        b.compress(Bitmap.CompressFormat.PNG, 100, o); o.close();
        System.out.println("loading=" + WtState.getInstance().isLoading() + " SIZE " + v.getWidth() + "x" + v.getHeight() + " err=" + WtState.getInstance().getLastError());
        s.stop();
    }
}
