package com.brilelor.universalcropper.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.ScreenshotListener;

/**
 * Main settings: the screenshot service switch and the floating bubble switch. Also holds the
 * preference keys that the services read.
 */
public class PrefsFragment extends PreferenceFragment {

    public static final String KEY_FLOATING_BUBBLE = "floating_bubble";
    public static final String KEY_SERVICE_SWITCH = "service_switch";
    public static final String KEY_FIRST_RUN = "first_run";
    public static final String KEY_TILES_PURCHASED = "tiles_purchased";
    public static final String KEY_ALL_PURCHASED = "all_purchased";
    /** The key under which UserPrefsFragment stores the bubble colour. */
    public static final String KEY_ACTION_COLOR = "action_color";
    /** Devices that pass the purchase gate without buying: none. */
    public static final String[] ANDROID_IDS = {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);

        findPreference(KEY_SERVICE_SWITCH).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context context = getActivity();
                // Stored first: the service starts itself again in onDestroy while the key is on.
                storeSwitch(KEY_SERVICE_SWITCH, (boolean) newValue);
                if ((boolean) newValue)
                    ScreenshotListener.startService(context);
                else
                    context.stopService(new Intent(context, ScreenshotListener.class));
                return true;
            }
        });
        findPreference(KEY_FLOATING_BUBBLE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context context = getActivity();
                storeSwitch(KEY_FLOATING_BUBBLE, (boolean) newValue);
                if ((boolean) newValue)
                    FloatingBubble.startService(context, "0");
                else
                    context.stopService(new Intent(context, FloatingBubble.class));
                return true;
            }
        });
    }

    private void storeSwitch(String key, boolean value) {
        getPreferenceManager().getSharedPreferences().edit().putBoolean(key, value).commit();
    }
}
