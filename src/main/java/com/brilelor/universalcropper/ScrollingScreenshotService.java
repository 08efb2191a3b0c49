package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;

// SKELETON: to be written (issue 7)
public class ScrollingScreenshotService extends Service {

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
    public IBinder onBind(Intent intent) {
        return null;
    }
}
