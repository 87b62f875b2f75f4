package com.rallavan.util.download;

import android.content.Context;

import com.rallavan.util.Constants;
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
 * A manager for executing Store Banner Download Tasks.
 */

public class StoreBannerDownloadManager {

    private static StoreBannerDownloadManager instance = null;

    private final ExecutorService executor;
    private final IgnitedHttp httpClient;

    /**
     * Create a new `StoreBannerDownloadManager` instance.
     *
     * @param context any valid context.
     */
    private StoreBannerDownloadManager(final Context context) {
        // This one client is shared by every request this manager runs, both queued and
        // synchronous.
        httpClient = new IgnitedHttp(context, true);
        httpClient.setGzipEncodingEnabled(true);
        executor = new PriorityThreadPoolExecutor(Constants.DOWNLOAD_JSON_POOL_SIZE,
                Constants.DOWNLOAD_JSON_POOL_KEEP_ALIVE, Constants.DOWNLOAD_JSON_POOL_QUEUE_INITIAL_CAPACITY,
                QueueOrder.lifo);
    }

    /**
     * Retrieve the active `StoreBannerDownloadManager` instance.
     *
     * @param context any context associated with the component making the request.
     * @return the `StoreBannerDownloadManager` instance.
     */
    public static synchronized StoreBannerDownloadManager getInstance(
            final Context context) {
        // The null check runs under the class lock, so only one instance is ever built. Later
        // contexts are ignored.
        if (instance == null) {
            // The application context lives as long as the process, so the singleton keeps no
            // short-lived component reachable.
            instance = new StoreBannerDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Release any resources associated with the download manager. */
    @Override
    protected void finalize() throws Throwable {
        // Release the client first, then stop the pool from taking new tasks. Shutdown does not
        // wait for running tasks to finish.
        httpClient.release();
        executor.shutdown();
        super.finalize();
    }

    /**
     * Download the given Store Banner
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
    public StoreBannerRequestTask get(final String url,
                                      final StoreBannerRequestTask.StoreBannerRequestListener
                                              requestListener,
                                      final Priority priority,
                                      final boolean useCache,
                                      final boolean refreshCacheIfNeeded) {
        final StoreBannerRequestTask requestTask =
                new StoreBannerRequestTask(requestListener, priority);
        // StoreBannerRequestTask.doInBackground reads these by index: client, URL,
        // refreshCacheIfNeeded, then useCache. Note that the order differs from this method's
        // parameters, and changing it breaks the casts there.
        return (StoreBannerRequestTask) requestTask.executeOnExecutorCustom(executor, httpClient, url,
                refreshCacheIfNeeded, useCache);
    }

    /**
     * Runs on the calling thread with the caller's retry count. Unlike the banner task, only 200
     * is listed as expected here.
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
