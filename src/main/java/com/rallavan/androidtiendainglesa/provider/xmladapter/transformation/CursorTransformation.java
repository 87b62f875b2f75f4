/*
 * Turns a cursor column into a display string, which subclasses must supply, or into an int
 * resource id, which by default is the raw column int.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.transformation;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorTransformation {

    protected final Context mContext;

    public CursorTransformation(Context context) {
        mContext = context;
    }

    public abstract String transform(Cursor cursor, int columnIndex);
    public int transformToResource(Cursor cursor, int columnIndex) {
        return cursor.getInt(columnIndex);
    }
}
