package com.rallavan.util.download;

import android.content.Context;

import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.threads.PriorityThreadPoolExecutor;
import com.rallavan.util.threads.QueueOrder;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * A manager for executing Store REST Download Tasks.
 */
public class StoreRestDownloadManager {

    /** The single instance of the class. */
    private static StoreRestDownloadManager instance = null;

    private final ExecutorService executor;
    private final IgnitedHttp httpClient;

    /**
     * Create a new `StoreRestDownloadManager` instance.
     *
     * @param context any valid context.
     */
    private StoreRestDownloadManager(final Context context) {
        httpClient = new IgnitedHttp(context, true);
        // The response disk cache is enabled before the instance is published, so every request
        // and isCached see it.
        httpClient.enableResponseDiskCache(context, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
        httpClient.setGzipEncodingEnabled(true);
        executor = new PriorityThreadPoolExecutor(Constants.DOWNLOAD_REST_POOL_SIZE,
                Constants.DOWNLOAD_REST_POOL_KEEP_ALIVE, Constants.DOWNLOAD_REST_POOL_QUEUE_INITIAL_CAPACITY,
                QueueOrder.lifo);
    }

    /**
     * Retrieve the active `StoreRestDownloadManager` instance.
     *
     * @param context any context associated with the component making the request.
     * @return the `StoreRestDownloadManager` instance.
     */
    public static synchronized StoreRestDownloadManager getInstance(
            final Context context) {
        // The null check runs under the class lock, so only one instance is built. Later contexts
        // are ignored.
        if (instance == null) {
            // The application context keeps the singleton from holding a short-lived component.
            instance = new StoreRestDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Release any resources associated with the download manager. */
    @Override
    protected void finalize() throws Throwable {
        // Release the client, then stop the pool from taking new tasks. Running tasks are not
        // awaited.
        httpClient.release();
        executor.shutdown();
        super.finalize();
    }

    /**
     * Retrieve a cached request.
     *
     * @param uri the unique resource identifier.
     * @return the cached `CachedResponseData`, or null if there is none
     */
    public CachedResponseData isCached(final String uri) {
        // getResponseCache may return null, and then nothing counts as cached.
        MemoryAndDiskLruCache<UriKey, CachedResponseData> cache =
                httpClient.getResponseCache();
        // The lookup key is a UriKey built from the given string. The result is null when the
        // cache is missing or has no entry.
        return (cache != null) ? cache.get(new UriKey(uri)) : null;
    }

    /**
     * Download the given Store REST Request
     *
     * @param requestListener the listener that should receive callbacks from an async
     *                        request.
     * @param priority        the priority for this download request (see
     *                        {@link Priority} docs).
     * @param useCache        indicates whether the request should be retrieved from
     *                        the cache if available.
     * @return the async task that was created in order to perform the async request. From
     * here it is possible to cancel the request.
     */
    public StoreRequestTask get(final String url,
                                final CachedResponseData cachedResponse,
                                final StoreRequestTask.StoreRequestListener
                                        requestListener,
                                final Priority priority,
                                final boolean useCache,
                                final boolean refreshCacheIfNeeded) {
        final StoreRequestTask requestTask =
                new StoreRequestTask(requestListener, priority);
        // StoreRequestTask.doInBackground reads these by index: client, URL, cached response,
        // refreshCacheIfNeeded, useCache. This differs from this method's parameter order, and
        // changing it breaks the casts there.
        return (StoreRequestTask) requestTask.executeOnExecutorCustom(executor, httpClient, url, cachedResponse,
                refreshCacheIfNeeded, useCache);
    }

    /**
     * Runs on the calling thread with the caller's retry count. The IOException from send reaches
     * the caller directly instead of a listener.
     */
    public IgnitedHttpResponse getSync(final String url,
                                       final CachedResponseData cachedResponse,
                                       final int retries,
                                       final boolean useCache,
                                       final boolean refreshCacheIfNeeded)
            throws IOException {
        return httpClient.get(url, cachedResponse, refreshCacheIfNeeded, refreshCacheIfNeeded,
                useCache).retries(retries).expecting(HttpStatus.SC_OK).send();
    }
}
