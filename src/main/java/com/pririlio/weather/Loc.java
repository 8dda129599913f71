package com.pririlio.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pririlio.common.Prefs;

/**
 * The device position for current-location cities, from the GPS and network providers. A fix is
 * kept in Prefs.lat and Prefs.lon (thousandths of a degree) with Prefs.isgpsfix, where the next
 * fetch takes it; until then the fetch sends the cell id.
 */
public class Loc implements LocationListener {
    private LocationManager lm;
    /**
     * System time of the most recent fix, from the device clock rather than the fix's own time.
     */
    private long lastPosMillis=0;

    public Loc(Context c) {
        lm=(LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the enabled GPS and network providers for a position at most every minutes minutes;
     * the fetch falls back to the cell's id while no position has come.
     */
    public void startAcquire(int minutes, ANDCell cell) {
        // getProviders(true) lists only enabled providers, so a provider turned on later gets no
        // request until startAcquire runs again.
        for(String p : lm.getProviders(true)) {
            if(p.equals(LocationManager.GPS_PROVIDER) || p.equals(LocationManager.NETWORK_PROVIDER)) {
                // Minimum interval in milliseconds, e.g. 30 minutes gives 1800000. A minimum
                // distance of 0 reports fixes even without movement. Updates arrive on the main
                // looper, so Prefs is written on the UI thread.
                lm.requestLocationUpdates(p, minutes*60*1000L, 0, this, Looper.getMainLooper());
            }
        }
    }

    public void stopAcquire() {
        // Drops the requests of every provider this listener was registered with.
        lm.removeUpdates(this);
    }

    /**
     * Time of the last fix, 0 before the first one.
     */
    public long getLastPosMillis() {
        return lastPosMillis;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Rounded to thousandths of a degree: 47.498648 gives 47499, -118.2851 gives -118285.
        Prefs.lat=(int)Math.round(location.getLatitude()*1000);
        Prefs.lon=(int)Math.round(location.getLongitude()*1000);
        Prefs.isgpsfix=true;
        lastPosMillis=System.currentTimeMillis();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
