/*
 * Copies the shared Prefs fields into the activity's default SharedPreferences so that the screen
 * built from R.xml.options opens with the current values. Whenever any key changes, all five
 * fields are copied back and saved through WtState. The listener is registered in onCreate,
 * removed in onPause and registered again in onResume.
 */
package com.pririlio.weather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import com.pririlio.common.Prefs;

/**
 * The preferences screen: units, refresh interval, sound, wind or precipitation in the forecast,
 * and the built-in font. Each change goes into Prefs and is stored at once.
 */
public class Options extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prf=null;
    private WtState wst=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        wst=WtState.getInstance();
        prf=PreferenceManager.getDefaultSharedPreferences(this);

        // These values are written and committed before addPreferencesFromResource, so the
        // inflated preferences read them instead of their XML defaults. The listener is registered
        // only afterwards, so these writes do not trigger a save.
        SharedPreferences.Editor ped=prf.edit();
        ped.putBoolean("metric", Prefs.metric);
        // auto is stored as its decimal string and parsed back to an int in
        // onSharedPreferenceChanged.
        ped.putString("auto", Integer.toString(Prefs.auto));
        ped.putBoolean("sound", Prefs.sound);
        ped.putBoolean("wind", Prefs.wind);
        ped.putBoolean("builtinfont", Prefs.builtinfont);
        ped.commit();

        addPreferencesFromResource(R.xml.options);
        prf.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        prf.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prf.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every field is reread, whichever key changed, and each falls back to its current Prefs
        // value, so a single savePrefs call stores them all together.
        Prefs.metric=prf.getBoolean("metric", Prefs.metric);
        Prefs.auto=Integer.parseInt(prf.getString("auto", Integer.toString(Prefs.auto)));
        Prefs.sound=prf.getBoolean("sound", Prefs.sound);
        Prefs.wind=prf.getBoolean("wind", Prefs.wind);
        Prefs.builtinfont=prf.getBoolean("builtinfont", Prefs.builtinfont);
        wst.savePrefs();
    }
}
