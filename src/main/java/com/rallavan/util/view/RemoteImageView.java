package com.rallavan.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.download.ImageDownloadManager;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.http.images.RemoteImageLoaderHandler;

/**
 * <p>
 * This view can retrieve Bitmaps from a URL in the background. It can display a spinner while the image data is being fetched
 * and shows the new image once it has been downloaded. Call loadImageFromUrl(...) to pull a new image.
 * Loading a different URL discards the result of any previous request made by this view.
 * </p>
 */
public class RemoteImageView extends AppCompatImageView{

    private ViewGroup progressViewContainer;
    private Drawable errorDrawable;
    private String imageUrl;
    private DefaultImageLoaderHandler imageLoaderHandler;
    private Runnable mCallback;

    public RemoteImageView(Context context) {
        super(context);
        initialize(context);
    }

    public RemoteImageView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
        initialize(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * @param errorDrawable Drawable to be displayed when the remote image could not be loaded
     */
    public void setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
    }

    /**
     * Called during construction to create the progress spinner container
     *
     * @param context The Context of the View.
     */
    private void initialize(Context context) {
        // In the layout editor no spinner is created, so every spinner step below does nothing.
        if (isInEditMode())
            return;

        progressViewContainer = new FrameLayout(getContext());
        ProgressBar loadingSpinner = new ProgressBar(context);
        loadingSpinner.setIndeterminate(true);
        // The spinner keeps the intrinsic size of its drawable and is centred in a container as
        // large as this view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(loadingSpinner.getIndeterminateDrawable().getIntrinsicWidth(), loadingSpinner.getIndeterminateDrawable().getIntrinsicHeight(), Gravity.CENTER);
        loadingSpinner.setLayoutParams(lp);
        progressViewContainer.addView(loadingSpinner);
        progressViewContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Attempt to set up the View's progress spinner. If it has already been added then ignore any further requests.
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec vertical space requirements as imposed by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isInEditMode() && progressViewContainer != null && progressViewContainer.getParent() == null) {
            // The container shares this view's layout params, so the spinner takes the same place
            // in the parent.
            progressViewContainer.setLayoutParams(getLayoutParams());
            ViewGroup parent = (ViewGroup) getParent();
            int index = parent.indexOfChild(this);
            // The container is inserted right after this view so that it is drawn on top of it.
            // The null-parent check keeps it from being added twice.
            parent.addView(progressViewContainer, index + 1);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Lay out the progress spinner container over the bounds of this component.
     *
     * @param changed Set to true if we have changed size
     * @param left    horizontal position of the layout box
     * @param top     vertical position of the layout box
     * @param right   right side of the layout box
     * @param bottom  bottom side of the layout box
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (progressViewContainer != null) {
            progressViewContainer.setLayoutParams(getLayoutParams());
            // Both are children of the same parent, so the same bounds place the container exactly
            // over this view.
            progressViewContainer.layout(left, top, right, bottom);
        }
    }

    public void removeImageViewListener() {
        setCallback(null);
        if (imageLoaderHandler != null) {
            imageLoaderHandler.removeListener();
        }
    }

    /**
     * Replaces the stored callback.
     * <p>
     * NOTE that when you set a new callback or null it will always deregister the previous callback.
     *
     * @param callback The Runnable to store. Setting a null callback will clear any previous registered callback.
     */
    public void setCallback(Runnable callback) {
        // Only a pending post of the old runnable is removed. Storing the new one does not post
        // it.
        if (mCallback != null)
            removeCallbacks(mCallback);

        mCallback = callback;
    }

    /**
     * @param url           URL from where the image will be loaded from
     * @param resetPrevious True if the current Bitmap should be cleared, false otherwise
     * @param showProgress  True if the progress spinner may be shown while loading
     */
    public void loadImageFromUrl(String url, boolean resetPrevious, boolean showProgress) {
        // Requests from this overload always use the request cache.
        loadImageFromUrl(url, resetPrevious, showProgress, true, null);
    }

    /**
     * @param url           URL from where the image will be loaded from
     * @param resetPrevious True if the current Bitmap should be cleared, false otherwise
     * @param showProgress  True if the progress spinner may be shown while loading
     * @param listener      A listener to notify of events
     */
    public void loadImageFromUrl(String url, boolean resetPrevious, boolean showProgress, RemoteImageViewListener listener) {
        loadImageFromUrl(url, resetPrevious, showProgress, true, listener);
    }

    public void clearCache(IgnitedHttp http) {
        // With no URL set this does nothing. Otherwise the entry is dropped from both the fast
        // image cache and the HTTP response cache.
        if (imageUrl != null) {
            ImageDownloadManager.getInstance(getContext()).clearFastImageCache(imageUrl);

            MemoryAndDiskLruCache<UriKey, CachedResponseData> cache = http.getResponseCache();
            if (cache != null) {
                cache.remove(new UriKey(imageUrl));
            }
        }
    }

    public void loadImageFromUrl(String url, boolean resetPrevious, boolean showProgress, boolean useRequestCache, RemoteImageViewListener listener) {
        // Only load the RemoteImageView if it hasn't been called on this URL yet.
        if (this.imageUrl == null || !this.imageUrl.equals(url)) {
            if (imageLoaderHandler != null) {
                imageLoaderHandler.removeListener();
                // Pending messages for the old request are dropped and its handler is told to
                // discard results. Without this, a late image for the previous URL could replace
                // the new one.
                imageLoaderHandler.removeCallbacksAndMessages(null);
            }

            // When no URL was set before, no earlier load can have shown the spinner, so there is
            // nothing to hide.
            if (this.imageUrl != null)
                showProgressView(false);

            this.imageUrl = url;

            // Set URL as default tag to prevent reloading for every list view refresh.
            setTag(this.imageUrl);

            if (this.imageUrl != null) {
                if (resetPrevious)
                    setImageBitmap(null);

                imageLoaderHandler = new DefaultImageLoaderHandler(this, this.imageUrl, errorDrawable, listener);
                ImageDownloadManager.getInstance(getContext()).loadImage(this.imageUrl, this, imageLoaderHandler, listener, showProgress, useRequestCache);
            }
        }
    }

    public void showProgressView(boolean show) {
        if (progressViewContainer != null) {
            if (show && progressViewContainer.getParent() == null) {
                progressViewContainer.setLayoutParams(getLayoutParams());
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                parent.addView(progressViewContainer, index + 1);
            }

            // The spinner and the image are never visible at the same time.
            if (show) {
                progressViewContainer.setVisibility(View.VISIBLE);
                setVisibility(View.INVISIBLE);
            } else {
                progressViewContainer.setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @return URL from where the image is loaded from, as set by the last loadImageFromUrl call
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Handler class for receiving Bitmaps once they've been downloaded. Once removeListener() has been called, any later
     * result is discarded and the listener is no longer notified.
     */
    private static class DefaultImageLoaderHandler extends RemoteImageLoaderHandler{
        private RemoteImageViewListener remoteImageViewListener;
        private final RemoteImageView mView;
        private boolean discard;

        public DefaultImageLoaderHandler(RemoteImageView imageView, String url, Drawable errorDrawable, RemoteImageViewListener remoteImageViewListener) {
            super(imageView, url, errorDrawable);
            this.remoteImageViewListener = remoteImageViewListener;
            mView = imageView;
        }

        public void removeListener() {
            this.remoteImageViewListener = null;
            this.discard = true;
        }

        @Override
        protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
            boolean successfullyLoaded;

            // Once removeListener() has run, a delivered result is reported as not loaded and the
            // view and spinner are left untouched.
            if (discard)
                successfullyLoaded = false;
            else {

                Bitmap copy = null;
                if (bitmap != null && this.remoteImageViewListener != null){
                    // The listener gets its own mutable copy, made before the base handler uses
                    // the bitmap. It is made only when there is a bitmap and a listener to receive
                    // it.
                    copy = bitmap.copy(bitmap.getConfig(),true);
                }

                successfullyLoaded = super.handleImageLoaded(bitmap, msg);
                // The load has ended, so the spinner is hidden even when the base handler left the
                // view alone because its tag changed meanwhile.
                mView.showProgressView(false);

                if (this.remoteImageViewListener != null) {
                    // A null bitmap is reported as an error rather than through onImageLoaded, so
                    // onImageLoaded never receives a null copy.
                    if (bitmap == null) {
                        this.remoteImageViewListener.onImageLoadingError();
                    } else {
                        this.remoteImageViewListener.onImageLoaded(copy, successfullyLoaded);
                    }
                }
            }

            return successfullyLoaded;
        }
    }
}
