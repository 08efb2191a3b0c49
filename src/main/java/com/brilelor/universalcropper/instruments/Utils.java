/*
 * Static helpers shared by the services: SDK level checks, the overlay window type and overlay
 * permission, checks for special permissions, a foreground notification, and screen measurements.
 * SCREEN_DIMENS reads the real display size, bars included, and the bar heights from the
 * framework's own dimension resources. Callers subtract a bar height from the screen height to get
 * the area between the bars.
 */
package com.brilelor.universalcropper.instruments;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.brilelor.universalcropper.R;

/**
 * Version checks, permission checks, screen sizes and the foreground notification that the
 * services share.
 */
public class Utils {

    public static boolean isAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The overlay window type: TYPE_APPLICATION_OVERLAY, the only overlay type apps may use from
     * Android O, and TYPE_PHONE before it.
     */
    public static int overlayWindowType() {
        return isAndroidO() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Below API 23 the overlay permission is granted at install.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Creates the channel and puts the service in the foreground with a notification showing text.
     */
    public static void startForegroundService(String text, String channelId, int notificationId, Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so this runs only on Android O or later;
        // creating a channel whose id already exists does not add a second one, so the call can
        // repeat on every start. The channel's name is the notification text, and low importance
        // means no sound.
        manager.createNotificationChannel(new NotificationChannel(channelId, text, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_screenshot)
                .build();
        service.startForeground(notificationId, notification);
    }

    public static boolean isDumpPermissionGranted(Context context) {
        // checkSelfPermission needs API 23; DUMP and WRITE_SECURE_SETTINGS cannot be granted from
        // the runtime dialog, so these report a grant made from outside the app, for example with
        // adb shell pm grant.
        return context.checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWriteSecureSettingsPermissionGranted(Context context) {
        return context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    public static class SCREEN_DIMENS {

        public enum ScreenDimens {WIDTH, HEIGHT}

        public static int getStatusBarHeight(Context context) {
            // Reads the status bar height from the framework's status_bar_height resource.
            return getSystemDimension(context, "status_bar_height");
        }

        public static int getNavigationBarHeight(Context context) {
            return getSystemDimension(context, "navigation_bar_height");
        }

        private static int getSystemDimension(Context context, String name) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when the framework has no resource of that name, and the
            // height is then 0 rather than an exception.
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        /**
         * The real size of the display, system bars included.
         */
        public static int getScreenDimens(ScreenDimens dimen, Context context) {
            // getRealSize counts the status and navigation bars, which getSize leaves out; a
            // 1080x2340 display reports a height of 2340 even while the bars are showing.
            Point size = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
            // Any value other than WIDTH returns the height.
            return dimen == ScreenDimens.WIDTH ? size.x : size.y;
        }
    }
}
