package com.rallavan.util.download;

import com.rallavan.model.StoreBanner;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.threads.Priority;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Task that downloads a store banner. A 404 response is reported as
 * success with no banner.
 */
public class StoreBannerRequestTask extends
        SupportAsyncTask<Object, Void, Object> {
    /** Request listener that get notified with the banner data. */
    public interface StoreBannerRequestListener {
        /**
         * Called with the returned banner.
         *
         * @param banner the StoreBanner returned by the server
         */
        void onSuccess(StoreBanner banner);

        /** Called when the request fails (error or exception). */
        void onError(Exception ex);
    }


    /** The request listener for this task. */
    private final StoreBannerRequestListener mListener;

    /**
     * Create a new `StoreBannerRequestTask`
     *
     * @param listener    the listener that should be notified of request status.
     * @param priority    the priority for this request.
     */
    public StoreBannerRequestTask(
            final StoreBannerRequestListener listener,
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
            // Arguments arrive by position from executeOnExecutorCustom: client, URL,
            // refreshCacheIfNeeded, useCache. A missing or mistyped entry throws here and is
            // returned as the error.
            final IgnitedHttp httpClient = (IgnitedHttp) params[0];
            String url = (String) params[1];
            boolean refreshCacheIfNeeded = (Boolean) params[2];
            boolean useCache = (Boolean) params[3];
            final IgnitedHttpResponse response = httpClient.
                    get(url,
                        null,
                        refreshCacheIfNeeded,
                        refreshCacheIfNeeded,
                        useCache)
                    .retries(1)
                    .expecting(HttpStatus.SC_OK, HttpStatus.SC_NOT_FOUND)
                    .send();
            // 404 is listed as expected, so it arrives as a response rather than an exception and
            // means there is no banner.
            if (response.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return null;
            } else {
                // Expected body: {"banner": {"id": ..., ...}}. A missing banner object or id
                // throws JSONException and ends in onError.
                final JSONObject jsonObject = new JSONObject(response.getResponseBodyAsString());
                final JSONObject jsonBanner = jsonObject.getJSONObject("banner");
                // imageUrl, link and text become null when absent. optInt gives 0 for a missing or
                // non-numeric color.
                final StoreBanner banner = new StoreBanner(
                        jsonBanner.getLong("id"),
                        jsonBanner.has("imageUrl") ? jsonBanner.getString("imageUrl") : null,
                        jsonBanner.has("link") ? jsonBanner.getString("link") : null,
                        jsonBanner.has("text") ? jsonBanner.getString("text") : null,
                        jsonBanner.optInt("backgroundColor"),
                        jsonBanner.optInt("textColor"));
                return banner;
            }
        } catch (final Exception e) {
            return e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Object result) {
        if (mListener != null) {
            // Null can only come from the 404 branch, since every other path returns a banner or
            // an exception.
            if (result == null) {
                mListener.onSuccess(null);
            } else if (result instanceof StoreBanner) {
                mListener.onSuccess((StoreBanner)result);
            } else if (result instanceof Exception) {
                mListener.onError((Exception)result);
            } else {
                mListener.onError(new IOException("Unknown request error"));
            }
        }
    }

}
