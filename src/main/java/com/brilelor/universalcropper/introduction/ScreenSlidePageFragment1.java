/*
 * Shows the tour's first page in the shared slide layout, with the app name inserted into the
 * headline string and a second line below it. It also holds the static helper that colours the
 * layout's four indicator bars for a given page.
 */
package com.brilelor.universalcropper.introduction;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilelor.universalcropper.R;

public class ScreenSlidePageFragment1 extends Fragment {

    public ScreenSlidePageFragment1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);
        TextView firstText = rootView.findViewById(R.id.txt1);
        TextView secondText = rootView.findViewById(R.id.txt2);
        Resources r = getResources();
        String s = r.getString(R.string.fragment_fst_txt1, getString(R.string.app_name));
        firstText.setText(s);

        secondText.setText(r.getString(R.string.fragment_fst_txt2));



        return rootView;
    }

    /**
     * Marks the page at position (1 to 4) among the slide's indicator bars with the accent colour
     * and the other bars black.
     */
    static void initIndicators(View rootView, int position) {
        int[] bars = {R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4};
        // Bar i is highlighted when i + 1 equals position, so position 3 colours bar3; a position
        // outside 1 to 4, such as 0, leaves all four bars black.
        for (int i = 0; i < bars.length; i++)
            rootView.findViewById(bars[i]).setBackgroundColor(i + 1 == position ? Color.parseColor("#FF33b5e5") : Color.BLACK);
    }
}
