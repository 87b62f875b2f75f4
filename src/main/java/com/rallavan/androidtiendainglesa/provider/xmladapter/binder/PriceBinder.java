/*
 * Fills a text view with a book's price or install state: the row's status column picks between a
 * cloud icon, an installing label, an installed label, or, for an unknown status, a free label or
 * empty text.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.model.StoreBook;

public class PriceBinder extends CursorBinder {

    public PriceBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean ret = true;

        if (view instanceof AppCompatTextView) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a
            // transformed value such as "1" or "yes" counts as not free.
            boolean isFree = Boolean.parseBoolean(
                    mTransformation.transform(cursor, columnIndex).trim());
            // The status column is looked up by name, so a cursor without it throws
            // IllegalArgumentException even when columnIndex is valid.
            StoreBook.Status status = StoreBook.Status.getfromOrdinal(
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")));

            switch (status) {
                case NOT_INSTALLED:
                    ImageSpan cloudSpan = new ImageSpan(mContext, R.drawable.mini_cloud);
                    // The single space is a placeholder character that the span covering index 0
                    // to 1 draws as the cloud image.
                    SpannableString cloudString = new SpannableString(" ");
                    cloudString.setSpan(cloudSpan, 0, 1, 0);
                    ((AppCompatTextView)view).setText(cloudString);
                    break;
                case METADATA_DOWNLOAD_REQUIRED:
                case DOWNLOAD_REQUIRED:
                    ((AppCompatTextView)view).setText(R.string.instalando);
                    break;
                case NO_DOWNLOAD_REQUIRED:
                    ((AppCompatTextView)view).setText(R.string.installed);
                    break;
                case UNKNOWN:
                    if (isFree) {
                        ((AppCompatTextView)view).setText(R.string.free);
                    } else {
                        ((AppCompatTextView)view).setText(null);
                    }
                    break;
            }
        } else {
            ret = false;
        }

        return ret;
    }
}
