/*
 * Checks that an ExpandableHeightGridView measured with an unbounded height is one row tall until
 * setExpanded(true). After that, it measures the height of all its rows.
 */
package com.rallavan.util.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpandableHeightGridViewTest {

    @Test
    public void expandedGridMeasuresAllItsRowsInAScrollingParent() {
        ExpandableHeightGridView grid = new ExpandableHeightGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(2);
        // Five items 40 px high in two columns: three rows.
        grid.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new String[5]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return item;
            }
        });
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        // An UNSPECIFIED height is what a scrolling parent passes to its child.
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        grid.measure(width, unbounded);
        // Not expanded, the grid's height is only one 40 px row.
        assertEquals(40, grid.getMeasuredHeight());

        grid.setExpanded(true);
        grid.measure(width, unbounded);
        // Five items in two columns make ceil(5 / 2) = 3 rows, and 3 × 40 = 120 with no spacing
        // set.
        assertEquals(120, grid.getMeasuredHeight());
    }
}
