/*
 * Sets the floating bubble preference to true in the package's multi-process preferences file,
 * starts the floating bubble service with the argument "0", then finishes without showing a
 * screen. OCRPrefsFragment opens the same preferences file by the same name and mode.
 */
package com.brilelor.universalcropper.activities;

import android.app.Activity;
import android.os.Bundle;

import com.brilelor.universalcropper.fragments.PrefsFragment;
import com.brilelor.universalcropper.instruments.FloatingBubble;

public class LaunchFloatingBubbleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS).edit().putBoolean(PrefsFragment.KEY_FLOATING_BUBBLE, true).apply();
        FloatingBubble.startService(this, "0");
        finish();
    }
}
