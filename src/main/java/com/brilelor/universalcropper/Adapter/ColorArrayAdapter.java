/*
 * Turns each entry of colors into a solid swatch for a list or spinner. The closed view and each
 * drop-down row come from the same helper, which builds a new square ImageView of side viewSize
 * filled with that color. convertView is never reused, so every call allocates a new view.
 */
package com.brilelor.universalcropper.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brilelor.universalcropper.R;

public class ColorArrayAdapter extends ArrayAdapter<Integer> {

    private Integer[] colors;
    private int viewSize = 0;

    public ColorArrayAdapter(Context context, Integer[] colors, int viewSize) {
        super(context, R.layout.list_item, colors);
        this.colors = colors;
        this.viewSize = viewSize;
    }

    private ImageView createColorImage(int position) {
        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundColor(colors[position]);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);

        // The WRAP_CONTENT values are overwritten, so the swatch is exactly viewSize by viewSize
        // pixels; a viewSize of 0 gives a view with no area.
        params.height = viewSize;
        params.width = viewSize;
        imageView.setLayoutParams(params);

        return imageView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createColorImage(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createColorImage(position);
    }
}
