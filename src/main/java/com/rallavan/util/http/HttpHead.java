/*
 * Builds a HEAD request that carries every default header and, when a cached response is given,
 * the validators taken from it, so the server can answer 304 while the cached copy still holds.
 * IgnitedHttp.get uses it to revalidate a cache entry before it falls back to a full GET.
 */
package com.rallavan.util.http;

import com.rallavan.util.http.cache.CachedHttpResponse;

import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;

public class HttpHead extends IgnitedHttpRequestBase
{
    HttpHead( IgnitedHttp ignitedHttp, String url, HashMap<String, String> defaultHeaders, CachedHttpResponse cachedResponse )
    {
        super( ignitedHttp );

        request = new cz.msebera.android.httpclient.client.methods.HttpHead( url );

        for ( String header : defaultHeaders.keySet() )
        {
            request.setHeader( header, defaultHeaders.get( header ) );
        }

        // A null cache gives a plain HEAD; Last-Modified goes back as If-Modified-Since in HTTP
        // date format and ETag as If-None-Match.
        if( cachedResponse != null ) {
            Date lastModified = ( Date ) cachedResponse.getHeader( IgnitedHttpResponse.ResponseHeader.lastModified, null );
            String etag = ( String ) cachedResponse.getHeader( IgnitedHttpResponse.ResponseHeader.etag, null );

            if ( lastModified != null ) {
                request.setHeader( IgnitedHttpRequest.RequestHeader.ifModifiedSince.name, DateUtils.formatDate( lastModified ) );
            }

            if ( etag != null ) {
                request.setHeader( IgnitedHttpRequest.RequestHeader.ifNoneMatch.name, etag );
            }
        }
    }
}
