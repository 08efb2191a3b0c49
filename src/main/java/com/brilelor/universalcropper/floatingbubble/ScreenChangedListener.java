/*
 * Declares one package-private callback that receives a screen rectangle and a status bar height.
 */
package com.brilelor.universalcropper.floatingbubble;

import android.graphics.Rect;

interface ScreenChangedListener {
    void onScreenChanged(Rect screenRect, int statusBarHeight);
}
