/*
 * Tests the app's main screens: the first-run intro that MainActivity hands over to, its
 * permission slides, the settings header list, the switch rows that start and stop services, the
 * purchase flow for bubble tiles, and the user settings. State is shared through the default
 * preferences file. Tests that want the settings rather than the intro write KEY_FIRST_RUN false
 * first. The intro and slideButton helpers reach intro pages. SettingsScreensTest's open and
 * clickRow are reused to reach settings screens and press their rows.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.billing.BillingStandIn;
import com.brilelor.universalcropper.fragments.PermissionsFragment;
import com.brilelor.universalcropper.fragments.PrefsFragment;
import com.brilelor.universalcropper.fragments.UserPrefsFragment;
import com.brilelor.universalcropper.instruments.FloatingBubble;
import com.brilelor.universalcropper.instruments.ScreenshotListener;
import com.brilelor.universalcropper.introduction.MaterialTutorial;
import com.brilelor.universalcropper.introduction.ScreenSlidePageFragment3;
import com.brilelor.universalcropper.introduction.ScreenSlidePageFragment5;
import com.brilelor.universalcropper.introduction.ScreenSlidePageFragment6;
import com.brilelor.universalcropper.introduction.ScreenSlidePageFragment7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives each test a fresh application, so preferences start empty and a launch counts
 * as a first run unless the test writes KEY_FIRST_RUN.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    /**
     * On a first run MainActivity is expected to start the intro and finish itself. The intro is
     * then built from the very intent MainActivity sent, so any extras it adds arrive too.
     */
    private MaterialTutorial intro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MaterialTutorial.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(MaterialTutorial.class, next).setup().get();
    }

    /** Turns the intro's pages to the slide of that class and returns its button. */
    private Button slideButton(MaterialTutorial intro, Class<? extends Fragment> slide) {
        // The pager id comes from the AppIntro library's resources, not the app's own R class.
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // Paging starts at the current page, so a second call for a later slide goes on from where
        // the first one stopped. A slide behind the current page is never found.
        for (int page = pager.getCurrentItem(); page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            // Idling lets the pager create and attach the page's fragment before the fragment list
            // is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment manager also holds the pager's neighbouring pages, so the wanted slide
            // can match while an adjacent page is current.
            for (Fragment f : intro.getSupportFragmentManager().getFragments())
                if (slide.isInstance(f)) return f.getView().findViewById(R.id.btn_activate);
        }
        throw new AssertionError(slide + " not shown");
    }

    /**
     * A background that is not a plain ColorDrawable throws ClassCastException, which fails the
     * test.
     */
    private static int colorOf(View b) {
        return ((ColorDrawable) b.getBackground()).getColor();
    }

    @Test
    public void firstRunOpensIntroWhoseLastSlideEndsIt() {
        MaterialTutorial intro = intro();
        assertEquals("Welcome to Universal Cropper", ((android.widget.TextView) intro.findViewById(R.id.txt1)).getText().toString());
        Button ready = slideButton(intro, ScreenSlidePageFragment7.class);
        assertEquals("Ready", ready.getText().toString());
        // Pressing Ready must do three things, checked below: record that the first run is over,
        // start MainActivity and finish the intro.
        ready.performClick();
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_FIRST_RUN, true));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void hintPageMarksItsIndicator() {
        MaterialTutorial intro = intro();
        // The hint page is added directly into the intro's content view instead of paging to it.
        // commitNow attaches it at once, so its view exists for the checks below.
        ScreenSlidePageFragment3 page = new ScreenSlidePageFragment3();
        intro.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page's own indicator bar carries the highlight colour, while another bar stays
        // black.
        assertEquals(0xFF33b5e5, colorOf(page.getView().findViewById(R.id.bar3)));
        assertEquals(Color.BLACK, colorOf(page.getView().findViewById(R.id.bar1)));
    }

    @Test
    public void accessSlidesTurnGreenOnceGranted() {
        // An empty listener list and no overlay permission make both access slides start red.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        ShadowSettings.setCanDrawOverlays(false);
        MaterialTutorial intro = intro();
        Button notification = slideButton(intro, ScreenSlidePageFragment5.class);
        // This continues paging from the notification slide, so the overlay slide must come after
        // it.
        Button overlay = slideButton(intro, ScreenSlidePageFragment6.class);
        int red = app.getColor(android.R.color.holo_red_light);
        int green = app.getColor(android.R.color.holo_green_light);
        assertEquals(red, colorOf(notification));
        assertEquals(red, colorOf(overlay));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".instruments.NotificationListener");
        ShadowSettings.setCanDrawOverlays(true);
        // Calling onResume on every fragment by hand mimics returning from the system settings
        // screens. The slides re-check access there, so the same buttons turn green without being
        // rebuilt.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) f.onResume();
        assertEquals(green, colorOf(notification));
        assertEquals(green, colorOf(overlay));
        assertEquals("Enabled", overlay.getText().toString());
    }

    @Test
    public void laterStartShowsTheFourSettingsScreens() {
        // With the first run marked done, MainActivity stays open and shows its headers instead of
        // forwarding to the intro.
        prefs.edit().putBoolean(PrefsFragment.KEY_FIRST_RUN, false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        ListAdapter headers = main.getListView().getAdapter();
        assertEquals(4, headers.getCount());
        // The second header opens the user settings screen.
        assertEquals(UserPrefsFragment.class.getName(), ((MainActivity.Header) headers.getItem(1)).fragment);
    }

    @Test
    public void switchesStartAndStopTheServices() {
        PrefsFragment f = SettingsScreensTest.open(PrefsFragment.class);
        // Row 0 is the service switch: turning it on must store the key and start
        // ScreenshotListener, and turning it off must stop it.
        SettingsScreensTest.clickRow(f, 0);
        assertTrue(prefs.getBoolean(PrefsFragment.KEY_SERVICE_SWITCH, false));
        assertEquals(ScreenshotListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SettingsScreensTest.clickRow(f, 0);
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_SERVICE_SWITCH, true));
        assertEquals(ScreenshotListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Row 1 is the floating bubble switch. The bubble is started with start mode "0", passed
        // as a string extra.
        SettingsScreensTest.clickRow(f, 1);
        Intent bubble = shadowOf(app).getNextStartedService();
        assertEquals(FloatingBubble.class.getName(), bubble.getComponent().getClassName());
        assertEquals("0", bubble.getStringExtra("bubble_start_mode"));
        SettingsScreensTest.clickRow(f, 1);
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_FLOATING_BUBBLE, true));
        assertEquals(FloatingBubble.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void overlayCheckOpensPermissionsScreen() {
        prefs.edit().putBoolean(PrefsFragment.KEY_FIRST_RUN, false).commit();
        // The extra's value is the string "check", and with it MainActivity is expected to show
        // PermissionsFragment as its first fragment.
        Intent intent = new Intent(app, MainActivity.class).putExtra("com.brilelor.universalcropper.checkOverlayPermission", "check");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.getFragmentManager().getFragments().get(0) instanceof PermissionsFragment);
    }

    @Test
    public void unpaidBubbleTilesOpenPurchaseWhichStaysUnpaidUntilBought() {
        prefs.edit().putBoolean(PrefsFragment.KEY_FIRST_RUN, false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // Start mode "1" is a mode that needs the tiles purchase. Without it, the service is
        // expected to show a toast and open MainActivity with the product id.
        Intent start = new Intent(app, FloatingBubble.class).putExtra("bubble_start_mode", "1");
        Robolectric.buildService(FloatingBubble.class, start).create().startCommand(0, 1);
        assertEquals("This feature has not been purchased.", ShadowToast.getTextOfLatestToast());
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("com.brilelor.universalcropper.tiles", purchase.getStringExtra("product"));

        // Running the purchase intent before anything is bought must leave both purchase flags
        // false.
        Robolectric.buildActivity(MainActivity.class, purchase).setup();
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_TILES_PURCHASED, false));
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_ALL_PURCHASED, false));

        // After the product is marked bought, running the same intent again must set the tiles
        // flag.
        BillingStandIn.setPurchasedForTest(purchase.getStringExtra("product"));
        Robolectric.buildActivity(MainActivity.class, purchase).setup();
        assertTrue(prefs.getBoolean(PrefsFragment.KEY_TILES_PURCHASED, false));
    }

    @Test
    public void userSettingsStoreBubbleSizeLaunchModeAndColour() {
        UserPrefsFragment f = SettingsScreensTest.open(UserPrefsFragment.class);
        PreferenceCategory user = (PreferenceCategory) f.findPreference("category_user");
        // The bubble size is reached by position as the last preference in the user category, so
        // adding a preference after it would break this lookup.
        Preference size = user.getPreference(user.getPreferenceCount() - 1);
        assertEquals("Normal", size.getSummary().toString());
        // The change listener is called directly, as the preference would call it after a choice.
        // The string "150" is stored as the int 150, and the summary changes from "Normal" to
        // "Large".
        size.getOnPreferenceChangeListener().onPreferenceChange(size, "150");
        assertEquals(150, prefs.getInt(UserPrefsFragment.PREF_BUBBLE_SIZE, 0));
        assertEquals("Large", size.getSummary().toString());

        ListPreference launchMode = (ListPreference) f.findPreference(UserPrefsFragment.PREF_LAUNCH_MODE);
        // The list hands over the string "2". It must be stored as an int under KEY_LAUNCH_MODE,
        // matching LAUNCH_MODE_SHOW_NOTIFICATION.
        launchMode.getOnPreferenceChangeListener().onPreferenceChange(launchMode, "2");
        assertEquals(UserPrefsFragment.LAUNCH_MODE_SHOW_NOTIFICATION, prefs.getInt(UserPrefsFragment.KEY_LAUNCH_MODE, 0));

        Preference colour = f.findPreference("action_color");
        // The colour preference passes an Integer, which is stored unchanged under
        // KEY_ACTION_COLOR.
        colour.getOnPreferenceChangeListener().onPreferenceChange(colour, 0xFF112233);
        assertEquals(0xFF112233, prefs.getInt(PrefsFragment.KEY_ACTION_COLOR, 0));
    }
}
