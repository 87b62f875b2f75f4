package com.rallavan.util.http.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.rallavan.util.Constants;
import com.rallavan.util.threads.PriorityThreadPoolExecutor;
import com.rallavan.util.threads.QueueOrder;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Fetches images on a pool of its own threads (Constants.DOWNLOAD_IMAGE_POOL_*) and hands each one
 * to the RemoteImageLoaderHandler of the view that asked for it. The latest requests run first,
 * as they are the ones on screen. Decoded images stay in a memory cache of
 * Constants.DOWNLOAD_FAST_BITMAP_CACHE images.
 */
public class RemoteImageLoader {

    private static final String TAG = RemoteImageLoader.class.getName();

    private final LruCache<String, Bitmap> fastImageCache = new LruCache<>(Constants.DOWNLOAD_FAST_BITMAP_CACHE);
    private final ExecutorService executor;

    public RemoteImageLoader(Context context) {
        executor = new PriorityThreadPoolExecutor(Constants.DOWNLOAD_IMAGE_POOL_SIZE,
                Constants.DOWNLOAD_IMAGE_POOL_KEEP_ALIVE, Constants.DOWNLOAD_IMAGE_POOL_QUEUE_INITIAL_CAPACITY,
                QueueOrder.lifo);
    }

    /**
     * Shows the image of url in remoteView through handler: at once when the memory cache holds it
     * and useRequestCache allows it, else once it is fetched (with the view's progress spinner
     * while showProgress). The listener is reached through the handler.
     *
     * @return whether the image came from the memory cache
     */
    public boolean loadImage(String url, RemoteImageView remoteView, RemoteImageLoaderHandler handler,
            RemoteImageViewListener listener, boolean showProgress, boolean useRequestCache) {
        final Bitmap cached = useRequestCache ? fastImageCache.get(url) : null;
        if (cached != null) {
            handler.dispatchMessage(handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, cached));
            return true;
        }
        if (showProgress) {
            remoteView.showProgressView(true);
        }
        executor.execute(new ImageRequest(url, handler));
        return false;
    }

    /** Drops the image of url from the memory cache, so the next load fetches it again. */
    public void clearFastImageCache(String url) {
        fastImageCache.remove(url);
    }

    /** Stops the pool and empties the memory cache. */
    public void release() {
        executor.shutdownNow();
        fastImageCache.evictAll();
    }

    /**
     * @return the decoded image, or null when the server does not answer 200 or the bytes are not
     * an image; a timeout is retried Constants.DOWNLOAD_IMAGE_TIMEOUT_RETRIES times.
     */
    private static Bitmap fetch(String url) {
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(Constants.DEFAULT_WAIT_FOR_CONNECTION_TIMEOUT);
                connection.setReadTimeout(Constants.DEFAULT_SOCKET_TIMEOUT);
                connection.setRequestProperty("User-Agent", Constants.DEFAULT_HTTP_USER_AGENT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (Constants.DO_LOGGING) Log.w(TAG, "Image " + url + " answered " + connection.getResponseCode());
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (SocketTimeoutException e) {
                if (attempt >= Constants.DOWNLOAD_IMAGE_TIMEOUT_RETRIES) {
                    if (Constants.DO_LOGGING) Log.w(TAG, "Image " + url + " timed out", e);
                    return null;
                }
            } catch (IOException e) {
                if (Constants.DO_LOGGING) Log.w(TAG, "Image " + url + " failed", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private class ImageRequest implements Runnable {
        private final String url;
        private final RemoteImageLoaderHandler handler;

        ImageRequest(String url, RemoteImageLoaderHandler handler) {
            this.url = url;
            this.handler = handler;
        }

        @Override
        public void run() {
            final Bitmap bitmap = fetch(url);
            if (bitmap != null) {
                fastImageCache.put(url, bitmap);
            }
            handler.sendMessage(handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, bitmap));
        }
    }
}
