package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 6)
public class PartialScreenshotCropper extends Service {

    public static void startService(Context context, String mode) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
