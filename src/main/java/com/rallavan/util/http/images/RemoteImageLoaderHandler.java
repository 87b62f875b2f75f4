package com.rallavan.util.http.images;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.rallavan.util.Constants;

/**
 * Receives, on the main thread, the image that RemoteImageLoader fetched for one url and shows it
 * in the view, unless the view has moved on to another url in the meantime (its tag holds the
 * url it shows, as a recycled list row changes it).
 */
public class RemoteImageLoaderHandler extends Handler {

    /** The what of the message carrying the loaded Bitmap, or null on failure, in obj. */
    public static final int HANDLER_MESSAGE_ID = 0;

    private final ImageView imageView;
    private final String imageUrl;
    private final Drawable errorDrawable;

    /**
     * @param errorDrawable shown when the image can't be loaded; null shows
     *                      Constants.DOWNLOAD_DEFAULT_ERROR_DRAWABLE_RES_ID
     */
    public RemoteImageLoaderHandler(ImageView imageView, String imageUrl, Drawable errorDrawable) {
        super(Looper.getMainLooper());
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        this.errorDrawable = errorDrawable;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == HANDLER_MESSAGE_ID) {
            handleImageLoaded((Bitmap) msg.obj, msg);
        }
    }

    /**
     * Shows the bitmap, or the error drawable when it is null, while the view's tag is still this
     * handler's url.
     *
     * @return whether the view was updated
     */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        if (!imageUrl.equals(imageView.getTag())) {
            return false;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (errorDrawable != null) {
            imageView.setImageDrawable(errorDrawable);
        } else {
            imageView.setImageResource(Constants.DOWNLOAD_DEFAULT_ERROR_DRAWABLE_RES_ID);
        }
        return true;
    }
}
