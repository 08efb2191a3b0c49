/*
 * Runs a foreground service that watches the media store's external images and passes each fresh
 * screenshot to the editor or to a notification. onStartCommand registers one ContentObserver that
 * runs on its own HandlerThread. Each change queries the changed URI and takes the path from its
 * last row. The path is used only if its file changed in the last 10 seconds, contains
 * "Screenshot", has not been handled before and avoids three excluded name parts. The
 * KEY_SERVICE_SWITCH preference gates the work: while it is off, the service stops, and while it
 * is on, onDestroy starts the service again.
 */
package com.brilelor.universalcropper.instruments;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.ScreenshotEditor;
import com.brilelor.universalcropper.fragments.PrefsFragment;
import com.brilelor.universalcropper.fragments.UserPrefsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreenshotListener extends Service {

    ScreenshotObserver screenshotObserver;
    HandlerThread handlerThread;
    /**
     * Written on the observer thread for each change that has a row.
     */
    String screenshotPath;
    Context mContext;
    private SharedPreferences preferences;
    /**
     * Records every path already handed on, so repeated change notifications for the same file act
     * once. The list is never pruned while the service lives.
     */
    List<String> previousScreenshotPaths = new ArrayList<>();
    boolean contentObserverRegistered = false;

    /**
     * On Android O and later this is a foreground start, which onStartCommand answers by calling
     * startForeground.
     */
    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, ScreenshotListener.class);
        if (Utils.isAndroidO())
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Execution continues after stopSelf, so the startForeground call below still runs, as a
        // start through startForegroundService requires.
        if (!preferences.getBoolean(PrefsFragment.KEY_SERVICE_SWITCH, false))
            stopSelf();

        // Registers only once per service instance, so the field keeps the observer that is
        // registered and one thread serves it. Passing true also delivers changes for the
        // per-item URIs under the collection.
        if (!contentObserverRegistered) {
            handlerThread = new HandlerThread("content_observer");
            handlerThread.start();
            // The handler uses the new thread's looper, so onChange and its query run off the main
            // thread.
            screenshotObserver = new ScreenshotObserver(new Handler(handlerThread.getLooper()));
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotObserver);
        }

        contentObserverRegistered = true;
        if (Utils.isAndroidO())
            Utils.startForegroundService(getString(R.string.screenshot_service_running_in_background), "ScreenshotListener", 1337, this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters and quits only if onStartCommand registered; otherwise the observer and
        // thread fields are still null.
        if (contentObserverRegistered) {
            getContentResolver().unregisterContentObserver(screenshotObserver);
            handlerThread.quit();
        }
        contentObserverRegistered = false;

        // While the switch is on, destroying the service starts it again.
        if (preferences.getBoolean(PrefsFragment.KEY_SERVICE_SWITCH, false))
            startService(mContext);
    }

    private class ScreenshotObserver extends ContentObserver {
        ScreenshotObserver(Handler handler) {
            super(handler); // this will be handled on background thread.
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // The switch is checked on every change, so turning it off stops the service at the
            // next media change.
            if (!preferences.getBoolean(PrefsFragment.KEY_SERVICE_SWITCH, false)){
                stopSelf();
                return;
            }
            Cursor cursor = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only a warning; the query below is still attempted without the permission.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(mContext, getString(R.string.toast_error_storage_permission), Toast.LENGTH_LONG).show();
                }

                cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null);

                // moveToLast returns false for an empty or missing result, and then nothing is
                // done.
                if (cursor != null && cursor.moveToLast()) {   // Perhaps the cursor is empty
                    screenshotPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); // path of the last row
                    File file = new File(screenshotPath);
                    long fileLastModified = file.lastModified();

                    // lastModified returns 0 for a missing file, which the second test rejects.
                    // With now = 100000 ms, a file changed at 95000 passes (95000 >= 90000), and
                    // one changed at 85000 is skipped.
                    if (fileLastModified >= (System.currentTimeMillis() - 10000) & fileLastModified != 0) { // ignore files modified more than 10 seconds ago or with unknown modification time
                        if (screenshotPath.contains("Screenshot") & !previousScreenshotPaths.contains(screenshotPath) & !screenshotPath.contains("croppedScreenshot") & !screenshotPath.contains("QuickScreencapture") & !screenshotPath.contains("ScrollingScreencapture_")) {
                            // The path is recorded before the overlay check, so a screenshot
                            // blocked by a missing permission is not retried on later changes.
                            previousScreenshotPaths.add(screenshotPath);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M & !Utils.canDrawOverlays(mContext)) {  //check permissions because version is >= Marshmellow
                                Toast.makeText(mContext, getString(R.string.toast_error_overlay), Toast.LENGTH_LONG).show();
                                if (cursor != null)
                                    cursor.close();
                                // The return still passes through the finally block below.
                                return;
                            } else {
                                // Cleared before each new screenshot is handed on.
                                ScreenshotHolder.singleScreenshot = null;
                                // Any launch mode other than the notification mode opens the
                                // editor directly; the default is the FAB menu mode.
                                if (preferences.getInt(UserPrefsFragment.KEY_LAUNCH_MODE, UserPrefsFragment.LAUNCH_MODE_SHOW_FAB_MENU) != UserPrefsFragment.LAUNCH_MODE_SHOW_NOTIFICATION) {
                                    ScreenshotEditor.startService(mContext, screenshotPath, uri.toString(), 0, false); // launch screenshot without notification
                                } else {    // launch the screenshot with notification
                                    Bitmap bitmap = null;
                                    try {
                                        // If loading fails, bitmap stays null and the notification
                                        // is still shown with the file.
                                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    ScreenshotNotification.showNotification(mContext, bitmap, file);
                                }
                            }
                        }
                    } else {
                        // Stale files end the call here; finally still closes the cursor.
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Reached only on paths that did not return early.
            super.onChange(selfChange, uri);
        }
    }


}
