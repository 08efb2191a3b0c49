/*
 * Watches posted notifications and, while the service switch preference is on, cancels the system
 * screenshot notification. For each posted notification it resolves the system UI screenshot id,
 * first from a named resource and then from fixed fallbacks. It then matches system UI
 * notifications with that id or with id 1, plus any notification from the package in
 * PACKAGE_ONE_PLUS_SCREENSHOT_APP. A match is stored in screenshotNotification and cancelled
 * through cancelScreenshotNotification.
 */
package com.brilelor.universalcropper.instruments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.brilelor.universalcropper.fragments.PrefsFragment;

public class NotificationListener extends NotificationListenerService {
    static String PACKAGE_SYSTEM_UI = "com.android.systemui";
    static String PACKAGE_ONE_PLUS_SCREENSHOT_APP = "com.oneplus.screenshot";
    /**
     * Recomputed on every posted notification; it stays 0 only while the lookup and the fallbacks
     * have not replaced it.
     */
    private int screenshotNotificationId = 0;
    private StatusBarNotification screenshotNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        try {
            super.onNotificationPosted(sbn);
            try {
                PackageManager packageManager = getPackageManager();
                Resources systemUiResources = packageManager.getResourcesForApplication(PACKAGE_SYSTEM_UI);
                // getIdentifier returns 0 when system UI has no id resource with that name.
                screenshotNotificationId = systemUiResources.getIdentifier("notification_screenshot", "id", PACKAGE_SYSTEM_UI);

                boolean invalidId = screenshotNotificationId == 0;
                boolean isJellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

                // A fixed fallback id used when the lookup finds nothing on Jelly Bean or later.
                if (invalidId & isJellyBeanOrLater)
                    screenshotNotificationId = 789;

                // On Pie and later, id 1 replaces whatever the lookup found.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    screenshotNotificationId = 1;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.e("not_id", "package: " + sbn.getPackageName() + " with id: " + sbn.getId());
            // The preference is read on each notification, so turning the switch off takes effect
            // without restarting the listener.
            if (this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).getBoolean(PrefsFragment.KEY_SERVICE_SWITCH, false)) {
                boolean isSystemUiScreenshotId = sbn.getPackageName().equals(PACKAGE_SYSTEM_UI) & sbn.getId() == screenshotNotificationId;
                boolean isSystemUi = sbn.getPackageName().equals(PACKAGE_SYSTEM_UI);
                boolean hasIdOne = sbn.getId() == 1;
                boolean isOnePlusScreenshot = sbn.getPackageName().equals(PACKAGE_ONE_PLUS_SCREENSHOT_APP);
                // Non-short-circuit operators evaluate every part, and a match on any one of the
                // three cases leads to the cancel.
                if ((hasIdOne & isSystemUi) | isSystemUiScreenshotId | isOnePlusScreenshot) {

                    screenshotNotification = sbn;
                    cancelScreenshotNotification();
                }
            }
        } catch (AbstractMethodError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        try {
            super.onNotificationRemoved(sbn);
        } catch (AbstractMethodError e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires screenshotNotification to be set, as onNotificationPosted does just before calling.
     * From Lollipop it cancels by key; earlier versions cancel by package, tag and the computed
     * id.
     */
    public void cancelScreenshotNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cancelNotification(screenshotNotification.getKey());
        else
            cancelNotification(screenshotNotification.getPackageName(), screenshotNotification.getTag(), screenshotNotificationId);
    }


}
