/*
 * Starts a screenshot. It reads what to capture from its intent, asks the system for screen
 * capture consent and, on consent, builds a RecordingSession with the result. On refusal it brings
 * the bubble back if the shot came from there, then finishes.
 */
package com.brilelor.universalcropper.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.brilelor.universalcropper.RecordingSession;
import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.LogUtil;

/**
 * Translucent, with no screen of its own, so what is under it is captured. It asks for screen
 * capture consent and hands the result to a RecordingSession, which finishes it.
 */
public class CreateScreenshotActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;

    /**
     * Set anew on each onCreate and reached by other classes through this static field.
     */
    public static LogUtil logUtil;

    private String mode;
    private boolean isPartial;
    private boolean isScrollingScreenshot;
    private Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil(this);
        Intent intent = getIntent();
        mode = intent.getStringExtra("bubble_start_mode");
        isPartial = intent.getBooleanExtra("is_partial_screenshot", false);
        isScrollingScreenshot = intent.getBooleanExtra("isScrollingScreenshot", false);
        // Without is_partial_screenshot the rectangle is empty and the left, top, right and bottom
        // extras are not read.
        rect = isPartial
                ? new Rect(intent.getIntExtra("left", 0), intent.getIntExtra("top", 0),
                        intent.getIntExtra("right", 0), intent.getIntExtra("bottom", 0))
                : new Rect(0, 0, 0, 0);

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system consent dialog answers in onActivityResult under REQUEST_CAPTURE.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE)
            return;
        if (resultCode == RESULT_OK) {
            // The consent code and data go to the session unchanged, together with the capture
            // options read in onCreate.
            new RecordingSession(this, resultCode, data, isScrollingScreenshot, isPartial, rect, mode);
        } else {
            // Refused: bring the bubble back as RecordingSession does after a shot.
            if ("0".equals(mode))
                startService(new Intent(this, FloatingBubble.class));
            finish();
        }
    }
}
