package com.rallavan.androidtiendainglesa.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class UrlHorizontalResizableIconBinder extends CursorBinder {

    public UrlHorizontalResizableIconBinder(Context context, CursorTransformation transformation) {
        super(context, transformation);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean ret;
        if (view instanceof RemoteImageView) {

            final RemoteImageView imageView = (RemoteImageView) view;
            final String url = mTransformation.transform(cursor, columnIndex);

            // The ImageView might be attached to a parent view with MATCH_PARENT
            // However this size wouldn't be known until Layout. Is important to load the image once
            // we know the width of the imageView because this image grows a lot bigger than the
            // default. post() would only load the image once the view height/width is measured (in onLayout)
            Runnable loadImageRunnable = new Runnable() {
                @Override
                public void run() {
                    UrlHorizontalResizableIconBinder.this.loadImage(imageView, url);
                }
            };
            imageView.setCallback(loadImageRunnable);
            imageView.post(loadImageRunnable);
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    private void loadImage(RemoteImageView imageView, String url) {
        List<NameValuePair> params = new ArrayList<>(1);
        // width won't be negative. So even if it's 0, don't set it
        int newImageWidth = imageView.getWidth();
        if (newImageWidth > 0) {
            params.add(new BasicNameValuePair("size", Integer.toString(newImageWidth)));
            final String newUrl = StoreUrl.storeUrlFromRelativeUrlStringWithParams(url, params,
                    mContext);
            imageView.loadImageFromUrl(newUrl, true, true);
        }
    }
}
