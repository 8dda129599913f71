package com.pririlio.weather;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pririlio.common.CitySearch;
import com.pririlio.common.Forecast;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

/**
 * Plays the host for the tests and the start: a new process (the app keeps process-wide state in
 * statics, which a new process starts without), the server stand-in that the setting
 * MIDlet_Info_URL points at (and the proxy setting, for Feedback's fixed host), a media player
 * that plays the app's sounds, and screenshots.
 */
public class Host {
    public static WeatherServer server;
    private static HttpServer canned;
    /** The query of the last request to the canned server. */
    public static String asked;

    /**
     * Clears the app's process-wide state as a new process has it. The old process's fetch
     * threads end first: a new process does not have them.
     */
    public static void newProcess() throws Exception {
        // Fetch threads end before the statics are cleared, so that none of them writes into the
        // fresh state afterwards.
        endFetches();
        set(WtState.class, "ins", null);
        set(Forecast.class, "sto", null);
        set(Forecast.class, "net", null);
        set(Forecast.class, "msg_txt", null);
        set(Forecast.class, "msg_md5", null);
        set(CitySearch.class, "net", null);
        // The shadow player only prepares a source it has media info for. Here every source is 250
        // ms long and is ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    /**
     * Sets a static field by reflection, private ones too. A null value resets it. The receiver is
     * null, so an instance field here throws NullPointerException.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A new process with the server stand-in running. */
    public static WeatherServer start(String message, String latest) throws Exception {
        newProcess();
        // Any earlier server is stopped first. The field below would otherwise drop it while it
        // still holds its port.
        stopServer();
        server = new WeatherServer(0, message, latest).start();
        // The trailing slash is part of the base URL the app reads from this property.
        System.setProperty("MIDlet_Info_URL", "http://127.0.0.1:" + server.getPort() + "/");
        // Feedback's fixed host is reached through the stand-in as a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        return server;
    }

    /** A new process whose server answers every request with the one reply. */
    public static void serve(String reply) throws Exception {
        newProcess();
        stopServer();
        // Port 0 lets the system choose a free port, which is read back below. A backlog of 0
        // means the system default.
        canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        canned.createContext("/", ex -> {
            asked = ex.getRequestURI().getQuery();
            // ISO-8859-1 gives one byte per char, so the length sent is the char count. Chars
            // above 255 would become '?'.
            byte[] b = reply.getBytes("ISO-8859-1");
            // A positive length promises exactly this many body bytes. Writing a different number
            // breaks the exchange.
            ex.sendResponseHeaders(200, b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            // Closing the body ends the exchange, and the client sees the end of the reply.
            os.close();
        });
        canned.start();
        System.setProperty("MIDlet_Info_URL", "http://127.0.0.1:" + canned.getAddress().getPort() + "/");
    }

    /** Stops the server once the fetches that may still use it have ended. */
    public static void stopServer() {
        endFetches();
        if (server != null) {
            server.stop();
            server = null;
        }
        if (canned != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            canned.stop(0);
            canned = null;
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds. A condition that
     * held counts, even if the looper's next tasks end it again (a second fetch that starts).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean held = false;
        // 400 rounds of 50 ms give the 20 seconds. The assignment keeps the last result, so a
        // condition that was true at a check ends the loop with held set.
        for (int i = 0; i < 400 && !(held = condition.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle runs the tasks posted when the condition came true, before the caller
        // checks the result.
        ShadowLooper.idleMainLooper();
        if (!held) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Waits until a fetch after the given reload time has ended, and a second one that a start
     * may have asked for meanwhile, with the pages that it draws.
     */
    public static void waitForFetch(long since) throws InterruptedException {
        WtState st = WtState.getInstance();
        // A failed fetch leaves the reload time as it was, so an error also counts as done. A
        // since of 0 accepts any finished fetch.
        waitFor(() -> !st.isLoading() && (st.getLastReload() > since || st.getLastError() != null));
        // Leaves time for a second fetch, asked for meanwhile, to set the loading flag before the
        // next wait.
        Thread.sleep(300);
        waitFor(() -> !st.isLoading());
        // the fetch thread draws the pages after it has cleared the loading flag
        endFetches();
        // Runs what the ended fetch posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the app's fetch threads have ended. */
    private static void endFetches() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is nested in WtState, such as WtState$1, are waited for. A
            // plain Thread running a Runnable is not matched.
            if (t.getClass().getName().startsWith(WtState.class.getName() + "$")) {
                try {
                    // Waits at most 20 s per thread. One still running after that is left running,
                    // and no error is raised.
                    t.join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static Bitmap screenshot(Activity a) {
        return draw(a.getWindow().getDecorView());
    }

    /** What the view shows, drawn into a bitmap. */
    public static Bitmap draw(View v) {
        // A view that has not been laid out has width or height 0, which makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Whether the bitmap holds a pixel of the colour, give or take a little. */
    public static boolean shows(Bitmap b, int rgb) {
        // Every second pixel in both directions, so a mark one pixel wide can be missed.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int p = b.getPixel(x, y);
                // Summed red, green and blue differences under 12 count as a match; alpha is
                // ignored. For example, 0xfa8c1a matches 0xff8c1a, a difference of 5.
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) + Math.abs((p & 255) - (rgb & 255)) < 12) {
                    return true;
                }
            }
        }
        return false;
    }

    public static File save(Bitmap b, String name) throws Exception {
        // The path is relative to the working directory. A missing target folder makes the stream
        // throw FileNotFoundException.
        File f = new File("target", name);
        FileOutputStream o = new FileOutputStream(f);
        // PNG is lossless, so the quality of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        o.close();
        return f;
    }
}
