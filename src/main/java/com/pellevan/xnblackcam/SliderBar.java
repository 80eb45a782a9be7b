/*
 * A horizontal bar view that holds a percentage from 0 to 100, starting at 100, set by dragging
 * across it. The value changes and the listener is notified only on move events, and the bar is
 * drawn full height during a drag and as a thin strip otherwise.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SliderBar extends View {
    private int mPercent = 100;
    private boolean mInSlide = false;
    private OnValueChangeListener mOnValueChangeListener;

    public SliderBar(Context context) {
        super(context);
    }

    public SliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /**
     * Returns true for every event while enabled, so the view keeps receiving the rest of the
     * gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            // A press only starts the sliding state, so a tap without movement leaves the value
            // unchanged.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mInSlide = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any x left of the padding gives 0.
                if (event.getX() < getPaddingLeft()) {
                    mPercent = 0;
                }
                else {
                    // Example: with no left padding and a width of 201, x = 100 gives 100 * 100 /
                    // 200 = 50.
                    mPercent = (int)((event.getX() - getPaddingLeft()) * 100.0f) / (getWidth()-1);
                }
                if (mPercent > 100)
                    mPercent = 100;

                invalidate();

                if (mOnValueChangeListener != null)
                    mOnValueChangeListener.onValueChanged(mPercent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                mInSlide = false;
                invalidate();
                break;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect rect;

        Paint p = new Paint();
        p.setColor(0xAAFFFFFF);
        if (mInSlide) {
            rect = new Rect(0, 0, getWidth() * mPercent / 100, getHeight());
        }
        else {
            // Example: at a height of 80 the strip is 10 high at offset 35 + 8 = 43; a height of
            // 24 gives 3, which is raised to the minimum of 4.
            int height = getHeight() / 8;
            if (height < 4)
                height = 4;
            int offset = (getHeight() - height) / 2 + (getHeight() / 9);
            rect = new Rect(0, offset, getWidth() * mPercent / 100, offset + height);
        }
        canvas.drawRect(rect, p);
    }

    public interface OnValueChangeListener {

        void onValueChanged(int percent);
    }
}
