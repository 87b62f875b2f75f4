package com.rallavan.util.download;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.rallavan.model.StoreUser;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * A simple {@link AsyncTask} for posting a store user, with an optional
 * profile image, to the server.
 */
public class StoreUserPostTask extends AsyncTask<Object, Void, StoreUser> {

    /** Request listener that gets notified with the server response. */
    public interface StoreUserPostListener {
        /**
         * Called with the StoreUser.
         *
         * @param user StoreUser returned by the server
         */
        void onSuccess(StoreUser user);

        /** Called when the request fails (error or exception). */
        void onError();
    }

    /** The request listener for this task. */
    private StoreUserPostListener mListener;

    /**
     * Supplied by the caller and never released by this task.
     */
    private final IgnitedHttp client;

    private final Bitmap profileImage;

    private final String url;

    private final StoreUser newUser;

    /**
     * Create a new `StoreUserPostTask`
     *
     * @param listener     the listener that should be notified of request status.
     * @param url          the URL to post to.
     * @param newUser      the user to send.
     * @param profileImage the optional profile image.
     * @param client       the HTTP client used for the request.
     */
    public StoreUserPostTask(
            final StoreUserPostListener listener,
            final String url,
            final StoreUser newUser,
            final Bitmap profileImage,
            final IgnitedHttp client) {
        this.mListener = listener;
        this.url = url;
        this.newUser = newUser;
        this.client = client;
        this.profileImage = profileImage;
    }

    /** {@inheritDoc} */
    @Override
    protected StoreUser doInBackground(Object... objects) {
        ByteArrayOutputStream bos = null;
        try {
            byte[] bitmapImage = null;
            // Without an image, toJson receives null.
            if (profileImage != null) {
                bos = new ByteArrayOutputStream();
                // The bitmap is compressed to PNG in memory, and the resulting bytes are embedded
                // in the user JSON by toJson.
                profileImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bitmapImage = bos.toByteArray();
            }
            final ByteArrayEntity postData = new ByteArrayEntity(newUser.toJson(bitmapImage)
                    .toString().getBytes("UTF-8"));
            postData.setContentType("application/octet-stream");
            // Only a 200 response is parsed. Any other status, or any exception, ends in null and
            // the listener's onError.
            final IgnitedHttpResponse response = client.post(url, postData).send();
            if (response.getStatusCode() == HttpStatus.SC_OK) {
                final JSONObject obj = new JSONObject(response.getResponseBodyAsString());
                // Expected body: {"user": {...}}.
                return StoreUser.fromJsonObject(obj.getJSONObject("user"));
            }
        } catch (final Exception e) {
        } finally {
            // Closed in finally so the stream is closed on every path. A failure to close is
            // ignored.
            if (bos != null) {
                try {
                    bos.close();
                } catch (final IOException e) {
                }
            }
        }
        return null;
    }

    /** Disassociate the listener. */
    public void removeListener() {
        mListener = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(StoreUser result) {
        if (mListener != null) {
            if (result == null) {
                mListener.onError();
            } else {
                mListener.onSuccess(result);
            }
        }
    }

}
