/*
 * Grid view that adds no behaviour of its own to ExpandableGridView; its three constructors pass
 * the context, attributes and default style straight to the superclass.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.evletor.js.ExpandableGridView;

public class HomeGridView extends ExpandableGridView {

    public HomeGridView(Context context) {
        super(context);
    }

    public HomeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
