/*
 * Builds the fourth introduction page from the same shared slide layout: the first text view gets
 * this page's string, the second is hidden and the image shows a crop-mode hint. It then colours
 * four bar views directly, the second in a custom opaque colour and the other three black. After
 * that it passes the root view and page number 4 to ScreenSlidePageFragment1.initIndicators.
 */
package com.brilelor.universalcropper.introduction;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilelor.universalcropper.R;

public class ScreenSlidePageFragment4 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);

        TextView firstText = rootView.findViewById(R.id.txt1);
        TextView secondText = rootView.findViewById(R.id.txt2);
        ImageView introductionImage = rootView.findViewById(R.id.introductionImage);
        Resources res = getResources();
        firstText.setText(res.getString(R.string.fragment_frth_txt1));
        secondText.setVisibility(View.GONE);
        introductionImage.setVisibility(View.VISIBLE);
        introductionImage.setImageDrawable(res.getDrawable(R.drawable.hint_choose_crop_mode));

        // Each bar must be a LinearLayout in fragment_screen_slide_page, or these assignments throw
        // ClassCastException.
        LinearLayout one = rootView.findViewById(R.id.bar1);
        LinearLayout two = rootView.findViewById(R.id.bar2);
        LinearLayout three = rootView.findViewById(R.id.bar3);
        LinearLayout four = rootView.findViewById(R.id.bar4);

        one.setBackgroundColor(Color.BLACK);
        // parseColor reads this string as #AARRGGBB, so the leading FF makes the colour fully
        // opaque.
        two.setBackgroundColor(Color.parseColor("#FF33b5e5"));
        three.setBackgroundColor(Color.BLACK);
        four.setBackgroundColor(Color.BLACK);

        // The bar colours are set before this call, so anything initIndicators does to the bars
        // for page 4 happens after them.
        ScreenSlidePageFragment1.initIndicators(rootView, 4);

        // Return the root view
        return rootView;
    }
}
