package com.rallavan.util.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task that synchronizes User StoreBooks with the server, posting the local
 * books and reading back the books returned by the server.
 */

public class StoreUserBooksPostTask extends AsyncTask<Object, Void, List<StoreBook>> {

    /** Request listener that gets notified when StoreBooks are synchronized. */
    public interface StoreUserBooksPostListener {
        /**
         * Called with the synchronized books.
         *
         * @param books the StoreBooks synced by the Server
         */
        void onSuccess(List<StoreBook> books);

        /** Called when the request fails (error or exception). */
        void onError();
    }

    /** The TAG for logging purposes. */
    private static final String TAG = StoreUserBooksPostTask.class
            .getName();

    /** The request listener for this task. */
    private StoreUserBooksPostListener mListener;

    private final String url;

    /**
     * Create a new `StoreUserBooksPostTask`
     *
     * @param listener the listener that should be notified of request status.
     * @param url the URL to request.
     */
    public StoreUserBooksPostTask(
            final StoreUserBooksPostListener listener,
            final String url) {
        this.mListener = listener;
        this.url = url;
    }

    /** {@inheritDoc} */
    @Override
    protected List<StoreBook> doInBackground(Object... params) {
        // Declared outside the try so that the finally block can release a client created here on
        // every path, including exceptions.
        IgnitedHttp httpClient = null;
        try {
            // params[0] must be a Context. It supplies both the content resolver and the client.
            final Context context = (Context)params[0];
            final List<StoreBook> books = LibraryManager.getStoreBooks(context
                    .getContentResolver());
            final JSONArray jBooks = new JSONArray();
            // Each local book is sent as {collection, modifyDate, position, repositoryId}. An
            // empty library posts "[]".
            for (final StoreBook book : books) {
                final JSONObject jBook = new JSONObject();
                jBook.put("collection", book.getCollection());
                jBook.put("modifyDate", book.getModifyDate());
                jBook.put("position", book.getPosition());
                jBook.put("repositoryId", book.getRepositoryId());
                jBooks.put(jBook);
            }
            // The JSON text is sent as its UTF-8 bytes.
            final ByteArrayEntity postData = new ByteArrayEntity(jBooks.toString().
                    getBytes("UTF-8"));
            postData.setContentType("application/octet-stream");
            httpClient = new IgnitedHttp(context, true);
            final IgnitedHttpResponse response = httpClient.post(url, postData).send();
            if (response.getStatusCode() == HttpStatus.SC_OK) {
                final List<StoreBook> syncedBooks = new ArrayList<StoreBook>();
                final JSONObject jUserBooks = new JSONObject(response.getResponseBodyAsString());
                // Expected body: {"userbooks": {"StoreUserBook": [{"repositoryId": ...}, ...]}}. A
                // missing level throws and ends in onError.
                final JSONArray jBooksResponse = jUserBooks.getJSONObject("userbooks").
                        getJSONArray("StoreUserBook");
                JSONObject jBook;
                StoreBook book;
                for (int i = 0; i < jBooksResponse.length(); i++) {
                    jBook = jBooksResponse.getJSONObject(i);
                    // Only repositoryId is read back. The remaining constructor arguments are
                    // false and null.
                    book = new StoreBook(jBook.getString("repositoryId"), false, null, null);
                    syncedBooks.add(book);
                }
                // An empty server array yields an empty list, which still counts as success.
                return syncedBooks;
            } else {
                // Any status other than 200 falls through to the null return, which the listener
                // receives as onError.
                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "syncBooksWithServer failed status code is "
                            + response.getStatusCode());
                }
            }
        } catch (final Exception e) {
            if (Constants.DO_LOGGING) {
                Log.e(TAG, "syncBooksWithServer failed", e);
            }
        } finally {
            if (httpClient != null) {
                httpClient.release();
            }
        }
        // Null is the single failure signal, so no exception detail reaches the listener.
        return null;
    }

    /** Disassociate the listener. */
    public void removeListener() {
        mListener = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(List<StoreBook> result) {
        if (mListener != null) {
            if (result == null) {
                mListener.onError();
            } else {
                mListener.onSuccess(result);
            }
        }
    }

}
