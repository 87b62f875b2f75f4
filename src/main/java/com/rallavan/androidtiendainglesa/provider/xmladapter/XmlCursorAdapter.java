package com.rallavan.androidtiendainglesa.provider.xmladapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.provider.xmladapter.binder.CursorBinder;
import com.rallavan.androidtiendainglesa.provider.xmladapter.binder.PriceBinder;
import com.rallavan.util.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListAdapter over a cursor whose rows are bound as an Adapters definition says. While a paging
 * adapter loads more data, its loading view follows the rows as one more item.
 */
public class XmlCursorAdapter extends BaseAdapter {

    private static final String TAG = XmlCursorAdapter.class.getName();

    private final LayoutInflater mInflater;
    private final int mLayout;
    private final String mSelection;
    private final String[] mColumns;
    private final List<Integer> mViewIds;
    private final List<CursorBinder> mBinders;
    private final boolean mPaging;
    private final View mLoadingView;
    /** Prices by sku (the book's repositoryId). */
    private final Map<String, String> mPrices = new HashMap<>();
    private Cursor mCursor;
    private boolean mIsLoadingData;

    XmlCursorAdapter(Context context, int layout, String selection, List<String> columns,
                     List<Integer> viewIds, List<CursorBinder> binders, boolean paging,
                     View loadingView) {
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
        mSelection = selection;
        mColumns = columns.toArray(new String[columns.size()]);
        mViewIds = viewIds;
        mBinders = binders;
        mPaging = paging;
        mLoadingView = loadingView;
    }

    /** The projection for the REST provider, in the definition's order. */
    public String[] getColumns() {
        return mColumns;
    }

    /** The path of the row elements for the REST provider. */
    public String getSelection() {
        return mSelection;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * The grid is told even when the same cursor comes back, since a PagingCursor grows in place.
     * Returns the previous cursor, which is not closed.
     */
    public Cursor swapCursor(Cursor cursor) {
        final Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        return old;
    }

    /** The number of data rows, without the loading row. */
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean hasItems() {
        return getItemCount() > 0;
    }

    public boolean isLoadingData() {
        return mIsLoadingData;
    }

    public void setIsLoadingData(boolean isLoadingData) {
        mIsLoadingData = isLoadingData;
        notifyDataSetChanged();
    }

    /**
     * True when a paging adapter that is not loading shows one of its last
     * DEFAULT_LIST_PAGE_SIZE_OVERFLOW items.
     */
    public boolean shouldRequestNextPage(int firstVisible, int visibleCount, int totalCount) {
        return mPaging && !mIsLoadingData && totalCount > 0
                && firstVisible + visibleCount >= totalCount - Constants.DEFAULT_LIST_PAGE_SIZE_OVERFLOW;
    }

    public void addNewPrices(Map<String, String> prices) {
        mPrices.putAll(prices);
        notifyDataSetChanged();
    }

    public void clearPricesMap() {
        mPrices.clear();
    }

    private boolean showsLoadingRow() {
        return mPaging && mIsLoadingData && mLoadingView != null && hasItems();
    }

    @Override
    public int getCount() {
        return getItemCount() + (showsLoadingRow() ? 1 : 0);
    }

    /** The cursor moved to that row; null for the loading row. */
    @Override
    public Object getItem(int position) {
        return position < getItemCount() && mCursor.moveToPosition(position) ? mCursor : null;
    }

    @Override
    public long getItemId(int position) {
        final int idIndex = mCursor == null ? -1 : mCursor.getColumnIndex(BaseColumns._ID);
        return getItem(position) != null && idIndex >= 0 ? mCursor.getLong(idIndex) : position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getItemCount() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < getItemCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItem(position) == null) {
            return mLoadingView;
        }
        final View row = convertView != null && convertView != mLoadingView ? convertView
                : mInflater.inflate(mLayout, parent, false);
        for (int i = 0; i < mColumns.length; i++) {
            final View view = mViewIds.get(i) == 0 ? null : row.findViewById(mViewIds.get(i));
            final int columnIndex = mCursor.getColumnIndex(mColumns[i]);
            if (view == null || columnIndex < 0) {
                continue;
            }
            if (!mBinders.get(i).setViewValue(view, mCursor, columnIndex) && Constants.DO_LOGGING) {
                Log.w(TAG, "Column " + mColumns[i] + " not bound to " + view);
            }
            // PriceBinder leaves the text empty only on a paid book whose library status is
            // unknown: that is where the store's price shows.
            if (mBinders.get(i) instanceof PriceBinder && view instanceof TextView
                    && TextUtils.isEmpty(((TextView) view).getText())) {
                final int skuIndex = mCursor.getColumnIndex("/repositoryId");
                ((TextView) view).setText(skuIndex < 0 ? null : mPrices.get(mCursor.getString(skuIndex)));
            }
        }
        return row;
    }
}
