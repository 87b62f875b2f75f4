package com.rallavan.androidtiendainglesa.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;

import com.amazon.inapp.purchasing.AmazonStandIn;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.model.StoreBook;

import java.util.concurrent.Callable;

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
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        waitFor(() -> installed(resolver));
    }

    /** The book is in the library with its chapters ready to download. */
    private static boolean installed(ContentResolver resolver) {
        final StoreBook book = LibraryManager.getStoreBookFromRepositoryId(resolver, "LMT00010");
        return book != null && book.getStatus() == StoreBook.Status.DOWNLOAD_REQUIRED;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
