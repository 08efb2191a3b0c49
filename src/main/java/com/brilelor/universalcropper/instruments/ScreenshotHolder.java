/*
 * Process-wide static slots for screenshot bitmaps: a single capture, a stitched result and the
 * list of scrolling parts.
 */
package com.brilelor.universalcropper.instruments;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ScreenshotHolder {

    public static Bitmap singleScreenshot;
    public static Bitmap stitchedScreenshot;
    public static ArrayList<Bitmap> scrollingScreenshots = new ArrayList<>();

}
