/*
 * Supplies grid cells for the ColorScheme colour table, one cell per table row, each painted with
 * the colour string in column 1, and highlights the cell at the scheme's current index. Only
 * position 0 shows the text0 label. getItem and getItemId carry no data, so callers work by
 * position.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.ViewFinder;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.DeviceUtil;

public class ColorGridAdapter extends BaseAdapter {

    private final Context context;
    private final String[][] colors;

    ColorGridAdapter(Context c) {

        context = c;
        colors = ColorScheme.getInstance().getColorTable();
    }


    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        if (convertView == null)
            v = LayoutInflater.from(context).inflate(R.layout.color_grid_item, parent, false);
        else
            v = convertView;

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so column
        // 1 of every row must hold a valid colour such as "#RRGGBB".
        int color = Color.parseColor(colors[position][1]);
        View layout = ViewFinder.findView(v, R.id.layout);
        ImageView image = (ImageView) ViewFinder.findView(v, R.id.image);
        image.setBackgroundColor(color);
        TextView text0 = (TextView) ViewFinder.findView(v, R.id.text0);
        text0.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Because cells are recycled, both branches set background, icon and text colour;
        // otherwise a reused cell could keep the selected look.
        if (position == ColorScheme.getInstance().getIndex()) {
            layout.setBackgroundColor(color);
            image.setImageResource(R.drawable.ic_icon_folder_w);
            text0.setTextColor(color);
        } else {

            layout.setBackgroundColor(Color.WHITE);
            image.setImageResource(R.drawable.ic_icon_folder_i);
            text0.setTextColor(DeviceUtil.getColor(context, R.color.text_primary_inverse));
        }

        return v;
    }
}
