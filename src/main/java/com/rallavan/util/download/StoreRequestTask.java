package com.rallavan.util.download;

import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.threads.Priority;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.IOException;

/**
 * Represents a single GET request for a remote object stored under
 * the given URI, optionally served from the response cache.
 */
public class StoreRequestTask extends SupportAsyncTask<Object, Void, Object> {
    /** Request listener that get notified with the server response. */
    public interface StoreRequestListener {
        /**
         * Called with the returned Response.
         *
         * @param response the response from the server
         */
        void onSuccess(IgnitedHttpResponse response);

        /** Called when the request fails (error or exception). */
        void onError(Exception ex);
    }


    /** The request listener for this task. */
    private final StoreRequestListener mListener;

    /**
     * Create a new `StoreRequestTask`
     *
     * @param listener    the listener that should be notified of request status.
     * @param priority    the priority for this request.
     */
    public StoreRequestTask(
            final StoreRequestListener listener,
            final Priority priority) {
        super(priority);
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object doInBackground(final Object... params) {
        try {
            // Positional arguments from StoreRestDownloadManager.get: client, URL, cached response
            // (may be null), refreshCacheIfNeeded, useCache. A wrong type or a null Boolean throws
            // here and is reported through onError.
            final IgnitedHttp httpClient = (IgnitedHttp) params[0];
            String url = (String) params[1];
            CachedResponseData cachedResponse = (CachedResponseData) params[2];
            boolean refreshCacheIfNeeded = (Boolean) params[3];
            boolean useCache = (Boolean) params[4];
            // The raw response is handed to the listener unparsed. Only a 200 status is listed as
            // expected.
            return httpClient.
                    get(url,
                            cachedResponse,
                            refreshCacheIfNeeded,
                            refreshCacheIfNeeded,
                            useCache)
                    .retries(1)
                    .expecting(HttpStatus.SC_OK)
                    .send();
        } catch (final Exception e) {
            return e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Object result) {
        // The listener is final and has no way to be detached, so whatever the constructor
        // received gets the result.
        if (mListener != null) {
            if (result instanceof IgnitedHttpResponse) {
                mListener.onSuccess((IgnitedHttpResponse) result);
            } else if (result instanceof Exception) {
                mListener.onError((Exception) result);
            } else {
                mListener.onError(new IOException("Unknown request error"));
            }
        }
    }

}
