/*
 * Stores the transformed column value as the view's tag instead of showing it, accepting every
 * view type, so it always returns true.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;

public class TagBinder extends CursorBinder {

    public TagBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String tag = mTransformation.transform(cursor, columnIndex);
        // Replaces any tag set earlier on this view.
        view.setTag(tag);
        return true;
    }
}
