package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brilelor.universalcropper.instruments.Utils;

// SKELETON: to be written (issue 4)
public class ScreenshotEditor extends Service {

    public static void startService(Context context, String screenshotPath, String uri, int editorMode, boolean isScrollingScreenshot) {
        Intent intent = new Intent(context, ScreenshotEditor.class);
        intent.putExtra("screenshotPath", screenshotPath);
        intent.putExtra("uri", uri);
        intent.putExtra("editor_mode", editorMode);
        intent.putExtra("isScrollingScreenshot", isScrollingScreenshot);
        context.startService(intent);
    }

    public static boolean canWeDrawOurOverlay(Context context) {
        return Utils.canDrawOverlays(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
