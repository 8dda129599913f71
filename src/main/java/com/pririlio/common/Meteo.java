package com.pririlio.common;

import java.util.Calendar;
import java.util.Date;

/**
 * Meteo data class
 *
 */
public class Meteo {
    /**
     * Indexed directly by the icon code in getIconText, so entry 0 is the fallback for invalid
     * data and positions must match the codes; an icon outside 0..44 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] iconNames =
    {
	"?",
	"sunny",
	"mostly sunny",
	"partly sunny",
	"intermittent clouds",
	"hazy sunshine",
	"mostly cloudy",
	"cloudy",
	"dreary",
	"?",
	"?",
	"fog",
	"showers",
	"mostly cloudy with showers",
	"partly sunny with showers",
	"thunderstorms",
	"mostly cloudy with thunders showers",
	"partly sunny with thunder showers",
	"rain",
	"flurries",
	"mostly cloudy with flurries",
	"partly sunny with flurries",
	"snow",
	"mostly cloudy with snow",
	"ice",
	"sleet",
	"freezing rain",
	"?",
	"?",
	"rain and snow mixed",
	"hot",
	"cold",
	"windy",
	"clear",
	"mostly clear",
	"partly cloudy",
	"intermittent clouds",
	"hazy",
	"mostly cloudy",
	"partly cloudy with showers",
	"mostly cloudy with showers",
	"partly cloudy with thunders showers",
	"mostly cloudy with thunders showers",
	"mostly cloudy with flurries",
	"mostly cloudy with flurries"
    };

    public Date time;//	Meteo moment
    public int icon;//	Weather code
    public int windspeed;//	Wind speed
    public int winddir;//	Wind direction
    public String text;
    public int precip;//	Precipitation
public int uvindex;//  UV index
    public boolean forecast;//  Current or forecast data
    public boolean valid;//  Object data validity
    public int temperature;//	Temperature
    public int pressure;//	Pressure 
    public int tendency;//	Pressure's tendency
    public int realfeel;//	Temperature Real Feel	
    public int humidity;//	Relatve humidity 
    public Date sunrise;//	Rise of a Sun 
    public Date sunset;//	Set of a Sun

    public int low;//	Forecast minimal temperature 
    public int rfhigh;//	Forecast maximal Real Feel
    public int rflow;//	Forecast minimal Real Feel
    public int storm;//	Probability of a Thunderstorm
    public int high;//	Forecast maximal temperature 

    private String code;

    public Meteo() {
	valid = false;
    }

    /**
     * The code string is copied, so a null cod throws NullPointerException here.
     */
    public Meteo(Date dt, int ic, int ws, int wd, int pc, boolean f, int t, int p, int tn, int rf, int h, String cod,int uvi, Date sr, Date ss) {
	set(dt, ic, ws, wd, pc, f, t, p, tn, rf, h, uvi,sr, ss);
	code = new String(cod);
    }

    /**
     * In forecast mode the same parameters are reused: t is the high, p the low, tn and rf the
     * Real Feel high and low, h the thunderstorm probability, and sunrise and sunset are cleared.
     */
    public void set(Date dt, int ic, int ws, int wd, int pc, boolean f, int t, int p, int tn, int rf, int h, int uvi, Date sr, Date ss) {
	// A custom text from an earlier setText is dropped so the icon name is shown again.
	text = null;
	forecast = f;
	time = dt;
	icon = ic;
	windspeed = ws;
	winddir = wd;
	precip = pc;
	uvindex=uvi;
	if (!f) {
	    temperature = t;
	    pressure = p;
	    tendency = tn;
	    realfeel = rf;
	    humidity = h;
	    sunrise = sr;
	    sunset = ss;
	} else {
	    high = t;
	    low = p;
	    rfhigh = tn;
	    rflow = rf;
	    storm = h;
	    sunset = null;
	    sunrise = null;
	}

	valid = true;
    }

    public void setText(String t) {
	text = t;
    }

    public String toString() {
	return code == null ? "/" : code;
    }

    public String getIconText() {
	// Invalid data always gives the "?" entry, even when text is set.
	return valid ? (text == null ? iconNames[icon] : text) : iconNames[0];
    }

    public int getDataAge() {
	return getDataAgeMin() / 60;
    }

    /**
     * Returns date age in minutes
     */
    public int getDataAgeMin() {
	Date n = new Date();
	// Whole minutes since the data time, with future times clamped to 0 so clock skew never gives
	// a negative age.
	long h = (n.getTime() - time.getTime()) / 60000;
	if (h < 0) {
	    h = 0;
	}
	return (int)h;
    }

    public int getWeekday(City cy) {
	Date dat = new Date();
	int gmt = Prefs.gmtshift;
	// Shifts the data time back by gmtshift minutes before the weekday is taken from the city
	// calendar.
	dat.setTime(time.getTime() - 60000 * gmt);
	// Calendar.DAY_OF_WEEK runs 1..7, so the result is 0..6 with Sunday as 0.
	return cy.getCal(dat, Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Returns  moon age for today.
     */
    public static int moon_age() {
	return moon_age(new Date());
    }

    /**
     * Returns  moon age for given date.
     */
    public static int moon_age(Date d) {
	Calendar cal = Calendar.getInstance();
	cal.setTime(d);
	return moon_age(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @param y  year
     * @param m  month (0 = Jan)
     * @param d  date
     * @return  moon age for given date
     */
    public static int moon_age(int y, int m, int d) {

	// Integer arithmetic approximation of the lunar age, always in 0..29 for non-negative years;
	// for example 2000, month 0, day 1 gives (5*11 + 0 + 0 + 8 - 0 + 10 + 1) % 30 = 14.
	int c = y % 100;
	// The month is shifted so that m values 0..2 map to 10..12; m is zero-based here.
	int i = m > 2 ? m - 2 : m + 10;
	int age = (y % 19 * 11 + c % 3 + c % 4 + 8 - c + i + d) % 30;
	return age;
    }

}
