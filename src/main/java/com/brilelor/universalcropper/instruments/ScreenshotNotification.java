/*
 * Builds and posts a notification for a saved screenshot, with the cropped bitmap as a large
 * preview, edit, share and delete buttons, and a tap on the body that opens the image in a viewer.
 * Each button wraps an Intent for ScreenshotEditor, started as a service, and the three intents
 * differ in their editor_mode extra (0, 101 or 102). All three carry the file and the notification
 * id, and that id is the one cancel expects, so the handler of an action can remove the
 * notification using the NOTIFICATION_ID extra.
 */
package com.brilelor.universalcropper.instruments;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.ScreenshotEditor;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenshotNotification {

    /**
     * Extra key under which each action intent carries the id this notification was posted with,
     * for a later call to cancel.
     */
    public static final String NOTIFICATION_ID = "notification_id";

    public static void showNotification(Context context, Bitmap cropBitmap, File screenshot){
        Uri uri = Uri.fromFile(screenshot);

        //Allow file:// uris to be handed to other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is looked up by name and invoked with a null receiver because it is
                // static; if the lookup or call throws, the stack trace is printed and the
                // notification is still built.
                Method  method =StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //To set the style of a notification to show a preview
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(cropBitmap);

        /*
         * The notification id is the current timestamp
         * */

        final int notificationId = (int) System.currentTimeMillis();
        // The channel id must match the one created below, or the notification would not be shown
        // on Android 8 and later.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context,"screenshot_crop_share_screenshot");

        // One clock read serves as the displayed time of both the private and the public
        // notification, so they show the same moment.
        final long now = System.currentTimeMillis();
        final Resources r = context.getResources();
        // The time is formatted as hours, minutes and seconds in the device locale, for example
        // 14:05:09, and passed as the format argument of the string resource.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date(System.currentTimeMillis()));
        final String screenshotText = r.getString(R.string.screenshot_saving_text, timestamp);

        //public screenshot
        final NotificationCompat.Builder publicBuilder = (new NotificationCompat.Builder(context,"screenshot_crop_share_screenshot"))
                .setContentTitle(r.getString(R.string.screenshot_saving_title))
                .setContentText(screenshotText)
                .setSmallIcon(R.drawable.ic_stat_screenshot)
                .setWhen(now);

        // publicBuilder is only used as the public version, and that is set under the same check further
        // down.
        if(Utils.isAndroidL()) {
            publicBuilder.setCategory(Notification.CATEGORY_PROGRESS).setColor(r.getColor(R.color.colorPrimaryDark));
        }

        //private screenshot
        b
                .setTicker(r.getString(R.string.screenshot_saving_ticker))
                .setContentTitle(r.getString(R.string.screenshot_saving_title))
                .setContentText(screenshotText)
                .setSmallIcon(R.drawable.ic_stat_screenshot)
                .setWhen(now)
                .setStyle(style);

        /*
         * Intent to edit the screenshot
         * */

        final Intent editIntent = new Intent(context, ScreenshotEditor.class);
        // Every action intent gets the same extras, so editor_mode and the request code are what
        // tell edit, share and delete apart.
        editIntent.setType("image/png");
        editIntent.putExtra("editor_mode",0);           //mode 0 to handle Editor
        editIntent.putExtra("isScrollingScreenshot",false);
        editIntent.putExtra(NOTIFICATION_ID, notificationId);
        if(screenshot != null){
            editIntent.setData(Uri.fromFile(screenshot));
            editIntent.putExtra("uri", uri.toString());
            editIntent.putExtra("screenshotPath",screenshot.getAbsolutePath());
        }

        //Each PendingIntent gets its own request code
        String reqCode = "reqCode"+System.currentTimeMillis();
        // The system treats PendingIntents that differ only in extras as the same one. A request
        // code taken from the clock, with a prefix per action, keeps edit, share, delete and view apart.
        int randomRequestCode = reqCode.hashCode();
        // The request code is also stored in the intent, so whatever receives it can read which
        // code it was sent with.
        editIntent.putExtra("randomRequestCode",randomRequestCode);
        // FLAG_CANCEL_CURRENT drops any existing pending intent that matches this request code and
        // intent before making a new one, so an older button with the same code stops working
        // instead of keeping its old extras.
        final PendingIntent editPendingIntent = PendingIntent.getService(
                context,
                randomRequestCode,
                editIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.Action editAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_image_edit,
                r.getString(R.string.screenshot_notification_edit),
                editPendingIntent)
                .build();
        b.addAction(editAction);

        /*
         * Intent to share the screenshot with other apps
         * */

            final Intent sharingIntent = new Intent(context, ScreenshotEditor.class);
            sharingIntent.putExtra("editor_mode",101);      //mode 101 to share screenshot
            sharingIntent.putExtra("isScrollingScreenshot",false);
            sharingIntent.putExtra(ScreenshotNotification.NOTIFICATION_ID, notificationId);
            sharingIntent.setType("image/png");
            if(screenshot!=null) {

                sharingIntent.setData(Uri.fromFile(screenshot));
                sharingIntent.putExtra("uri", uri.toString());
                sharingIntent.putExtra("screenshotPath",screenshot.getAbsolutePath());
            }

            reqCode = "reqCodeShare"+System.currentTimeMillis();
            randomRequestCode = reqCode.hashCode();
            sharingIntent.putExtra("randomRequestCode",randomRequestCode);
            final PendingIntent sharePendingIntent = PendingIntent.getService(
                    context,
                    randomRequestCode,
                    sharingIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);


            NotificationCompat.Action shareAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_social_share,
                    r.getString(R.string.screenshot_notification_share),
                    sharePendingIntent)
                    .build();
            b.addAction(shareAction);

        /*
         * Intent to delete images from notification
         * */

        final Intent deleteIntent = new Intent(context, ScreenshotEditor.class);
        deleteIntent.putExtra("editor_mode",102);  //mode 102 to delete screenshot
        deleteIntent.putExtra("isScrollingScreenshot",false);
        deleteIntent.putExtra(ScreenshotNotification.NOTIFICATION_ID, notificationId);
        deleteIntent.setType("image/png");
        if(screenshot!=null) {
            deleteIntent.setData(Uri.fromFile(screenshot));
            deleteIntent.putExtra("uri", uri.toString());
            deleteIntent.putExtra("screenshotPath",screenshot.getAbsolutePath());
        }

        reqCode = "reqCodeDelete"+System.currentTimeMillis();
        randomRequestCode = reqCode.hashCode();
        deleteIntent.putExtra("randomRequestCode",randomRequestCode);
        final PendingIntent deletePendingIntent = PendingIntent.getService(
                context,
                randomRequestCode,
                deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action deleteAction = new NotificationCompat.Action.Builder(
                        R.drawable.ic_action_delete,
                        r.getString(R.string.screenshot_notification_delete),
                        deletePendingIntent)
                        .build();
            b.addAction(deleteAction);

        /*
         * Intent to view the screenshot when the notification is pressed
         * */

        final Intent launchIntent = new Intent();
        // The tap target is a plain view intent rather than the editor service, so any installed
        // image viewer can open the file.
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setDataAndType(uri, "image/*");
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from outside any task,
        // and the read grant lets the chosen viewer open the uri.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String viewReqCode ="reqCode" + System.currentTimeMillis();
        final int viewRequestCode = viewReqCode.hashCode();
        launchIntent.putExtra("randomRequestCode",viewRequestCode);
        // Unlike the actions, FLAG_UPDATE_CURRENT keeps a matching existing pending intent and
        // only replaces its extras.
        b.setContentIntent(PendingIntent.getActivity(context, viewRequestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if(Utils.isAndroidL()) {
            b.setColor(r.getColor(R.color.colorPrimaryDark));
            // publicBuilder has no picture style and no actions, so where the lock screen hides
            // private content only the title, time and text appear.
            b.setPublicVersion(publicBuilder.build());
            b.setVibrate(new long[0]);
        }

        final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {

            // A channel must exist before notify on Android 8 and later; creating one whose id
            // already exists only updates its name and keeps its first importance, so calling this
            // on every notification is enough.
            if (Utils.isAndroidO()) {               //Android 8
                NotificationChannel channel = new NotificationChannel("screenshot_crop_share_screenshot", context.getResources().getString(R.string.screenshot_saving_title), NotificationManager.IMPORTANCE_HIGH);
                nMgr.createNotificationChannel(channel);
            }

            // setPriority only takes effect below Android 8, where there are no channels; auto
            // cancel removes the notification when its body is tapped.
            Notification n = b
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();

            n.flags |= Notification.FLAG_AUTO_CANCEL;
            nMgr.notify(notificationId, n);
        }

    }

    /**
     * Removes the notification posted under notificationId; the system ignores an id that is not
     * showing, and nothing happens if the manager cannot be obtained.
     */
    public static void cancel(Context context, int notificationId){
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(nMgr!=null){
            nMgr.cancel(notificationId);
        }
    }

}
