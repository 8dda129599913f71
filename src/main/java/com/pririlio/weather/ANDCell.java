/*
 * Supplies the current GSM cell identity on Android from the TelephonyManager. getCellId re-reads
 * the location through refreshCID on every call and formats mnc, mcc, lac and cid, returning null
 * when no cell id could be read. The listener built by setupPhoneStateListener writes into the
 * same cid and lac fields.
 */
package com.pririlio.weather;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Cellable;

public class ANDCell implements Cellable {
	private Blog log = (Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.DISABLED);
	/**
	 * Parsed identity parts; getCellId treats a cid of 0 as no cell.
	 */
	private int mcc,mnc,lac,cid;
	private TelephonyManager tpm;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;

    private void refreshCID() {
        // Clearing first means any failure below leaves cid at 0, so getCellId reports null
        // instead of a stale cell.
        cid=lac=0;
        String networkOperator = tpm.getNetworkOperator();
        try {
            // The cast throws for a non-GSM location and the next line throws on null; both land
            // in the empty catch, as does a SecurityException when the platform denies location
            // access.
            GsmCellLocation clc = (GsmCellLocation) tpm.getCellLocation();
            cid = clc.getCid();
            lac = clc.getLac();
            // The operator string is MCC digits followed by MNC digits, e.g. "310260" gives mcc
            // 310 and mnc 260; with exactly three characters, parsing the empty remainder throws
            // after mcc is set, so mnc keeps its earlier value.
            if(networkOperator!=null&&networkOperator.length()>=3){
            	mcc = Integer.parseInt(networkOperator.substring(0,3));
            	mnc = Integer.parseInt(networkOperator.substring(3));
            }
        } catch (Exception e) {
        }
    }
    
	public ANDCell(Context cx) {
        tpm = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
        lac=cid=0;
	}
	
    public PhoneStateListener setupPhoneStateListener() {
        // The listener updates only cid and lac, and whatever it stores is overwritten by the next
        // getCellId, which re-reads the location itself.
        return new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
  				GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
  				cid = gsmCellLocation.getCid();
  				lac = gsmCellLocation.getLac();
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
            	
            }
            
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            }
        };
    }    		
    
	@Override
	public String getCellId() {
		refreshCID();
        // Example: operator "310260", lac 1234, cid 5678 yields "260-310-1234-5678".
        return cid==0 ? null:new String(mnc+"-"+mcc+"-"+lac+"-"+cid);
	}

}
