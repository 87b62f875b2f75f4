/*
 * Toggles an AppCompatImageView's visibility from a text-type column: the value "none" hides it,
 * any other value shows it, and the image itself is not changed.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;

public class TextTypeImageBinder extends CursorBinder {

    public TextTypeImageBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Starts false so views that are not AppCompatImageView are reported as not handled.
        boolean ret = false;
        if (view instanceof AppCompatImageView) {
            String textType = mTransformation.transform(cursor, columnIndex);
            // Matching trims and ignores case, so " None " also hides the view.
            if (textType.trim().equalsIgnoreCase("none")) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            ret = true;
        }
        return ret;
    }
}
