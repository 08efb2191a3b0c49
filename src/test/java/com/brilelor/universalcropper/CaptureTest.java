package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.instruments.FloatingBubble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;

/** Bubble popup -> CreateScreenshotActivity -> consent -> RecordingSession saves a frame. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private final File screenshots = new File(pictures, "Screenshots");

    /** Runs the capture as the bubble's popup starts it; returns the first service it started. */
    private Intent capture(Intent extras, int consent) {
        pictures.mkdirs();
        ShadowMediaMetadataRetriever.addFrame(new File(pictures, "screencast.mp4").getAbsolutePath(), 150,
                Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateScreenshotActivity.class)
                .putExtra("bubble_start_mode", "0").putExtras(extras);
        Activity activity = Robolectric.buildActivity(CreateScreenshotActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, consent, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private Bitmap saved(Intent editor) {
        File[] files = screenshots.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("QuickScreencapture_.*\\.png"));
        assertEquals(ScreenshotEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(0, editor.getIntExtra("editor_mode", -1));
        assertEquals(files[0].getPath(), editor.getStringExtra("screenshotPath"));
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    @Test
    public void fullScreenshotSavesFrameAndOpensEditor() {
        Bitmap shot = saved(capture(new Intent(), Activity.RESULT_OK));
        assertEquals(300, shot.getWidth());
        assertEquals(500, shot.getHeight());
    }

    @Test
    public void refusedConsentSavesNothing() {
        Intent next = capture(new Intent(), Activity.RESULT_CANCELED);
        assertEquals(FloatingBubble.class.getName(), next.getComponent().getClassName());
        assertFalse(screenshots.exists());
    }
}
