package com.rallavan.util.view;

import android.graphics.Bitmap;

/**
 * Told by a RemoteImageView how a load of its image ended.
 */
public interface RemoteImageViewListener {

    /**
     * @param bitmap     a copy of the loaded image, the listener's own
     * @param wasUpdated whether the view now shows it
     */
    void onImageLoaded(Bitmap bitmap, boolean wasUpdated);

    /** The image could not be loaded. */
    void onImageLoadingError();
}
