package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class ScreenshotEditor extends Service {

    public static void startService(Context context, String screenshotPath, String uri, int editorMode, boolean isScrollingScreenshot) {
    }

    public static boolean canWeDrawOurOverlay(Context context) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
