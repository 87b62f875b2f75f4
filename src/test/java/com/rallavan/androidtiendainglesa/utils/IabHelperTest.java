/*
 * Hands IabHelper an unsigned free receipt and checks what the store and the local library hold
 * afterwards. An accepted receipt records the book for the device on StoreServer and installs it
 * through LibraryProvider with chapter and download rows; a refused one leaves both untouched.
 * purchase blocks in waitFor until the listener has stored a result, so the assertions only see
 * the finished outcome.
 */
package com.rallavan.androidtiendainglesa.utils;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;

import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.model.StoreBook;
import com.rallavan.util.AndroidUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void aFreeReceiptInstallsTheBookWithItsChaptersReadyToDownload() throws Exception {
        final IabResult result = purchase("LMT00003"); // La Galatea, free: 2 chapters with audio and text

        assertTrue(result.isSuccess());
        assertTrue(StoreServer.books(AndroidUtils.getUdid(app)).contains("LMT00003"));
        final StoreBook book = LibraryManager.getStoreBookFromRepositoryId(resolver, "LMT00003");
        assertEquals("La Galatea", book.getTitle());
        assertEquals(StoreBook.Status.DOWNLOAD_REQUIRED, book.getStatus());
        assertEquals(2, count(LibraryProvider.BOOK_CHAPTERS, book.getInternalId()));
        // Each of the 2 chapters has an audio and a text file, so 2 × 2 = 4 download rows.
        assertEquals(4, count(LibraryProvider.BOOK_DOWNLOADS, book.getInternalId()));
    }

    @Test
    public void aReceiptTheStoreRefusesInstallsNothing() throws Exception {
        final IabResult result = purchase("LMT00004"); // paid: a free receipt does not buy it

        assertFalse(result.isSuccess());
        assertNull(LibraryManager.getStoreBookFromRepositoryId(resolver, "LMT00004"));
        // The store keeps no record of the book for the device either.
        assertFalse(StoreServer.books(AndroidUtils.getUdid(app)).contains("LMT00004"));
    }

    /** Hands the store a free receipt of the book, as the details screen does, and waits for the result. */
    private IabResult purchase(String repositoryId) throws Exception {
        // A one-element array lets the callback hand its result back to the test thread.
        final IabResult[] result = new IabResult[1];
        IabHelper.purchaseResponseAsync(app, AndroidUtils.createUnsignedFreeReceipt(app, repositoryId), false,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult r) {
                        result[0] = r;
                    }
                }, false, true);
        // The purchase completes asynchronously; waiting for the callback's result keeps the
        // assertions from running early.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private int count(int uriType, long bookId) {
        // Counts the rows the provider returns for that URI type and book; try-with-resources
        // closes the cursor even if getCount throws.
        try (Cursor c = resolver.query(LibraryProvider.getUri(uriType, bookId), null, null, null, null)) {
            return c.getCount();
        }
    }
}
