/*
 * Captures one still screenshot by recording a very short screen video through MediaProjection and
 * reading a single frame back from it. The constructor calls startRecording at once, which sizes
 * the recording from the real display metrics and the high-quality camcorder profile, feeds a
 * virtual display into a MediaRecorder surface, and schedules stopRecording after 350 ms.
 * stopRecording tears down the projection, recorder and display, pulls a frame from the mp4, and
 * crops it to partialRect using frameScale when isPartial is set. The frame then either joins the
 * shared scrolling-screenshot list or is saved as a PNG and handed to the editor service, and the
 * activity passed in is finished at the end of each path.
 */
package com.brilelor.universalcropper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.ScreenshotHolder;
import com.brilelor.universalcropper.instruments.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.brilelor.universalcropper.activities.CreateScreenshotActivity.logUtil;

/**
 * Requires API 21, where MediaProjection is available; each instance runs a single capture from
 * construction to stopRecording.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordingSession {

    /**
     * Whether stopRecording crops the frame to partialRect; the rect is logged in the constructor
     * whatever this flag is, so it must never be null.
     */
    private boolean isPartial = false;
    /**
     * Chooses the output in stopRecording: true keeps the bitmap in
     * ScreenshotHolder.scrollingScreenshots instead of writing a PNG.
     */
    private boolean isScrollingScreenshot = false;
    private Rect partialRect;

    Activity createScreenshotActivity;

    /**
     * Result code and data Intent from the screen-capture permission dialog, passed unchanged to
     * getMediaProjection.
     */
    private final int resultCode;
    private final Intent data;

    /**
     * After a normal screenshot is saved, FloatingBubble is started unless this is null or "1".
     */
    private final String mode;

    private final MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;

    /**
     * Set once recorder.start() returns and cleared at the start of stopRecording.
     */
    private boolean running;
    private String outputFile;
    // Recording width over screen width: below 1 when the screen exceeds the camcorder profile.
    private float frameScale;

    /**
     * Name given to the virtual display that mirrors the screen into the recorder.
     */
    private static final String DISPLAY_NAME = "screenshot crop & share";

    @SuppressLint("WrongConstant")
    public RecordingSession(Activity activity, int resultCode, Intent data, boolean isScrollingScreenshot, boolean isPartial, Rect partialRect, String mode) {
        this.createScreenshotActivity = activity;
        this.resultCode = resultCode;
        this.data = data;
        this.mode = mode;

        this.isPartial = isPartial;
        this.isScrollingScreenshot = isScrollingScreenshot;
        this.partialRect = partialRect;

        logUtil.appendLog("starting RecordingSession");
        logUtil.appendLog("isPartial:" + isPartial);
        logUtil.appendLog("left:" + partialRect.left);
        logUtil.appendLog("top:" + partialRect.top);
        logUtil.appendLog("right:" + partialRect.right);
        logUtil.appendLog("bottom:" + partialRect.bottom);

        projectionManager = (MediaProjectionManager) this.createScreenshotActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Recording begins inside the constructor, so the activity and permission result must
        // already be valid here.
        startRecording();
    }

    /**
     * Pure sizing rule: displayPadding is a percentage applied to both display sides, and the
     * camera size is the profile's landscape frame, swapped to the device orientation before the
     * fit test; a -1 pair means no profile and no limit.
     */
    static RecordingInfo calculateRecordingInfo(int displayWidth, int displayHeight, int displayDensity,
                                                boolean isLandscapeDevice, int cameraWidth, int cameraHeight, int cameraFrameRate, int displayPadding) {
        int sourceWidth = displayWidth * displayPadding / 100;
        int sourceHeight = displayHeight * displayPadding / 100;
        int sourceDensity = displayDensity;

        if (cameraWidth == -1 && cameraHeight == -1) {
            // No info from the camera, assume it supports anything and window aspect ratio matches what we want
            return new RecordingInfo(sourceWidth, sourceHeight, cameraFrameRate, sourceDensity);
        }

        int cameraMaxWidth = isLandscapeDevice ? cameraWidth : cameraHeight;
        int cameraMaxHeight = isLandscapeDevice ? cameraHeight : cameraWidth;

        if (cameraMaxWidth >= sourceWidth && cameraMaxHeight >= sourceHeight) {
            // everything fits :D
            return new RecordingInfo(sourceWidth, sourceHeight, cameraFrameRate, sourceDensity);
        }

        // Scale down to the camera limits while keeping the display aspect ratio
        if (sourceHeight * cameraMaxWidth > sourceWidth * cameraMaxHeight) {
            // The side that exceeds its limit by the larger factor is capped and the other is
            // derived from it, so both fit. A display taller than the profile caps the height.
            cameraMaxWidth = sourceWidth * cameraMaxHeight / sourceHeight;
        } else {
            cameraMaxHeight = sourceHeight * cameraMaxWidth / sourceWidth;
        }

        // Example: a 1440x2560 portrait screen with a 1920x1080 profile gives limits 1080x1920;
        // the products tie at 2764800, so the else branch sets height 2560*1080/1440 = 1920 and
        // the recording is 1080x1920.
        return new RecordingInfo(cameraMaxWidth, cameraMaxHeight, cameraFrameRate, sourceDensity);
    }

    @SuppressLint("WrongConstant")
    private RecordingInfo getRecordingInfo() {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager window = (WindowManager) createScreenshotActivity.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the full panel including system bars, so the recording covers the
        // whole screen.
        window.getDefaultDisplay().getRealMetrics(metrics);

        final int displayWidth = metrics.widthPixels;
        final int displayHeight = metrics.heightPixels;
        final int displayDensity = metrics.densityDpi;

        final boolean isLandscapeDevice
                = createScreenshotActivity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        final CamcorderProfile camcorderProfile = CamcorderProfile
                .get(CamcorderProfile.QUALITY_HIGH);

        final int cameraWidth = camcorderProfile == null ? -1 : camcorderProfile.videoFrameWidth;
        final int cameraHeight = camcorderProfile == null ? -1 : camcorderProfile.videoFrameHeight;
        // Without a profile, width and height become -1, which calculateRecordingInfo treats as no
        // limit, and 30 fps is used.
        final int cameraFrameRate = camcorderProfile == null ? 30 : camcorderProfile.videoFrameRate;

        // A padding of 100 keeps the full display size.
        return calculateRecordingInfo(
                displayWidth,
                displayHeight,
                displayDensity,
                isLandscapeDevice,
                cameraWidth,
                cameraHeight,
                cameraFrameRate,
                100
        );
    }

    private void startRecording() {
        final RecordingInfo recordingInfo = getRecordingInfo();
        // Computed before the recorder exists so stopRecording can map partialRect from screen
        // pixels onto the recorded frame.
        frameScale = (float) recordingInfo.width / Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.WIDTH, createScreenshotActivity);

        recorder = new MediaRecorder();
        // MediaRecorder needs the source before the output format, and the format before encoder,
        // size and frame rate; calling these out of order throws IllegalStateException.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(recordingInfo.frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(recordingInfo.width, recordingInfo.height);
        // 8,000,000 bits per second; the 350 ms maximum duration matches the timer below, so well
        // under a second is ever encoded.
        recorder.setVideoEncodingBitRate(8000000);
        recorder.setMaxDuration(350);

        // Every session writes to the same Pictures/screencast.mp4 path; File ignores the leading
        // slash in the child name.
        final String outputPath = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "/screencast.mp4")
                .getAbsolutePath();

        File file = new File(outputPath);

            try {
                // A failure to create the file is only printed and the session goes on to prepare.
                if (!file.exists()) {
                    file.createNewFile();
                } // end if file not exists
            } // end try
            catch (IOException e) {
                e.printStackTrace();
            }

        outputFile = file.getAbsolutePath();
        recorder.setOutputFile(outputFile);

        try {
            // prepare must succeed before getSurface can return the input surface used by the
            // virtual display.
            recorder.prepare();
        } catch (IOException e) {
            Toast.makeText(createScreenshotActivity, "Error, did you grant Storage permissions?", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            // An unprepared recorder has no surface to record into, so the session ends here.
            recorder.release();
            createScreenshotActivity.finish();
            return;
        }

        //On 5.0+ the MediaProjection is created from the result of the permission dialog
        projection = projectionManager.getMediaProjection(resultCode, data);
        // The surface exists only after prepare; whatever the virtual display draws on it is
        // encoded into the file.
        Surface surface = recorder.getSurface();

        // Mirrors the screen at the recording size and the display density into the recorder
        // surface, with no callback or handler registered.
        display = projection.createVirtualDisplay(DISPLAY_NAME,
                recordingInfo.width, recordingInfo.height, recordingInfo.density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface,
                null /*Callbacks*/, null /*Handler*/);

        recorder.start();
        running = true;

        // Fires once after 350 ms; with the interval equal to the total, onTick does no work and
        // onFinish runs stopRecording on the thread that started the timer.
        new CountDownTimer(350, 350) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                stopRecording();
            }
        }.start();


    }

    public void stopRecording() {

        // Not running is only logged; execution continues into the teardown below.
        if (!running) {
            Log.e("Screenshot Crop & Share", "Error, not running");
        }
        running = false;

        //Stop the projection in order to flush everything to the recorder
        try {
            // Stopping the projection first ends frame delivery, then recorder.stop finalizes the
            // mp4 so it can be read back below.
            projection.stop();
            //Stop the recorder which writes the contents to the file
            recorder.stop();
            recorder.reset();
            recorder.release();

            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
            logUtil.appendLog(e.getMessage());
            // A failed stop skips reset and release above; the native recorder is freed here.
            recorder.release();
            recorder = null;
        }

        //Release the virtual display
        display.release();

        // Reads a frame back from the finished file; if that throws, ThumbnailUtils builds a
        // full-screen thumbnail from the same path instead.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap videoBitmap;

        try {
            media.setDataSource(outputFile);
            // The argument is in microseconds, so 150 asks for a frame right at the start of the
            // clip, using the default closest-sync-frame option.
            videoBitmap = media.getFrameAtTime(150);

        } catch (Exception e) {
            e.printStackTrace();
            logUtil.appendLog(e.getMessage());
            videoBitmap = ThumbnailUtils.createVideoThumbnail(outputFile, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        }
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // Logged again on stop so the crop inputs can be matched against the start of the session.
        logUtil.appendLog("stopping RecordingSession");
        logUtil.appendLog("isPartial:" + isPartial);
        logUtil.appendLog("left:" + partialRect.left);
        logUtil.appendLog("top:" + partialRect.top);
        logUtil.appendLog("right:" + partialRect.right);
        logUtil.appendLog("bottom:" + partialRect.bottom);

        try {
            if (isPartial) {

                // The rect is in screen pixels and the frame has the recording size, so the rect is
                // scaled to the frame. If it falls outside the bitmap, createBitmap throws and the
                // uncropped frame is kept.
                int left = (int) (partialRect.left * frameScale), top = (int) (partialRect.top * frameScale);
                // Example: a 1440 px wide screen recorded at 1080 gives frameScale 0.75, so rect
                // (100,200,500,800) becomes left 75, top 150, width 375-75 = 300 and height
                // 600-150 = 450.
                videoBitmap = Bitmap.createBitmap(videoBitmap, left, top, (int) (partialRect.right * frameScale) - left, (int) (partialRect.bottom * frameScale) - top);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Scrolling parts are not written to disk here; the bitmap stays in memory in the shared
        // static list.
        if (isScrollingScreenshot) {
            Toast.makeText(createScreenshotActivity, R.string.screenshot_created, Toast.LENGTH_SHORT).show();
            ScreenshotHolder.scrollingScreenshots.add(videoBitmap);
            Intent partAvailableIntent = new Intent("scrollingScreenshotPartAvailable");
            // Announces with a plain action string that a new part was added to the list.
            createScreenshotActivity.sendBroadcast(partAvailableIntent);
            createScreenshotActivity.finish();

        } else {

            // Second-resolution timestamp; two saves in the same second produce the same name, and
            // FileOutputStream then overwrites the earlier file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis()));

            File screenshotsDir;

            screenshotsDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                    "Screenshots");

            // mkdir creates only this last level and its result is not checked; a failure surfaces
            // when the stream is opened below.
            if (!screenshotsDir.exists()) {
                screenshotsDir.mkdir();
            } // end if

            File screenshotFile = new File(screenshotsDir.getAbsolutePath(), "/QuickScreencapture_" + timeStamp + ".png");

            String screenshotPath = screenshotFile.getAbsolutePath();

            FileOutputStream out = null;
            boolean saved = false;
            try {

                out = new FileOutputStream(screenshotPath);

                // PNG is lossless, so the quality value 100 has no effect.
                videoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.flush();
                out.close();
                // Set only after flush and close succeed, so a failed write leaves saved false.
                saved = true;

            } catch (Exception e) {
                Log.e("Could not save", e.toString()); // it will be here if exception is thrown
                try {
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
            }

            // A file that was not written is neither indexed nor opened in the editor.
            if (saved) {
                // Asks the media scanner to index the new PNG so gallery apps can see it.
                createScreenshotActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(screenshotPath))));

                Intent startEditorIntent = new Intent(createScreenshotActivity, ScreenshotEditor.class);
                // ScreenshotEditor is started as a service with editor_mode 0 and the path of the
                // saved PNG.
                startEditorIntent.putExtra("editor_mode", 0);
                startEditorIntent.putExtra("screenshotPath", screenshotPath);
                createScreenshotActivity.startService(startEditorIntent);
            }


            // A null mode also skips the bubble, as does "1".
            if (mode != null && !mode.equals("1")) {
                Intent startServiceIntent = new Intent(createScreenshotActivity, FloatingBubble.class);
                createScreenshotActivity.startService(startServiceIntent);
            }

            // Runs whether or not the PNG was saved.
            createScreenshotActivity.finish();

        }
    }

    /**
     * Immutable result of the sizing rule: width and height in pixels, frame rate in frames per
     * second, density in dpi.
     */
    static final class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;
        final int density;

        RecordingInfo(int width, int height, int frameRate, int density) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.density = density;
        }
    }

}
