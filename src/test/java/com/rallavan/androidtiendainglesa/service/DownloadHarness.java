/*
 * Test helpers for the store download service. The harness is bound to StoreDownloaderService and
 * runs the services the app starts. Static helpers add books to the library, read a book's status,
 * notification and download rows, and wait for background work. download chains them: it adds a
 * book needing metadata, has the app start the download service, runs it, and waits until the book
 * is fully downloaded.
 */
package com.rallavan.androidtiendainglesa.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Looper;

import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.impl.DownloadInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the phone for the download service (ServiceHarness), and bounded waits for background work.
 */
public final class DownloadHarness extends ServiceHarness<StoreDownloaderService> {

    public DownloadHarness() {
        super(StoreDownloaderService.class);
    }

    public static StoreBook addBook(String repositoryId, String title, StoreBook.Status status) throws Exception {
        // Callers hand the returned book to notification, notificationText and downloads, which
        // key on its internal id.
        return LibraryManager.insertBookWithStatus(RuntimeEnvironment.getApplication(),
                new StoreBook(repositoryId, true, "plain", title), status);
    }

    public static StoreBook.Status status(String repositoryId) {
        final StoreBook book = LibraryManager.getStoreBookFromRepositoryId(RuntimeEnvironment.getApplication().getContentResolver(), repositoryId);
        // Null when no book with that repositoryId is in the library, so waits can compare the
        // result directly.
        return book == null ? null : book.getStatus();
    }

    /** Waits up to 20 s for the condition, running the main looper between checks. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20000 ms from the call; the condition is checked before each pass.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Idling runs main-thread work posted by background tasks, which the condition may
            // depend on; the 10 ms sleep gives those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and check after the loop: a condition that became true on the final pass
        // still passes, and a timeout fails with the message instead of returning.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.call());
    }

    /** Adds the book and lets the service the app starts download it whole. */
    public StoreBook download(String repositoryId, String title) throws Exception {
        final StoreBook book = addBook(repositoryId, title, StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // The start must be reported as required; otherwise no service would run and the wait
        // would time out.
        assertTrue(DownloaderService.startDownloadServiceIfRequired(app, book));
        runStartedServices();
        waitFor(() -> status(repositoryId) == StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        // Read again so the caller gets the book's stored state after the download.
        return LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), repositoryId);
    }

    /** The book's notification, or null. */
    public static Notification notification(StoreBook book) {
        // A book's notification is looked up under its internal library id taken as an int.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(book.getInternalId().intValue());
    }

    /** The text of the book's notification, or null. */
    public static String notificationText(StoreBook book) {
        final Notification notification = notification(book);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The book's download rows. */
    public static List<DownloadInfo> downloads(StoreBook book) {
        final List<DownloadInfo> infos = new ArrayList<>();
        // The cursor over the book's download rows is closed by try-with-resources once every row
        // has been copied into a DownloadInfo.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, book.getInternalId()), null, null, null, null)) {
            while (c.moveToNext()) {
                infos.add(DownloadInfo.fromCursor(c));
            }
        }
        return infos;
    }
}
