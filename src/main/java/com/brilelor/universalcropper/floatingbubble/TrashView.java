package com.brilelor.universalcropper.floatingbubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brilelor.universalcropper.instruments.Utils;

/**
 * The trash icon at the bottom centre of the screen, in an overlay window of its own while a drag
 * goes on. It asks the manager for its icon when it shows and when the finger comes over it or
 * leaves it, and tells it when its closing animation starts and ends.
 */
class TrashView {

    static final int ANIMATION_DURATION = 200;

    final ImageView icon;
    private final WindowManager mWindowManager;
    private final TrashViewListener mListener;
    private final WindowManager.LayoutParams mParams;
    private boolean mOver;

    TrashView(Context context, WindowManager windowManager, TrashViewListener listener) {
        mWindowManager = windowManager;
        mListener = listener;
        icon = new ImageView(context);
        mParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Utils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    boolean isOver() {
        return mOver;
    }

    /** Shows the trash if it is hidden, and follows whether the finger at x, y is over it. */
    void update(int x, int y) {
        if (icon.getParent() == null) {
            mWindowManager.addView(icon, mParams);
            mOver = false;
            mListener.onUpdateActionTrashIcon();
        }
        boolean over = contains(x, y);
        if (over != mOver) {
            mOver = over;
            mListener.onUpdateActionTrashIcon();
        }
    }

    /** The icon's area: centred at the bottom of the screen, above the navigation bar. */
    private boolean contains(int x, int y) {
        Context context = icon.getContext();
        int width = Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.WIDTH, context);
        int bottom = Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.HEIGHT, context)
                - Utils.SCREEN_DIMENS.getNavigationBarHeight(context);
        Drawable drawable = icon.getDrawable();
        return Math.abs(x - width / 2) <= drawable.getIntrinsicWidth() / 2
                && y >= bottom - drawable.getIntrinsicHeight();
    }

    /** After a drop: the icon fades out, then the manager takes the windows away. */
    void close() {
        ObjectAnimator fade = ObjectAnimator.ofFloat(icon, View.ALPHA, 0f).setDuration(ANIMATION_DURATION);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mListener.onTrashAnimationStarted(ANIMATION_DURATION);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mListener.onTrashAnimationEnd(ANIMATION_DURATION);
            }
        });
        fade.start();
    }

    void dismiss() {
        if (icon.getParent() != null)
            mWindowManager.removeView(icon);
    }
}
