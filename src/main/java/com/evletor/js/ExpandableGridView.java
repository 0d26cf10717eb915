package com.evletor.js;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * NONE measures as a plain GridView, EXPANDED measures to the full height of all rows, and FIXED
 * keeps touch events from scrollable parents.
 */
public class ExpandableGridView extends GridView {

    public enum ExpandMode {NONE, EXPANDED, FIXED}

    private ExpandMode mode;
    public ExpandableGridView(Context context) {
        super(context);
        mode = ExpandMode.NONE;
    }

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = ExpandMode.NONE;
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mode = ExpandMode.NONE;
    }

    /**
     * Setting the mode does not request a layout, so it takes effect on the next measure.
     */
    public void setMode(ExpandMode mode) {
        this.mode = mode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mode == ExpandMode.EXPANDED) {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            // AT_MOST with the largest size lets the grid report the height of all rows instead of
            // its visible window.
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the full height in the layout params keeps later layouts at that height. The
            // params must already be set here.
            params.height = getMeasuredHeight();
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In FIXED mode, keep scrollable parents from intercepting the touch events
        // so the grid handles them itself.
        if (mode == ExpandMode.FIXED) {
            requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
