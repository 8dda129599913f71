/*
 * Serves canned replies through Host and checks several things: how Forecast.fetchAll reads them
 * into WtState's forecasts, which cities the request names, when reload_if_needed asks for a
 * reload, that a saved forecast reads back as fetched, and how a city search sends its query. Most
 * tests hide cities 1 to 4, or all but one of them, so the reply only has to cover the cities that
 * are asked for.
 */
package com.pririlio.weather;

import static org.junit.Assert.*;

import com.pririlio.common.CitySearch;
import com.pririlio.common.Forecast;
import com.pririlio.common.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The wire format of a forecast reply and of a city search, and when reload_if_needed reloads. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /**
     * Five lines, one per forecast day, appended after each city's leading lines in the replies
     * below.
     */
    private static final String FORECASTS =
        "1x66586757b104000140558665767H0830021000\n2x66586757b104000140558665767H0830021000\n"
        + "3x66586757b104000140558665767H0830021000\n4x66586757b104000140558665767H0830021000\n"
        + "5x66586757b104000140558665767H0830021000\n";
    @After
    public void tearDown() {
        Host.stopServer();
    }

    private static WtState serve(String reply) throws Exception {
        Host.serve(reply);
        // The state is taken after the reply is set, and fetchAll fills this same instance's
        // forecasts.
        return WtState.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Forecast fc(WtState st, int i) {
        return (Forecast) st.getFcasts().elementAt(i);
    }

    @Test
    public void replyIsParsedForTheFirstAndTheEnabledCities() throws Exception {
        // Holds two city blocks, which the checks below read as city 0 and city 2.
        String reply = "ea00\nd0mkfn\nad6465S62c3c0f501203gahm\n" + FORECASTS
            + "d0mkfn\nad6965S62c3c0f501203gahm_light rain@\n" + FORECASTS;
        WtState st = serve(reply);
        // Only city 2 stays shown besides city 0, so the request names those two positions.
        for (int i = 1; i < 5; i++) {
            st.getCity(i).enable(i == 2);
        }
        assertTrue(Forecast.fetchAll(st.getFcasts()));
        // Host.asked, the request the server received, is also the assertion message, so a failure
        // shows it.
        assertTrue(Host.asked, Host.asked.contains("ll=34022,-118285;47499,19063&cid=x"));
        assertEquals(20, fc(st, 0).getCurrent().temperature);
        // The expected pressure is 1010 / 10, that is 101.
        assertEquals(1010 / 10, fc(st, 0).getCurrent().pressure);
        assertEquals(22, fc(st, 0).getDayForecast(4).high);
        assertEquals(8, fc(st, 0).getDayForecast(4).low);
        assertEquals(25, fc(st, 2).getCurrent().temperature);
        assertEquals("light rain", fc(st, 2).getCurrent().getIconText());
        // City 1 was hidden, so its forecast stays invalid.
        assertFalse(fc(st, 1).isValid());

        // a first city that is hidden is still asked for and read
        st.getCity(0).enable(false);
        assertTrue(Forecast.fetchAll(st.getFcasts()));
        assertTrue(Host.asked, Host.asked.contains("ll=34022,-118285;47499,19063&"));
    }

    @Test
    public void aStrayLineAfterTheLastCityFailsTheFetch() throws Exception {
        // A single stray line after the only city's block makes fetchAll return false. reload_here
        // then records an error and leaves the last reload time at 0.
        WtState st = serve("ea00\nd0mkfn\nad6465S62c3c0f501203gahm\n" + FORECASTS + "x\n");
        for (int i = 1; i < 5; i++) {
            st.getCity(i).enable(false);
        }
        assertFalse(Forecast.fetchAll(st.getFcasts()));
        st.reload_here(true);
        assertNotNull(st.getLastError());
        assertEquals(0, st.getLastReload());
    }

    @Test
    public void reloadIsDueByDataAgeAndThenByTheLastReload() throws Exception {
        // observations 45 minutes old
        WtState st = serve("ea00\nd0mkfn\naj6465S62c3c0f501203gahm\n" + FORECASTS);
        for (int i = 1; i < 5; i++) {
            st.getCity(i).enable(false);
        }
        // The expected waits fix the intervals. At auto 2, data 45 minutes old waits (60 − 45) ×
        // 60 = 900 s, so one hour. At auto 1 the reload is due at once, and 10 minutes after a
        // reload 20 × 60 s remain, so half an hour. At auto 0 some wait remains even 48 hours
        // later.
        Prefs.auto = 2;
        // With nothing fetched yet, the first call returns 0 because a reload is due.
        assertEquals("no data yet", 0, st.reload_if_needed(true, false, true));
        assertTrue(Forecast.fetchAll(st.getFcasts()));
        assertEquals((60 - 45) * 60, st.reload_if_needed(true, false, true));
        Prefs.auto = 1;
        assertEquals(0, st.reload_if_needed(true, false, true));
        Prefs.auto = 0;
        assertTrue(st.reload_if_needed(true, false, true) > 0);
        assertTrue(st.getRefreshMillis() > 0);

        // once reloaded in this run, the time since that reload counts
        Prefs.auto = 1;
        st.setLastReload(System.currentTimeMillis() - 10 * 60000);
        // The delta of 1 allows for a second passing between setLastReload and the check.
        assertEquals(20 * 60, st.reload_if_needed(true, false, true), 1);
        st.setLastReload(System.currentTimeMillis() - 31 * 60000);
        assertEquals(0, st.reload_if_needed(true, false, true));
        Prefs.auto = 0;
        st.setLastReload(System.currentTimeMillis() - 48 * 3600000L);
        assertTrue(st.reload_if_needed(true, false, true) > 0);
    }

    /** Fetches the reply for the first city alone, the others hidden. */
    private static WtState fetchFirst(String reply) throws Exception {
        WtState st = serve(reply);
        for (int i = 1; i < 5; i++) {
            st.getCity(i).enable(false);
        }
        assertTrue(Forecast.fetchAll(st.getFcasts()));
        return st;
    }

    @Test
    public void storedForecastsReadBackAsFetched() throws Exception {
        // format 1: no UV index and no sun times
        StringBuilder b = new StringBuilder("ea00\na0mkfn\nad6465S62c3c0f5012\n");
        for (int d = 1; d <= 5; d++) {
            b.append(d).append("x66586757b1040001458665767H08300210\n");
        }
        WtState st = fetchFirst(b.toString());
        // A Forecast built from another's save string must give the same values.
        Forecast back = new Forecast(st, st.getCity(0), fc(st, 0).save());
        assertEquals(fc(st, 0).getNightForecast(0).low, back.getNightForecast(0).low);
        assertEquals(fc(st, 0).getNightForecast(0).high, back.getNightForecast(0).high);

        // format 3 with day and night texts longer than a length character held before
        String day = "partly cloudy with showers in the afternoon", night = "clear skies with a light breeze after midnight";
        b = new StringBuilder("ea00\nd0mkfn\nad6465S62c3c0f501203gahm\n");
        for (int d = 1; d <= 5; d++) {
            // The day number is appended to each text, so the read-back for each day can be told
            // apart.
            b.append(d).append("x66586757b1040001405_" + day + d + "@58665767H0830021000_" + night + d + "@\n");
        }
        st = fetchFirst(b.toString());
        back = new Forecast(st, st.getCity(0), fc(st, 0).save());
        assertEquals(day + 5, back.getDayForecast(4).getIconText());
        assertEquals(night + 5, back.getNightForecast(4).getIconText());
        assertEquals(20, back.getCurrent().temperature);
    }

    @Test
    public void citySearchSendsLettersPastLatin1AsTheirUtf8Bytes() throws Exception {
        WtState st = serve("0 1200\n");
        new CitySearch(st).query("Wrocław");
        // Host.asked, the request the server received, doubles as the failure message here too.
        assertTrue(Host.asked, Host.asked.endsWith("c=Wrocław"));
    }
}
