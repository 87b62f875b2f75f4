/*
 * Writes the transformed column value as the text of an AppCompatTextView; any other view type is
 * left untouched and the method returns false.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;

public class StringBinder extends CursorBinder {

    public StringBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean ret = true;

        if (view instanceof AppCompatTextView) {
            // Whatever string the transformation returns is shown as is, with no trimming or
            // formatting here.
            String texto = mTransformation.transform(cursor, columnIndex);
            ((AppCompatTextView)view).setText(texto);
        } else {
            ret = false;
        }

        return ret;
    }
}
