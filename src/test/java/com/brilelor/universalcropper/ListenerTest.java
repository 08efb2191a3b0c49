/*
 * Tests, under Robolectric, two background services: ScreenshotListener, which reacts to new rows
 * in the media store's image table, and NotificationListener, which reacts to posted
 * notifications. The nested provider is registered under the media authority, so inserting an
 * image row there notifies the listener's observer. The listener then queries the same provider
 * back for the file name and path. Both tests change the services' response only by writing keys
 * into the shared default preferences file.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.brilelor.universalcropper.instruments.NotificationListener;
import com.brilelor.universalcropper.instruments.ScreenshotListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The services that pick up the system's screenshots and its notification. */
@RunWith(RobolectricTestRunner.class)
public class ListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The name is the package name plus "_preferences", the file Android's default preferences
     * use, so code reading default preferences sees the values written here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);

    /** Stands in for the system's media provider: an insert notifies the new row's uri. */
    public static class Media extends ContentProvider {
        /**
         * Paths in insertion order. A row's id is its 1-based position, so the first insert gets
         * id 1 and is read back from index 0.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            Uri row = ContentUris.withAppendedId(uri, paths.size());
            // Notifying the new row's uri is the only way the listener learns of an image, and it
            // gives the listener the exact row to query.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Maps the id back to its list index. An id that was never inserted throws
            // IndexOutOfBoundsException rather than returning an empty cursor.
            String path = paths.get((int) ContentUris.parseId(uri) - 1);
            MatrixCursor cursor = new MatrixCursor(projection);
            // Values are placed by position, not by column name: the first requested column gets
            // the file name and the second gets the full path, whatever the projection calls them.
            cursor.addRow(new Object[]{new File(path).getName(), path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Saves a file as the system does and lets the observer's thread answer. */
    private Intent newImage(String name) throws Exception {
        // Images go under the public Pictures folder of Robolectric's temporary external storage,
        // so the "Screenshots" or "Camera" part of the name decides the folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // All loopers are idled, not only the main one, so an observer running on another thread
        // also handles the change before the result is read.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        // Null means the listener started no service for this image. The queue is consumed, so
        // each call sees only what its own insert caused.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Only notifications on this channel are counted, so other notifications the app posts do not
     * affect the assertions.
     */
    private long screenshotNotifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "screenshot_crop_share_screenshot".equals(n.getChannelId())).count();
    }

    /** Its name keeps "Screenshot" out of Robolectric's temporary directory, which every path holds. */
    @Test
    public void imageObserverHandsFreshShotsOn() throws Exception {
        // The switch and the overlay permission are both granted before the service is built,
        // because the test expects the first image to open the editor at once.
        prefs.edit().putBoolean("service_switch", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The service is started twice, so the observer check after destroy also covers repeated
        // start commands.
        ServiceController<ScreenshotListener> service = Robolectric.buildService(ScreenshotListener.class).create().startCommand(0, 1).startCommand(0, 2);

        Intent editor = newImage("Screenshots/Screenshot_1.png");
        assertEquals(ScreenshotEditor.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra("screenshotPath").endsWith("Screenshots/Screenshot_1.png"));
        // The default -1 makes a missing extra fail the test instead of passing as 0.
        assertEquals(0, editor.getIntExtra("editor_mode", -1));

        // With launch_mode 2 the test expects no editor service; instead one notification is
        // posted on the screenshot channel.
        prefs.edit().putInt("launch_mode", 2).commit();
        assertNull(newImage("Screenshots/Screenshot_2.png"));
        assertEquals(1, screenshotNotifications());

        // A name without the "Screenshot" prefix and a file outside a Screenshots folder are both
        // expected to be ignored: no service starts and the notification count stays at 1.
        assertNull(newImage("Screenshots/croppedScreenshot_3.png"));
        assertNull(newImage("Camera/IMG_4.png"));
        assertEquals(1, screenshotNotifications());

        service.destroy();
        // Destroying the service must unregister every observer it registered on the images uri.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void systemScreenshotNotificationCancelledOnlyWhileSwitchOn() {
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        // The notification is posted under the system UI package, which is the sender the listener
        // is expected to act on.
        shadow.addActiveNotification("com.android.systemui", 1, new Notification());
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        // With service_switch unset, the posted notification stays active.
        assertEquals(1, listener.getActiveNotifications().length);

        prefs.edit().putBoolean("service_switch", true).commit();
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        // Once the switch is on, the same notification is cancelled, leaving no active
        // notifications.
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
