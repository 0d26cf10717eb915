/*
 * Wraps a container view holding a spinner image that rotates endlessly around its centre while
 * shown. The constructor prepares the container, an optional icon and one reusable
 * RotateAnimation, and show and hide then toggle visibility and start or stop that same animation.
 */
package com.evletor.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import com.evletor.resources.AppResources;

public class LoadingSpinner {

    private final View view;
    private final ImageView imageView;
    private final RotateAnimation rotation;

    public LoadingSpinner(View view) {
        this(view, 0, 1000, false);
    }

    public LoadingSpinner(View view, boolean hidden) {
        this(view, 0, 1000, hidden);
    }

    public LoadingSpinner(View view, int icon, long milis, boolean hidden) {

        this.view = view;
        // An empty click listener makes the container clickable, so taps on it are consumed
        // instead of reaching views beneath.
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing;
            }
        });

        if (hidden) {
            this.view.setVisibility(View.GONE);
        }

        imageView = (ImageView) view.findViewById(AppResources.ProgressIds.jsImageProgress);
        // Zero keeps whatever image the layout already sets.
        if (icon != 0) {
            imageView.setImageResource(icon);
        }

        rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        // The duration is one full turn; the shorter constructors use 1000 ms.
        rotation.setDuration(milis);
        rotation.setRepeatCount(Animation.INFINITE);
    }

    public void setClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setImage(int icon) {
        imageView.setImageResource(icon);
        show();
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        imageView.setAnimation(rotation);
        rotation.start();
    }

    public void hide() {
        view.setVisibility(View.GONE);
        // Resetting after cancel makes the next show start again from 0 degrees.
        rotation.cancel();
        rotation.reset();
    }
}
