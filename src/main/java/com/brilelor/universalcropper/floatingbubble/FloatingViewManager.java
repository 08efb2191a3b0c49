package com.brilelor.universalcropper.floatingbubble;

import android.content.Context;
import android.view.View;

// SKELETON: to be written (issue 5)
public class FloatingViewManager {

    public FloatingViewManager(Context context, FloatingViewListener listener) {
    }

    public void setFixedTrashIconImage(int resId) {
    }

    public void setActionTrashIconImage(int resId) {
    }

    public void addViewToWindow(View view, Options options) {
    }

    public void removeAllViewToWindow() {
    }

    public static class Options {
        public int overMargin;
    }
}
