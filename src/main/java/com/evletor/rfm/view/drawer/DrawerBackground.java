/*
 * Keeps one view hidden at first, tinted with the current palette's code color, and repaints it
 * whenever updateColor is called.
 */
package com.evletor.rfm.view.drawer;

import android.view.View;

import com.evletor.rfm.item.ColorScheme;

/**
 * Drawer background tinted with the current color scheme.
 */
public class DrawerBackground {
    private final View view;

    DrawerBackground(View view) {
        this.view = view;
        this.view.setVisibility(View.GONE);
        // An empty click listener makes the view consume taps, so they don't reach views behind
        // it.
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows clicks
            }
        });
        updateColor();
    }

    public void updateColor() {
        view.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

}
