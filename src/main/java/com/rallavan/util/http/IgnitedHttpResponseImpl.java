package com.rallavan.util.http;

import com.rallavan.util.http.cache.CachedHttpResponse;
import com.rallavan.util.http.cache.CachedResponseData;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

/**
 * A response read from the network. Its body and its ETag, Last-Modified and Expires headers make
 * the CachedResponseData that a GET stores in the response cache.
 */
class IgnitedHttpResponseImpl extends CachedHttpResponse
{
    private final HttpResponse response;

    IgnitedHttpResponseImpl( HttpResponse response, byte[] body )
    {
        super( new CachedResponseData( body, header( response, ResponseHeader.etag ),
                HttpUtils.parseDateHeader( header( response, ResponseHeader.lastModified ) ),
                HttpUtils.parseDateHeader( header( response, ResponseHeader.expires ) ) ) );
        this.response = response;
    }

    private static String header( HttpResponse response, ResponseHeader header )
    {
        Header found = response.getFirstHeader( header.name );
        return found == null ? null : found.getValue();
    }

    @Override
    public int getStatusCode()
    {
        return response.getStatusLine().getStatusCode();
    }

    @Override
    public boolean isCachedResponse()
    {
        return false;
    }

    /** Last-Modified and Expires come back as a Date, the other headers as a String. */
    @Override
    public Object getHeader( ResponseHeader header, Object defaultValue )
    {
        if ( header == ResponseHeader.contentRange || header == ResponseHeader.contentLength ) {
            String value = header( response, header );
            return value == null ? defaultValue : value;
        }
        return super.getHeader( header, defaultValue );
    }
}
