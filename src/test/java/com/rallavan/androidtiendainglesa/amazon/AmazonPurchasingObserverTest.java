/*
 * Buys a book through the Amazon purchasing manager with the app's observer registered, and waits
 * until that book is in the library, ready for its chapters to download. It then deletes the book
 * and checks that a purchase-updates request from the beginning installs it again. installed is
 * the condition both waits poll while the main looper runs.
 */
package com.rallavan.androidtiendainglesa.amazon;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;

import com.amazon.inapp.purchasing.AmazonStandIn;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.model.StoreBook;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasingObserverTest {

    @Test
    public void aPurchaseAndThenAPurchaseUpdateInstallTheBoughtBook() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = app.getContentResolver();
        PurchasingManager.registerObserver(new AmazonPurchasingObserver(app));
        // The paid flag is on only around the purchase; the finally resets it even when the wait
        // fails, so later tests start with it off.
        AmazonStandIn.setPaid(true);
        try {
            PurchasingManager.initiatePurchaseRequest(AmazonPurchasingObserver.getAmazonSku("LMT00010")); // 1,99 €
            waitFor(() -> installed(resolver));
        } finally {
            AmazonStandIn.setPaid(false);
        }
        final StoreBook bought = LibraryManager.getStoreBookFromRepositoryId(resolver, "LMT00010");
        assertEquals("El cerco de Numancia", bought.getTitle());

        // As on a new device: the library has lost the book, the purchase updates bring it back.
        assertEquals(1, resolver.delete(LibraryProvider.getUri(LibraryProvider.BOOK_ID, bought.getInternalId()), null, null));
        // Offset.BEGINNING asks for purchase updates from the start, so the earlier purchase of
        // the deleted book is among those reported.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        waitFor(() -> installed(resolver));
    }

    /** The book is in the library with its chapters ready to download. */
    private static boolean installed(ContentResolver resolver) {
        final StoreBook book = LibraryManager.getStoreBookFromRepositoryId(resolver, "LMT00010");
        // Finding the row is not enough: the status must be DOWNLOAD_REQUIRED, which marks the
        // book as installed with chapters still to fetch.
        return book != null && book.getStatus() == StoreBook.Status.DOWNLOAD_REQUIRED;
    }
}
