/*
 * Tests the download service against the store server. A book whose chapter list cannot be fetched
 * leaves a retry alarm that starts the service again. A half-downloaded file resumes after a
 * failure with backoff, each completion notification opens its own book, and the service starts
 * only for books that need it and pauses on mobile data when not allowed. Failures are injected
 * with StoreServer.failRequests and cleared in tearDown, so a failing test cannot leave requests
 * failing for the next one.
 */
package com.rallavan.androidtiendainglesa.service;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.addBook;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.downloads;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.notification;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.notificationText;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.status;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.Arrays;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    private Application app;
    private DownloadHarness harness;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        harness = new DownloadHarness();
        // The alarm shadow is used to peek at, take and fire the service's scheduled alarms.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        // Passing null clears any request failure a test set.
        StoreServer.failRequests(null);
    }

    @Test
    public void aBookThatCannotBePreparedLeavesARetryAlarmThatStartsItAgain() throws Exception {
        // Requests under store/chapters/ fail, so the book cannot be prepared.
        StoreServer.failRequests("store/chapters/");
        final StoreBook book = addBook("LMT00005", "Rinconete y Cortadillo", StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // Taken before the start, so the alarm time can be bounded from below.
        final long before = System.currentTimeMillis();
        // Started with no book, so the service works from what the library holds.
        assertTrue(DownloaderClientMarshaller.startDownloadServiceIfRequired(app, null));
        harness.runStartedServices();
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The retry comes at least 60 s after the start: with before = T, triggerAtTime >= T +
        // 60000.
        assertTrue(alarm.triggerAtTime >= before + 60000);
        // The status is left as METADATA_DOWNLOAD_REQUIRED, so the retried run still prepares the
        // book.
        assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, status("LMT00005"));
        assertEquals(app.getString(R.string.state_failed_preparing_book), notificationText(book));

        StoreServer.failRequests(null);
        // Failures are cleared first so the run the alarm starts can succeed.
        alarms.fireAlarm(alarm);
        // peekNextStartedService does not remove the intent, so runStartedServices still finds it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        harness.runStartedServices();
        waitFor(() -> app.getString(R.string.state_completed).equals(notificationText(book)));
        assertEquals(StoreBook.Status.NO_DOWNLOAD_REQUIRED, status("LMT00005"));
    }

    @Test
    public void aFailedFileBacksOffAndTheNextRunAsksOnlyForTheBytesItLacks() throws Exception {
        final StoreBook book = harness.download("LMT00009", "El retablo de las maravillas");
        DownloadInfo info = downloads(book).get(0);
        final byte[] whole = Files.readAllBytes(info.getFile().toPath());
        // A 1000-byte file, for example, gives half = 500: 500 zero bytes go to the temporary file
        // and mCurrentBytes becomes 500.
        final int half = whole.length / 2;
        // An interrupted download: half the file (zeros here) under its temporary name.
        assertTrue(info.getFile().delete());
        Files.write(Helpers.generateTempSaveFileName(info.getFile()).toPath(), new byte[half]);
        info.mCurrentBytes = half;
        // Row and book status are written back so the next start sees an unfinished download.
        LibraryManager.updateDownload(app.getContentResolver(), info);
        LibraryManager.updateBookStatus(app.getContentResolver(), book, StoreBook.Status.DOWNLOAD_REQUIRED);

        // Audio file requests now fail, so the resumed download fails once.
        StoreServer.failRequests("download/audios/");
        final long before = System.currentTimeMillis();
        assertTrue(DownloaderService.startDownloadServiceIfRequired(app, null));
        harness.runStartedServices();
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // First failure: 30 to 60 s after it, by the row's fuzz.
        final long trigger = alarms.getNextScheduledAlarm().triggerAtTime;
        // If the failure happens f ms after before, the alarm falls between before + f + 30000 and
        // before + f + 60000; the upper bound uses the current time plus 30 ms of slack.
        assertTrue(trigger >= before + 30000 && trigger <= System.currentTimeMillis() + 60030);
        // One failure is recorded on the row.
        assertEquals(1, downloads(book).get(0).mNumFailed);

        StoreServer.failRequests(null);
        assertTrue(DownloaderService.startDownloadServiceIfRequired(app, null));
        harness.runStartedServices();
        waitFor(() -> status("LMT00009") == StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        info = downloads(book).get(0);
        // The first half of expected stays zeros, as written above, and the rest is the server's
        // bytes: the file matches only if the run asked for the bytes from half onward and not the
        // whole file again.
        final byte[] expected = whole.clone();
        Arrays.fill(expected, 0, half, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(info.getFile().toPath()));
        // A successful run resets the failure count to 0.
        assertEquals(0, info.mNumFailed);
    }

    @Test
    public void eachCompletionNotificationOpensItsOwnBook() throws Exception {
        final StoreBook first = harness.download("LMT00003", "La Galatea");
        final StoreBook second = harness.download("LMT00006", "La gitanilla");
        // The enhanced for's variable is effectively final, so each lambda captures its own book.
        for (StoreBook book : new StoreBook[]{first, second}) {
            waitFor(() -> app.getString(R.string.state_completed).equals(notificationText(book)));
            final Intent intent = shadowOf(notification(book).contentIntent).getSavedIntent();
            // The notification's content intent carries the book as the item extra, which must
            // match the one it was posted for.
            assertEquals(book.getRepositoryId(), ((StoreBook) intent.getParcelableExtra("item")).getRepositoryId());
        }
    }

    @Test
    public void startsOnlyForABookThatNeedsItAndWaitsForCellularPermission() throws Exception {
        final StoreBook book = addBook("LMT00016", "Hard Times", StoreBook.Status.NOT_INSTALLED);
        // A NOT_INSTALLED book needs nothing: the call reports false and no service start is
        // recorded.
        assertFalse(DownloaderService.startDownloadServiceIfRequired(app, null));
        assertNull(shadowOf(app).getNextStartedService());

        // downloadFlags is set to 0 and the active network is a connected mobile one; under these
        // the test expects the service to pause instead of downloading.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("downloadFlags", 0).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Now the book needs its metadata, so the start is required.
        LibraryManager.updateBookStatus(app.getContentResolver(), book, StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        assertTrue(DownloaderService.startDownloadServiceIfRequired(app, book));
        harness.runStartedServices();
        waitFor(() -> app.getString(R.string.state_paused_wifi_unavailable).equals(notificationText(book)));
        assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, status("LMT00016"));
        // The pause leaves the status as it was and schedules no retry alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
