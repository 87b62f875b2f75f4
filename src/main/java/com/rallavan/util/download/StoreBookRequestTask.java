package com.rallavan.util.download;

import android.os.AsyncTask;

import com.rallavan.model.StoreBook;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.IOException;

import org.json.JSONObject;

/**
 * An AsyncTask for Downloading a StoreBook from requested url.
 */
public class StoreBookRequestTask extends AsyncTask<Object, Void, Object> {

    /** Request listener that get notified with the server response */
    public interface StoreBookRequestListener {
        /**
         * Called with the returned StoreBook
         *
         * @param storeBook the StoreBook returned by the Server
         */
        void onSuccess(StoreBook storeBook);

        /** Called when the request fails (error or exception). */
        void onError(Exception ex);
    }

    /** The request listener for this task. */
    private StoreBookRequestListener mListener;

    private final IgnitedHttp client;

    private final String url;

    /**
     * Create a new `StoreBookRequestTask`
     *
     * @param listener the listener that should be notified of request status.
     * @param url      the URL to request.
     * @param client   the HTTP client used for the request.
     */
    public StoreBookRequestTask(
            final StoreBookRequestListener listener,
            final String url,
            final IgnitedHttp client) {
        this.mListener = listener;
        this.url = url;
        this.client = client;
    }

    /** {@inheritDoc} */
    @Override
    protected Object doInBackground(Object... objects) {
        // Failures are returned rather than thrown, so they reach onError on the main thread.
        try {
            final IgnitedHttpResponse response = client
                    .get(url, null, true, true, true)
                    .retries(1)
                    .expecting(HttpStatus.SC_OK)
                    .send();
            // The body must hold a "book" object. Without it getJSONObject throws and the task
            // reports onError.
            JSONObject json = new JSONObject(response.getResponseBodyAsString());
            return StoreBook.createFromJSON(json.getJSONObject("book"));
        } catch (final Exception e) {
            return e;
        }
    }

    /** Disassociate the listener. */
    public void removeListener() {
        // A result that arrives after this is discarded.
        mListener = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Object result) {
        if (mListener != null) {
            if (result instanceof StoreBook) {
                mListener.onSuccess((StoreBook) result);
            } else if (result instanceof Exception) {
                mListener.onError((Exception) result);
            } else {
                // Covers any other result, such as a null from StoreBook.createFromJSON.
                mListener.onError(new IOException("Unknown request error"));
            }
        }
    }

}
