package com.pririlio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.pririlio.common.Forecast;
import com.pririlio.common.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Current location: the position from GPS or the cell id, named by the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocTest {
    /**
     * The canned reply Host.serve returns for every request; the tests only check that it gives
     * the first city the name "Budapest" and latitude 47498.
     */
    private static final String HERE = "ea00\nd0mkfn:D2600237498299063Budapest:HUBudapest:1cJDa1CDa1:HUF\n"
        + "ad6465S62c3c0f501203gahm\n1x66586757b104000140558665767H0830021000\n2x66586757b104000140558665767H0830021000\n"
        + "3x66586757b104000140558665767H0830021000\n4x66586757b104000140558665767H0830021000\n"
        + "5x66586757b104000140558665767H0830021000\n";

    @After
    public void tearDown() {
        // Host.stopServer joins the app's fetch threads before stopping, so no fetch from this
        // test reaches the next test's server.
        Host.stopServer();
    }

    /** The device's cell, as the phone reports it. */
    private static void cell(int lac, int cid) {
        // Calling this again replaces both the operator and the cell location, which is how the
        // tests move the phone to another cell.
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation loc = new GsmCellLocation();
        loc.setLacAndCid(lac, cid);
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setCellLocation(loc);
    }

    /** A process whose first city is the current location and the others are hidden. */
    private static WtState hereOnly() {
        // Called right after Host.serve, whose new process has cleared the singleton, so this
        // builds a fresh state; the loop bound assumes the five default cities.
        WtState st = WtState.getInstance(RuntimeEnvironment.getApplication());
        st.getCity(0).setCurrLoc(true);
        for (int i = 1; i < 5; i++) {
            st.getCity(i).enable(false);
        }
        return st;
    }

    @Test
    public void gpsFixReachesTheFetchedPlaceAndItsName() throws Exception {
        Host.start(null, null);
        ActivityController<Weather> c = Robolectric.buildActivity(Weather.class).setup();
        // Since 0 means any reload time counts, this waits for the first fetch after the start to
        // end.
        Host.waitForFetch(0);
        WtState st = WtState.getInstance();
        EditCity edit = Robolectric.buildActivity(EditCity.class,
            new Intent().putExtra("city", 0)).setup().get();
        ((CheckBoxPreference) edit.findPreference("cy_currloc")).setChecked(true);
        // Ticking the preference must set the flag on the shared state at once, with no save step.
        assertTrue(st.getCity(0).isCurrLoc());

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.53);
        fix.setLongitude(21.63);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the location listeners the app registered; the idle call
        // below runs any callbacks they posted.
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.isgpsfix);
        // The fix is stored in thousandths of a degree: 47.53 becomes 47530.
        assertEquals(47530, Prefs.lat);
        assertTrue(st.getLocLastPosMillis() > 0);

        // The reload time from before the reload lets waitForFetch wait for a newer one.
        long last = st.getLastReload();
        st.reload();
        Host.waitForFetch(last);
        assertEquals("Debrecen", st.getCity(0).getName());
        assertEquals(47530, st.getCity(0).getLat());
        assertTrue(((Forecast) st.getFcasts().elementAt(0)).isValid());
        // the pin and the red crosshair mark it in the header
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        // Page views have the id 1000 plus the city index, so this is city 0's page.
        Bitmap page = Host.draw(c.get().findViewById(1000));
        assertTrue(Host.shows(page, 0xff8c1a));
        assertTrue(Host.shows(page, 0xfd273b));
    }

    @Test
    public void withoutAFixTheCellIdOrNothingIsSent() throws Exception {
        Host.serve(HERE);
        cell(12, 345);
        WtState st = hereOnly();
        // fetchAll runs on the test thread here, so Host.asked already holds the request's query.
        assertTrue(Forecast.fetchAll(st.getFcasts()));
        // Host.asked is the failure message, so a mismatch shows the query that was sent; it ends
        // with the lac 12 and cid 345 set above.
        assertTrue(Host.asked, Host.asked.contains("ll=d260-310-12-345,0&cid=260-310-12-345"));
        assertEquals("Budapest", st.getCity(0).getName());
        assertEquals(47498, st.getCity(0).getLat());

        // A second new process drops the location record the first fetch left.
        Host.serve(HERE);
        cell(0, 0);
        st = hereOnly();
        assertTrue(Forecast.fetchAll(st.getFcasts()));
        // With lac and cid of 0 no cell is sent: the request carries "e0,0" and cid=x.
        assertTrue(Host.asked, Host.asked.contains("ll=e0,0&cid=x"));
    }

    @Test
    public void startReloadsWhenTheCellChangedOrTheRecordExpired() throws Exception {
        Host.serve(HERE);
        cell(12, 345);
        WtState st = hereOnly();
        // A new state with no stored cell counts as changed.
        assertTrue(st.cidIsChangedOrExpired());
        st.reload_here(true);
        assertNull(st.getLastError());
        assertFalse(st.cidIsChangedOrExpired());
        cell(12, 346);
        assertTrue(st.cidIsChangedOrExpired());
        cell(12, 345);
        // Back-dating the stored cell time by the refresh interval plus a minute makes the same
        // cell count as expired.
        RuntimeEnvironment.getApplication().getSharedPreferences("wstprefs", 0).edit()
            .putLong("lastCIDtime", System.currentTimeMillis() - st.getRefreshMillis() - 60000).commit();
        assertTrue(st.cidIsChangedOrExpired());

        // the next start, in a cell other than the stored one, reloads although the data is fresh
        st.reload_here(true);
        long last = st.getLastReload();
        Host.newProcess();
        // The new process starts in a cell other than the one the reload above just stored.
        cell(12, 400);
        Robolectric.buildActivity(Weather.class).setup();
        Host.waitForFetch(0);
        assertNotEquals(last, WtState.getInstance().getLastReload());
    }
}
