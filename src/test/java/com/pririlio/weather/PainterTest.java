package com.pririlio.weather;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.pririlio.common.WeatherPainter;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Imageable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The painter's images, SVG resources and the thermometer drawn from its template, and its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterTest {
    private WtState st;
    private Bitmap bmp;
    private ANDGraphics g;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        st = WtState.getInstance(RuntimeEnvironment.getApplication());
        // The bitmap is 200 by 300, the same 2:3 shape as the logical 1000 by 1500 below.
        bmp = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        g = new ANDGraphics((ANDResource) st.getResource());
        g.setCanvas(new Canvas(bmp), 1000, 1500);
        g.beginFrame(1000, 1500);
    }

    private int white() {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                // Only exact white counts, so blended edge pixels are left out.
                n += bmp.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        return n;
    }

    /** The thermometer the painter draws for a temperature, as white pixels on a clear bitmap. */
    private int thermometer(int t) throws Exception {
        bmp.eraseColor(Color.TRANSPARENT);
        // The private method is found by its exact parameter types. A changed signature throws
        // NoSuchMethodException.
        Method m = WeatherPainter.class.getDeclaredMethod("drawDynTemp", Graphicsable.class, int.class, int.class, int.class, int.class, int.class, boolean.class);
        m.setAccessible(true);
        // Each call uses a new painter, so no state carries over between temperatures.
        m.invoke(new WeatherPainter(st, st, new ANDFont()), g, t, 0, 0, 1000, 1000, false);
        return white();
    }

    @Test
    public void thermometerColumnGrowsWithTheTemperature() throws Exception {
        int cold = thermometer(-10);
        int warm = thermometer(30);
        // The margin of 300 pixels keeps small rounding differences from passing as growth.
        assertTrue(cold + " < " + warm, warm > cold + 300);
        // the bulb, a path of relative moves and curves, is filled
        assertEquals(Color.WHITE, bmp.getPixel(25, 119));
        assertEquals(Color.TRANSPARENT, bmp.getPixel(150, 119));
    }

    @Test
    public void imagesResolvedThroughRes2andHaveTheAskedSize() {
        assertEquals("wj_i05_svg", ANDResource.res2and("/wi/i05", "svg"));
        assertEquals("bubble_top_svg", ANDResource.res2and("/bubble-top", "svg"));
        ANDResource res = (ANDResource) st.getResource();
        // A size of -1 is derived from the other one. The icon comes out square at 1000.
        Imageable icon = res.getImage(g, "/wi/i05", -1, 1000);
        assertEquals(1000, icon.getWidth());
        assertEquals(1000, icon.getHeight());
        // The real height is the logical 1000 converted to pixels.
        assertEquals(g.logical2y(1000), ((ANDImage) icon).getRealHeight());
        Imageable top = res.getImage(g, "/bubble-top", 8000, -1);
        // At a width of 8000, the top piece is 600 high.
        assertEquals(600, top.getHeight());
        // An unknown image gives null rather than an exception.
        assertNull(res.getImage(g, "/no-such-image", -1, 1000));

        // read back from the disk cache, the image file is let go again
        res.clearMemCache();
        // The count is taken first, so files that were already open do not fail the check.
        int open = openFiles("img_wi_i05");
        assertNotNull(res.getImage(g, "/wi/i05", -1, 1000));
        assertTrue(openFiles("img_wi_i05") <= open);
    }

    /** How many files whose path holds the name this process has open. */
    private static int openFiles(String name) {
        int n = 0;
        // Reads Linux's /proc. Where it is missing, listFiles gives null and the loop throws.
        for (File f : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(f.toPath()).toString().contains(name) ? 1 : 0;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return n;
    }

    /** The leftmost column of a letter drawn at logical x 100, with the drawing moved by dx. */
    private int textLeft(int dx) {
        bmp.eraseColor(Color.TRANSPARENT);
        g.translate(dx, 0);
        new ANDFont(g, 64, 0, 8, 0xffffff).drawString(g, "W", 100, 100);
        // The translation is undone, so the next drawing starts unmoved.
        g.translate(-dx, 0);
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                if (Color.alpha(bmp.getPixel(x, y)) > 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void textMovesWithTheTranslationAsShapesDo() {
        int at = textLeft(0);
        assertTrue(at >= 0);
        // A logical move of 300 shifts the letter by logical2x(300) pixels.
        assertEquals(at + g.logical2x(300), textLeft(300));
    }
}
