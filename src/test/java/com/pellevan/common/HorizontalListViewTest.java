/*
 * Checks HorizontalListView with ten items 100 px wide in a strip measured to 300 x 50. A tap
 * raises a click and then a select for the item under it. setSelection on an item out of view
 * scrolls and relayouts the strip so that item is shown and selected. Listener calls are logged in
 * order into calls, and one list compare at the end checks both their order and their content.
 */
package com.pellevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /**
     * EXACTLY specs force the 300 x 50 size without a parent. The strip only creates children for
     * its adapter during measure and layout, so this must run before any tap.
     */
    private static void layout(View strip) {
        strip.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        strip.layout(0, 0, 300, 50);
    }

    /**
     * Both events share down time 0 and an event time of 10 ms, so they form one short gesture.
     * The y value of 25 is the middle of the 50 px height, and each event is recycled once
     * dispatched.
     */
    private static void tap(View strip, float x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 10, action, x, 25, 0);
            strip.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** 10 items 100 px wide in a strip 300 px wide. */
    @Test
    public void tapAndSetSelectionSelectTheItem() {
        HorizontalListView strip = new HorizontalListView(context);
        strip.setAdapter(new BaseAdapter() {
            public int getCount() { return 10; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView : new View(context);
                v.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
                return v;
            }
        });
        strip.setOnItemClickListener((parent, view, position, id) -> calls.add("click " + position));
        strip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calls.add("select " + position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout(strip);

        // x = 150 falls in the second item (100 to 200), so child 1 is item 1.
        tap(strip, 150);
        assertSame(strip.getChildAt(1), strip.getSelectedView());
        // an item out of sight is brought in; the strip stops at its end, showing items 7, 8 and 9
        strip.setSelection(8);
        layout(strip);
        // Ten items of 100 px are 1000 px wide, so the strip can scroll at most 1000 − 300 = 700
        // px. That puts item 7 at x 0 as child 0 and item 8 at x 100 as child 1.
        assertEquals(0, strip.getChildAt(0).getLeft());
        assertSame(strip.getChildAt(1), strip.getSelectedView());
        // x = 250 is in child 2, which is item 9 after the scroll.
        tap(strip, 250);

        // setSelection logs only "select 8"; unlike a tap, it raises no click.
        assertEquals(List.of("click 1", "select 1", "select 8", "click 9", "select 9"), calls);
    }
}
