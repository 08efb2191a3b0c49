/*
 * Settings entry point built on PreferenceActivity headers. onCreate may send the user to the
 * permissions fragment, or to the tutorial on the first run, or record a purchase from a "product"
 * extra. onBuildHeaders lists the four settings fragments.
 */
package com.brilelor.universalcropper.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.billing.BillingStandIn;
import com.brilelor.universalcropper.fragments.OCRPrefsFragment;
import com.brilelor.universalcropper.fragments.PermissionsFragment;
import com.brilelor.universalcropper.fragments.PrefsFragment;
import com.brilelor.universalcropper.fragments.UserPrefsFragment;
import com.brilelor.universalcropper.introduction.MaterialTutorial;

import java.util.List;

/**
 * Launcher. Opens the intro on the first run, otherwise the four settings screens. Started with
 * "product" it buys that product; with the overlay check it opens the permissions screen.
 */
public class MainActivity extends PreferenceActivity {

    private static final String EXTRA_CHECK_OVERLAY = "com.brilelor.universalcropper.checkOverlayPermission";
    private static final String PRODUCT_TILES = "com.brilelor.universalcropper.tiles";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default preferences file, the same one ScreenshotEditor reads the launch mode from.
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // EXTRA_SHOW_FRAGMENT has to be on the intent before super.onCreate, which reads it to
        // open that fragment straight away.
        if (getIntent().hasExtra(EXTRA_CHECK_OVERLAY))
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, PermissionsFragment.class.getName());
        super.onCreate(savedInstanceState);

        // A missing flag counts as a first run; such a launch goes to the tutorial and ends here,
        // before any purchase is handled.
        if (preferences.getBoolean(PrefsFragment.KEY_FIRST_RUN, true)) {
            startActivity(new Intent(this, MaterialTutorial.class));
            finish();
            return;
        }

        String product = getIntent().getStringExtra("product");
        if (product != null) {
            // The flag is stored only when purchase returns true; any product other than
            // PRODUCT_TILES sets the all-purchased key.
            if (BillingStandIn.purchase(product)) {
                String key = product.equals(PRODUCT_TILES) ? PrefsFragment.KEY_TILES_PURCHASED : PrefsFragment.KEY_ALL_PURCHASED;
                preferences.edit().putBoolean(key, true).apply();
            } else {
                Toast.makeText(this, R.string.error_not_purchased, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The headers are shown in the order they are added here.
        addHeader(target, PrefsFragment.class, R.string.pref_header_main);
        addHeader(target, UserPrefsFragment.class, R.string.pref_header_user);
        addHeader(target, PermissionsFragment.class, R.string.pref_header_permissions);
        addHeader(target, OCRPrefsFragment.class, R.string.pref_header_ocr);
    }

    private void addHeader(List<Header> target, Class<?> fragment, int titleRes) {
        Header header = new Header();
        header.fragment = fragment.getName();
        header.titleRes = titleRes;
        target.add(header);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }
}
