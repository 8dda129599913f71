package com.pririlio.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pririlio.common.Prefs;

/**
 * The device position for current-location cities, from the GPS and network providers. A fix is
 * kept in Prefs.lat and Prefs.lon (thousandths of a degree) with Prefs.isgpsfix, where the next
 * fetch takes it; meanwhile the cell's listener keeps the cell id current.
 */
public class Loc implements LocationListener {
    private LocationManager lm;
    private TelephonyManager tpm;
    private PhoneStateListener psl=null;
    private long lastPosMillis=0;

    public Loc(Context c) {
        lm=(LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        tpm=(TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Asks the enabled GPS and network providers for a position at most every minutes minutes.
     */
    public void startAcquire(int minutes, ANDCell cell) {
        for(String p : lm.getProviders(true)) {
            if(p.equals(LocationManager.GPS_PROVIDER) || p.equals(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(p, minutes*60*1000L, 0, this, Looper.getMainLooper());
            }
        }
        if(psl==null && cell!=null) {
            psl=cell.setupPhoneStateListener();
            tpm.listen(psl, PhoneStateListener.LISTEN_CELL_LOCATION);
        }
    }

    public void stopAcquire() {
        lm.removeUpdates(this);
        if(psl!=null) {
            tpm.listen(psl, PhoneStateListener.LISTEN_NONE);
            psl=null;
        }
    }

    /**
     * Time of the last fix, 0 before the first one.
     */
    public long getLastPosMillis() {
        return lastPosMillis;
    }

    @Override
    public void onLocationChanged(Location location) {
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
