/*
 * Serves a stored CachedResponseData as a response with no network involved. The body getters all
 * read one stored array, and the headers come only from the fields that were saved with it.
 */
package com.rallavan.util.http.cache;

import com.rallavan.util.Constants;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A 200 response made of cached data; its headers are the ones the data was stored with.
 */
public class CachedHttpResponse implements IgnitedHttpResponse
{
    private final CachedResponseData cachedData;

    public CachedHttpResponse( CachedResponseData cachedData )
    {
        this.cachedData = cachedData;
    }

    public int getStatusCode()
    {
        // The status is 200 whatever status the data was first fetched with.
        return HttpStatus.SC_OK;
    }

    public String getResponseBodyAsString()
    {
        return new String( getResponseBodyAsBytes(), Charset.forName( Constants.DEFAULT_ENCODING ) );
    }

    public byte[] getResponseBodyAsBytes()
    {
        // Returns the stored array itself, so changing it changes the cached body.
        return cachedData.getResponseBody();
    }

    public InputStream getResponseBody()
    {
        // Each call gives a new stream that starts at the beginning of the body.
        return new ByteArrayInputStream( getResponseBodyAsBytes() );
    }

    public boolean isCachedResponse()
    {
        return true;
    }

    /** Last-Modified and Expires come back as a Date, the ETag as a String. */
    public Object getHeader( ResponseHeader header, Object defaultValue )
    {
        Object value = null;
        // Only these three headers are stored; any other, such as contentLength, takes the default
        // branch.
        switch ( header )
        {
            case lastModified:
                value = cachedData.getLastModified();
                break;
            case etag:
                value = cachedData.getETag();
                break;
            case expires:
                value = cachedData.getExpires();
                break;
            default:
                break;
        }
        // A header stored as null, such as a missing ETag, also yields defaultValue.
        return value == null ? defaultValue : value;
    }

    public CachedResponseData getCachedResponseData()
    {
        return cachedData;
    }
}
