package com.rallavan.util.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * An adapter view that lays its items out in one row and scrolls them sideways, by touch, by
 * fling or step by step through scrollAutomaticFor. Every item of the adapter is a child (it is
 * meant for short strips such as related books), so scrolling only moves what is drawn.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** The items must be built again on the next layout. */
    private boolean mDataChanged;
    /** The largest scroll position: the width of all the items less the view's own. */
    private int mMaxX;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollTo(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        return performItemClick(child, i, mAdapter.getItemId(i));
                    }
                }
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
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Items are not selected, only clicked. */
    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            final int count = mAdapter == null ? 0 : mAdapter.getCount();
            final int heightSpec = MeasureSpec.makeMeasureSpec(
                    bottom - top - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
            int x = getPaddingLeft();
            for (int i = 0; i < count; i++) {
                final View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                        getChildMeasureSpec(heightSpec, 0, params.height));
                child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
        }
        final int itemsRight = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + getPaddingRight();
        mMaxX = Math.max(0, itemsRight - (right - left));
        scrollTo(getScrollX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Scrolls to x, kept between the start and the end of the items.
     */
    public void scrollTo(int x) {
        super.scrollTo(Math.max(0, Math.min(x, mMaxX)), 0);
    }

    /**
     * One step of an automatic scroll, taken at once: the caller repeats it every delay
     * milliseconds.
     *
     * @param delay the milliseconds until the caller's next step
     * @param step  the pixels to move to the right
     * @return false, without moving, once the end of the items is shown
     */
    public boolean scrollAutomaticFor(int delay, int step) {
        if (getScrollX() >= mMaxX) {
            return false;
        }
        scrollTo(getScrollX() + step);
        return true;
    }
}
