package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;

/**
 * Binds one cursor column to one view of a row, through the column's transformation.
 */
public abstract class CursorBinder {

    protected final Context mContext;
    protected final CursorTransformation mTransformation;

    public CursorBinder(Context context, CursorTransformation transformation) {
        mContext = context;
        mTransformation = transformation;
    }

    /**
     * Returns false when the view is not of the kind this binder sets.
     */
    public abstract boolean setViewValue(View view, Cursor cursor, int columnIndex);
}
