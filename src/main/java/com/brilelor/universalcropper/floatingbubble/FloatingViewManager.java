package com.brilelor.universalcropper.floatingbubble;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.brilelor.universalcropper.instruments.Utils;

/**
 * Shows a view in an overlay window of its own at the screen's edge. The user drags it with the
 * finger, a touch that does not move clicks it, and dropping it on the trash that shows at the
 * bottom centre during a drag removes it and finishes the floating view.
 */
public class FloatingViewManager implements View.OnTouchListener, TrashViewListener {

    private final Context mContext;
    private final FloatingViewListener mListener;
    private final WindowManager mWindowManager;
    private final TrashView mTrashView;
    private final int mTouchSlop;
    private FloatingView mFloatingView;
    private int mFixedTrashIcon;
    private int mActionTrashIcon;
    private int mDownX, mDownY, mStartX, mStartY;
    private boolean mMoving;

    /** A rotation changes the screen the bubble is kept within. */
    private final ComponentCallbacks mScreenCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            notifyScreen();
        }

        @Override
        public void onLowMemory() {
        }
    };

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        mContext = context;
        mListener = listener;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTrashView = new TrashView(context, mWindowManager, this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFixedTrashIconImage(int resId) {
        mFixedTrashIcon = resId;
    }

    public void setActionTrashIconImage(int resId) {
        mActionTrashIcon = resId;
    }

    public void addViewToWindow(View view, Options options) {
        mFloatingView = new FloatingView(mWindowManager, view, options.overMargin);
        view.setOnTouchListener(this);
        notifyScreen();
        mFloatingView.show();
        mContext.registerComponentCallbacks(mScreenCallbacks);
    }

    public void removeAllViewToWindow() {
        mFloatingView.dismiss();
        mTrashView.dismiss();
        mContext.unregisterComponentCallbacks(mScreenCallbacks);
    }

    private void notifyScreen() {
        Rect screen = new Rect(0, 0,
                Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.WIDTH, mContext),
                Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.HEIGHT, mContext));
        mFloatingView.onScreenChanged(screen, Utils.SCREEN_DIMENS.getStatusBarHeight(mContext));
    }

    /**
     * The window follows the finger once it has moved past the touch slop; a touch that never did
     * is a click. A drag that ends over the trash finishes the floating view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mStartX = mFloatingView.params.x;
                mStartY = mFloatingView.params.y;
                mMoving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mMoving && Math.hypot(x - mDownX, y - mDownY) <= mTouchSlop)
                    break;
                mMoving = true;
                mFloatingView.moveTo(mStartX + x - mDownX, mStartY + y - mDownY);
                mTrashView.update(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean isFinishing = mMoving && mTrashView.isOver();
                if (isFinishing)
                    mTrashView.close();
                else
                    mTrashView.dismiss();
                if (!mMoving && event.getActionMasked() == MotionEvent.ACTION_UP)
                    view.performClick();
                mListener.onTouchFinished(isFinishing, mFloatingView.params.x, mFloatingView.params.y);
                break;
        }
        return true;
    }

    @Override
    public void onUpdateActionTrashIcon() {
        mTrashView.icon.setImageResource(mTrashView.isOver() ? mActionTrashIcon : mFixedTrashIcon);
    }

    /** The bubble goes into the trash as the trash starts closing. */
    @Override
    public void onTrashAnimationStarted(int trashViewAnimationDuration) {
        mFloatingView.dismiss();
    }

    @Override
    public void onTrashAnimationEnd(int trashViewAnimationDuration) {
        removeAllViewToWindow();
        mListener.onFinishFloatingView();
    }

    public static class Options {
        /** How far, in pixels, the view may stand past the screen's edge. */
        public int overMargin;
    }
}
