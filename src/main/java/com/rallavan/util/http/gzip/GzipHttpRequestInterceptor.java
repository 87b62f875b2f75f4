package com.rallavan.util.http.gzip;

import com.rallavan.util.http.IgnitedHttpRequest;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Asks for a gzip body. A second instance on the same client adds no second header.
 */
public class GzipHttpRequestInterceptor implements HttpRequestInterceptor
{
    public void process( HttpRequest request, HttpContext context )
    {
        if ( !request.containsHeader( IgnitedHttpRequest.RequestHeader.acceptEncoding.name ) ) {
            request.addHeader( IgnitedHttpRequest.RequestHeader.acceptEncoding.name, IgnitedHttpRequest.GZIP_ENCODING );
        }
    }
}
