package com.rallavan.util.download;

import android.content.Context;
import android.os.AsyncTask;

import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.IOException;
import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link AsyncTask} for requesting a store user.
 */
public class StoreUserRequestTask extends AsyncTask<Object, Void, Object> {

    /** Request listener that get notified with the server response */
    public interface StoreUserRequestListener {
        /**
         * Called with the returned StoreUser
         *
         * @param storeUser the StoreUser returned by the Server
         */
        void onSuccess(StoreUser storeUser);

        /** Called when the request fails (error or exception). */
        void onError(StoreException ex);
    }

    /** The request listener for this task. */
    private StoreUserRequestListener mListener;

    private final IgnitedHttp client;

    private final String url;

    /**
     * Create a new `StoreUserRequestTask`
     *
     * @param listener the listener that should be notified of request status.
     * @param url      the URL to request.
     * @param client   the HTTP client used for the request, or null to create
     *                 one from the context passed to execute.
     */
    public StoreUserRequestTask(
            final StoreUserRequestListener listener,
            final String url,
            final IgnitedHttp client) {
        this.mListener = listener;
        this.url = url;
        this.client = client;
    }

    /** {@inheritDoc} */
    @Override
    protected Object doInBackground(Object... objects) {
        // Only a client created here is released afterwards.
        IgnitedHttp httpClient = null;
        try {
            // Uses the caller's client when one was given. Otherwise objects[0] must be a Context
            // to build one.
            IgnitedHttp myClient = client;
            if (client == null) {
                Context context = (Context) objects[0];
                httpClient = new IgnitedHttp(context, true);
                myClient = httpClient;
            }
            // 403, 404 and 409 are listed as expected, so they arrive as responses whose bodies
            // describe the error, not as exceptions.
            final IgnitedHttpResponse response = myClient
                    .get(url, null, true, true, false)
                    .retries(1)
                    .expecting(HttpStatus.SC_OK,
                            HttpStatus.SC_FORBIDDEN,
                            HttpStatus.SC_NOT_FOUND,
                            HttpStatus.SC_CONFLICT)
                    .send();
            switch (response.getStatusCode()) {
                case HttpStatus.SC_OK:
                    final JSONObject obj = new JSONObject(response.getResponseBodyAsString());
                    return StoreUser.fromJsonObject(obj.getJSONObject("user"));
                case HttpStatus.SC_FORBIDDEN:
                case HttpStatus.SC_NOT_FOUND:
                case HttpStatus.SC_CONFLICT:
                    // These error bodies are parsed into a StoreException and passed to onError,
                    // never onSuccess.
                    final JSONObject exception = new JSONObject(response.getResponseBodyAsString());
                    return StoreException.fromJsonObject(exception);
                default:
                    // Any other status yields an IOException, which onPostExecute turns into a
                    // StoreException with code 500.
                    return new IOException("Unexpected error code");
            }
        } catch (final HttpResponseException e) {
            // HttpResponseException and ConnectException are both IOExceptions, so they must be
            // caught before the IOException clause. This clause keeps the failed response's status
            // code.
            return new StoreException(e.getStatusCode(), "Unexpected response", e);
        } catch (final ConnectException e) {
            // Connection and read failures map to 503. Parse failures map to 500.
            return new StoreException(HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection failed", e);
        } catch (final IOException e) {
            return new StoreException(HttpStatus.SC_SERVICE_UNAVAILABLE, "Failed reading network response", e);
        } catch (final JSONException e) {
            return new StoreException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Failed parsing response", e);
        } finally {
            if (httpClient != null) {
                httpClient.release();
            }
        }
    }

    /** Disassociate the listener. */
    public void removeListener() {
        mListener = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Object result) {
        if (mListener != null) {
            if (result instanceof StoreUser) {
                mListener.onSuccess((StoreUser)result);
            } else if (result instanceof StoreException) {
                mListener.onError((StoreException)result);
            } else {
                // Reached by any other result, including the IOException for an unexpected status,
                // and reported as code 500.
                mListener.onError(new StoreException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Unknown request error"));
            }
        }
    }

}
