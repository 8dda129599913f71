package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Canvasable;

import java.util.Date;
import java.util.TimerTask;

/**
 * Timer task to automatically refresh weather data.
 *
 */
public class Tick extends TimerTask {
    private Canvasable canvas;
    private Appable weather;

    /**
     * Creates task to refresh data and a screen.
     *
     * @param canvas Screen object instance.
     * @param wth Weather object instance.
     */
    public Tick(Canvasable canvas, Appable wth) {
	this.canvas = canvas;
	weather = wth;
    }

    public final void run() {
	boolean rf = false;
//try auto task
	int n = 0;
	// Counts enabled cities; with none, or with invalid data, every tick refreshes.
	for (int i = 0; i < weather.getCities().size(); i++) {
	    if (((City)weather.getCities().elementAt(i)).isEnabled()) {
		n++;
	    }
	}
	// Prefs.auto selects the interval in minutes: 1 is 30, 2 is 60, 3 is 120, 4 is 240, 5 is a
	// day, and any other positive value is 1 minute.
	if (n > 0 && ((Forecast)weather.getFcasts().elementAt(Prefs.currcity)).isValid()) {
	    if (Prefs.auto > 0) {
		int hh = 1;
		if (Prefs.auto == 1) {
		    hh = 30;
		} else
		if (Prefs.auto == 2) {
		    hh = 60;
		} else
		if (Prefs.auto == 3) {
		    hh = 120;
		} else
		if (Prefs.auto == 4) {
		    hh = 240;
		} else
		if (Prefs.auto == 5) {
		    hh = 24 * 60;
		}

		// Without a recorded fetch time, the age of the current observation decides; otherwise the
		// wall clock since the last fetch decides.
		if (Prefs.lastfetch < 0) {
//by meteo time
		    Meteo m = ((Forecast)weather.getFcasts().elementAt(Prefs.currcity)).getCurrent();
		    int da = m.getDataAgeMin();
		    if (da > hh) {
			rf = true;
		    }
		} else {
//by system time
		    Date d = new Date();
		    long m = (d.getTime() - Prefs.lastfetch) / 60000;
		    if (m > hh) {
			rf = true;
		    }
		}
		if (rf) {
		    weather.refresh();
		}
	    }
	    canvas.refresh();
	} else {
//refresh with tick if data is invalid
	    weather.refresh();
	    canvas.refresh();
	}
    }
}
