/*
 * Holds one prepared HttpUriRequest and sends it through IgnitedHttp, passing itself as the
 * response handler so that the status check and the body read happen within execute. The
 * configuration methods return this and take effect only if called before send. send loops until a
 * response comes back or it throws. A rejected status fails at once, while any other IOException
 * is tried again up to maxRetries times with a fixed pause.
 */
package com.rallavan.util.http;

import android.os.SystemClock;
import android.util.Log;

import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A request sent through the IgnitedHttp's client. The whole body is read before send() returns.
 * Without expecting() every status comes back as a response; with it, any other status ends in a
 * ConnectException, as does a failure that outlasts the retries.
 */
public abstract class IgnitedHttpRequestBase implements IgnitedHttpRequest, ResponseHandler<IgnitedHttpResponse>
{
    private static final String TAG = "IgnitedHttpRequest";

    final IgnitedHttp ignitedHttp;

    /**
     * withTimeout and getRequestUrl dereference this, so it must be set before either is called.
     */
    protected HttpUriRequest request;

    /**
     * Counts extra attempts after the first: 3 allows up to 4 tries, and 0 or less allows one.
     */
    private int maxRetries = Constants.MAX_RETRIES;

    /**
     * Null accepts any status.
     */
    private List<Integer> expectedStatusCodes;

    IgnitedHttpRequestBase( IgnitedHttp ignitedHttp )
    {
        this.ignitedHttp = ignitedHttp;
    }

    IgnitedHttpRequestBase( IgnitedHttp ignitedHttp, HttpUriRequest request, HashMap<String, String> defaultHeaders )
    {
        this( ignitedHttp );
        this.request = request;
        for ( String header : defaultHeaders.keySet() )
        {
            // setHeader replaces a header of the same name instead of adding a second one.
            request.setHeader( header, defaultHeaders.get( header ) );
        }
    }

    public IgnitedHttpRequest retries( int numRetries )
    {
        maxRetries = numRetries;
        return this;
    }

    public IgnitedHttpRequest expecting( Integer... statusToExpect )
    {
        // Called with no arguments, the list is empty and every status is then rejected.
        expectedStatusCodes = Arrays.asList( statusToExpect );
        return this;
    }

    @SuppressWarnings( "deprecation" )
    public IgnitedHttpRequest withTimeout( int totalMillisecondsTimeout )
    {
        // The same value bounds the connect and each wait for data separately, and it applies per
        // attempt, not across retries.
        HttpConnectionParams.setConnectionTimeout( request.getParams(), totalMillisecondsTimeout );
        HttpConnectionParams.setSoTimeout( request.getParams(), totalMillisecondsTimeout );
        return this;
    }

    public String getRequestUrl()
    {
        return request.getURI().toString();
    }

    public IgnitedHttpResponse send() throws ConnectException
    {
        // attempt counts the failures so far; the loop ends only by returning or throwing.
        for ( int attempt = 0; ; attempt++ )
        {
            try
            {
                return ignitedHttp.execute( request, this, null );
            }
            catch ( HttpResponseException e )
            {
                // This is caught before IOException because HttpResponseException is one, so a
                // rejected status is never retried.
                throw connectException( "Unexpected status " + e.getStatusCode(), e );
            }
            catch ( IOException e )
            {
                // Timeouts and failed connections are tried again after a pause.
                if ( attempt >= maxRetries ) {
                    // With maxRetries 2, attempts 0 and 1 sleep and try again, and attempt 2
                    // throws.
                    throw connectException( e.getMessage(), e );
                }
                if ( Constants.DO_LOGGING ) { Log.w( TAG, "Retrying " + getRequestUrl(), e ); }
                // send blocks the calling thread through each pause as well as each network wait.
                SystemClock.sleep( Constants.RETRY_SLEEP_TIME_MILLIS );
            }
        }
    }

    public IgnitedHttpResponse handleResponse( HttpResponse response ) throws IOException
    {
        int status = response.getStatusLine().getStatusCode();
        // The check runs before the body is read, so a rejected response's body is not consumed
        // here.
        if ( expectedStatusCodes != null && !expectedStatusCodes.contains( status ) ) {
            throw new HttpResponseException( status, response.getStatusLine().getReasonPhrase() );
        }
        // A response without an entity gets an empty array rather than null.
        byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray( response.getEntity() );
        return new IgnitedHttpResponseImpl( response, body );
    }

    private ConnectException connectException( String message, IOException cause )
    {
        ConnectException e = new ConnectException( message + " for " + getRequestUrl() );
        // ConnectException has no constructor that takes a cause, so the cause is attached here.
        e.initCause( cause );
        return e;
    }
}
