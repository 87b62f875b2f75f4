/*
 * Loads a remote image into a RemoteImageView from a relative URL held in the column, passing the
 * view's declared width and height as query parameters; an empty URL hides the view and turns off
 * its progress indicator.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

public class UrlCustomImageBinder extends CursorBinder {

    public UrlCustomImageBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean ret = true;
        if (view instanceof RemoteImageView) {
            String url = mTransformation.transform(cursor, columnIndex);
            RemoteImageView remoteImageView = (RemoteImageView) view;
            if (TextUtils.isEmpty(url)) {
                // Both the progress indicator and the view are hidden, so nothing shows for a row
                // without an image.
                remoteImageView.showProgressView(false);
                remoteImageView.setVisibility(View.GONE);
            } else {
                remoteImageView.setVisibility(View.VISIBLE);
                ArrayList<NameValuePair> params = new ArrayList<>();
                // The sizes come from the layout params, not the measured size, so MATCH_PARENT or
                // WRAP_CONTENT are sent as their negative constants -1 and -2 rather than pixels.
                params.add(new BasicNameValuePair("width",
                        Integer.toString(remoteImageView.getLayoutParams().width)));
                params.add(new BasicNameValuePair("height",
                        Integer.toString(remoteImageView.getLayoutParams().height)));

                // StoreUrl combines the relative URL with the width and height pairs into the URL
                // that is loaded.
                remoteImageView.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(
                        url, params, mContext), true, false);
            }
        } else {
            ret = false;
        }

        return ret;
    }
}
