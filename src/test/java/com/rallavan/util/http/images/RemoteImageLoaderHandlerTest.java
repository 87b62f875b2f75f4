/*
 * Checks that RemoteImageLoaderHandler puts a loaded bitmap, or its error drawable, on an
 * ImageView only while the view's tag still equals the handler's url. It also checks that a
 * RemoteImageView becomes visible again when its load ends after its tag has changed. The updated
 * field records whether a result was applied or a listener was called.
 */
package com.rallavan.util.http.images;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageLoaderHandlerTest {

    /**
     * Each test runs on a new instance, so this starts false in both tests.
     */
    private boolean updated;

    @Test
    public void resultIsShownOnlyWhileTheViewStillShowsItsUrl() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ColorDrawable error = new ColorDrawable(0xFFFF0000);
        // The override keeps the return of the real handleImageLoaded, which reports whether the
        // view was changed.
        RemoteImageLoaderHandler handler = new RemoteImageLoaderHandler(view, "http://a/1", error) {
            @Override
            protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
                return updated = super.handleImageLoaded(bitmap, msg);
            }
        };
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        // The view was recycled for another url before the image arrived.
        view.setTag("http://a/2");
        handler.sendMessage(handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, bitmap));
        // The message is queued on the main looper, and idling it delivers the message before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updated);
        assertNull(view.getDrawable());

        // With the tag matching again, the same message now sets the bitmap on the view.
        view.setTag("http://a/1");
        handler.sendMessage(handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updated);
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // A failed load shows the error drawable.
        handler.sendMessage(handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updated);
        assertSame(error, view.getDrawable());
    }

    @Test
    public void aLoadThatEndsAfterTheViewTookAnotherImageHidesItsSpinner() throws Exception {
        FrameLayout row = new FrameLayout(RuntimeEnvironment.getApplication());
        RemoteImageView view = new RemoteImageView(RuntimeEnvironment.getApplication());
        row.addView(view);
        // Either listener callback sets updated, so the wait below ends however the load turns
        // out.
        view.loadImageFromUrl("http://127.0.0.1:1/avatar.png", true, true, new RemoteImageViewListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap, boolean wasUpdated) {
                updated = true;
            }

            @Override
            public void onImageLoadingError() {
                updated = true;
            }
        });
        // While the load runs, the view itself is hidden.
        assertEquals(View.INVISIBLE, view.getVisibility());
        // As the account screen does when a photo is picked while the server's picture loads.
        view.setTag("pickedImage");
        waitFor(() -> updated);
        // The view is shown again even though its tag no longer matches the loaded url.
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
