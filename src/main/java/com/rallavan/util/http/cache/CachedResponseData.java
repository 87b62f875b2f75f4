package com.rallavan.util.http.cache;

import com.rallavan.util.cache.CacheValue;

import java.util.Date;

/**
 * A response body with the headers that revalidate it, as kept in the response cache.
 */
public class CachedResponseData extends CacheValue
{
    private static final long serialVersionUID = 3511392795683471374L;

    private final byte[] responseBody;

    public CachedResponseData( byte[] responseBody, String etag, Date lastModified, Date expires )
    {
        super( etag, lastModified, expires );
        this.responseBody = responseBody;
    }

    public byte[] getResponseBody()
    {
        return responseBody;
    }

    @Override
    public int getContentLength()
    {
        return responseBody.length;
    }
}
