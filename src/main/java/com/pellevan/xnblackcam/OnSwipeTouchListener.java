package com.pellevan.xnblackcam;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into a tap (with its position) or a horizontal swipe. Subclasses override the
 * callbacks they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both thresholds are raw pixels and pixels per second, not scaled by screen density.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Must claim the down event, or no further events of the gesture arrive.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Fires as soon as a tap lifts, without waiting to rule out a double tap.
                onSingleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector may report a fling without its down event. With no start point
                // there is no swipe.
                if (e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A swipe is mostly horizontal, long enough and fast enough. Finger moving right
                // is a swipe right.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE
                        && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Because onDown always claims the event, every down returns true here.
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSingleTap(float x, float y) {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
