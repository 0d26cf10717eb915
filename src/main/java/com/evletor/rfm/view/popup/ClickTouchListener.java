/*
 * Turns the raw touch events of one view into tap callbacks. A press followed by a release reports
 * a tap, while any move between them marks the gesture as a drag and swallows the tap. The gesture
 * state lives in one field that each event updates. Events are never consumed, so the view keeps
 * its own touch handling, such as scrolling.
 */
package com.evletor.rfm.view.popup;

import android.view.MotionEvent;
import android.view.View;

public class ClickTouchListener implements View.OnTouchListener {

    // Tracks a touch sequence and reports a tap when it is released without dragging.
    public enum TouchState {
        UNDEFINED, RELEASED, TOUCHED, DRAGGING
    }

    private final TapCallback callback;
    /**
     * Starts as RELEASED, so the first gesture behaves like every later one.
     */
    private TouchState state = TouchState.RELEASED;

    public interface TapCallback {
        void onTap(View v, MotionEvent event);
    }

    /**
     * A null callback is allowed; releases are then only tracked and never reported.
     */
    ClickTouchListener(final TapCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // getAction() is not masked, so multi-pointer actions carry index bits and land in the
        // default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // action performed as soon a touch is released
                switch (state) {
                    case RELEASED:
                        // click
                        state = TouchState.TOUCHED;
                        break;
                    default:
                        state = TouchState.TOUCHED;
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (state) {
                    case RELEASED:
                    case UNDEFINED:
                    case TOUCHED:
                        // DOWN then UP with no MOVE goes TOUCHED to tap, but DOWN, MOVE, UP goes
                        // TOUCHED, DRAGGING, no tap.
                        if (callback != null) {
                            callback.onTap(v, event);
                        }
                        break;
                    case DRAGGING:
                        // do nothing
                        break;
                }
                // Resetting after every release keeps a drag from cancelling the next gesture.
                state = TouchState.RELEASED;
                break;
            case MotionEvent.ACTION_MOVE:
                switch (state) {
                    case RELEASED:
                    case UNDEFINED:
                        // A move with no press seen stays UNDEFINED, so its release still counts
                        // as a tap.
                        state = TouchState.UNDEFINED;
                        break;
                    case TOUCHED:
                    case DRAGGING:
                        state = TouchState.DRAGGING;
                        break;
                }
                break;
            default:
                state = TouchState.UNDEFINED;
                break;
        }
        // Returning false passes the event on to the view and its other listeners.
        return false;
    }
}
