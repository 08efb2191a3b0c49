/*
 * Runs the first-launch tour with the AppIntro library, adding slides in the order they are shown
 * and leaving out those whose feature the running Android version lacks. Skip and the progress
 * button are turned off and every callback is empty, so the tour ends only through the button on
 * ScreenSlidePageFragment7.
 */
package com.brilelor.universalcropper.introduction;

import android.os.Build;
import android.os.Bundle;

import com.brilelor.universalcropper.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class MaterialTutorial extends AppIntro {

    /**
     * The slide count depends on the platform: 6 below Android 4.3, 7 on 4.3 and 4.4, 8 on
     * Lollipop and 9 from Marshmallow, since each later version check also passes the earlier
     * ones.
     */
    @Override
    public void init(Bundle savedInstanceState) {

        addSlide(new ScreenSlidePageFragment1());

        addSlide(AppIntroFragment.newInstance("", getString(R.string.fragment_thrd_txt1_1), R.drawable.take_screenshot, getResources().getColor(R.color.colorPrimary)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addSlide(AppIntroFragment.newInstance("", getString(R.string.app_intro_bubble_explanation), R.drawable.take_screenshot_bubble, getResources().getColor(R.color.colorPrimary)));
        }

        addSlide(AppIntroFragment.newInstance("", getString(R.string.app_intro_fab_explanation), R.drawable.fab_options, getResources().getColor(R.color.colorPrimary)));
        addSlide(AppIntroFragment.newInstance("", getString(R.string.fragment_thrd_txt1), R.drawable.hint_choose_work_mode, getResources().getColor(R.color.colorPrimary)));

        addSlide(AppIntroFragment.newInstance("", getString(R.string.fragment_frth_txt1), R.drawable.hint_choose_crop_mode, getResources().getColor(R.color.colorPrimary)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addSlide(new ScreenSlidePageFragment5());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Add Draw Over other apps permission
            addSlide(new ScreenSlidePageFragment6());
        }

        addSlide(new ScreenSlidePageFragment7());

        showSkipButton(false);

        // Turn vibration on and set intensity
        this.setProgressButtonEnabled(false);
        this.setVibrate(true);
        this.setVibrateIntensity(30);

    }

    @Override
    public void onSkipPressed() {

    }

    @Override
    public void onDonePressed() {

    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onSlideChanged() {

    }
}
