/*
 * Robolectric tests that drive ScreenshotEditor through the intents that reach it. The first posts
 * a screenshot notification, sends its delete and share PendingIntents, and runs the editor
 * service on each intent they start. It checks the file, the toast and the chooser, and that the
 * notification is gone. The second starts the editor on a 640x1410 PNG, clicks Crop in its overlay
 * window and drags on the SelectionView. It checks that the saved crop is scaled from view pixels
 * to bitmap pixels, that the windows close and that the service stops itself.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brilelor.universalcropper.instruments.ScreenshotNotification;
import com.brilelor.universalcropper.instruments.SelectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ScreenshotEditor as the notification's actions and the capture start it. ScreenshotNotification
 * runs on Robolectric's still clock, as a device builds its three actions within one millisecond.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilelor.universalcropper.instruments.ScreenshotNotification")
public class EditorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");

    private File png(String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored; the blank bitmap only gives the
            // file a known size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the service as Android runs the intent last handed to startService. */
    private ScreenshotEditor runStartedEditor() {
        // Takes the next queued startService intent and runs onCreate and then onStartCommand with
        // flags 0 and start id 1, so each call needs a new startService before it.
        return Robolectric.buildService(ScreenshotEditor.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    private void fireAction(int index) throws Exception {
        // Sending the action's PendingIntent only queues a startService, which runStartedEditor
        // then runs; this test uses index 1 to share and index 2 to delete.
        nm.getActiveNotifications()[0].getNotification().actions[index].actionIntent.send();
        runStartedEditor();
        // Each action must also cancel the notification.
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void notificationDeletesAndShares() throws Exception {
        // Two files, so the second notification does not point at the deleted one.
        File deleted = png("Screenshot_1.png", 10, 10), shared = png("Screenshot_2.png", 10, 10);
        ScreenshotNotification.showNotification(app, null, deleted);
        fireAction(2);
        assertFalse(deleted.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        ScreenshotNotification.showNotification(app, null, shared);
        fireAction(1);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is started from a service context, not an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private List<View> windows() {
        // The shadow window manager keeps every view added with addView, so the overlay windows
        // can be counted and searched.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions as well as text, so a button labelled only by its
        // description is found.
        for (View window : windows())
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first match, then drains the main looper so the work the click posts runs to
        // the end.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuCropSavesDraggedRectangle() throws Exception {
        File file = png("QuickScreencapture_1.png", 640, 1410);
        ScreenshotEditor.startService(app, file.getPath(), null, 0, false);
        ScreenshotEditor editor = runStartedEditor();
        shadowOf(Looper.getMainLooper()).idle();
        click("Crop");
        // The first Crop opens exactly one overlay window, and its first child is the selection
        // view.
        assertEquals(1, windows().size());
        SelectionView view = (SelectionView) ((ViewGroup) windows().get(0)).getChildAt(0);
        click("Crop");                                   // nothing dragged yet: nothing saved
        // A drag from (110,70) up and to the left to (10,20) selects 100x50 view pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110, 70, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        click("Crop");

        File[] crops = dir.listFiles((d, name) -> name.matches("croppedScreenshot_.*\\.png"));
        assertEquals(1, crops.length);
        Bitmap crop = BitmapFactory.decodeFile(crops[0].getPath());
        // Each axis is scaled from the view to the bitmap: width 100*640/viewWidth and height
        // 50*1410/viewHeight, within 1 px for rounding.
        assertEquals(100f * 640 / view.getWidth(), crop.getWidth(), 1);
        assertEquals(50f * 1410 / view.getHeight(), crop.getHeight(), 1);
        // Exactly one notification is showing after the save.
        assertEquals(1, nm.getActiveNotifications().length);
        assertTrue(windows().isEmpty());
        // Saving closes every overlay window, and the service stops itself.
        assertTrue(shadowOf(editor).isStoppedBySelf());
    }
}
