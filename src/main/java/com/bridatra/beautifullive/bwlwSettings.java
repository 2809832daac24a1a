package com.bridatra.beautifullive;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the wallpaper picker. It edits the settings that
 * each engine reads at start and applies live.
 */
public class bwlwSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName(bwlw.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
