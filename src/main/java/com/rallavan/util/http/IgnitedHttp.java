/*
 * Wraps one shared HTTP client and acts as a factory for GET, HEAD, POST, PUT and DELETE requests,
 * each built with the shared default headers and with this object, whose execute runs them on the
 * client. The constructor sets up the client first, then the gzip interceptors, then a
 * connectivity receiver, and release undoes these. An optional memory and disk response cache lets
 * get return a cached request instead of a network one, checking it again with a conditional HEAD
 * when the caller asks. Connection limits, timeouts and the proxy are changed by editing the
 * client's params in place.
 */
package com.rallavan.util.http;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.cache.CachedHttpRequest;
import com.rallavan.util.http.cache.CachedHttpResponse;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.http.gzip.GzipHttpRequestInterceptor;
import com.rallavan.util.http.gzip.GzipHttpResponseInterceptor;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;

public class IgnitedHttp
{
    static final String LOG_TAG = "HttpAdapter";

    /**
     * Created by setupHttpClient; the methods that use it do not check for null, so it must be
     * built before anything else.
     */
    private AndroidHttpClient httpClient;

    /**
     * This live map is passed to every request factory below; HttpHead copies its entries when it
     * is built, so later changes reach only requests built afterwards.
     */
    private final HashMap<String, String> defaultHeaders = new HashMap<>();
    
    /**
     * Null until one of the enable methods runs; get skips all cache logic while it is null.
     */
    private MemoryAndDiskLruCache<UriKey, CachedResponseData> responseCache;

    /**
     * Kept so that release unregisters the receiver from the same context it was registered on.
     */
    private Context receiverContext;

    private ConnectionChangedBroadcastReceiver connectivityReceiver;

    public IgnitedHttp(Context context, boolean enableGzip )
    {
        // Order matters: setGzipEncodingEnabled adds interceptors to httpClient, which must
        // already exist.
        setupHttpClient( context );
        setGzipEncodingEnabled( enableGzip );
        listenForConnectivityChanges( context );
    }

    protected void setupHttpClient(Context context) {
        HttpParams httpParams = new BasicHttpParams();

        // The pool waits at most this long for a free connection; the same constant caps both
        // per-route and total connections, so one host can take the whole pool.
        ConnManagerParams.setTimeout( httpParams, Constants.DEFAULT_WAIT_FOR_CONNECTION_TIMEOUT );
        ConnManagerParams.setMaxConnectionsPerRoute( httpParams, new ConnPerRouteBean( Constants.DEFAULT_MAX_CONNECTIONS ) );
        ConnManagerParams.setMaxTotalConnections( httpParams, Constants.DEFAULT_MAX_CONNECTIONS );
        HttpConnectionParams.setTcpNoDelay( httpParams, true );
        HttpProtocolParams.setVersion( httpParams, HttpVersion.HTTP_1_1 );

        httpClient = AndroidHttpClient.newInstance( Constants.DEFAULT_HTTP_USER_AGENT, context, httpParams, Constants.DEFAULT_SOCKET_TIMEOUT );
        if ( Constants.DO_LOGGING ) {
            httpClient.enableCurlLogging( LOG_TAG, Log.VERBOSE );
        }
        else {
            httpClient.disableCurlLogging();
        }
    }

    public void release() 
    {
        if ( httpClient != null ) {
            // Closing runs on its own thread, so release returns without waiting for the client to
            // shut down.
            new Thread( new Runnable() {
                public void run()
                {
                    httpClient.close();
                };
            } ).start();
        }
        if ( responseCache != null ) {
            responseCache.release();
        }
        // Nulling the field makes a second release skip unregistering, which Android rejects for a
        // receiver that is no longer registered.
        if ( connectivityReceiver != null ) {
            receiverContext.unregisterReceiver( connectivityReceiver );
            connectivityReceiver = null;
        }
    }

    public void listenForConnectivityChanges(Context context) {
        // The application context outlives any Activity passed in, so the registration is not tied
        // to that Activity's lifetime.
        receiverContext = context.getApplicationContext();
        connectivityReceiver = new ConnectionChangedBroadcastReceiver( this );
        receiverContext.registerReceiver( connectivityReceiver, new IntentFilter( "android.net.conn.CONNECTIVITY_CHANGE" ) );
    }

    public void setGzipEncodingEnabled(boolean enabled) {
        if ( enabled ) {
            httpClient.addRequestInterceptor( new GzipHttpRequestInterceptor() );
            httpClient.addResponseInterceptor( new GzipHttpResponseInterceptor() );
        }
        else {
            httpClient.removeRequestInterceptorByClass( GzipHttpRequestInterceptor.class );
            httpClient.removeResponseInterceptorByClass( GzipHttpResponseInterceptor.class );
        }
    }


    public void enableResponseMemoryCache( Context context, String dirName )
    {
        // Memory-only until enableDiskCache is called on it, as enableResponseDiskCache does.
        responseCache = new MemoryAndDiskLruCache<>( context, dirName );
    }
    
    public void enableResponseDiskCache( Context context, int diskStorageDevice, String dirName )
    {
        // Builds a fresh memory cache first, so enableDiskCache has an object to attach to.
        enableResponseMemoryCache(context, dirName);
        responseCache.enableDiskCache( context, diskStorageDevice );
    }
    
    public void clearResponseCache()
    {
        // One of the enable methods must have run first, because responseCache is used without a
        // null check.
        responseCache.clear();
    }

    public synchronized MemoryAndDiskLruCache<UriKey, CachedResponseData> getResponseCache()
    {
        return responseCache;
    }

    public HttpParams getParams() {
        return httpClient.getParams();
    }

    /**
     * Runs a request on the shared client with its current params, interceptors and retry handler.
     */
    public <T> T execute( HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context ) throws IOException
    {
        return httpClient.execute( request, responseHandler, context );
    }

    public void setHttpRequestRetryHandler( HttpRequestRetryHandler retryHandler ) {
        httpClient.setHttpRequestRetryHandler( retryHandler );
    }

    /**
     * Only a mobile network gets a proxy, and only when a host and a port of at least 0 are both
     * known; any other active network clears the proxy. With a null context or no active network,
     * the previous proxy setting stays.
     */
    public void updateProxySettings( Context context ) 
    {
        if ( context != null ) 
        {
            HttpParams httpParams = httpClient.getParams();
            ConnectivityManager connectivity = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            
            NetworkInfo nwInfo = connectivity.getActiveNetworkInfo();
            if ( nwInfo != null )
            {
                if( Constants.DO_LOGGING ) { Log.i( LOG_TAG, nwInfo.toString() ); }
                
                if ( nwInfo.getType() == ConnectivityManager.TYPE_MOBILE ) 
                {
                    String proxyHost = AndroidUtils.getProxyHost( context );
                    int proxyPort = AndroidUtils.getPort( context );

                    if ( proxyHost != null && proxyPort > -1 ) {
                        HttpHost proxy = new HttpHost( proxyHost, proxyPort );
                        httpParams.setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
                    }
                    else {
                        httpParams.setParameter( ConnRoutePNames.DEFAULT_PROXY, null );
                    }
                }
                else {
                    httpParams.setParameter( ConnRoutePNames.DEFAULT_PROXY, null );
                }
            }
        }
    }

    /**
     * Chooses between a cached request and a network one. When useCachedForHead is false, or no
     * cache is set up, it returns a fresh GET. Otherwise it takes the entry from cachedResponse,
     * or looks it up in the cache under the URL key.
     */
    public IgnitedHttpRequest get( String url, CachedResponseData cachedResponse, boolean compareCachedData, boolean sendHeadIfNotExpired, boolean useCachedForHead )
    { 
        if ( useCachedForHead )
        {
            if ( cachedResponse == null && responseCache != null ) {
                cachedResponse = responseCache.get( new UriKey( url ) );
            }

            if ( cachedResponse != null && responseCache != null )
            {
                // A fresh entry is served with no network call: with compareCachedData set and an
                // expiry of 12:05 checked at 12:00, compareTo returns a value above 0.
                if( compareCachedData && cachedResponse.getExpires() != null && cachedResponse.getExpires().compareTo( new Date() )>  0 )
                {
                    if( Constants.DO_LOGGING ) {
                        Log.d( LOG_TAG, "Cache is not expired, it will on " + cachedResponse.getExpires() + " for " + url );

                    }
                    return new CachedHttpRequest( cachedResponse, url );
                }
                
                // From here the entry is either expired or was not checked; without
                // sendHeadIfNotExpired it is served anyway.
                if( !sendHeadIfNotExpired )
                {
                    return new CachedHttpRequest( cachedResponse, url );
                }
                else
                {
                    try 
                    {
                        // Sends one conditional HEAD, allowed a single retry, carrying the entry's
                        // Last-Modified and ETag; 304, 405 and 200 are the accepted statuses.
                        IgnitedHttpResponse headResponse = head( url, new CachedHttpResponse( cachedResponse ) ).retries( 1 ).expecting( HttpStatus.SC_NOT_MODIFIED, HttpStatus.SC_METHOD_NOT_ALLOWED, HttpStatus.SC_OK ).send();

                        if ( headResponse.getStatusCode() == HttpStatus.SC_NOT_MODIFIED ) 
                        {
                            // A 304 keeps the cached body. Its expiry moves to the server's new
                            // Expires header, or stays the same when that header is absent, and
                            // the updated entry is written back to the cache.
                            Date newExpires = ( Date ) headResponse.getHeader( IgnitedHttpResponse.ResponseHeader.expires, cachedResponse.getExpires() );
                            if ( Constants.DO_LOGGING ) {
                                Log.d( LOG_TAG, "Cache is not modified, expiry date of " + cachedResponse.getExpires() + " will be updated to " + newExpires );
                            }
                            cachedResponse.setExpires( newExpires );
                            responseCache.put( new UriKey( url ), cachedResponse );
                            return new CachedHttpRequest( cachedResponse, url );
                        }
                        else if ( headResponse.getStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED )
                        {
                            if( Constants.DO_LOGGING ) { Log.d( LOG_TAG, "Method not allowed, will expiry cache for " + url ); }
                        }
                        else
                        {
                            if( Constants.DO_LOGGING ) { Log.d( LOG_TAG, "Cache is modified and no longer valid for " + url ); }
                        }
                    }
                    catch ( SocketException e ) 
                    {
                        if( Constants.DO_LOGGING ) { Log.d( LOG_TAG, "Head request failed: " + e.getMessage() + " for " + url, e ); }
                    }
                }
            }
        }
        
        if( Constants.DO_LOGGING ) { Log.d( LOG_TAG, "No valid cache, preparing request for "+ url ); }
        
        // Every path that does not return a cached request ends here; this GET carries the default
        // headers but no validators.
        return new HttpGet( this, url, defaultHeaders );
    }

    /**
     * A null response gives a plain HEAD with no conditional headers.
     */
    public IgnitedHttpRequest head( String url, CachedHttpResponse response )
    {
        return new HttpHead( this, url, defaultHeaders, response );
    }

    public IgnitedHttpRequest post( String url ) {
        return new HttpPost( this, url, defaultHeaders );
    }

    public IgnitedHttpRequest post( String url, HttpEntity payload ) {
        return new HttpPost( this, url, payload, defaultHeaders );
    }

    public IgnitedHttpRequest put( String url ) {
        return new HttpPut( this, url, defaultHeaders );
    }

    public IgnitedHttpRequest put( String url, HttpEntity payload ) {
        return new HttpPut( this, url, payload, defaultHeaders );
    }

    public IgnitedHttpRequest delete( String url ) {
        return new HttpDelete( this, url, defaultHeaders );
    }

    public void setMaximumConnections( int maxConnections )
    {
        // Only the total limit changes; the per-route cap set in setupHttpClient keeps its value.
        ConnManagerParams.setMaxTotalConnections( httpClient.getParams(), maxConnections );
    }

    public void setConnectionTimeout( int connectionTimeout )
    {
        // This is the wait for a pooled connection, not the TCP connect timeout.
        ConnManagerParams.setTimeout( httpClient.getParams(), connectionTimeout );
    }

    public void setSocketTimeout( int socketTimeout )
    {
        // Read timeout on open sockets, in milliseconds.
        HttpConnectionParams.setSoTimeout( httpClient.getParams(), socketTimeout );
    }

    public void setDefaultHeader( String header, String value )
    {
        defaultHeaders.put( header, value );
    }
    
    /**
     * Returns the live map, not a copy, so edits made here reach requests built later.
     */
    public HashMap<String, String> getDefaultHeaders()
    {
        return defaultHeaders;
    }
}
