/*
 * Fills the shared slide layout with the same headline, carrying the app name, and the same second
 * line as the first page, leaving the indicator bars and the button untouched.
 */
package com.brilelor.universalcropper.introduction;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilelor.universalcropper.R;

public class ScreenSlidePageFragment2 extends Fragment {

    public ScreenSlidePageFragment2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);
        TextView firstText = rootView.findViewById(R.id.txt1);
        TextView secondText = rootView.findViewById(R.id.txt2);
        Resources r = getResources();
        // The headline resource takes the app name as its format argument.
        String s = r.getString(R.string.fragment_fst_txt1, getString(R.string.app_name));
        firstText.setText(s);
        secondText.setText(r.getString(R.string.fragment_fst_txt2));

        return rootView;
    }
}
