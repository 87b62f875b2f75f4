package com.rallavan.util.http.cache;

import com.rallavan.util.http.IgnitedHttpRequest;
import com.rallavan.util.http.IgnitedHttpResponse;

/**
 * A request answered from the response cache: nothing is sent, so retries, expected statuses
 * and timeouts do not apply.
 */
public class CachedHttpRequest implements IgnitedHttpRequest
{
    private final CachedResponseData cachedData;

    private final String url;

    public CachedHttpRequest( CachedResponseData cachedData, String url )
    {
        this.cachedData = cachedData;
        this.url = url;
    }

    public IgnitedHttpRequest retries( int numRetries )
    {
        return this;
    }

    public IgnitedHttpRequest expecting( Integer... statusToExpect )
    {
        return this;
    }

    public IgnitedHttpRequest withTimeout( int totalMillisecondsTimeout )
    {
        return this;
    }

    public IgnitedHttpResponse send()
    {
        return new CachedHttpResponse( cachedData );
    }

    public String getRequestUrl()
    {
        return url;
    }
}
