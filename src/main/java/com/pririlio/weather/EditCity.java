/*
 * Edits one city, whose index arrives in the "city" extra, as a preference screen over the default
 * SharedPreferences keys cy_*. fillCity copies the city into those keys and the screen's widgets.
 * After that, every preference change runs saveCity, which writes all cy_* values back into the
 * City, persists WtState and refreshes the changed key's summary. The changed flag returns to
 * CityList as "changed" 1 or 0 on Back, and onPause forces a WtState reload when it is set.
 */
package com.pririlio.weather;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Window;

import com.pririlio.common.City;
import com.pririlio.common.LogFactory;

import java.util.Map;

public class EditCity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prf=null;
    private int ctynum;
    private City cty;
    private WtState wst=null;
    private boolean changed=false;
    private Blog log=null;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate adds any content, because window features cannot be
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);

        
        log=(Blog)LogFactory.getLog(this.getClass().getName(),LogFactory.DISABLED);

        changed=false;
        wst=WtState.getInstance();
        prf=PreferenceManager.getDefaultSharedPreferences(this);

        Bundle b=getIntent().getExtras();
        ctynum=0;
        if(b!=null) {
            ctynum=b.getInt("city");
            cty=wst.getCity(ctynum);
        }
        
        addPreferencesFromResource(R.xml.city); 
        PreferenceCategory pc=(PreferenceCategory)findPreference("cy_city");
        // City index 2 gives the category title "Edit City #3".
        if(pc!=null) pc.setTitle(new String("Edit City #"+Integer.toString(ctynum+1)));
        
        
        // The city is copied into the preferences before the listener is registered, so these
        // writes do not trigger saveCity.
        fillCity();
        prf.registerOnSharedPreferenceChangeListener(this);
    }
    
    
    private void fillCity() {
        SharedPreferences.Editor ped=prf.edit();
        
        ped.putBoolean("cy_show", cty.isEnabled());
        ped.putBoolean("cy_currloc", cty.isCurrLoc());
        ped.putString("cy_dst", cty.getDstRule());
        ped.putString("cy_name", cty.getName());
        ped.putString("cy_lat", cty.getLatS());
        ped.putString("cy_lon", cty.getLonS());
        ped.putString("cy_timezone", cty.getTimezoneStr());
        ped.commit();

        ((EditTextPreference)findPreference("cy_name")).setText( cty.getName() );
        ((EditTextPreference)findPreference("cy_dst")).setText( cty.getDstRule() );
        ((EditTextPreference)findPreference("cy_lat")).setText( cty.getLatS() );
        ((EditTextPreference)findPreference("cy_lon")).setText( cty.getLonS() );
        ((EditTextPreference)findPreference("cy_timezone")).setText( cty.getTimezoneStr() );
        ((CheckBoxPreference)findPreference("cy_show")).setChecked( cty.isEnabled() );
        ((CheckBoxPreference)findPreference("cy_currloc")).setChecked( cty.isCurrLoc() );
        // A shown city is the last visible one when count is 1, and then its Show box is disabled;
        // a hidden city can always be shown again.
        int count=wst.enabledCityCount();
        // the last shown city cannot be hidden
        ((CheckBoxPreference)findPreference("cy_show")).setEnabled((cty.isEnabled() ? count>1:true));
        ((EditTextPreference)findPreference("cy_name")).setEnabled(!cty.isCurrLoc());
        ((EditTextPreference)findPreference("cy_dst")).setEnabled(!cty.isCurrLoc());
        ((EditTextPreference)findPreference("cy_lat")).setEnabled(!cty.isCurrLoc());
        ((EditTextPreference)findPreference("cy_lon")).setEnabled(!cty.isCurrLoc());
        ((EditTextPreference)findPreference("cy_timezone")).setEnabled(!cty.isCurrLoc());
    }
    
    /**
     * Reads every cy_* key each time, whichever key changed, so the City always matches the full
     * preference set.
     */
    private void saveCity() {
        if(cty!=null) {
            City.saveCities(ctynum+1,wst);
            cty.enable(prf.getBoolean("cy_show", true));
            // Current location is kept only for a shown city; turning Show off with current
            // location checked stores it as static.
            if( cty.isEnabled() && prf.getBoolean("cy_currloc", false) ) {
                cty.setCurrLoc(true);
            } else {
                cty.setCurrLoc(false);
            }
            cty.setDstRule(prf.getString("cy_dst", "0---------"));
            cty.setPos(prf.getString("cy_lat", "0"),prf.getString("cy_lon", "0"));
            // With no name stored, the name defaults to "lat,lon" built from the stored
            // coordinates.
            cty.setName(prf.getString("cy_name", new String(prf.getString("cy_lat", "0") + "," + prf.getString("cy_lon", "0"))));
            cty.setTimezoneStr(prf.getString("cy_timezone","0"));
            wst.savePrefs();
            // Called after saving, so GPS handling sees the updated current-location flag.
            wst.handleGps();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here and registered again in onResume, so changes made while paused do not
        // reach saveCity.
        prf.unregisterOnSharedPreferenceChangeListener(this);
        if(changed) {
            wst.forceReload(true);
        }
    }
    
    /**
     * Replays the change handler for every stored key to rebuild all summaries. Each replay also
     * runs saveCity, and keys other than cy_* get no summary. The changed flag is restored
     * afterwards, because the replay itself sets it true.
     */
    private void refreshPreferences() {
        boolean cg=changed;
        Map<String,?> keys = prf.getAll();
        
        for(Map.Entry<String,?> entry : keys.entrySet()) {
           onSharedPreferenceChanged(prf,entry.getKey());
        }
        changed=cg;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPreferences();
        prf.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        
        Bundle bnd=new Bundle();
        // Read by CityList.onActivityResult as the "changed" extra.
        bnd.putInt("changed", (changed ? 1 : 0));
        Intent rin=new Intent();
        rin.putExtras(bnd);
        setResult(RESULT_OK, rin);
        super.onBackPressed();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference p;
        String sum=null;
        
        // The City is saved before the summary is built, so each summary shows the value as stored
        // in the City.
        saveCity();
        changed=true;
        p=findPreference(key);
        if (key.equals("cy_name")) {
            sum=cty.getName();
        } else if(key.equals("cy_dst")) {
            sum=new String("'"+cty.getDstRule()+"' - check dst-info.example");
        } else if (key.equals("cy_currloc")) {
            if(cty.isCurrLoc()) {
                sum="Current location (GPS or Cell ID)";
            } else {
                sum="Static city";
            }
            ((EditTextPreference)findPreference("cy_name")).setEnabled(!cty.isCurrLoc());
            ((EditTextPreference)findPreference("cy_dst")).setEnabled(!cty.isCurrLoc());
            ((EditTextPreference)findPreference("cy_lat")).setEnabled(!cty.isCurrLoc());
            ((EditTextPreference)findPreference("cy_lon")).setEnabled(!cty.isCurrLoc());
            ((EditTextPreference)findPreference("cy_timezone")).setEnabled(!cty.isCurrLoc());
        } else if (key.equals("cy_show")) {
            if(cty.isEnabled()) {
                sum="City shown";
            } else {
                sum="Hidden";
            }
        } else if (key.equals("cy_lat")) {
            sum=new String("Latitude " + cty.getLatS());
        } else if (key.equals("cy_lon")) {
            sum=new String("Longitude " + cty.getLonS());
        } else if(key.equals("cy_timezone")) {
            String tzs=cty.getTimezoneStr();
            int tzv=Integer.parseInt(tzs);
            // The stored value is hours x 100 + minutes, so "530" reads as 5h 30m; Java division
            // truncates toward zero, so "-130" reads as -1h -30m.
            sum=new String("Hours x 100 + Minutes ("+tzs+" = "+(tzv/100)+"h "+(tzv%100)+"m)");
        }
        if(p!=null && sum!=null) {
            p.setSummary(sum);
        }
    }
}
