package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;

// SKELETON: to be written (issue 7)
public class ScrollingScreenshotService extends Service {

    public static void startService(Context context, Rect area, boolean keepParts) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
