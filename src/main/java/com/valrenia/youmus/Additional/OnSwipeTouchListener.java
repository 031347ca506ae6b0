package com.valrenia.youmus.Additional;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for layouts, lists and scroll views: a horizontal fling calls onSwipeRight() or
 * onSwipeLeft(); every other touch is left to the view, so lists scroll and rows take taps.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The direction comes from the velocities: a scroll view that intercepts a drag
                // passes it on without its DOWN, so e1 may be missing or from an older gesture.
                if (Math.abs(velocityX) <= Math.abs(velocityY) || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                if (velocityX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Claim the gesture so that the rest of it reaches this listener even on views that
            // take no touches themselves; the view still handles the DOWN.
            v.onTouchEvent(event);
            return true;
        }
        return false;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
