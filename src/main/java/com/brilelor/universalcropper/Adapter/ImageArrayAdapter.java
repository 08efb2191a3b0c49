/*
 * Shows one drawable per position as the background of a new ImageView, for both the closed view
 * and the drop-down rows. Each entry of images is used as a drawable resource id. convertView is
 * not reused, so each call builds a fresh view.
 */
package com.brilelor.universalcropper.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brilelor.universalcropper.R;

public class ImageArrayAdapter extends ArrayAdapter<Integer> {

    private Integer[] images;

    public ImageArrayAdapter(Context context, Integer[] images) {
        super(context, R.layout.list_item, images);
        this.images = images;
    }

    private View getImageForPosition(int position) {
        ImageView imageView = new ImageView(getContext());
        // The Integer is unboxed here, so a null entry throws instead of showing an empty row.
        imageView.setBackgroundResource(images[position]);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);

        return imageView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getImageForPosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getImageForPosition(position);
    }
}
