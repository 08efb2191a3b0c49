/*
 * Robolectric tests for the capture path. Each test builds CreateScreenshotActivity with the
 * extras the bubble sends, answers its projection consent request with a result code, and runs the
 * main looper for 400 ms of virtual time. A frame registered with ShadowMediaMetadataRetriever for
 * the screencast file is the image that gets saved. saved() checks the single PNG in
 * Pictures/Screenshots and the editor service intent that follows it. The other cases are a
 * recorder that fails to prepare, a partial area mapped onto a smaller recording, the size worked
 * out for a tall display, and refused consent.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.instruments.FloatingBubble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Bubble popup -> CreateScreenshotActivity -> consent -> RecordingSession saves a frame. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private final File screenshots = new File(pictures, "Screenshots");
    /**
     * Not final: the partial test replaces it with a 160x235 frame to match its recording profile
     * before capture registers it.
     */
    private Bitmap frame = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);

    /** Runs the capture as the bubble's popup starts it; returns the first service it started. */
    private Intent capture(Intent extras, int consent) {
        pictures.mkdirs();
        // Registers the frame at time 150 for the screencast.mp4 path, so a frame lookup on that
        // file returns this bitmap.
        ShadowMediaMetadataRetriever.addFrame(new File(pictures, "screencast.mp4").getAbsolutePath(), 150, frame);
        // The bubble's start mode comes first; the caller's extras are added after it and can add
        // the partial area keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateScreenshotActivity.class)
                .putExtra("bubble_start_mode", "0").putExtras(extras);
        Activity activity = Robolectric.buildActivity(CreateScreenshotActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Delivers the consent result to the request the activity started for result, answering
        // with that request's own intent.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, consent, new Intent());
        // 400 ms of virtual main-looper time lets the session's delayed steps run; by then the
        // activity must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.isFinishing());
        // Null when no service was started, which the failed-recorder test expects.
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

    /** A failed prepare, as without storage permission, ends the session without a crash. */
    @Implements(MediaRecorder.class)
    public static class UnpreparedRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // The cast to RuntimeException only satisfies the compiler; generics are erased, so
            // the IOException itself is thrown at run time.
            UnpreparedRecorder.<RuntimeException>raise(new IOException("no storage"));
        }

        /** Throws the checked IOException that the real prepare declares. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }
    }

    @Test
    @Config(shadows = UnpreparedRecorder.class)
    public void failedRecorderSavesNothing() {
        // No service is started, a toast is shown, and the Screenshots directory is never created.
        assertNull(capture(new Intent(), Activity.RESULT_OK));
        assertEquals("Error, did you grant Storage permissions?", ShadowToast.getTextOfLatestToast());
        assertFalse(screenshots.exists());
    }

    @Test
    public void partialRectIsScaledToSmallerRecording() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A back camera with a QUALITY_HIGH profile whose frame is 235 by 160 at 30 fps makes the
        // recording half the size of the 320x470 test display.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 0, 0, 0, 30, 235, 160, 0, 0, 0, 0));
        frame = Bitmap.createBitmap(160, 235, Bitmap.Config.ARGB_8888);
        // The area from (0,100) to (320,470) is 320x370 screen pixels. Since the recording is half
        // the screen size, the crop is 160x185: 320*0.5 = 160 and 370*0.5 = 185.
        Bitmap shot = saved(capture(new Intent().putExtra("is_partial_screenshot", true)
                .putExtra("left", 0).putExtra("top", 100).putExtra("right", 320).putExtra("bottom", 470), Activity.RESULT_OK));
        assertEquals(160, shot.getWidth());
        assertEquals(185, shot.getHeight());
    }

    @Test
    public void tallDisplayFitsProfile() {
        // A 1440x2960 display against a 1920x1080 profile: the long side is held to 1920 and the
        // short side keeps the aspect ratio, 1920*1440/2960 = 934.05, so 934.
        RecordingSession.RecordingInfo info = RecordingSession.calculateRecordingInfo(1440, 2960, 560, false, 1920, 1080, 30, 100);
        assertEquals(934, info.width);
        assertEquals(1920, info.height);
    }

    @Test
    public void refusedConsentSavesNothing() {
        // When consent is cancelled, the bubble service is started again instead of a recording,
        // and nothing is saved.
        Intent next = capture(new Intent(), Activity.RESULT_CANCELED);
        assertEquals(FloatingBubble.class.getName(), next.getComponent().getClassName());
        assertFalse(screenshots.exists());
    }
}
