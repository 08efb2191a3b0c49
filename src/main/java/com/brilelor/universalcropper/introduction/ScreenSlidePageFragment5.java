/*
 * A tour slide, added on Android 4.3 and later, that asks the user to grant notification listener
 * access. The button opens the system settings page for that access. Each time the slide is
 * created or resumed, checkListener reads the secure setting and shows the button either green as
 * already enabled or red and blinking. The fields are shared between onCreateView and
 * checkListener, so the check must run only after they are assigned; onResume comes after
 * onCreateView, which keeps that order.
 */
package com.brilelor.universalcropper.introduction;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brilelor.universalcropper.R;

public class ScreenSlidePageFragment5 extends Fragment {

    Button activate;
    Context mContext;
    AlphaAnimation blinkanimation;
    Resources res;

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

        firstText.setText(res.getString(R.string.fragment_ffth_txt3));
        secondText.setVisibility(View.GONE);

        // Opacity goes from full to 0.4 over 1300 ms and back again, without end, so one fade out
        // and in takes 2600 ms.
        blinkanimation = new AlphaAnimation(1,0.4f);
        blinkanimation.setDuration(1300);
        blinkanimation.setInterpolator(new LinearInterpolator());
        blinkanimation.setRepeatCount(Animation.INFINITE);
        blinkanimation.setRepeatMode(AlphaAnimation.REVERSE);
        // The check runs here only once the button, resources and animation exist, because it
        // touches all three.
        checkListener();

        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If no activity answers the settings action, a dialog is shown instead of the app
                // crashing.
                try {
                    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(i);
                } catch(ActivityNotFoundException e){
                    e.printStackTrace();
                    new AlertDialog.Builder(mContext, R.style.AlertTheme)
                            .setMessage(R.string.activity_not_found)
                            .setPositiveButton(R.string.action_ok, null)
                            .show();
                }

            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkListener();
    }

    private void checkListener() {
        String enabledNotificationListeners = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        // When the setting cannot be read, the button keeps the text set in onCreateView, with no
        // colour and no blinking.
        if (enabledNotificationListeners != null) {
            // The setting holds the enabled listener components as one string, so a plain
            // substring test on the package name decides the state.
            if (enabledNotificationListeners.contains(mContext.getPackageName())) {
                activate.setText(res.getString(R.string.alr_enabled));
                activate.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
                if (blinkanimation.hasStarted()) blinkanimation.cancel();
            } else {
                activate.setText(res.getString(R.string.activate));
                activate.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                activate.startAnimation(blinkanimation);
            }
        }
    }
}
