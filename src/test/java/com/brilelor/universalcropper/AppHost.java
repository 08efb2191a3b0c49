/*
 * A Robolectric run that asserts nothing. It builds the activity named by the launcher intent; if
 * that activity finishes after starting another, it builds that one instead. It then drains the
 * main looper and prints the class name of the screen it reached, followed by every visible
 * non-empty text in its view tree, depth first.
 */
package com.brilelor.universalcropper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: MainActivity by its launcher intent, under Robolectric, and prints
 * the text that the screen it opens shows. Run it with
 * mvn -B -ntp test -Dtest=AppHost (add -DintroDone=true for a start after the intro).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property. The flag goes into the default
        // preferences file, the package name plus _preferences, and is committed before the
        // activity is built, so onCreate already reads false.
        if (Boolean.getBoolean("introDone"))
            app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("first_run", false).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(classOf(launcher), launcher).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Follows only one hop: a launcher that finishes and starts a next screen is replaced by
        // that screen, built through its full lifecycle.
        if (screen.isFinishing() && next != null)
            screen = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        // Runs the work posted to the main thread, so views filled in later show their text before
        // it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not visible hides everything under it, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
