/*
 * Tests the partial and scrolling capture paths. A selection overlay records a dragged rectangle.
 * CreateScreenshotActivity captures the screen after being given consent and a frame through the
 * media retriever shadow. ImageStitcher joins parts, and the scrolling service's control overlay
 * takes and finishes parts. Overlays are read from the window manager shadow's list of added
 * views. Started activities and services are taken from the shadow application's queues and built
 * by hand, because Robolectric does not run them by itself.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilelor.universalcropper.activities.CreatePartialScreenshotActivity;
import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.instruments.ImageStitcher;
import com.brilelor.universalcropper.instruments.ScreenshotHolder;
import com.brilelor.universalcropper.instruments.SelectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartialScrollingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CreateScreenshotActivity is expected to read screencast.mp4 from this folder and save
     * QuickScreencapture_ files under its Screenshots subfolder.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View lastOverlay() {
        // The most recently added window is taken as the newest overlay. It throws if no overlay
        // was added.
        return overlays().get(overlays().size() - 1);
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void touch(View view, int action, int x, int y) {
        // The event's down time, event time and meta state are all 0, and only the action and
        // coordinates matter to the views under test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private View startCropper(int x, int y) {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(CreatePartialScreenshotActivity.class).setup();
        // The activity only queues the cropper service's intent. That intent is then used to build
        // and start the service here.
        Robolectric.buildService(PartialScreenshotCropper.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View view = lastOverlay();
        assertTrue(view instanceof SelectionView);
        // The down event fixes the first corner of the selection.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        return view;
    }

    /** Runs CreateScreenshotActivity as started, with consent given; the screen shows frame. */
    private void shoot(Intent started, Bitmap frame) {
        // The frame is registered for that file at the 150 ms mark, and the activity receives it
        // only if it reads that file at that time.
        ShadowMediaMetadataRetriever.addFrame(new File(pictures, "screencast.mp4").getAbsolutePath(), 150, frame);
        Activity activity = Robolectric.buildActivity(CreateScreenshotActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Answering the activity's own request with RESULT_OK works as if the user had agreed to
        // screen capture.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // Advancing the main looper clock by 400 ms runs any work the activity posted with a delay
        // up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Builds a bitmap 2 pixels wide with one row per colour. The index i / 2 gives both pixels of
     * a row the same colour, and the alpha is forced opaque. For example, rows(1, 2) gives pixels
     * FF000001, FF000001, FF000002, FF000002 and a height of 2.
     */
    private static Bitmap rows(int... colors) {
        int[] pixels = new int[colors.length * 2];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | colors[i / 2];
        return Bitmap.createBitmap(pixels, 2, colors.length, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void partialScreenshotSavesDraggedRectangle() {
        View view = startCropper(20, 30);
        touch(view, MotionEvent.ACTION_MOVE, 100, 100);
        // The release point is the opposite corner: from (20, 30) to (220, 330) is 200 by 300. The
        // move in between does not change the rectangle.
        touch(view, MotionEvent.ACTION_UP, 220, 330);
        assertFalse(overlays().contains(view));
        Intent started = nextActivity();
        assertEquals(CreateScreenshotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("bubble_start_mode"));
        assertTrue(started.getBooleanExtra("is_partial_screenshot", false));
        assertEquals(Arrays.asList(20, 30, 220, 330), Arrays.asList(started.getIntExtra("left", -1),
                started.getIntExtra("top", -1), started.getIntExtra("right", -1), started.getIntExtra("bottom", -1)));

        // The frame is 320 by 470, larger than the selection, so the saved image must be the 200
        // by 300 crop.
        shoot(started, Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // listFiles returns null if no Screenshots folder was made, and the next line then fails
        // with a NullPointerException.
        File[] saved = new File(pictures, "Screenshots").listFiles((d, n) -> n.startsWith("QuickScreencapture_"));
        Bitmap shot = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(200, shot.getWidth());
        assertEquals(300, shot.getHeight());
    }

    @Test
    public void releaseWithoutAreaCancels() {
        View view = startCropper(50, 50);
        // Releasing on the down point leaves an empty area. The overlay must close without
        // starting any capture.
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(overlays().contains(view));
        assertNull(nextActivity());
    }

    @Test
    public void stitcherKeepsLargestOverlapOnce() {
        // The last 4 rows of the first image (1, 2, 1, 2) equal the first 4 of the second, and so
        // do the last 2. The largest overlap, 4, must win, giving 5 + 5 - 4 = 6 rows with colour 3
        // last. An overlap of 2 would give 8 rows.
        Bitmap joined = ImageStitcher.stitch(Arrays.asList(rows(5, 1, 2, 1, 2), rows(1, 2, 1, 2, 3)));
        assertEquals(6, joined.getHeight());
        assertEquals(0xFF000003, joined.getPixel(1, 5));
        // With no matching rows the heights simply add, 2 + 3 = 5, and the second image starts at
        // row 2.
        joined = ImageStitcher.stitch(Arrays.asList(rows(1, 2), rows(3, 4, 5)));
        assertEquals(5, joined.getHeight());
        assertEquals(0xFF000003, joined.getPixel(0, 2));
    }

    @Test
    public void scrollingScreenshotTakesPartsAndOpensStitchedInEditor() {
        // A part is left in the shared holder before the start. With false as the last argument,
        // the control is expected to show "Parts: 0", so that part is discarded.
        ScreenshotHolder.scrollingScreenshots.add(rows(9));
        ScrollingScreenshotService.startService(app, null, false);
        Robolectric.buildService(ScrollingScreenshotService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Control children by index: 0 is the part count, 1 takes a part and 2 finishes.
        ViewGroup control = (ViewGroup) lastOverlay();
        assertEquals("Parts: 0", ((TextView) control.getChildAt(0)).getText().toString());

        control.getChildAt(1).performClick();
        // The control leaves the screen while a part is taken and must be added back once the
        // capture completes.
        assertFalse(overlays().contains(control));
        Intent started = nextActivity();
        assertTrue(started.getBooleanExtra("isScrollingScreenshot", false));
        assertFalse(started.hasExtra("is_partial_screenshot"));
        shoot(started, rows(1, 2, 3));
        assertTrue(overlays().contains(control));
        assertEquals("Parts: 1", ((TextView) control.getChildAt(0)).getText().toString());

        control.getChildAt(2).performClick();
        assertFalse(overlays().contains(control));
        assertTrue(ScreenshotHolder.scrollingScreenshots.isEmpty());
        // The stitched result is only the one 3-row part taken here, because the earlier part was
        // discarded and the list is cleared after finishing.
        assertEquals(3, ScreenshotHolder.stitchedScreenshot.getHeight());
        Intent editor = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(0, editor.getIntExtra("editor_mode", -1));
        assertTrue(editor.getBooleanExtra("isScrollingScreenshot", false));
        // The stitched image must be written as a ScrollingScreencapture_ file that exists by the
        // time the editor is started.
        assertTrue(new File(editor.getStringExtra("screenshotPath")).getName().startsWith("ScrollingScreencapture_"));
        assertTrue(new File(editor.getStringExtra("screenshotPath")).exists());
    }

    @Test
    public void scrollingAreaAndKeptPartsGoOn() {
        ScreenshotHolder.scrollingScreenshots.add(rows(9));
        // With an area and true, the earlier part is kept (Parts: 1), and each capture is partial
        // with the area's top and bottom, 40 and 400.
        ScrollingScreenshotService.startService(app, new Rect(0, 40, 320, 400), true);
        Robolectric.buildService(ScrollingScreenshotService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ViewGroup control = (ViewGroup) lastOverlay();
        assertEquals("Parts: 1", ((TextView) control.getChildAt(0)).getText().toString());
        control.getChildAt(1).performClick();
        Intent started = nextActivity();
        assertTrue(started.getBooleanExtra("is_partial_screenshot", false));
        assertEquals(40, started.getIntExtra("top", -1));
        assertEquals(400, started.getIntExtra("bottom", -1));
    }
}
