package com.rallavan.util.download;

import android.os.AsyncTask;

import com.rallavan.model.StoreAuthor;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.IOException;

/**
 * A simple {@link AsyncTask} for requesting a store author.
 */
public class StoreAuthorRequestTask extends AsyncTask<Object, Void, Object> {

    /** Request listener that get notified with the server response */
    public interface StoreAuthorRequestListener {
        /**
         * Called with the returned StoreAuthor
         *
         * @param storeAuthor the StoreAuthor returned by the Server
         */
        void onSuccess(StoreAuthor storeAuthor);

        /** Called when the request fails (error or exception). */
        void onError(Exception ex);
    }

    /** The request listener for this task. */
    private StoreAuthorRequestListener mListener;

    private final IgnitedHttp client;

    private final String url;

    /**
     * Create a new `StoreAuthorRequestTask`
     *
     * @param listener the listener that should be notified of request status.
     * @param url      the URL to request.
     * @param client   the HTTP client used for the request.
     */
    public StoreAuthorRequestTask(
            final StoreAuthorRequestListener listener,
            final String url,
            final IgnitedHttp client) {
        this.mListener = listener;
        this.url = url;
        this.client = client;
    }

    /** {@inheritDoc} */
    @Override
    protected Object doInBackground(Object... objects) {
        // Failures from the request or from parsing are returned as the result rather than thrown,
        // so onPostExecute can hand them to onError on the main thread.
        try {
            final IgnitedHttpResponse response = client
                    .get(url, null, true, true, true)
                    .retries(1)
                    .expecting(HttpStatus.SC_OK)
                    .send();
            // The whole response body goes to StoreAuthor.fromJson, and a parse exception lands in
            // the catch below.
            return StoreAuthor.fromJson(response.getResponseBodyAsString());
        } catch (final Exception e) {
            return e;
        }
    }

    /** Disassociate the listener. */
    public void removeListener() {
        // A result that arrives after this is dropped instead of reaching a listener that may be
        // gone.
        mListener = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Object result) {
        if (mListener != null) {
            if (result instanceof StoreAuthor) {
                mListener.onSuccess((StoreAuthor) result);
            } else if (result instanceof Exception) {
                mListener.onError((Exception) result);
            } else {
                // Reached for any result that is neither an author nor an exception, such as a
                // null from the parser.
                mListener.onError(new IOException("Unknown request error"));
            }
        }
    }
}
