/*
 * Preference screen that shows three switches for notification listener access, the overlay
 * permission and storage write permission. Each switch is added to the main category only on API
 * levels where that permission applies. Every change listener returns false, so a tap never flips
 * a switch by itself; instead it opens a system settings screen or requests the permission. The
 * checked states are reread from the system in onResume for the first two, and in the permission
 * result for storage.
 */
package com.brilelor.universalcropper.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.instruments.Utils;

public class PermissionsFragment extends PreferenceFragment {

    Context mContext;

    private SwitchPreference storagePermissionSwitch;
    private SwitchPreference overlayPermissionSwitch;
    private SwitchPreference notificationAccessSwitch;

    /**
     * Must match the category key in permission_preferences, or findPreference returns null and
     * the addPreference calls fail.
     */
    static String KEY_CATEGORY_MAIN = "category_main";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        addPreferencesFromResource(R.xml.permission_preferences);
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(KEY_CATEGORY_MAIN);

        notificationAccessSwitch = new SwitchPreference(mContext);
        notificationAccessSwitch.setSummary(R.string.pref_notification_access_sum);
        notificationAccessSwitch.setTitle(R.string.pref_notification_access_title);
        // Taps only open the settings screen; onResume rereads access when the user comes back.
        notificationAccessSwitch.setChecked(checkNotificationAccess());
        notificationAccessSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Intent intent;
                try {
                    intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(mContext, R.style.AlertTheme)
                            .setMessage(R.string.activity_not_found)
                            .setPositiveButton(R.string.action_ok, null)
                            .create().show();
                }
                return false;
            }
        });
        // Notification listener services exist from API 18, so the switch is hidden below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            preferenceCategory.addPreference(notificationAccessSwitch);

        overlayPermissionSwitch = new SwitchPreference(mContext);
        overlayPermissionSwitch.setChecked(checkOverlayPermission());
        overlayPermissionSwitch.setTitle(R.string.pref_overlay_permission_title);
        overlayPermissionSwitch.setSummary(R.string.pref_overlay_permission_sum);
        overlayPermissionSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package URI opens the overlay settings page for this app in particular.
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
                return false;
            }
        });
        // Overlay access became a separate runtime permission at API 23. Below that,
        // checkOverlayPermission reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            preferenceCategory.addPreference(overlayPermissionSwitch);

        storagePermissionSwitch = new SwitchPreference(mContext);
        storagePermissionSwitch.setChecked(checkStoragePermission());
        storagePermissionSwitch.setTitle(R.string.pref_storage_permission_title);
        storagePermissionSwitch.setSummary(R.string.pref_storage_permission_sum);
        storagePermissionSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // When the permission is already granted, a tap does nothing, and the switch stays
                // on.
                if (!checkStoragePermission()) {
                    // The request code 1 is not checked when the result arrives.
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            preferenceCategory.addPreference(storagePermissionSwitch);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The storage switch is not refreshed here. It changes only in onRequestPermissionsResult.
        notificationAccessSwitch.setChecked(checkNotificationAccess());

        overlayPermissionSwitch.setChecked(checkOverlayPermission());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private boolean checkNotificationAccess() {
        // The secure setting holds the flattened component names of enabled listeners, joined by
        // colons. A substring match on the package name counts any listener from this app.
        String flat = Settings.Secure.getString(mContext.getContentResolver(), "enabled_notification_listeners");
        String name = mContext.getPackageName();
        return (flat != null && flat.contains(name));
    }

    private boolean checkStoragePermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkOverlayPermission() {
        // Below API 23, the overlay permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Utils.canDrawOverlays(mContext);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty results
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only the first result is read, since exactly one permission is requested.
        storagePermissionSwitch.setChecked(granted);
    }
}
