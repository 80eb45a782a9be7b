/*
 * Lays out adapter items side by side from left to right and scrolls them with drag gestures,
 * attaching only the items that overlap the padded area. Child index i always holds adapter
 * position mFirstPosition + i; tap mapping, selection and child removal rely on this. onLayout
 * rebuilds the children from mFirstPosition and mFirstLeft when the data, adapter, selection or
 * bounds change, while a drag moves the attached children directly. Both paths end in
 * fillAndClamp, which adds, drops and shifts children and stores the new mFirstLeft.
 */
package com.pellevan.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayDeque;

/**
 * A horizontal strip of the adapter's views, scrolled by dragging. Only the visible items are
 * attached; views scrolled out are handed back to the adapter as convert views (one view type).
 * A tap on an item calls the click listener and then selects the item; setSelection calls the
 * selected listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Views removed from the strip, handed out again as convert views by addChild and onMeasure in
     * first-in, first-out order.
     */
    private final ArrayDeque<View> mRecycledViews = new ArrayDeque<>();
    /** Adapter position of the first attached child. */
    private int mFirstPosition = 0;
    /** Left edge of the first child, kept when the children are rebuilt. */
    private int mFirstLeft = 0;
    /**
     * INVALID_POSITION until setSelection accepts a position; setAdapter resets it.
     */
    private int mSelectedPosition = INVALID_POSITION;
    /** The children must be rebuilt from the adapter at the next layout. */
    private boolean mDataChanged = true;
    private GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // mFirstPosition and mFirstLeft are kept, so the next layout rebuilds at the same
            // scroll offset, clamped if the data shrank.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data starts again at the first item with no scroll offset.
            mFirstPosition = 0;
            mFirstLeft = getPaddingLeft();
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFirstLeft = getPaddingLeft();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true lets dispatchTouchEvent report the down as handled, so the rest
                // of the gesture comes here even when no child takes it.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Stops an enclosing scrolling parent from intercepting once the strip is being
                // dragged.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, which moves the content left.
                scrollStrip(Math.round(distanceX));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Only x is tested, with the left edge inclusive and the right edge exclusive,
                    // so a touch on a shared edge goes to the right-hand item.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        // The click listener runs before setSelection, so it still sees the
                        // previous selection.
                        setSelection(position);
                        return true;
                    }
                }
                // A tap on the padding or past the last item is not consumed.
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mDataObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mDataObserver);
        // Views from the old adapter are dropped rather than passed to the new one as convert
        // views.
        mRecycledViews.clear();
        removeAllViewsInLayout();
        mSelectedPosition = INVALID_POSITION;
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Null when nothing is selected or the selected item is not attached; e.g. selection 7,
        // first position 5 and 4 children give child 2.
        int index = mSelectedPosition - mFirstPosition;
        return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
    }

    /**
     * Selects the item, scrolls it into view when it is outside the strip, and calls the
     * selected listener (also when the item was selected already).
     */
    @Override
    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount())
            return;
        mSelectedPosition = position;
        // An attached item keeps the current scroll; otherwise the next layout starts the strip at
        // it, and fillAndClamp may pull it right when the items after it don't fill the width.
        if (position < mFirstPosition || position >= mFirstPosition + getChildCount()) {
            mFirstPosition = position;
            mFirstLeft = getPaddingLeft();
            mDataChanged = true;
            requestLayout();
        }
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null)
            listener.onItemSelected(this, getSelectedView(), position, mAdapter.getItemId(position));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        // The detector sees every event before the children, so a drag that starts on a child
        // still scrolls; the event counts as handled if either side took it.
        return super.dispatchTouchEvent(event) || handled;
    }

    /**
     * A strip that wraps its content takes the height of its first item.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            int height = getPaddingTop() + getPaddingBottom();
            if (mAdapter != null && mAdapter.getCount() > 0) {
                // Item 0 is measured through the recycle queue and its view put back, so the next
                // addChild can reuse it.
                View child = mAdapter.getView(0, mRecycledViews.poll(), this);
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(unspecified, unspecified);
                mRecycledViews.offer(child);
                height += child.getMeasuredHeight();
            }
            // With UNSPECIFIED the full height is kept; the width stays as super.onMeasure set it.
            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A pass with unchanged bounds and data keeps the scrolled children as they are.
        if (!mDataChanged && !changed)
            return;
        mDataChanged = false;
        // All children go to the recycle queue first, so the rebuild gets them back as convert
        // views.
        while (getChildCount() > 0)
            recycleChild(0);
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mFirstPosition = 0;
            mFirstLeft = getPaddingLeft();
            return;
        }
        // If the data shrank past the first item, the rebuild starts at the last item and
        // fillAndClamp then fills leftwards.
        if (mFirstPosition >= mAdapter.getCount()) {
            mFirstPosition = mAdapter.getCount() - 1;
            mFirstLeft = getPaddingLeft();
        }
        // fillAndClamp needs at least one placed child to measure from.
        View first = addChild(mFirstPosition, 0);
        placeChild(first, mFirstLeft);
        fillAndClamp();
    }

    /**
     * Moves the content left by dx pixels (right for a negative dx), within the ends of the strip.
     */
    private void scrollStrip(int dx) {
        if (getChildCount() == 0 || dx == 0)
            return;
        offsetChildren(-dx);
        fillAndClamp();
        invalidate();
    }

    /**
     * Fills the gaps on both sides, then moves the content back when there is room before the
     * first item or after the last one, and drops the children that are out of sight.
     */
    private void fillAndClamp() {
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int shift;
        // Repeats because a shift can open a new gap: moving the content right to close a gap
        // after the last item can expose room on the left for fillLeft.
        do {
            removeHiddenChildren(start, end);
            fillRight(end);
            fillLeft(start);
            View first = getChildAt(0);
            View last = getChildAt(getChildCount() - 1);
            shift = 0;
            // Example: width 300, no padding, three 80-px items ending at 240 gives shift 60; item
            // 0 would then start at 60, so the next check resets the shift to 0 and the short list
            // stays at the left.
            if (mFirstPosition + getChildCount() == mAdapter.getCount() && last.getRight() < end)
                shift = end - last.getRight();
            if (mFirstPosition == 0 && first.getLeft() + shift > start)
                shift = start - first.getLeft();
            offsetChildren(shift);
        } while (shift != 0);
        removeHiddenChildren(start, end);
        // Saved so a rebuild in onLayout puts the first item back at the same offset, which may
        // lie left of the padding.
        mFirstLeft = getChildAt(0).getLeft();
    }

    private void fillRight(int end) {
        View last = getChildAt(getChildCount() - 1);
        // Appends the following positions until the right edge reaches the padded end or the
        // adapter runs out.
        while (last.getRight() < end && mFirstPosition + getChildCount() < mAdapter.getCount()) {
            View child = addChild(mFirstPosition + getChildCount(), getChildCount());
            placeChild(child, last.getRight());
            last = child;
        }
    }

    private void fillLeft(int start) {
        View first = getChildAt(0);
        while (first.getLeft() > start && mFirstPosition > 0) {
            // Decremented before adding at index 0, which keeps child i at position mFirstPosition
            // + i.
            mFirstPosition--;
            View child = addChild(mFirstPosition, 0);
            // addChild measures the view first, because its left edge depends on the measured
            // width.
            placeChild(child, first.getLeft() - child.getMeasuredWidth());
            first = child;
        }
    }

    /**
     * Keeps at least one child, so the strip always knows where its content is.
     */
    private void removeHiddenChildren(int start, int end) {
        while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
            recycleChild(0);
            // Removing from the front moves the first position up by one.
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end)
            recycleChild(getChildCount() - 1);
    }

    private void offsetChildren(int dx) {
        if (dx == 0)
            return;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).offsetLeftAndRight(dx);
    }

    private View addChild(int position, int index) {
        View child = mAdapter.getView(position, mRecycledViews.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addViewInLayout(child, index, params, true);

        // Example: a strip 100 px tall with 8 px padding at top and bottom gives 84.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int heightSpec;
        if (params.height >= 0)
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT)
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        else
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        // Any width other than an exact pixel size, MATCH_PARENT included, is measured
        // unconstrained.
        int widthSpec = (params.width >= 0)
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
        return child;
    }

    private void placeChild(View child, int left) {
        int top = getPaddingTop();
        // Items are aligned to the top padding and keep their measured height.
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        // Removed without requesting a layout, since this runs during layout and scrolling.
        removeViewInLayout(child);
        mRecycledViews.offer(child);
    }
}
