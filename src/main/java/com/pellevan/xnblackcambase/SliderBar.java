/*
 * Draws a horizontal touch slider and reports its value as a percent from 0 to 100, starting at
 * 100. onTouchEvent sets the percent from the finger's x position on each move, notifies the
 * listener, and redraws. While a finger is down, onDraw fills the full height up to the percent.
 * Otherwise it draws only a thin bar below the center, so the drag state is shared between touch
 * handling and drawing.
 */
package com.pellevan.xnblackcambase;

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

	public SliderBar(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	}
	
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled slider returns false, so the touch is not consumed and can reach other views.
		if (isEnabled()==true) {
			event.getActionIndex();
			switch ( event.getActionMasked() )
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					mInSlide = false;
					invalidate();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
					mInSlide = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// Maps x to a percent, clamped to 0 to 100. Example: with no left padding and
					// a width of 201, x = 100 gives 10000 / 200 = 50. An x left of the padding
					// gives 0, and an x beyond the right edge is capped at 100.
					if (event.getX()<getPaddingLeft())
						mPercent = 0;
					else
						mPercent = (int)( (event.getX()-getPaddingLeft())*100f ) / (getWidth()-1);
					
					if (mPercent>100)
						mPercent = 100;
					
					invalidate();
					// The listener is called on every move event, even when the percent has not
					// changed.
					if (mOnValueChangeListener!=null)
						mOnValueChangeListener.onValueChanged(mPercent);
					break;
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect rect;
		Paint paint = new Paint();
		paint.setColor(0xAAffffff);
		
		if (mInSlide==true)
			rect = new Rect(0,0,mPercent*getWidth()/100,getHeight());
		else {
			// thin bar, slightly below the vertical center
			int h = getHeight()/8;
			if (h<4)
				h = 4;
			
			// Example: a height of 72 gives h = 9 and y = 31 + 8 = 39, so the bar covers rows 39
			// to 48. Heights below 32 still get a bar 4 pixels high.
			int y = (getHeight()-h)/2 + getHeight()/9;
			rect = new Rect(0,y,mPercent*getWidth()/100,y+h);
		}
		
		canvas.drawRect(rect, paint);
	}
	
	public interface OnValueChangeListener
	{
		void onValueChanged(int percent);
	}
}
