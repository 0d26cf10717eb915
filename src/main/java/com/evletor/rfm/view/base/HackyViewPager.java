/*
 * Extends the support ViewPager with a lock flag, set through setLocked, that turns off both
 * interception and touch handling so pages cannot be swiped. While unlocked, interception
 * exceptions from the superclass are logged and treated as not intercepted.
 */
package com.evletor.rfm.view.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evletor.log.RemoteLogger;

public class HackyViewPager extends ViewPager {

	private boolean locked = false;

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!locked) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                RemoteLogger.debug("HackyViewPager", e);
            }
        }
        return false;
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Short-circuits while locked, so the superclass never sees the event.
		return !locked && super.onTouchEvent(ev);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
