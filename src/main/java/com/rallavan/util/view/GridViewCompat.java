package com.rallavan.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.GridView;

/**
 * The multi-choice GridView of My books.
 */
public class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return a copy of the checked positions that clearing the grid's choices leaves unchanged;
     * null for null (no choice mode).
     */
    public static SparseBooleanArray makeClone(SparseBooleanArray positions) {
        return positions == null ? null : positions.clone();
    }
}
