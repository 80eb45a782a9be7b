/*
 * Draws a green outline around the rectangle last passed to setHaveTouch while the touch flag is
 * set, and nothing otherwise.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the preview that outlines the touch-focus area while a touch is active.
 */
public class FocusRectView extends View {
    private final Paint mPaint = new Paint();
    private boolean mHaveTouch = false;
    private Rect mTouchArea = new Rect();

    public FocusRectView(Context context) {
        this(context, null);
    }

    public FocusRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels, so the outline looks the same across screen densities.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setAntiAlias(true);
    }

    /**
     * The caller invalidates the view afterwards.
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        mHaveTouch = haveTouch;
        // Stores the caller's Rect itself, not a copy, so later changes to it show at the next
        // draw.
        mTouchArea = touchArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null area draws nothing, even while a touch is set.
        if (mHaveTouch && mTouchArea != null)
            canvas.drawRect(mTouchArea, mPaint);
    }
}
