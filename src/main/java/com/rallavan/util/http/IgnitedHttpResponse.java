/*
 * Read side of a sent request: the status, the body as a string, bytes or stream, and headers
 * looked up by ResponseHeader with a fallback value, plus whether it came from the cache and its
 * cached data.
 */
package com.rallavan.util.http;

import com.rallavan.util.http.cache.CachedResponseData;

import java.io.IOException;
import java.io.InputStream;

public interface IgnitedHttpResponse
{
    public enum ResponseHeader
    {
        contentLength( "Content-Length" ),
        lastModified( "Last-Modified" ),
        etag( "ETag" ),
        expires( "Expires" ),
        contentRange( "Content-Range" );
        
        public final String name;

        private ResponseHeader( String name )
        {
            this.name = name;
        }
    }

    int getStatusCode();

    String getResponseBodyAsString() throws IOException;
    
    byte[] getResponseBodyAsBytes() throws IOException;

    InputStream getResponseBody() throws IOException;

    boolean isCachedResponse();

    /**
     * Returns Object because the value type differs by header; callers cast it, for example to
     * Date for Last-Modified and Expires and to String for ETag.
     */
    Object getHeader( ResponseHeader header, Object defaultValue );

    CachedResponseData getCachedResponseData();
}
