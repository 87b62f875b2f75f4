/*
 * Loads a remote image into a RemoteImageView from a relative URL in the column, requesting it at
 * the view's layout width through a single size parameter; an empty or null URL hides the view.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

public class UrlImageBinder extends CursorBinder {

    public UrlImageBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean ret = true;
        if (view instanceof RemoteImageView) {
            String url = mTransformation.transform(cursor, columnIndex);
            RemoteImageView remoteImageView = (RemoteImageView) view;
            // TextUtils.isEmpty treats null and "" alike, so a missing column value hides the view
            // instead of loading.
            if (TextUtils.isEmpty(url)) {
                remoteImageView.setVisibility(View.GONE);
            } else {
                remoteImageView.setVisibility(View.VISIBLE);
                remoteImageView.loadImageFromUrl(
                        StoreUrl.storeUrlFromRelativeUrlStringWithParam(url,
                                new BasicNameValuePair("size",
                                        Integer.toString(remoteImageView.getLayoutParams().width)),
                                mContext), true, false);
            }
        } else {
            ret = false;
        }

        return ret;
    }
}
