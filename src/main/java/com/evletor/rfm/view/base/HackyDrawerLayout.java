/*
 * Extends the support DrawerLayout only to guard touch interception: an exception from the
 * superclass is logged through RemoteLogger and the event is reported as not intercepted.
 */
package com.evletor.rfm.view.base;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evletor.log.RemoteLogger;

public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Left false if the superclass throws, so the children keep receiving the gesture.
		boolean ret = false;
		try {
			ret = super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			RemoteLogger.debug("HackyDrawerLayout", e);
		}
		return ret;
	}
}
