package com.pririlio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.pririlio.common.Forecast;
import com.pririlio.common.Meteo;
import com.pririlio.common.Prefs;
import com.pririlio.common.WeatherPainter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherTest {
    /**
     * The bubble and no-network colours are found with Host.shows, which samples every second
     * pixel and matches when the summed RGB difference is under 12.
     */
    private static final int BUBBLE = 0xfff3b0;
    private static final int NONET = 0xe53935;
    /**
     * start and restart replace it; restart and recreate need the current controller.
     */
    private ActivityController<Weather> controller;

    @After
    public void tearDown() {
        Host.stopServer();
    }

    private Weather start() throws Exception {
        controller = Robolectric.buildActivity(Weather.class).setup();
        // Since 0 means any reload time counts, this returns once the first fetch and any second
        // fetch the start asked for have ended.
        Host.waitForFetch(0);
        return controller.get();
    }

    /** The app goes away and comes back in a new process. */
    private Weather restart() throws Exception {
        // The old activity is taken through its full lifecycle before the statics are cleared, so
        // none of its callbacks run against the new state. restart does not wait for a fetch;
        // tests that need one wait for it.
        controller.pause().stop().destroy();
        Host.newProcess();
        controller = Robolectric.buildActivity(Weather.class).setup();
        return controller.get();
    }

    private static View page(Weather w) {
        // Page views have the id 1000 plus the city index, so this is the page of the city shown
        // now.
        return w.findViewById(1000 + Prefs.currcity);
    }

    private static void tap(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point, then the main looper runs so the tap
        // handler has run before the test checks.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Meteo current(int city) {
        // Forecasts are indexed like the cities, so city n's forecast is element n.
        return ((Forecast) WtState.getInstance().getFcasts().elementAt(city)).getCurrent();
    }

    @Test
    public void startShowsOnePagePerEnabledCity() throws Exception {
        Host.start(null, null);
        Weather w = start();
        WtState st = WtState.getInstance();
        assertEquals(5, st.getCities().size());
        assertEquals("Los Angeles", st.getCity(0).getName());
        for (int i = 0; i < 5; i++) {
            assertTrue(((Forecast) st.getFcasts().elementAt(i)).isValid());
        }
        assertEquals(5, ((ViewPager) w.findViewById(R.id.pager)).getAdapter().getCount());

        // stored cities are read on the next start, a hidden one gets no page
        st.getCity(1).enable(false);
        // Without savePrefs the hidden city would not be stored, and the new process would show
        // five pages again.
        st.savePrefs();
        w = restart();
        assertEquals(4, ((ViewPager) w.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(WtState.getInstance().getCity(1).isEnabled());

        // a page that grows in height alone is drawn over all of it
        View v = page(w);
        // Only the bottom edge moves down by 100 pixels; the last row must still be opaque.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom() + 100);
        Bitmap b = Host.draw(v);
        assertEquals(255, Color.alpha(b.getPixel(10, b.getHeight() - 1)));
    }

    @Test
    public void tapCyclesTheDisplayModes() throws Exception {
        Host.start(null, null);
        Weather w = start();
        assertEquals('a', Prefs.dispmode);
        tap(page(w), 100, 300);
        assertEquals('b', Prefs.dispmode);
        tap(page(w), 100, 300);
        assertEquals('c', Prefs.dispmode);
        tap(page(w), 100, 300);
        // With all cities on, each tap moves a → b → c → a.
        assertEquals('a', Prefs.dispmode);

        // with one city shown the all-cities list is left out
        for (int i = 1; i < 5; i++) {
            WtState.getInstance().getCity(i).enable(false);
        }
        tap(page(w), 100, 300);
        // From a the tap goes straight to c, and the next tap goes back to a.
        assertEquals('c', Prefs.dispmode);
        tap(page(w), 100, 300);
        assertEquals('a', Prefs.dispmode);
    }

    @Test
    public void swipeShowsTheNextCityAndIsRemembered() throws Exception {
        Host.start(null, null);
        Weather w = start();
        ((ViewPager) w.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(2, Prefs.currcity);
        w = restart();
        assertEquals(2, Prefs.currcity);
        assertEquals(2, ((ViewPager) w.findViewById(R.id.pager)).getCurrentItem());

        // also when no fetch has succeeded since the start
        Host.stopServer();
        w = restart();
        ((ViewPager) w.findViewById(R.id.pager)).setCurrentItem(3);
        w = restart();
        assertEquals(3, Prefs.currcity);
        assertEquals(3, ((ViewPager) w.findViewById(R.id.pager)).getCurrentItem());

        // recreated by the system, each page keeps its own city
        w = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        // With page 3 current, ViewPager keeps its neighbours 2 and 4 built, so these three ids
        // must be found.
        for (int i = 2; i <= 4; i++) {
            assertNotNull(w.findViewById(1000 + i));
        }
    }

    @Test
    public void refreshBeepsOrVibratesWhenSoundIsOn() throws Exception {
        Host.start(null, null);
        Weather w = start();
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // The listener records each media player the app creates; Host.newProcess has given any
        // source 250 ms of media, so a player can start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        long last = WtState.getInstance().getLastReload();
        shadowOf(w).clickMenuItem(R.id.m_refresh);
        Host.waitForFetch(last);
        // One refresh with sound on plays exactly one sound, which must be started.
        assertEquals(1, played.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

        Prefs.sound = false;
        last = WtState.getInstance().getLastReload();
        shadowOf(w).clickMenuItem(R.id.m_refresh);
        Host.waitForFetch(last);
        // With sound off, the refresh creates no new player.
        assertEquals(1, played.size());

        Prefs.sound = true;
        ((AudioManager) w.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        last = WtState.getInstance().getLastReload();
        shadowOf(w).clickMenuItem(R.id.m_refresh);
        Host.waitForFetch(last);
        // With the ringer set to vibrate, a refresh vibrates for 250 ms instead of playing a
        // sound.
        assertEquals(250, shadowOf((Vibrator) w.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void failedRefreshShowsNoNetworkAndKeepsTheError() throws Exception {
        Host.start(null, null);
        Weather w = start();
        WtState st = WtState.getInstance();
        long last = st.getLastReload();
        assertFalse(Host.shows(Host.draw(page(w)), NONET));
        Host.stopServer();
        shadowOf(w).clickMenuItem(R.id.m_refresh);
        Host.waitForFetch(last);
        assertNotNull(st.getLastError());
        // A failed fetch leaves the reload time as it was and keeps the error.
        assertEquals(last, st.getLastReload());
        assertTrue(Host.shows(Host.draw(page(w)), NONET));
        // the stored forecasts stay shown
        assertTrue(((Forecast) st.getFcasts().elementAt(0)).isValid());
    }

    @Test
    public void refreshesByItselfAfterTheInterval() throws Exception {
        Host.start(null, null);
        start();
        WtState st = WtState.getInstance();
        // The last reload is back-dated by the refresh interval plus a minute, so it counts as
        // overdue.
        long old = System.currentTimeMillis() - (st.getRefreshMillis() + 60000);
        st.setLastReload(old);
        // This moves the main looper's clock on by 31 seconds; the test expects the app's timed
        // check to fall within that span and start a fetch.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Host.waitForFetch(old);
        assertTrue(st.getLastReload() > old);
    }

    @Test
    public void messageBubbleIsShownUntilTappedAway() throws Exception {
        Host.start("Storm warning for tonight", null);
        Weather w = start();
        assertEquals("Storm warning for tonight", Forecast.getMsgTxt());
        assertTrue(Host.shows(Host.draw(page(w)), BUBBLE));

        WeatherPainter p = WtState.getInstance().getWtp();
        // The tap goes to the middle of the bubble: x is the mean of bubblePos 0 and 2, y the mean
        // of 1 and 3, both turned into pixels.
        tap(page(w), ANDGraphics.last_logical2x((p.bubblePos(0) + p.bubblePos(2)) / 2),
            ANDGraphics.last_logical2y((p.bubblePos(1) + p.bubblePos(3)) / 2));
        assertFalse(Host.shows(Host.draw(page(w)), BUBBLE));
        // Tapping the bubble away does not also change the display mode.
        assertEquals('a', Prefs.dispmode);
        // The message's digest is stored, and that is what keeps the same message from coming
        // back.
        assertEquals(Forecast.getMsgMD5(), Prefs.msgmd5);

        // the dismissed message does not come back, not even after a restart
        w = restart();
        shadowOf(w).clickMenuItem(R.id.m_refresh);
        Host.waitForFetch(0);
        assertNull(Forecast.getMsgTxt());
        assertFalse(Host.shows(Host.draw(page(w)), BUBBLE));
    }

    @Test
    public void newVersionHintIsShownOncePerBuild() throws Exception {
        Host.start(null, "9.0");
        Weather w = start();
        assertTrue(((Forecast) WtState.getInstance().getFcasts().elementAt(0)).new_version);
        assertTrue(Host.shows(Host.draw(page(w)), BUBBLE));
        // The current build is recorded as warned, so the hint does not show again for it.
        assertEquals(Prefs.getCurrBuild(), Prefs.lastverwarn);

        w = restart();
        shadowOf(w).clickMenuItem(R.id.m_refresh);
        Host.waitForFetch(0);
        assertFalse(Host.shows(Host.draw(page(w)), BUBBLE));
    }

    @Test
    public void storedForecastsAreShownAfterARestart() throws Exception {
        Host.start(null, null);
        start();
        // City 2's temperature from the first fetch, to compare after the restart.
        int temp = current(2).temperature;
        // With no server the restarted app cannot fetch, so the values checked below must come
        // from what was stored.
        Host.stopServer();
        Weather w = restart();
        assertTrue(((Forecast) WtState.getInstance().getFcasts().elementAt(2)).isValid());
        assertEquals(temp, current(2).temperature);
    }
}
