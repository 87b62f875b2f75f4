/*
 * Static helpers that turn an HTTP date header into a Date, and cached or raw response bytes into
 * a Bitmap; each one returns null for a null input.
 */
package com.rallavan.util.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rallavan.util.http.cache.CachedResponseData;

import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.util.Date;

public final class HttpUtils
{
    private HttpUtils()
    {
    }

    public static Date parseDateHeader( String header )
    {
        return header == null ? null : DateUtils.parseDate( header );
    }

    public static Bitmap getBitmap( CachedResponseData data ) {
        return data == null ? null : getBitmap( data.getResponseBody() );
    }
    
    public static Bitmap getBitmap( byte[] bt )
    {
        // Decodes the whole array, from offset 0 for bt.length bytes.
        return bt == null ? null : BitmapFactory.decodeByteArray( bt, 0, bt.length );
    }
}
