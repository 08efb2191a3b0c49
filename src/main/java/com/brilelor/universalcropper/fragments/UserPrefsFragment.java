/*
 * Builds the app's settings screen from an XML layout and links each control to one shared
 * preferences store. Some controls come from the layout, and two are built in code and added only
 * on rooted devices or newer API levels. Each change listener writes the new value to the store
 * and returns true. Changing the bubble size restarts the floating bubble service if it is
 * running. On API level N and above, a handler re-reads the two demo-mode permissions every 500 ms
 * to refresh their summaries; pausing stops this loop and resuming starts it again. On rooted
 * devices, the app can grant itself those permissions through a su shell.
 */
package com.brilelor.universalcropper.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.RootUtil;
import com.brilelor.universalcropper.instruments.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * Holds the preference controls, the shared store they write to, and the polling handler for the
 * permission summaries.
 */
public class UserPrefsFragment extends PreferenceFragment {

    /** Boolean preference for the crop behavior. Defaults to true.*/
    private static String KEY_CROP_BEHAVIOR = "crop_behavior";
    /** Integer preference to set the color of the Action Button.*/
    private static String KEY_ACTION_COLOR = "action_color";
    /** Boolean preference to allow sharing and deleting.
     * By default this is set to false.*/
    private static String KEY_SHARE_DELETE = "share_delete";

    public static final String PREF_DEMO_MODE = "demo_mode";
    private static final String KEY_DUMP = "dump_permission";
    private static final String KEY_WRITE_SECURE_SETTINGS = "write_secure_settings";
    public static final String PREF_SCREENSHOT_USING_ROOT = "screenshot_using_root";
    public static final String PREF_LAUNCH_MODE = "launchMode";
    /**
     * Launch mode values are stored as ints and also used as direct positions in launchModeArray,
     * so they must match the array order.
     */
    public static final int LAUNCH_MODE_SHOW_FAB_MENU = 0;
    public static final int LAUNCH_MODE_OPEN_EDITOR = 1;
    public static final int LAUNCH_MODE_SHOW_NOTIFICATION = 2;
    public static final String PREF_BUBBLE_SIZE = "bubble_size";
    public static final String KEY_SKIP_FAB = "skip_fab";
    public static final String KEY_LAUNCH_MODE = "launch_mode";

    /**
     * Both are only assigned on API level N and above; on older devices they stay null.
     */
    private Runnable mRunnable;
    private Handler mHandler;
    /**
     * Kept as fields so the polling runnable can update their summaries after onCreate returns.
     */
    private Preference dump, writeSecureSettings;
    Context mContext;
    /**
     * Every listener in this fragment reads from and writes to this one store.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for dialogs, services and the preference store
        // from here on.
        mContext = getActivity();

        addPreferencesFromResource(R.xml.user_preferences);

        // Uses the same file name as the default preference store; MODE_MULTI_PROCESS asks the
        // platform to reload it when other processes, such as the bubble service, may have changed
        // it.
        preferences = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        //Settings Page
        SwitchPreference cropBehavior = (SwitchPreference) findPreference(KEY_CROP_BEHAVIOR);
        // The switch state is set from the store here rather than left to the widget, so screen
        // and store agree on open.
        cropBehavior.setChecked(preferences.getBoolean(KEY_CROP_BEHAVIOR, true));
        cropBehavior.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                preferences.edit().putBoolean(KEY_CROP_BEHAVIOR, isChecked).apply();
                return true;
            }
        });
        AmbilWarnaPreference colorPick = (AmbilWarnaPreference) findPreference(KEY_ACTION_COLOR);
        // When no color is saved, the fallback color is pushed into the picker so it starts with a
        // real value.
        colorPick.forceSetValue(preferences.getInt(KEY_ACTION_COLOR, Color.parseColor("#263238")));
        colorPick.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int color = (int) newValue;
                preferences.edit().putInt(KEY_ACTION_COLOR, color).apply();
                return true;
            }
        });
        SwitchPreference shareDelete = (SwitchPreference) findPreference(KEY_SHARE_DELETE);
        shareDelete.setChecked(preferences.getBoolean(KEY_SHARE_DELETE, false));
        shareDelete.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                preferences.edit().putBoolean(KEY_SHARE_DELETE, isChecked).apply();
                return true;
            }
        });

        // Root is checked once here; the result decides whether the root screenshot switch is
        // added at all.
        final boolean isDeviceRooted = RootUtil.isDeviceRooted();
        final boolean usingRoot = preferences.getBoolean(PREF_SCREENSHOT_USING_ROOT, false);
        PreferenceCategory userCategory = (PreferenceCategory) findPreference("category_user");
        //Screenshot using root
        SwitchPreference screenshotUsingRoot = new SwitchPreference(mContext);
        screenshotUsingRoot.setChecked(usingRoot);
        screenshotUsingRoot.setTitle(R.string.pref_screenshot_use_root_title);
        screenshotUsingRoot.setSummary(R.string.pref_screenshot_use_root_sum);
        screenshotUsingRoot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferences.edit().putBoolean(PREF_SCREENSHOT_USING_ROOT, (boolean) newValue).apply();
                return true;
            }
        });
        // Built in code rather than in the layout, so it appears only when the device is rooted.
        if (isDeviceRooted) {
            userCategory.addPreference(screenshotUsingRoot);
        }

        //Bubble size
        ListPreference size = new ListPreference(mContext);
        size.setTitle(R.string.pref_bubble_size_title);
        final CharSequence[] entries = getResources().getStringArray(R.array.bubbleSizeArray);
        final CharSequence[] entryValues = getResources().getStringArray(R.array.bubbleSizeValuesArray);
        size.setEntries(entries);
        size.setEntryValues(entryValues);
        // -1 means nothing saved; indexOf then finds no "-1" entry and the index falls back to 0.
        // For example, with values "0","1","2" and a saved 2, the index is 2 and that entry's
        // label becomes the summary.
        final int savedSize = preferences.getInt(PREF_BUBBLE_SIZE, -1);
        int indexOfValue = Arrays.asList(entryValues).indexOf(String.valueOf(savedSize));
        if (indexOfValue < 0)
            indexOfValue = 0;
        size.setSummary(((savedSize >= 0) ? entries[indexOfValue]
                : entries[0]).toString());
        size.setValueIndex(indexOfValue);
        size.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The chosen value string must parse as an int; it is stored as an int, and its
                // label is looked up again for the summary.
                int position = Integer.parseInt((newValue.toString()));
                preferences.edit().putInt(PREF_BUBBLE_SIZE, position).apply();
                int index = Arrays.asList(entryValues).indexOf(newValue.toString());
                preference.setSummary((index >= 0) ? entries[index]
                        : entries[0]);
                //restart floating service
                if (FloatingBubble.isStarted) {
                    mContext.stopService(new Intent(mContext, FloatingBubble.class));
                    // Used as a one-shot 500 ms delay: the tick is ignored, and onFinish starts
                    // the service again after the old one has had time to stop.
                    new CountDownTimer(500, 500) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            FloatingBubble.startService(mContext, "0");
                        }
                    }.start();
                }
                return true;
            }
        });
        // The size option is only shown from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            userCategory.addPreference(size);
        }

        //launch mode
        ListPreference launchMode = (ListPreference) findPreference(PREF_LAUNCH_MODE);
        final CharSequence[] launchModeEntries = getResources().getStringArray(R.array.launchModeArray);
        String[] launchModeEntryValues = getResources().getStringArray(R.array.launchModeValuesArray);
        launchMode.setEntries(launchModeEntries);
        launchMode.setEntryValues(launchModeEntryValues);
        // The stored int is used directly as an array position in the lines below, so it must lie
        // in 0..length-1 of launchModeArray.
        final int position = preferences.getInt(KEY_LAUNCH_MODE, LAUNCH_MODE_SHOW_FAB_MENU);
        launchMode.setSummary(getString(R.string.pref_launch_mode_partial_sum) + ": " + launchModeEntries[position]);
        launchMode.setValueIndex(position);
        launchMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list's values are parsed back to the same int position used for the stored
                // value and the summary label.
                int position = Integer.parseInt(newValue.toString());
                preferences.edit().putInt(KEY_LAUNCH_MODE, position).apply();
                preference.setSummary(getString(R.string.pref_launch_mode_partial_sum) + ": " + launchModeEntries[position]);
                return true;
            }
        });

        //Demo mode

        dump = findPreference(KEY_DUMP);
        writeSecureSettings = findPreference(KEY_WRITE_SECURE_SETTINGS);
        SwitchPreference demoModePreference = (SwitchPreference) findPreference(PREF_DEMO_MODE);
        demoModePreference.setChecked(preferences.getBoolean(PREF_DEMO_MODE, false));
        demoModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is saved before the permission check, and the listener always returns
                // true, so demo mode stays enabled even while the dialog says permissions are
                // missing.
                boolean value = ((boolean) newValue);
                preferences.edit().putBoolean(PREF_DEMO_MODE, value).apply();
                if (value && !Utils.isDumpPermissionGranted(mContext) | !Utils.isWriteSecureSettingsPermissionGranted(mContext)) {
                    new AlertDialog.Builder(mContext, R.style.AlertTheme)
                            .setMessage(R.string.demo_mode_grant_permissions_message)
                            .setPositiveButton(R.string.action_ok, null)
                            .show();
                }
                return true;
            }
        });
        // On rooted devices the user confirms and the permission is granted through su; otherwise
        // a dialog with only a message and no buttons explains how to grant it.
        dump.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (RootUtil.isDeviceRooted()) {
                    new AlertDialog.Builder(getActivity(), R.style.AlertTheme)
                            .setTitle(R.string.demo_mode_permission_request_title)
                            .setMessage(R.string.demo_mode_permission_root_msg)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setPermission("android.permission.DUMP");
                                }
                            }).setNegativeButton(R.string.dialog_help_btn_cancel, null)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity(), R.style.AlertTheme)
                            .setTitle(R.string.demo_mode_permission_request_title)
                            .setMessage(R.string.demo_mode_dump_permission_msg)
                            .show();
                }
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs.
                return false;
            }
        });
        writeSecureSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (RootUtil.isDeviceRooted()) {
                    new AlertDialog.Builder(getActivity(), R.style.AlertTheme)
                            .setTitle(R.string.demo_mode_permission_request_title)
                            .setMessage(R.string.demo_mode_permission_root_msg)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setPermission("android.permission.WRITE_SECURE_SETTINGS");
                                }
                            }).setNegativeButton(R.string.dialog_help_btn_cancel, null)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity(), R.style.AlertTheme)
                            .setTitle(R.string.demo_mode_permission_request_title)
                            .setMessage(R.string.demo_mode_write_secure_settings_permission_msg)
                            .show();
                }
                return false;
            }
        });


        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        final PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("category_advanced");
        // Below API level N the whole advanced category is removed and no polling is set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            preferenceScreen.removePreference(advancedCategory);
        } else {
            // Periodically refresh the granted state of the demo mode permissions
            mHandler = new Handler();
            // Refreshes the two permission summaries and schedules itself again, giving a 500 ms
            // loop on the main thread.
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        updatePermissionPreferences();
                        // The reschedule sits inside the try, so an exception from the update ends
                        // the loop until onResume posts the runnable again.
                        mHandler.postDelayed(mRunnable, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    /**
     * Runs the su grant on a worker thread while a progress dialog covers the wait on the main
     * thread.
     */
    private void setPermission(final String permission) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = new ProgressDialog(mContext);
                pd.setMessage(getString(R.string.toast_wait));
                // Cancelling only closes the dialog; the background grant keeps running.
                pd.setCancelable(true);
                pd.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Checked so a dialog the user has already cancelled is not dismissed again.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Starts a root shell; the grant command is then sent on its standard input,
                    // not as an argument.
                    Process suProcess = Runtime.getRuntime().exec("su", null, null);
                    OutputStream os = suProcess.getOutputStream();
                    String command = "pm grant " + mContext.getPackageName() + " " + permission;
                    os.write(command.getBytes());
                    os.flush();
                    // Closing the stream ends the shell's input, so it runs the one command and
                    // exits; waitFor blocks the worker until then.
                    os.close();
                    suProcess.waitFor();
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }


    /**
     * Only passes through to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only passes through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restarts the permission polling stopped in onPause; below API level N mHandler is
            // null, so the call throws and the catch just logs it.
            mHandler.postDelayed(mRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removes every pending post of the runnable so polling stops while the screen is
            // hidden.
            mHandler.removeCallbacks(mRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePermissionPreferences() {
        // Each summary is set from a fresh permission check, so it follows grants made through su
        // or from outside the app.
        dump.setSummary(Utils.isDumpPermissionGranted(mContext) ? R.string.demo_mode_granted : R.string.demo_mode_not_granted);
        writeSecureSettings.setSummary(!Utils.isWriteSecureSettingsPermissionGranted(mContext) ? R.string.demo_mode_not_granted : R.string.demo_mode_granted);
    }

}
