/*
 * The last tour slide: a blinking ready button that, when pressed, records that the first run is
 * over, opens MainActivity and closes the tour. It is the only way out of the tour, because
 * MaterialTutorial hides the skip and progress buttons.
 */
package com.brilelor.universalcropper.introduction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilelor.universalcropper.R;
import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.fragments.PrefsFragment;

public class ScreenSlidePageFragment7 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        // packageName_preferences is the name of the app's default shared preferences file, so the
        // flag is written there; the editor is fetched now and used later by the click listener.
        SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
        TextView firstText = rootView.findViewById(R.id.txt1);
        TextView secondText = rootView.findViewById(R.id.txt2);
        Button activate = rootView.findViewById(R.id.btn_activate);


        Resources r = getResources();
        activate.setVisibility(View.VISIBLE);
        AlphaAnimation blinkanimation = new AlphaAnimation(1,0.4f);
        firstText.setText(r.getString(R.string.fragment_fst_txt4));
        secondText.setText(r.getString(R.string.fragment_scnd_txt4));
        activate.setText(r.getString(R.string.ready));

        //Animation
        blinkanimation.setDuration(1300);
        blinkanimation.setInterpolator(new LinearInterpolator());
        blinkanimation.setRepeatCount(Animation.INFINITE);
        blinkanimation.setRepeatMode(AlphaAnimation.REVERSE);
        activate.startAnimation(blinkanimation);

        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk in the background, so the flag may still be on its way when
                // MainActivity starts, though the in-memory preferences already hold false.
                prefsEditor.putBoolean(PrefsFragment.KEY_FIRST_RUN, false).apply();
                startActivity(new Intent(getActivity(), MainActivity.class));
                // Finishing the tour keeps Back in MainActivity from returning to it.
                getActivity().finish();
            }
        });

        return rootView;
    }
}
