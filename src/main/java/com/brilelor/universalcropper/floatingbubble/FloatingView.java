package com.brilelor.universalcropper.floatingbubble;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brilelor.universalcropper.instruments.Utils;

/**
 * The floating view's overlay window, placed in screen coordinates and kept within the screen,
 * past its edges by at most overMargin.
 */
class FloatingView implements ScreenChangedListener {

    final View view;
    final WindowManager.LayoutParams params;
    private final WindowManager mWindowManager;
    private final int mOverMargin;
    private final Rect mScreenRect = new Rect();

    FloatingView(WindowManager windowManager, View view, int overMargin) {
        mWindowManager = windowManager;
        this.view = view;
        mOverMargin = overMargin;
        params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Utils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
    }

    void show() {
        mWindowManager.addView(view, params);
    }

    void dismiss() {
        if (view.getParent() != null)
            mWindowManager.removeView(view);
    }

    void moveTo(int x, int y) {
        params.x = clamp(x, mScreenRect.left, mScreenRect.right - view.getWidth());
        params.y = clamp(y, mScreenRect.top, mScreenRect.bottom - view.getHeight());
        if (view.getParent() != null)
            mWindowManager.updateViewLayout(view, params);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min - mOverMargin, Math.min(value, max + mOverMargin));
    }

    /**
     * The first screen puts the view at its left edge, below the status bar; a later one moves it
     * back inside if it now stands out.
     */
    @Override
    public void onScreenChanged(Rect screenRect, int statusBarHeight) {
        boolean first = mScreenRect.isEmpty();
        mScreenRect.set(screenRect);
        if (first)
            moveTo(screenRect.left - mOverMargin, statusBarHeight);
        else
            moveTo(params.x, params.y);
    }
}
