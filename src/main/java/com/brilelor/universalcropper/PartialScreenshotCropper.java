package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.SelectionView;
import com.brilelor.universalcropper.instruments.Utils;

/**
 * Lays a transparent full-screen overlay over the screen on which the user drags a rectangle. On
 * release the overlay goes, CreateScreenshotActivity takes a partial screenshot of that rectangle
 * (in screen pixels) and the service stops.
 */
public class PartialScreenshotCropper extends Service implements SelectionView.OnSelectionListener {

    private WindowManager windowManager;
    private SelectionView selectionView;
    private String mode;

    /**
     * mode "0" comes from the bubble, which is brought back after the shot; "1" does not.
     */
    public static void startService(Context context, String mode) {
        Intent intent = new Intent(context, PartialScreenshotCropper.class);
        intent.putExtra("bubble_start_mode", mode);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the draw-over-apps permission the overlay can't be added: ask for it, as the
        // bubble does.
        if (!Utils.canDrawOverlays(this)) {
            Intent checkPermission = new Intent(this, MainActivity.class);
            checkPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            checkPermission.putExtra("com.brilelor.universalcropper.checkOverlayPermission", "check");
            startActivity(checkPermission);
            stopSelf();
            return START_NOT_STICKY;
        }
        mode = intent.getStringExtra("bubble_start_mode");

        // Laid out in screen, from the top left corner, so view coordinates are screen pixels.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        selectionView = new SelectionView(this);
        selectionView.setOnSelectionListener(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(selectionView, params);
        return START_NOT_STICKY;
    }

    @Override
    public void onSelection(Rect selection) {
        int[] origin = new int[2];
        selectionView.getLocationOnScreen(origin);
        selection.offset(origin[0], origin[1]);
        windowManager.removeView(selectionView);
        selectionView = null;

        if (selection.isEmpty()) {
            // Nothing selected: cancelled, so bring the bubble back as RecordingSession does.
            if ("0".equals(mode))
                startService(new Intent(this, FloatingBubble.class));
        } else {
            Intent screenshotIntent = new Intent(this, CreateScreenshotActivity.class);
            screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            screenshotIntent.putExtra("bubble_start_mode", mode);
            screenshotIntent.putExtra("is_partial_screenshot", true);
            screenshotIntent.putExtra("left", selection.left);
            screenshotIntent.putExtra("top", selection.top);
            screenshotIntent.putExtra("right", selection.right);
            screenshotIntent.putExtra("bottom", selection.bottom);
            startActivity(screenshotIntent);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (selectionView != null)
            windowManager.removeView(selectionView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
