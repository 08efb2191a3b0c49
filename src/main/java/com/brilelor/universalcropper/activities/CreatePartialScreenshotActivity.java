/*
 * Starts the partial screenshot cropper service with the argument "1", then calls finish in
 * onCreate, so the activity shows no screen of its own.
 */
package com.brilelor.universalcropper.activities;

import android.app.Activity;
import android.os.Bundle;

import com.brilelor.universalcropper.PartialScreenshotCropper;

public class CreatePartialScreenshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PartialScreenshotCropper.startService(this, "1");
        finish();
    }
}
