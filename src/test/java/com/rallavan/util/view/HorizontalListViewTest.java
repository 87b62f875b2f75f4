/*
 * Checks that scrollAutomaticFor moves a HorizontalListView until the end of its last item reaches
 * the view's edge, then returns false. It also checks that scrollTo(0) lets automatic scrolling
 * start again.
 */
package com.rallavan.util.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

    @Test
    public void automaticScrollStopsAtTheEndOfTheItems() {
        HorizontalListView list = new HorizontalListView(RuntimeEnvironment.getApplication(), null);
        // Ten items 30 px wide in a view 100 px wide: the scroll ends at 200.
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new String[10]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new ViewGroup.LayoutParams(30, ViewGroup.LayoutParams.MATCH_PARENT));
                return item;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 50);
        // All ten items become children, not only the ones that fit in 100 px.
        assertEquals(10, list.getChildCount());

        int steps = 0;
        // Each call that scrolls returns true. The loop ends at the first call that returns false.
        while (list.scrollAutomaticFor(40, 60)) {
            steps++;
        }
        assertEquals(4, steps);
        // 10 × 30 = 300 px of items minus the 100 px view gives the 200 end.
        assertEquals(200, list.getScrollX());
        // At the end, a further call still does nothing.
        assertFalse(list.scrollAutomaticFor(40, 60));

        list.scrollTo(0);
        assertEquals(0, list.getScrollX());
        // Back at 0, the same call scrolls again.
        assertTrue(list.scrollAutomaticFor(40, 60));
    }
}
