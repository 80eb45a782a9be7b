/*
 * onMeasure takes all the space offered and computes one child size for every child, either the
 * largest square or the largest 3:4 portrait box that fits. onLayout then centres each child in
 * that box, inset by its margins. The child size lives in fields, so onLayout relies on a measure
 * pass having run first.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// Centers its children, sized either square or 3:4 within the available space
public class PreviewLayout extends ViewGroup {
	/**
	 * Child size from the last onMeasure, read by onLayout.
	 */
	private int mChildWidth;
	private int mChildHeight;

	private boolean mIsSquare = false;

	public PreviewLayout(Context context) {
		super(context);
	}

	public PreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSquare(boolean is_square) {
		// Only an actual change of mode triggers a new measure and layout.
		if (mIsSquare != is_square) {
			mIsSquare = is_square;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int mw = MeasureSpec.getMode(widthMeasureSpec);
		final int mh = MeasureSpec.getMode(heightMeasureSpec);
		final int sw = MeasureSpec.getSize(widthMeasureSpec);
		final int sh = MeasureSpec.getSize(heightMeasureSpec);

		// The child size comes from the spec sizes, so at least one axis has to carry a real
		// bound.
		if (mw == MeasureSpec.UNSPECIFIED && mh == MeasureSpec.UNSPECIFIED) {
			throw new IllegalArgumentException("Layout must be constrained on at least one axis");
		}

		// The layout itself always claims the full offered size, wherever its children end up.
		setMeasuredDimension(resolveSize(sw, widthMeasureSpec), resolveSize(sh, heightMeasureSpec));

		int w, h;
		if (mIsSquare) {
			// Square mode uses the shorter side: 1080 x 1920 gives a 1080 x 1080 child.
			w = h = Math.min(sw, sh);
			mChildWidth = w;
			mChildHeight = h;
		} else {
			// A 3:4 box as tall as allowed: 1080 x 1200 gives 900 x 1200. If that is too wide, the
			// width decides instead: 1080 x 1920 gives 1080 x 1440.
			w = sh * 3 / 4;
			if (w > sw) {
				mChildWidth = sw;
				mChildHeight = sw * 4 / 3;
			} else {
				mChildWidth = w;
				mChildHeight = sh;
			}
		}
		
		// Every child is forced to exactly the same box size.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.EXACTLY);
		for (int j = 0; j < getChildCount(); j++) {
			View v = getChildAt(j);
			v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// All three factories return MarginLayoutParams because onLayout casts every child's
		// params to that type.
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();

				final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

				 // The offsets centre the box, for example (1080 - 900) / 2 = 90. Margins shrink
				 // the child inside the box rather than move the box.
				 int mx = (r - l - mChildWidth)/2;
				 int my = (b - t - mChildHeight)/2;
				int childTop = my + lp.topMargin;
				int childLeft = mx + lp.leftMargin;

				// The right and bottom edges come from the box size, not from the child's measured
				// size.
				child.layout(childLeft, childTop, mChildWidth + mx - lp.rightMargin, mChildHeight + my - lp.bottomMargin);
			}
		}
	}
}
