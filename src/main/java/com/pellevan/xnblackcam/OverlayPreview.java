/*
 * Draws over a preview an optional rule-of-thirds grid and, in square mode, two black bands across
 * the ends of the longer axis so that only a centred square stays visible. Both setters trigger a
 * redraw, and onDraw works from the view's current size.
 */
package com.pellevan.xnblackcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class OverlayPreview extends View {

	private boolean mIsSquare = false;
	private boolean mUseGrid = true;

	@SuppressLint("NewApi")
	public OverlayPreview(Context context) {
		super(context);
		
        // Only this constructor switches to a software layer; views inflated from XML keep their
        // default layer type.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    
	}

	public OverlayPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUseGrid(boolean use_grid) {
		mUseGrid = use_grid;
		invalidate();
	}

	public void setSquare(boolean is_square) {
		mIsSquare = is_square;
		invalidate();
	}
	
	public boolean isSquare(){
		return mIsSquare;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Half the difference between the sides: a 480 x 800 view gives (800 - 480) / 2 = 160, so
		// two 160-pixel bands leave a centred 480 x 480 square.
		int bandSize = (Math.max(getWidth(), getHeight()) - Math.min(
				getWidth(), getHeight())) / 2;
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		if (mUseGrid) {
			// Semi-transparent white, alpha 0x88, for the thirds lines.
			p.setColor(0x88ffffff);
			canvas.drawLine(getWidth() / 3, 0, getWidth() / 3, getHeight(), p);
			canvas.drawLine(getWidth() * 2 / 3, 0, getWidth() * 2 / 3,
					getHeight(), p);
			canvas.drawLine(0, getHeight() / 3, getWidth(), getHeight() / 3, p);
			canvas.drawLine(0, getHeight() * 2 / 3, getWidth(),
					getHeight() * 2 / 3, p);
		}

		// The grid branch changed the colour, so the bands need black set again.
		p.setColor(Color.BLACK);
		Rect rect1, rect2;
		// Portrait views get top and bottom bands, landscape views left and right ones; an exactly
		// square view gets a band size of 0, so nothing is hidden.
		if (getWidth() < getHeight()) {
			rect1 = new Rect(0, 0, getWidth(), bandSize);
			rect2 = new Rect(0, getHeight() - bandSize, getWidth(),
					getHeight());
		} else {
			rect1 = new Rect(0, 0, bandSize, getHeight());
			rect2 = new Rect(getWidth() - bandSize, 0, getWidth(), getHeight());
		}
		if (mIsSquare) {
			canvas.drawRect(rect1, p);
			canvas.drawRect(rect2, p);
		}
	}
}
