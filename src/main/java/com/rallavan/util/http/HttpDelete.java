/*
 * Wraps a library DELETE for the URL in the shared request base, with the client's default
 * headers.
 */
package com.rallavan.util.http;

import java.util.HashMap;

public class HttpDelete extends IgnitedHttpRequestBase
{
    HttpDelete( IgnitedHttp ignitedHttp, String url, HashMap<String, String> defaultHeaders )
    {
        super( ignitedHttp, new cz.msebera.android.httpclient.client.methods.HttpDelete( url ), defaultHeaders );
    }
}
