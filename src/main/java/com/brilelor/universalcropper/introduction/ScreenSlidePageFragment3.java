/*
 * Builds the third introduction page from the shared slide layout, inflated with attachToRoot
 * false so the container is only used for layout parameters. It puts this page's string in the
 * first text view, hides the second text view and shows a hint image about choosing a work mode,
 * then passes the root view and page number 3 to ScreenSlidePageFragment1.initIndicators.
 */
package com.brilelor.universalcropper.introduction;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilelor.universalcropper.R;

public class ScreenSlidePageFragment3 extends Fragment {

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
        firstText.setText(res.getString(R.string.fragment_thrd_txt1));
        // GONE, unlike INVISIBLE, also releases the layout space the second text would take.
        secondText.setVisibility(View.GONE);
        introductionImage.setVisibility(View.VISIBLE);
        introductionImage.setImageDrawable(res.getDrawable(R.drawable.hint_choose_work_mode));
        ScreenSlidePageFragment1.initIndicators(rootView, 3);
        // Return the root view
        return rootView;
    }
}
