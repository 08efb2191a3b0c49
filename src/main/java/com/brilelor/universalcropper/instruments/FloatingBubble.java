/*
 * Runs a service that keeps a draggable overlay bubble on screen and, when the bubble is tapped,
 * shows a full-screen popup of capture choices. onStartCommand handles start mode "1" first:
 * unless a purchase flag is set or the device id is allowed, it opens the purchase screen and
 * calls stopSelf. It then moves to the foreground on Android O and later, checks the overlay
 * permission, and calls addNewBubble. Picking a choice removes both windows and hands off to
 * CreateScreenshotActivity with a crop rectangle, or to the partial or scrolling capture service.
 * isBubbleShowing and isPopupShowing record which windows are attached, so onDestroy and onClick
 * know what to remove.
 */
package com.brilelor.universalcropper.instruments;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilelor.universalcropper.PartialScreenshotCropper;
import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.ScrollingScreenshotService;
import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.floatingbubble.FloatingViewListener;
import com.brilelor.universalcropper.floatingbubble.FloatingViewManager;
import com.brilelor.universalcropper.fragments.PrefsFragment;
import com.brilelor.universalcropper.fragments.UserPrefsFragment;

import java.util.Arrays;

public class FloatingBubble extends Service implements FloatingViewListener, View.OnClickListener {

    /**
     * Static flag that is set in onStartCommand and cleared in onDestroy, so other code can see
     * whether the service is running without binding to it.
     */
    public static boolean isStarted = false;

    private Context mContext;
    private FloatingViewManager mFloatingViewManager;
    /**
     * Bubble content view; it is attached through mFloatingViewManager, not directly through
     * windowManager.
     */
    private View bubbleView;
    /**
     * Popup of capture choices; it is inflated once per bubble and added to or removed from
     * windowManager directly.
     */
    private View popupView;
    private boolean isPopupShowing = false;
    private boolean isBubbleShowing = false;
    /**
     * Built once in onCreate and reused by every choice, so extras put on it by one choice stay on
     * it until overwritten; the full-screen choice sets only is_partial_screenshot.
     */
    private Intent screenshotIntent;
    private WindowManager windowManager;
    /**
     * Assigned in onStartCommand; onDestroy and onFinishFloatingView read it, so they depend on at
     * least one start command having run.
     */
    private SharedPreferences preferences;


    /**
     * The mode travels as the bubble_start_mode extra, and "1" triggers the purchase check in
     * onStartCommand. On Android O and later this is a foreground start, so onStartCommand must
     * call startForeground soon after.
     */
    public static void startService(Context context, String bubbleStartMode) {
        Intent serviceIntent = new Intent(context, FloatingBubble.class);
        serviceIntent.putExtra("bubble_start_mode", bubbleStartMode);
        if (Utils.isAndroidO())
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The mode extra on the capture intent is always "0".
        screenshotIntent = new Intent(this, CreateScreenshotActivity.class);
        screenshotIntent.putExtra("bubble_start_mode", "0");
        screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // An activity started from a service context needs NEW_TASK because there is no calling
        // activity task; NEW_DOCUMENT gives it its own entry in recents.
        screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Used for the popup only; the bubble window goes through FloatingViewManager.
        windowManager = (WindowManager) mContext.getSystemService(WINDOW_SERVICE); // for displaying popup

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        isStarted = true;

        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        if (intent != null) {
            String bubbleStartMode = intent.getStringExtra("bubble_start_mode");
            if (bubbleStartMode != null) {
                // The check applies only to mode "1". It passes if either purchase flag is true or
                // this device's ANDROID_ID appears in PrefsFragment.ANDROID_IDS. Mode "0" or a
                // missing extra skips it.
                if (bubbleStartMode.equals("1") & !preferences.getBoolean(PrefsFragment.KEY_TILES_PURCHASED, false)
                        & !preferences.getBoolean(PrefsFragment.KEY_ALL_PURCHASED, false)
                        & !Arrays.asList(PrefsFragment.ANDROID_IDS).contains(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))) {
                    Toast.makeText(this, getString(R.string.error_not_purchased), Toast.LENGTH_LONG).show();
                    // start purchase screen and stop this service
                    Intent startPurchasing = new Intent(mContext, MainActivity.class);
                    startPurchasing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tells MainActivity which product to offer.
                    startPurchasing.putExtra("product", "com.brilelor.universalcropper.tiles");
                    startActivity(startPurchasing);
                    stopSelf();
                }
            }
        }


        // A start through startForegroundService must reach the foreground before it stops, so this
        // comes before the permission check that stops the service.
        if (Utils.isAndroidO())
            Utils.startForegroundService(getString(R.string.floating_bubble_running_in_background), "FloatingBubble", 1338, this);

        // The runtime overlay permission exists only from Marshmallow, so older versions go
        // straight to the bubble.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Utils.canDrawOverlays(mContext)) {
                Intent checkPermission = new Intent(mContext, MainActivity.class);
                checkPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Asks MainActivity to walk the user through granting the overlay permission.
                checkPermission.putExtra("com.brilelor.universalcropper.checkOverlayPermission", "check");
                startActivity(checkPermission);
                stopSelf();
                // Returning here skips addNewBubble, so no overlay window is added without the
                // permission.
                return super.onStartCommand(intent, flags, startId);
            }

        // Repeated start commands are harmless here, because addNewBubble returns early while a
        // bubble is showing.
        addNewBubble();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the bubble and registers it with the floating view manager, then prepares the popup
     * without showing it. Only a tap on the bubble attaches the popup.
     */
    private void addNewBubble() {
        if (isBubbleShowing) return;      // do nothing if bubble is already showing

        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // Falls back to a fixed dark color when no action color has been chosen.
        final int bubbleColor = prefs.getInt(PrefsFragment.KEY_ACTION_COLOR, Color.parseColor("#263238"));

        LayoutInflater inflater = LayoutInflater.from(mContext);
        bubbleView = inflater.inflate(R.layout.floating_bubble, null);

        // The image's measured width and height are known only after the first layout, so sizing
        // waits for this callback.
        bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the resize runs once; setLayoutParams triggers another layout
                // pass, and a listener left in place would scale the bubble again on every pass.
                bubbleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ImageView bubbleImageView = bubbleView.findViewById(R.id.avatar);
                Resources res = getResources();
                // Background  & size
                Drawable backgroundBubble = res.getDrawable(R.drawable.floating_bubble_circle);
                // SRC_ATOP tints only the drawable's opaque pixels, so the circle keeps its shape
                // and takes bubbleColor.
                backgroundBubble.setColorFilter(bubbleColor, PorterDuff.Mode.SRC_ATOP);
                bubbleImageView.setBackgroundDrawable(backgroundBubble);
                ViewGroup.LayoutParams layoutParams = bubbleImageView.getLayoutParams();
                int bubbleSize = prefs.getInt(UserPrefsFragment.PREF_BUBBLE_SIZE, 100);
                // The preference is a percentage of the laid-out size. For example, a width of 168
                // px at 120 gives 168*120/100 = 201 px, because integer division drops the
                // fraction.
                layoutParams.width = (bubbleImageView.getWidth() * bubbleSize) / 100;
                layoutParams.height = (bubbleImageView.getHeight() * bubbleSize) / 100;
                // Padding
                int padding = (int) (10 * res.getDisplayMetrics().density);
                bubbleImageView.setPadding(padding, padding, padding, padding);
                bubbleImageView.setLayoutParams(layoutParams);
            }
        });

        // Passing this as listener means that a drop on the trash calls onFinishFloatingView.
        mFloatingViewManager = new FloatingViewManager(mContext, this);
        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

        final FloatingViewManager.Options options = new FloatingViewManager.Options();
        // 8 dp converted to pixels for the current screen density.
        options.overMargin = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        mFloatingViewManager.addViewToWindow(bubbleView, options);

        // Set as soon as the bubble is attached, so later addNewBubble calls return early.
        isBubbleShowing = true;

        // Get transparent popup window
        // Full screen but not focusable and not touch-modal, so the popup never takes key focus.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                , PixelFormat.TRANSLUCENT);

        params.windowAnimations = android.R.style.Animation_Dialog;
        params.gravity = Gravity.CENTER;

        popupView = inflater.inflate(R.layout.popup_window_floating_bubble, null);
        // A tap on the popup outside its buttons closes it without capturing.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowManager.removeView(popupView);
                isPopupShowing = false;
            }
        });
        // All six choices go to this service's onClick, which dispatches on the view id.
        popupView.findViewById(R.id.screenshot_full).setOnClickListener(this);
        popupView.findViewById(R.id.screenshot_partial).setOnClickListener(this);
        popupView.findViewById(R.id.screenshot_without_navbar).setOnClickListener(this);
        popupView.findViewById(R.id.screenshot_without_statusbar).setOnClickListener(this);
        popupView.findViewById(R.id.screenshot_without_bars).setOnClickListener(this);
        popupView.findViewById(R.id.scrolling_screenshot).setOnClickListener(this);


        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attaches the prepared popup with the full-screen, non-focusable params built
                // above.
                windowManager.addView(popupView, params);
                isPopupShowing = true;
            }
        });

    }

    /**
     * Detaches both the bubble and the popup before any capture starts, so neither overlay is on
     * screen at that point. The bubble is not added back here; clearing isBubbleShowing lets a
     * later addNewBubble build a new one.
     */
    @Override
    public void onClick(View view) {

        mFloatingViewManager.removeAllViewToWindow();
        isBubbleShowing = false;
        windowManager.removeView(popupView);
        isPopupShowing = false;
        switch (view.getId()) {
            case R.id.screenshot_partial:
                PartialScreenshotCropper.startService(mContext, "0");
                break;
            // Only the flag changes for a full capture; any left, top, right and bottom extras
            // from an earlier choice stay on the intent.
            case R.id.screenshot_full:
                screenshotIntent.putExtra("is_partial_screenshot", false);
                startActivity(screenshotIntent);
                break;
            case R.id.scrolling_screenshot:
                ScrollingScreenshotService.startService(mContext, null, false);
                break;
            // The rectangle runs from below the status bar to the bottom of the screen. For
            // example, on a 1080x2340 screen with a 63 px status bar it is (0, 63, 1080, 2340).
            case R.id.screenshot_without_statusbar:
                screenshotIntent.putExtra("is_partial_screenshot", true);
                screenshotIntent.putExtra("left", 0);
                screenshotIntent.putExtra("top", Utils.SCREEN_DIMENS.getStatusBarHeight(mContext));
                screenshotIntent.putExtra("right", Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.WIDTH, mContext));
                screenshotIntent.putExtra("bottom", Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.HEIGHT, mContext));
                startActivity(screenshotIntent);
                break;
            // The bottom edge moves up by the navigation bar. With a 126 px bar on a 2340 px
            // screen, bottom is 2340 - 126 = 2214.
            case R.id.screenshot_without_navbar:
                screenshotIntent.putExtra("is_partial_screenshot", true);
                screenshotIntent.putExtra("left", 0);
                screenshotIntent.putExtra("top", 0);
                screenshotIntent.putExtra("right", Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.WIDTH, mContext));
                screenshotIntent.putExtra("bottom", Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.HEIGHT, mContext) - Utils.SCREEN_DIMENS.getNavigationBarHeight(mContext));
                startActivity(screenshotIntent);
                break;
            // Both bars are cut. With the same numbers the rectangle is (0, 63, 1080, 2214).
            case R.id.screenshot_without_bars:
                screenshotIntent.putExtra("is_partial_screenshot", true);
                screenshotIntent.putExtra("left", 0);
                screenshotIntent.putExtra("top", Utils.SCREEN_DIMENS.getStatusBarHeight(mContext));
                screenshotIntent.putExtra("right", Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.WIDTH, mContext));
                screenshotIntent.putExtra("bottom", Utils.SCREEN_DIMENS.getScreenDimens(Utils.SCREEN_DIMENS.ScreenDimens.HEIGHT, mContext) - Utils.SCREEN_DIMENS.getNavigationBarHeight(mContext));
                startActivity(screenshotIntent);
                break;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is used only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the popup only while it is attached.
        if (windowManager != null)
            if (isPopupShowing)
                windowManager.removeView(popupView);

        // mFloatingViewManager is still null if the service stopped before addNewBubble ran, and
        // the bubble may already be gone after onClick; any exception is printed and ignored.
        try {
            mFloatingViewManager.removeAllViewToWindow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        isPopupShowing = false;
        isBubbleShowing = false;
        isStarted = false;

        // start again if user enabled it, and only once the bubble can be drawn; without the
        // permission the new start would stop here again at once, over and over
        if (preferences.getBoolean(PrefsFragment.KEY_FLOATING_BUBBLE, false) && Utils.canDrawOverlays(mContext))
            startService(mContext, "0");
    }

    @Override
    public void onFinishFloatingView() {
        // user dismissed the bubble using trash, keep the preference false
        preferences.edit().putBoolean(PrefsFragment.KEY_FLOATING_BUBBLE, false).apply();
        // stopSelf leads to onDestroy, which now reads the preference as false and so does not
        // restart the service.
        stopSelf();
    }

    /**
     * Touch release callbacks need no handling here.
     */
    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {

    }
}
