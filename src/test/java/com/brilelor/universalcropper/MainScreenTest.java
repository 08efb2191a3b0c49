package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.introduction.MaterialTutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstRunOpensIntro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MaterialTutorial.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        MaterialTutorial intro = Robolectric.buildActivity(MaterialTutorial.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = intro.findViewById(R.id.txt1);
        assertEquals("Welcome to Universal Cropper", text.getText().toString());
    }
}
