/*
 * Shows a page count as approximate text such as "~120" on an AppCompatTextView, and hides the
 * view when the count is zero or negative.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;

import java.util.Locale;

public class TextPagesBinder extends CursorBinder {

    public TextPagesBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean ret = true;

        if (view instanceof AppCompatTextView) {
            // The trimmed value must parse as an int; otherwise Integer.parseInt throws
            // NumberFormatException.
            int pages = Integer.parseInt(mTransformation.transform(cursor, columnIndex).trim());
            if (pages > 0) {
                ((AppCompatTextView)view).setText(String.format(Locale.US, "~%d", pages));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            ret = false;
        }

        return ret;
    }
}
