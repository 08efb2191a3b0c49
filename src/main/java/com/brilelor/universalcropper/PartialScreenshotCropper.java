package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 6)
public class PartialScreenshotCropper extends Service {

    /**
     * mode "0" comes from the bubble, which is brought back after the shot; "1" does not.
     */
    public static void startService(Context context, String mode) {
        Intent intent = new Intent(context, PartialScreenshotCropper.class);
        intent.putExtra("bubble_start_mode", mode);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
