package com.rallavan.util.http;

import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.cache.CachedResponseData;

import cz.msebera.android.httpclient.HttpStatus;

import java.net.ConnectException;
import java.util.HashMap;

/**
 * GET request. A 200 response is stored in the client's response cache, when one is enabled,
 * under the UriKey of its URL, where IgnitedHttp.get and the store lists find it again.
 */
public class HttpGet extends IgnitedHttpRequestBase
{
    HttpGet( IgnitedHttp ignitedHttp, String url, HashMap<String, String> defaultHeaders )
    {
        super( ignitedHttp, new cz.msebera.android.httpclient.client.methods.HttpGet( url ), defaultHeaders );
    }

    @Override
    public IgnitedHttpResponse send() throws ConnectException
    {
        IgnitedHttpResponse response = super.send();
        MemoryAndDiskLruCache<UriKey, CachedResponseData> cache = ignitedHttp.getResponseCache();
        if ( cache != null && response.getStatusCode() == HttpStatus.SC_OK ) {
            cache.put( new UriKey( getRequestUrl() ), response.getCachedResponseData() );
        }
        return response;
    }
}
