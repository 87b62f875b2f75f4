/*
 * Fluent contract for a request built by IgnitedHttp: retry count, expected statuses and timeout
 * are set by chained calls that return the request, then send runs it and returns the response.
 */
package com.rallavan.util.http;

import java.net.ConnectException;

public interface IgnitedHttpRequest
{
    /**
     * Each constant maps to its header name on the wire through name.
     */
    public enum RequestHeader
    {
        ifNoneMatch( "If-None-Match" ),
        ifModifiedSince( "If-Modified-Since" ),
        contentType( "Content-Type" ),
        acceptEncoding( "Accept-Encoding" );
        
        public final String name;

        private RequestHeader( String name )
        {
            this.name = name;
        }
    }
    
    String GZIP_ENCODING = "gzip";
    
    IgnitedHttpRequest retries(int numRetries);

    IgnitedHttpRequest expecting(Integer... statusToExpect);

    IgnitedHttpRequest withTimeout(int totalMillisecondsTimeout);

    IgnitedHttpResponse send() throws ConnectException;

    String getRequestUrl();
}
