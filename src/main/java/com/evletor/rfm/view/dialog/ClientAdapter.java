/*
 * Adapts the LocalHostInfo client list to list rows, one row per ClientInfo. Each row shows an
 * optional guest badge, an icon chosen from the secure and closed flags, and address, host and
 * port texts whose colour switches to the disabled palette colour when the client is closed.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.ViewFinder;
import com.evletor.rfm.cache2.LocalHostInfo;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;

import java.util.List;

public class ClientAdapter extends ArrayAdapter<LocalHostInfo.ClientInfo> {

    private int layoutRes;
    /**
     * Holds the same list reference handed to the superclass, so changes to that list show once
     * notifyDataSetChanged is called.
     */
    private final List<LocalHostInfo.ClientInfo> items;

    ClientAdapter (Context context, int resource, List<LocalHostInfo.ClientInfo> infoList) {
        super(context, resource, infoList);
        this.layoutRes = resource;
        this.items = infoList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled row views are reused; a new one is inflated only when none is passed in.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);

        LocalHostInfo.ClientInfo clientInfo = items.get(position);
        ImageView image1 = (ImageView) ViewFinder.findView(convertView, R.id.image1);
        // INVISIBLE rather than GONE keeps the badge's space, so rows with and without it keep the
        // same layout.
        if ( clientInfo.guest)
            image1.setVisibility(View.VISIBLE);
        else
            image1.setVisibility(View.INVISIBLE);

        ImageView image2 = (ImageView) ViewFinder.findView(convertView, R.id.image2);
        // Four cases: secure clients get a phone icon and others a desktop icon, and in each pair
        // a closed client gets the _wi drawable while an open one gets the _w drawable.
        if (clientInfo.secure) {
            if (clientInfo.closed)
                image2.setImageResource(R.drawable.ic_icon_phone_wi);
            else
                image2.setImageResource(R.drawable.ic_icon_phone_w);
        } else {
            if (clientInfo.closed)
                image2.setImageResource(R.drawable.ic_icon_desktop_wi);
            else
                image2.setImageResource(R.drawable.ic_icon_desktop_w);
        }

        ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        TextView text1 = (TextView) ViewFinder.findView(convertView, R.id.text1);
        text1.setText(clientInfo.address);
        text1.setTextColor(clientInfo.closed ? palette.textDisabledInverse : palette.textPrimaryInverse);

        TextView text2 = (TextView) ViewFinder.findView(convertView, R.id.text2);
        text2.setText(clientInfo.host);
        text2.setTextColor(clientInfo.closed ? palette.textDisabledInverse : palette.textPrimaryInverse);

        TextView text3 = (TextView) ViewFinder.findView(convertView, R.id.text3);
        text3.setText(clientInfo.port);
        text3.setTextColor(clientInfo.closed ? palette.textDisabledInverse : palette.textPrimaryInverse);

        return convertView;
    }
}
