/*
 * Declares callbacks for finishing the floating view and for the end of a touch at an x, y
 * position.
 */
package com.brilelor.universalcropper.floatingbubble;

public interface FloatingViewListener {
    void onFinishFloatingView();
    void onTouchFinished(boolean isFinishing, int x, int y);
}
