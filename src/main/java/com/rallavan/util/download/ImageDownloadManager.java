package com.rallavan.util.download;

import android.content.Context;

import com.rallavan.util.http.images.RemoteImageLoader;
import com.rallavan.util.http.images.RemoteImageLoaderHandler;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

/**
 * A thin wrapper around {@link RemoteImageLoader}.
 */
public class ImageDownloadManager {
    /** The single instance of the class. */
    private static ImageDownloadManager instance = null;

    /** The image loader used by this instance. */
    private final RemoteImageLoader imageLoader;

    /**
     * Convenience method for grabbing the single instance of the class.
     * <p>The instance is created with the application context of the given
     * context and holds a {@link RemoteImageLoader} for as long as it lives.
     *
     * @param context any context instance associated with the component that
     *                will make image loading requests.
     * @return the {@link ImageDownloadManager} instance.
     */
    public static synchronized ImageDownloadManager getInstance(
            final Context context) {
        // The null check runs under the class lock, so concurrent first calls still build only one
        // instance. The context passed on any later call is ignored.
        if (instance == null) {
            // The application context lives as long as the process, so the long-lived loader does
            // not keep an activity or other short-lived component reachable.
            instance = new ImageDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Kick off an image download in the background and load the results in the
     * given {@link RemoteImageView}
     *
     * @param url             the image URL.
     * @param remoteView      the view that is the target of the download.
     * @param handler         the handler that receives callbacks from the image
     *                        loader.
     * @param listener        the optional listener provided by users.
     * @param showProgress    whether progress should be shown while loading.
     * @param useRequestCache whether the request cache may be used.
     * @return the result reported by the image loader.
     */
    public boolean loadImage(
            final String url,
            final RemoteImageView remoteView,
            final RemoteImageLoaderHandler handler,
            final RemoteImageViewListener listener,
            final boolean showProgress,
            final boolean useRequestCache) {
        // Every argument is passed to the loader unchanged, and its own result is returned.
        return imageLoader.loadImage(url, remoteView, handler, listener,
                                     showProgress, useRequestCache);
    }

    public void clearFastImageCache(String url) {
        imageLoader.clearFastImageCache(url);
    }

    /**
     * Clean up the loader when this manager instance is no longer needed.
     *
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        // Release the loader before the superclass finalizer runs.
        imageLoader.release();
        super.finalize();
    }

    /**
     * Create a new {@link ImageDownloadManager} instance.
     * @param context any valid context.
     */
    private ImageDownloadManager(final Context context) {
        imageLoader = new RemoteImageLoader(context);
    }
}
