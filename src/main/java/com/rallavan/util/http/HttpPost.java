/*
 * POST requests, with or without a body, built on the shared request base with the client's
 * default headers.
 */
package com.rallavan.util.http;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;

import java.util.HashMap;

public class HttpPost extends IgnitedHttpRequestBase
{
    HttpPost( IgnitedHttp ignitedHttp, String url, HashMap<String, String> defaultHeaders )
    {
        super( ignitedHttp, new cz.msebera.android.httpclient.client.methods.HttpPost( url ), defaultHeaders );
    }

    HttpPost( IgnitedHttp ignitedHttp, String url, HttpEntity payload, HashMap<String, String> defaultHeaders )
    {
        // The delegated constructor creates the library HttpPost, so the stored request can be
        // cast to set the payload as its entity.
        this( ignitedHttp, url, defaultHeaders );
        ( ( HttpEntityEnclosingRequest ) request ).setEntity( payload );
    }
}
