/*
 * A custom view that previews film grain by stretching the grain drawable over its whole area at
 * an adjustable opacity. setGrain stores the level and invalidates the view so that onDraw
 * repaints it.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class EffectPreview extends View {
	private int mGrain = 0;
	private Bitmap mBitmap;

	public EffectPreview(Context context) {
		super(context);
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grain);
	}

	public EffectPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grain);
	}

	public void setGrain(int grain) {
		mGrain = grain;
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(0xFF000000);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			// The grain level is used as the paint alpha, so 0 hides the overlay and 255 draws it
			// fully opaque. With no usable bitmap, nothing is drawn.
			paint.setAlpha(mGrain);
			canvas.drawBitmap(mBitmap, null, dst, paint);
		}
	}
}
