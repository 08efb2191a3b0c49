/*
 * A tour slide, added on Android 6 and later, that asks for permission to draw over other apps.
 * The button opens the overlay settings page for this package. On creation and on every resume,
 * checkDrawingPermission asks Utils.canDrawOverlays and switches the button between a green
 * already-enabled state and a red blinking one. The check reads fields set in onCreateView, so it
 * has to run after them.
 */
package com.brilelor.universalcropper.introduction;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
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
import com.brilelor.universalcropper.instruments.Utils;

public class ScreenSlidePageFragment6 extends Fragment {
    Context mContext;
    Button activate;
    Resources res;
    AlphaAnimation blinkanimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        mContext = getActivity();

        TextView firstText = rootView.findViewById(R.id.txt1);
        TextView secondText = rootView.findViewById(R.id.txt2);
        activate = rootView.findViewById(R.id.btn_activate);


        res = getResources();
        activate.setVisibility(View.VISIBLE);

        activate.setText(res.getString(R.string.activate));

        firstText.setText(res.getString(R.string.fragment_sxth_txt3));
        secondText.setVisibility(View.GONE);
        // setPadding takes pixels, not density-independent units, so 13 here is 13 physical pixels
        // on every screen.
        firstText.setPadding(13,13,13,13);
        secondText.setPadding(13,13,13,25);

        blinkanimation = new AlphaAnimation(1,0.4f);
        blinkanimation.setDuration(1300);
        blinkanimation.setInterpolator(new LinearInterpolator());
        blinkanimation.setRepeatCount(Animation.INFINITE);
        blinkanimation.setRepeatMode(AlphaAnimation.REVERSE);
        checkDrawingPermission();

        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: uri opens the settings screen directly on this app's entry rather
                // than on the list of all apps.
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+ mContext.getPackageName()));
                mContext.startActivity(i);
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkDrawingPermission();
    }

    private void checkDrawingPermission(){
        // The check runs on every resume, so returning from the settings screen updates the button
        // without any result callback.
        if(Utils.canDrawOverlays(mContext)) {
            activate.setText(res.getString(R.string.alr_enabled));
            activate.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
            if(blinkanimation.hasStarted()) blinkanimation.cancel();
        } else {
            activate.setText(res.getString(R.string.activate));
            activate.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
            activate.startAnimation(blinkanimation);
        }
    }
}
