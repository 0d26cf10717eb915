/*
 * An ExpandableGridView with the three standard view constructors, so it can be built in code or
 * inflated from a layout with attributes and a style.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.util.AttributeSet;

import com.evletor.js.ExpandableGridView;

public class ColorGridView extends ExpandableGridView {

    public ColorGridView(Context context) {
        super(context);

    }

    public ColorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ColorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
