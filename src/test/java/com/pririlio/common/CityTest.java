/*
 * Checks that a City survives a round trip through its save string, in both the long form in
 * thousandths of a degree and the short four-digit form. It also checks that an unknown zone field
 * gives INVALID_TZ and a disabled city, and that a current-location record saves back unchanged.
 * For Dst, two rules are checked on either side of their switch hours, along with the all-dash
 * rule and a bogus one, and a City's shift is checked in summer and winter.
 */
package com.pririlio.common;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** The string forms a city is stored and sent in, and the daylight saving rules. */
public class CityTest {
    /**
     * Clearing first zeroes the minutes, seconds and milliseconds, so each date falls exactly on
     * the given hour in the default time zone. month is a zero-based Calendar constant.
     */
    private static Date at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, month, day, hour, 0);
        return c.getTime();
    }

    @Test
    public void cityStringsRoundTripAndInvalidZonesDisable() {
        // The latitude 47.498648 rounds to 47499 thousandths and the longitude 19.063339 to 19063,
        // as the getters below show.
        City bp = new City("Budapest", "47.498648", "19.063339", 60, "1cJDa1CDa1", "HUF", "HU", "Budapest");
        String s = bp.save();
        assertEquals("tD2600237499299063Budapest:HUBudapest:1cJDa1CDa1:HUF", s);
        City back = new City(s);
        assertEquals(s, back.save());
        assertEquals(47499, back.getLat());
        assertEquals(19063, back.getLon());
        assertEquals(60, back.getTimezone());
        assertTrue(back.isEnabled());

        // This record reads back disabled with a zone of -480 minutes, which getTimezoneStr shows
        // as "-800" (hours × 100 + minutes). Setting "530" gives 5 × 60 + 30 = 330 minutes.
        City la = new City("fD1700224022161715Los Angeles:USCA:1bKD11CD21:USD");
        assertEquals(-8 * 60, la.getTimezone());
        assertEquals(34022, la.getLat());
        assertEquals(-118285, la.getLon());
        assertFalse(la.isEnabled());
        assertEquals("-800", la.getTimezoneStr());
        la.setTimezoneStr("530");
        assertEquals(330, la.getTimezone());
        assertTrue(la.save().startsWith("fD3050"));

        // the short form: tenths of a degree in four digits
        City c = new City("tC260023752990Budapest:HUBudapest:1cJDa1CDa1:HUF");
        // Four digits in tenths give 47.5 and 19.0 degrees, held as 47500 and 19000 thousandths.
        assertEquals(47500, c.getLat());
        assertEquals(19000, c.getLon());
        assertEquals("HUF", c.getCurrency());

        City bad = new City("tD9999237499299063Nowhere:--:0---------:XXX");
        // An unknown zone field both sets INVALID_TZ and disables the city.
        assertEquals(City.INVALID_TZ, bad.getTimezone());
        assertFalse(bad.isEnabled());

        // A current-location record holds no name or position and saves back exactly as it was
        // read.
        City here = new City("tDl");
        assertTrue(here.isCurrLoc());
        assertTrue(here.isEnabled());
        assertEquals("tDl", here.save());
    }

    @Test
    public void dstSwitchesOnTheRulesDays() {
        // The dates used are Sundays in 2026: March 29 and October 25 are the last Sundays of
        // their months, March 8 is the second Sunday and November 1 the first.
        Dst eu = new Dst("1cJDa1CDa1");
        assertFalse(eu.isDst(at(Calendar.MARCH, 29, 1)));
        assertTrue(eu.isDst(at(Calendar.MARCH, 29, 3)));
        assertTrue(eu.isDst(at(Calendar.JULY, 1, 12)));
        assertTrue(eu.isDst(at(Calendar.OCTOBER, 25, 1)));
        assertFalse(eu.isDst(at(Calendar.OCTOBER, 25, 3)));
        assertFalse(eu.isDst(at(Calendar.DECEMBER, 1, 12)));

        Dst us = new Dst("1bKD11CD21");
        assertFalse(us.isDst(at(Calendar.MARCH, 7, 12)));
        assertTrue(us.isDst(at(Calendar.MARCH, 8, 2)));
        assertTrue(us.isDst(at(Calendar.OCTOBER, 31, 12)));
        assertFalse(us.isDst(at(Calendar.NOVEMBER, 1, 2)));

        assertFalse(new Dst("0---------").isDst(at(Calendar.JULY, 1, 12)));
        assertEquals("0---------", new Dst("bogus").getRule());

        // Budapest at 60 minutes gets a shift of 120 in July and 60 in January, so the shift is
        // the zone plus any daylight hour.
        City bp = new City("Budapest", "47.5", "19.06", 60, "1cJDa1CDa1");
        bp.setDate(at(Calendar.JULY, 1, 12), false);
        assertEquals(120, bp.getShift());
        bp.setDate(at(Calendar.JANUARY, 1, 12), false);
        assertEquals(60, bp.getShift());
    }
}
