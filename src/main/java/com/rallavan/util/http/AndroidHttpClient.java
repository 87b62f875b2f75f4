/*
 * Builds the shared HTTP client and lets logging of its requests be switched on and off.
 * newInstance writes the user agent and socket timeout into the caller's HttpParams before handing
 * them to both the connection manager and the client, so that object is changed. enableCurlLogging
 * installs a CurlLogger interceptor, which runs on each outgoing request and writes a curl command
 * line to the Android log.
 */
package com.rallavan.util.http;

import android.content.Context;
import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.SchemeRegistryFactory;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.ExecutionContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The HTTP client that IgnitedHttp shares among its requests: cz.msebera's DefaultHttpClient over
 * a thread-safe connection pool sized by the given parameters, with optional logging of each
 * request as a curl command.
 */
@SuppressWarnings( "deprecation" )
public final class AndroidHttpClient extends DefaultHttpClient
{
    private AndroidHttpClient( ThreadSafeClientConnManager connectionManager, HttpParams params )
    {
        super( connectionManager, params );
    }

    public static AndroidHttpClient newInstance( String userAgent, Context context, HttpParams params, int socketTimeout )
    {
        HttpProtocolParams.setUserAgent( params, userAgent );
        HttpConnectionParams.setSoTimeout( params, socketTimeout );
        // The default scheme registry supplies the socket factories for the http and https
        // schemes.
        return new AndroidHttpClient( new ThreadSafeClientConnManager( params, SchemeRegistryFactory.createDefault() ), params );
    }

    public void enableCurlLogging( String tag, int level )
    {
        // Removing first keeps at most one CurlLogger installed. Calling this again, e.g. to
        // change the tag or level, does not log each request twice.
        disableCurlLogging();
        addRequestInterceptor( new CurlLogger( tag, level ) );
    }

    public void disableCurlLogging()
    {
        removeRequestInterceptorByClass( CurlLogger.class );
    }

    private static final class CurlLogger implements HttpRequestInterceptor
    {
        private final String tag;

        private final int level;

        CurlLogger( String tag, int level )
        {
            this.tag = tag;
            this.level = level;
        }

        public void process( HttpRequest request, HttpContext context )
        {
            StringBuilder curl = new StringBuilder( "curl -X " ).append( request.getRequestLine().getMethod() );
            for ( Header header : request.getAllHeaders() )
            {
                curl.append( " --header \"" ).append( header ).append( '"' );
            }
            // The request line may hold only the path, so the scheme and host are taken from the
            // execution context. When the context has no target host, only the request URI is
            // printed.
            HttpHost host = ( HttpHost ) context.getAttribute( ExecutionContext.HTTP_TARGET_HOST );
            curl.append( " \"" ).append( host == null ? "" : host.toURI() ).append( request.getRequestLine().getUri() ).append( '"' );
            // level is an android.util.Log priority such as Log.VERBOSE.
            Log.println( level, tag, curl.toString() );
        }
    }
}
