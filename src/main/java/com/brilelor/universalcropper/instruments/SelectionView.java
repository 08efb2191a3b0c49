/*
 * Tracks a one-finger drag as a rectangle with ordered corners and draws it as a red outline over
 * an optional bitmap stretched to fill the view. onTouchEvent updates the one shared selection
 * rectangle on every event and redraws; on release it hands the listener a copy. onDraw paints the
 * picture first and the outline after it, so the outline stays on top.
 */
package com.brilelor.universalcropper.instruments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the rectangle that the user drags over it, above an optional picture scaled to the view.
 * On release its listener gets the rectangle in view coordinates. Used by the partial screenshot
 * overlay and by the editor's crop view.
 */
public class SelectionView extends View {

    public interface OnSelectionListener {
        void onSelection(Rect selection);
    }

    private final Paint paint = new Paint();
    private final Rect selection = new Rect();
    private Bitmap picture;
    private OnSelectionListener listener;
    private int startX, startY;

    public SelectionView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // Three dp in pixels: at density 3.0 the stroke is 9 px wide.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.RED);
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
        invalidate();
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                // A new press clears the old rectangle; a tap with no move still ends with a
                // zero-size rectangle sent to the listener.
                selection.setEmpty();
                break;
            case MotionEvent.ACTION_MOVE:
                // Min and max order the corners, so dragging up or left still works: a press at
                // (110,70) moved to (10,20) gives left 10, top 20, right 110, bottom 70.
                selection.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                break;
            case MotionEvent.ACTION_UP:
                selection.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                // The listener gets a copy, so later drags that reuse selection do not change the
                // rectangle it holds.
                if (listener != null)
                    listener.onSelection(new Rect(selection));
                break;
        }
        invalidate();
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rectangle takes the whole bitmap, scaled to the view's size without
        // keeping its aspect ratio.
        if (picture != null)
            canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
        canvas.drawRect(selection, paint);
    }
}
