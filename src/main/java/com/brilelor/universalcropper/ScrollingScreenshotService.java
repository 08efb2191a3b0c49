/*
 * Takes a scrolling screenshot as a series of single shots gathered in
 * ScreenshotHolder.scrollingScreenshots. A floating control shows the part count with Take and
 * Finish buttons. Take hides the control and starts CreateScreenshotActivity, and the
 * part-available broadcast shows it again with the new count. Finish stitches the parts with
 * ImageStitcher, saves the picture as a PNG, hands it to ScreenshotEditor and stops the service.
 * The control and the receiver are made once in onCreate and released in onDestroy.
 */
package com.brilelor.universalcropper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.instruments.ImageStitcher;
import com.brilelor.universalcropper.instruments.ScreenshotHolder;
import com.brilelor.universalcropper.instruments.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Floats a small control over the screen to take the parts of a scrolling screenshot one by one.
 * Finish stitches the parts into one picture, saves it and opens it in the editor.
 */
public class ScrollingScreenshotService extends Service {

    private WindowManager windowManager;
    private LinearLayout control;
    private TextView partsText;
    /**
     * Tracks whether control is attached to the window manager, so it is never added twice or
     * removed while absent.
     */
    private boolean isControlShowing = false;
    /**
     * Screen rectangle that every part keeps; null takes the whole screen.
     */
    private Rect area;

    /**
     * RecordingSession sends this once it has added a part to ScreenshotHolder.scrollingScreenshots.
     */
    private final BroadcastReceiver partReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the count and puts the control back if takePart hid it.
            showControl();
        }
    };

    /**
     * area: the part of the screen each shot keeps, null for the whole screen. keepParts: go on
     * with the parts already taken; false starts a new scrolling screenshot.
     */
    public static void startService(Context context, Rect area, boolean keepParts) {
        Intent intent = new Intent(context, ScrollingScreenshotService.class);
        intent.putExtra("area", area);
        intent.putExtra("keepParts", keepParts);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        partsText = new TextView(this);
        Button take = new Button(this);
        take.setText(R.string.scrolling_screenshot_take);
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePart();
            }
        });
        Button finish = new Button(this);
        finish.setText(R.string.scrolling_screenshot_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishScreenshot();
            }
        });
        // Built once per service life; onStartCommand only shows it.
        control = new LinearLayout(this);
        control.setGravity(Gravity.CENTER_VERTICAL);
        control.setBackgroundColor(0xCC263238);
        control.addView(partsText);
        control.addView(take);
        control.addView(finish);

        // From Android 13 a runtime receiver needs an export flag, and RECEIVER_NOT_EXPORTED takes
        // broadcasts from this app only; older versions use the plain call.
        IntentFilter filter = new IntentFilter("scrollingScreenshotPartAvailable");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(partReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(partReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the area, so a new start can change it between parts.
        area = intent.getParcelableExtra("area");
        // With keepParts false or absent the list is emptied, so the new screenshot starts from
        // zero parts.
        if (!intent.getBooleanExtra("keepParts", false))
            ScreenshotHolder.scrollingScreenshots.clear();
        showControl();
        return START_NOT_STICKY;
    }

    private void showControl() {
        partsText.setText(getString(R.string.scrolling_screenshot_parts, ScreenshotHolder.scrollingScreenshots.size()));
        // A second start while the control is shown only refreshes the count.
        if (isControlShowing)
            return;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Utils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(control, params);
        isControlShowing = true;
    }

    private void hideControl() {
        if (isControlShowing)
            windowManager.removeView(control);
        isControlShowing = false;
    }

    /**
     * The control is hidden first so it is not in the shot; the part broadcast brings it back.
     */
    private void takePart() {
        hideControl();
        Intent screenshotIntent = new Intent(this, CreateScreenshotActivity.class);
        screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screenshotIntent.putExtra("isScrollingScreenshot", true);
        // Without an area no partial extras are sent, and CreateScreenshotActivity captures the
        // whole screen.
        if (area != null) {
            screenshotIntent.putExtra("is_partial_screenshot", true);
            screenshotIntent.putExtra("left", area.left);
            screenshotIntent.putExtra("top", area.top);
            screenshotIntent.putExtra("right", area.right);
            screenshotIntent.putExtra("bottom", area.bottom);
        }
        startActivity(screenshotIntent);
    }

    private void finishScreenshot() {
        hideControl();
        // With no parts, Finish only closes the control and stops.
        if (!ScreenshotHolder.scrollingScreenshots.isEmpty()) {
            Bitmap stitched = ImageStitcher.stitch(ScreenshotHolder.scrollingScreenshots);
            // The editor, started below with isScrollingScreenshot true, reads this field instead
            // of decoding the file.
            ScreenshotHolder.stitchedScreenshot = stitched;
            // Emptied so that a later start with keepParts true finds no leftover parts.
            ScreenshotHolder.scrollingScreenshots.clear();

            String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis()));
            File myDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Screenshots");
            if (!myDir.exists())
                myDir.mkdirs();
            File file = new File(myDir, "ScrollingScreencapture_" + timeStamp + ".png");
            try {
                FileOutputStream out = new FileOutputStream(file);
                stitched.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                Log.e("Could not save", e.toString());
            }
            Uri uri = Uri.fromFile(file);
            // Lets galleries find the new file before the editor opens it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            // Mode 0 opens the editor windows rather than sharing or deleting.
            ScreenshotEditor.startService(this, file.getAbsolutePath(), uri.toString(), 0, true);
        }
        // Stopping runs onDestroy, which releases the receiver; hideControl there finds the
        // control already gone.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideControl();
        unregisterReceiver(partReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
