/*
 * Robolectric tests for the floating bubble service as LaunchFloatingBubbleActivity starts it.
 * launch() sets the overlay permission, creates the activity, and checks that it stored the
 * floating_bubble switch. It then runs the service on the intent that was started. windows() lists
 * the overlay views held by the shadow window manager, and touch and tap send made-up motion
 * events to them. The tests cover the bubble's tint and size, each popup button and what it
 * starts, a drop on the trash, the path without overlay permission, and the size setting
 * restarting the service.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brilelor.universalcropper.activities.CreateScreenshotActivity;
import com.brilelor.universalcropper.activities.LaunchFloatingBubbleActivity;
import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.fragments.UserPrefsFragment;
import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.Utils.SCREEN_DIMENS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * The default preferences file, named after the package plus _preferences, where the switch
     * and the bubble settings are stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);

    @After
    public void tearDown() {
        // isStarted is static and outlives the service object, so it is cleared after each test;
        // otherwise it would carry over to the next one.
        FloatingBubble.isStarted = false;
    }

    private ServiceController<FloatingBubble> launch(boolean overlay) {
        ShadowSettings.setCanDrawOverlays(overlay);
        // Only onCreate runs, and by the end of it the switch must already be stored and the
        // service start queued.
        Robolectric.buildActivity(LaunchFloatingBubbleActivity.class).create();
        assertTrue(prefs.getBoolean("floating_bubble", false));
        ServiceController<FloatingBubble> c = Robolectric.buildService(FloatingBubble.class,
                shadowApp.getNextStartedService()).create().startCommand(0, 1);
        // Runs the view setup the service posted, so its windows exist before the test inspects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v) {
        // A down and an up at the same spot with no move between them is a tap, not a drag.
        touch(v, MotionEvent.ACTION_DOWN, 20, 80);
        touch(v, MotionEvent.ACTION_UP, 20, 80);
    }

    private int dimen(boolean width) {
        return SCREEN_DIMENS.getScreenDimens(width ? SCREEN_DIMENS.ScreenDimens.WIDTH : SCREEN_DIMENS.ScreenDimens.HEIGHT, app);
    }

    @Test
    public void launchShowsTintedSizedBubble() {
        // Stored before launch, so the service reads them when it builds the bubble; apply is
        // enough because the same SharedPreferences object is read back in this process.
        prefs.edit().putInt("action_color", 0xFF112233).putInt("bubble_size", 150).apply();
        launch(true);
        assertEquals(1, windows().size());
        ImageView avatar = windows().get(0).findViewById(R.id.avatar);
        assertEquals(84, avatar.getLayoutParams().width);
        // SRC_ATOP keeps the background's alpha and paints the colour over its visible pixels
        // only.
        assertEquals(new PorterDuffColorFilter(0xFF112233, PorterDuff.Mode.SRC_ATOP), avatar.getBackground().getColorFilter());
    }

    /** Each popup button removes both windows and starts its capture; the bubble comes back between. */
    private Intent press(ServiceController<FloatingBubble> c, int button, Class<?> target) {
        // Another command with start id 2 on the same instance adds the bubble window again after
        // the previous button removed both windows.
        c.startCommand(0, 2);
        tap(windows().get(0));
        // The tap adds the popup as a second window, at index 1.
        assertEquals(2, windows().size());
        windows().get(1).findViewById(button).performClick();
        assertTrue(windows().isEmpty());
        // Some buttons start an activity and others a service, so both queues are checked.
        Intent i = shadowApp.getNextStartedActivity();
        if (i == null)
            i = shadowApp.getNextStartedService();
        assertEquals(target.getName(), i.getComponent().getClassName());
        return i;
    }

    private void assertArea(Intent i, int top, int bottom) {
        assertTrue(i.getBooleanExtra("is_partial_screenshot", false));
        assertEquals(0, i.getIntExtra("left", -1));
        assertEquals(top, i.getIntExtra("top", -1));
        assertEquals(dimen(true), i.getIntExtra("right", -1));
        assertEquals(bottom, i.getIntExtra("bottom", -1));
    }

    @Test
    public void popupButtonsStartTheirCaptures() {
        ServiceController<FloatingBubble> c = launch(true);
        int status = SCREEN_DIMENS.getStatusBarHeight(app);
        int h = dimen(false);
        // The expected areas always span the full width. The top is the status bar height or 0,
        // and the bottom is the screen height minus the navigation bar, or the full height.
        int aboveNav = h - SCREEN_DIMENS.getNavigationBarHeight(app);
        assertArea(press(c, R.id.screenshot_without_bars, CreateScreenshotActivity.class), status, aboveNav);
        Intent full = press(c, R.id.screenshot_full, CreateScreenshotActivity.class);
        // The default is true, so this passes only when the extra is present and set to false.
        assertFalse(full.getBooleanExtra("is_partial_screenshot", true));
        assertEquals("0", full.getStringExtra("bubble_start_mode"));
        assertArea(press(c, R.id.screenshot_without_statusbar, CreateScreenshotActivity.class), status, h);
        assertArea(press(c, R.id.screenshot_without_navbar, CreateScreenshotActivity.class), 0, aboveNav);
        assertEquals("0", press(c, R.id.screenshot_partial, PartialScreenshotCropper.class).getStringExtra("bubble_start_mode"));
        // The scrolling button starts a service, which is found in the service queue.
        press(c, R.id.scrolling_screenshot, ScrollingScreenshotService.class);

        // With start id 3 the popup opens once more; a click on the popup window itself, away from
        // any button, closes only the popup and leaves the bubble.
        c.startCommand(0, 3);
        tap(windows().get(0));
        windows().get(1).performClick();
        assertEquals(1, windows().size());
    }

    @Test
    public void dropOnTrashTurnsBubbleOff() {
        FloatingBubble service = launch(true).get();
        View bubble = windows().get(0);
        // The horizontal centre of the screen, where the trash icon stands.
        int x = dimen(true) / 2;
        touch(bubble, MotionEvent.ACTION_DOWN, 20, 30);
        // The bubble stands at most overMargin (8 dp) past the screen's edges.
        int over = (int) (8 * app.getResources().getDisplayMetrics().density);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // A move to x 0 would push the bubble past the left edge, and it stops at -over; at
        // density 1.0 that is -8 px.
        touch(bubble, MotionEvent.ACTION_MOVE, 0, 200);
        assertEquals(-over, at.x);
        // The first move adds the trash as the second window, showing the plain icon while the
        // finger is away from it.
        ImageView trash = (ImageView) windows().get(1);
        assertEquals(R.drawable.ic_trash_fixed, shadowOf(trash.getDrawable()).getCreatedFromResId());
        // One pixel above the bottom of the screen, at its centre, is inside the trash area. The
        // icon switches to the action drawable, and the bubble stops at height - bubbleHeight +
        // over.
        touch(bubble, MotionEvent.ACTION_MOVE, x, dimen(false) - 1);
        assertEquals(dimen(false) - bubble.getHeight() + over, at.y);
        assertEquals(R.drawable.ic_trash_action, shadowOf(trash.getDrawable()).getCreatedFromResId());
        touch(bubble, MotionEvent.ACTION_UP, x, dimen(false) - 1);
        // One second of virtual time covers the trash's 200 ms fade and the window removal that
        // follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows().isEmpty());
        // The drop leaves the same state as the settings switch turned off: the switch is stored
        // off and the service has stopped itself.
        assertFalse(prefs.getBoolean("floating_bubble", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noOverlayPermissionOpensCheckOnce() {
        // Without overlay permission the service opens MainActivity with the check extra and adds
        // no windows.
        ServiceController<FloatingBubble> c = launch(false);
        Intent i = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.hasExtra("com.brilelor.universalcropper.checkOverlayPermission"));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // A foreground notification was still posted before the service stopped.
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        assertTrue(windows().isEmpty());
        c.destroy();
        // Destroying the service must not queue another start, so the check opens only once.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void bubbleSizeRestartsBubble() {
        launch(true);
        // A bare activity hosts the preference fragment; commitNow attaches it at once, so
        // findPreference works on the next line.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserPrefsFragment fragment = new UserPrefsFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PreferenceCategory user = (PreferenceCategory) fragment.findPreference("category_user");
        // The size list is the last preference in the user category.
        ListPreference size = (ListPreference) user.getPreference(user.getPreferenceCount() - 1);
        // Calls the change listener directly, as the user picking 150 would.
        assertTrue(size.getOnPreferenceChangeListener().onPreferenceChange(size, "150"));
        assertEquals(150, prefs.getInt("bubble_size", 0));
        // The change stops the bubble at once, but it does not start it again yet.
        assertEquals(FloatingBubble.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
        // Half a second of virtual time lets the delayed restart run, with the same start mode the
        // bubble launches with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0", shadowApp.getNextStartedService().getStringExtra("bubble_start_mode"));
    }
}
