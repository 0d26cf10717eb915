/*
 * Animates a view's left and top margins linearly from start to end values by rewriting its layout
 * params on every frame.
 */
package com.evletor.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MarginAnimation extends Animation {

    private final View view;
    private final float startLeft;
    private final float endLeft;

    private final float startTop;
    private final float endTop;

    public MarginAnimation(View view, float startLeft, float endLeft, float startTop, float endTop) {
        this.view = view;
        this.startLeft = startLeft;
        this.endLeft = endLeft;
        this.startTop = startTop;
        this.endTop = endTop;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float left = startLeft + ((endLeft - startLeft) * interpolatedTime);
        float top = startTop + ((endTop - startTop) * interpolatedTime);

        // The view's layout params must be margin params, or this cast throws.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Right and bottom are set to the negated left and top; for example, halfway from 0 to
        // 100, left becomes 50 and right becomes -50.
        params.setMargins((int) left, (int) top, (int)-left, (int)-top);
        view.requestLayout();
    }
}
