/*
 * Runs one worker thread at a time over the library's books that need a download: each book is
 * read again, prepared if it lacks metadata, then its download rows are fetched file by file, with
 * the byte counters written back to the library provider. The binder calls (pause, continue,
 * abort, status) run on other threads and reach the worker only through the shared paused-id set
 * and the volatile abort flag and current-book id. Each book's DownloadNotification is created on
 * first use and gets the latest client Messenger. A failed book leads to a wake-up alarm at the
 * earliest retry time among the books, and the service stops itself once no start has come in
 * meanwhile.
 */
package com.rallavan.androidtiendainglesa.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.view.DownloadNotification;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the chapter files of the library's books, one book after another on a worker thread:
 * a book waiting for its metadata is prepared first, then each of its download rows is fetched to
 * a temporary file (resuming from the bytes it already holds) and renamed when complete. Progress
 * and states go to one DownloadNotification per book, which also forwards them to a bound client.
 * A failed book leaves an alarm that starts the service again.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {

    private static final String TAG = DownloaderService.class.getName();

    /** Wait before a book whose chapters could not be fetched is prepared again. */
    private static final long PREPARE_RETRY_MILLIS = 60 * 1000L;

    /** Least time between two progress reports of a book. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * One notification per book internal id, created lazily; also the lock for mClientMessenger,
     * so onBind and getNotification see the same messenger.
     */
    private final Map<Long, DownloadNotification> mNotifications = new HashMap<>();
    /**
     * Synchronized because binder threads add and remove ids while the worker reads them between
     * buffers.
     */
    private final Set<Long> mPaused = Collections.synchronizedSet(new HashSet<Long>());
    private IStub mServiceStub;
    private Messenger mClientMessenger;
    private Thread mWorker;
    /**
     * Set under this object's lock by a start that finds the worker running, so the worker reads
     * the book list once more before it ends.
     */
    private boolean mRescan;
    private int mLastStartId;
    /**
     * The book the worker is on, compared by requestAbortDownload so an abort applies only to that
     * book.
     */
    private volatile Long mCurrentBookId;
    private volatile boolean mAbortCurrent;
    /**
     * The byte counters and timing below are touched only on the worker thread, through
     * downloadBook, downloadFile and reportProgress.
     */
    private long mBookTotal;
    private long mBookDone;
    /**
     * Uptime and done-bytes at the start of the book's run, the baseline for the speed in
     * reportProgress.
     */
    private long mBookStart;
    private long mBookStartDone;
    private long mLastProgress;

    /**
     * Starts StoreDownloaderService when the given book, or any book of the library, needs a
     * download.
     *
     * @return true if the service was started.
     */
    public static boolean startDownloadServiceIfRequired(Context context, StoreBook book) {
        // A book that already needs a download skips the library query.
        final boolean required = (book != null && needsDownload(book.getStatus()))
                || !booksToDownload(context.getContentResolver()).isEmpty();
        if (required) {
            context.startService(new Intent(context, StoreDownloaderService.class));
        }
        return required;
    }

    /**
     * @return the name of the BroadcastReceiver that the retry alarm starts.
     */
    public abstract String getAlarmReceiverClassName();

    private static boolean needsDownload(StoreBook.Status status) {
        return status == StoreBook.Status.METADATA_DOWNLOAD_REQUIRED || status == StoreBook.Status.DOWNLOAD_REQUIRED;
    }

    private static List<StoreBook> booksToDownload(ContentResolver resolver) {
        final List<StoreBook> books = new ArrayList<>();
        // Status is stored as the enum's ordinal, so the two wanted statuses are bound as their
        // ordinal strings.
        final Cursor cursor = resolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS), null, "status IN (?, ?)",
                new String[]{Integer.toString(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED.ordinal()),
                        Integer.toString(StoreBook.Status.DOWNLOAD_REQUIRED.ordinal())}, null);
        // A null cursor gives an empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    books.add(StoreBook.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return books;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stub routes incoming client messages to this service's IDownloaderService methods,
        // and onBind hands out its messenger's binder.
        mServiceStub = DownloaderServiceMarshaller.CreateStub(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Kept under the same lock runDownloads uses when it decides to stop, so the id it
            // stops with is the latest start.
            mLastStartId = startId;
        }
        startWorker();
        // Not restarted after being killed; failed downloads come back through the retry alarm
        // instead.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The client's Messenger comes in the bind intent; every book's notification forwards to it.
        synchronized (mNotifications) {
            // Notifications made before this bind get the new messenger here; later ones get it in
            // getNotification.
            mClientMessenger = intent.getParcelableExtra(DownloaderClientMarshaller.PARAM_MESSENGER);
            for (DownloadNotification notification : mNotifications.values()) {
                notification.setMessenger(mClientMessenger);
            }
        }
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public void requestAbortDownload(StoreBook book) {
        // Ignored unless the book is the one being fetched; downloadBook clears the flag at the
        // start of each book.
        if (book.getInternalId().equals(mCurrentBookId)) {
            mAbortCurrent = true;
        }
    }

    @Override
    public void requestPauseDownload(StoreBook book) {
        // Takes effect at the worker's next buffer, or when runDownloads next reaches the book.
        mPaused.add(book.getInternalId());
    }

    @Override
    public void requestContinueDownload(StoreBook book) {
        mPaused.remove(book.getInternalId());
        // A continued book is picked up by a new worker, or by a rescan if one is running.
        startWorker();
    }

    @Override
    public void requestDownloadStatus(StoreBook book) {
        getNotification(book).resendState();
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger, StoreBook book) {
        getNotification(book).setMessenger(clientMessenger);
    }

    private DownloadNotification getNotification(StoreBook book) {
        synchronized (mNotifications) {
            DownloadNotification notification = mNotifications.get(book.getInternalId());
            if (notification == null) {
                notification = new DownloadNotification(this, book);
                if (mClientMessenger != null) {
                    notification.setMessenger(mClientMessenger);
                }
                mNotifications.put(book.getInternalId(), notification);
            }
            return notification;
        }
    }

    /**
     * Starts the worker, or has the running one look for books again once it is done.
     */
    private synchronized void startWorker() {
        // A running worker is not interrupted; the rescan flag makes it read the list again when
        // its pass ends.
        if (mWorker != null) {
            mRescan = true;
            return;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                runDownloads();
            }
        }, TAG);
        mWorker.start();
    }

    private void runDownloads() {
        final ContentResolver resolver = getContentResolver();
        long retryAt = Long.MAX_VALUE;
        int stopId;
        while (true) {
            // Cleared before the pass, so a start arriving during the pass forces one more pass.
            synchronized (this) {
                mRescan = false;
            }
            for (final StoreBook listed : booksToDownload(resolver)) {
                // Read again: the book may have been deleted or paused since the list was read.
                final StoreBook book = LibraryManager.getStoreBookFromRepositoryId(resolver, listed.getRepositoryId());
                if (book != null && needsDownload(book.getStatus()) && !mPaused.contains(book.getInternalId())) {
                    // Keeps the earliest retry time of all failed books, since one alarm covers
                    // them all.
                    retryAt = Math.min(retryAt, downloadBook(book));
                }
            }
            synchronized (this) {
                // Clearing mWorker and taking the stop id under the lock means any later start
                // creates a new worker rather than being lost.
                if (!mRescan) {
                    mWorker = null;
                    stopId = mLastStartId;
                    break;
                }
            }
        }
        if (retryAt != Long.MAX_VALUE) {
            scheduleRetry(retryAt);
        }
        // stopSelfResult stops the service only when stopId is still the latest start id, so a
        // start that came after this point keeps it alive.
        stopSelfResult(stopId);
    }

    /**
     * @return when to try the book again after a failure, or Long.MAX_VALUE when there is no need.
     */
    private long downloadBook(StoreBook book) {
        final ContentResolver resolver = getContentResolver();
        final DownloadNotification notification = getNotification(book);
        // Set before any early return so an abort for this book is seen from here on.
        mCurrentBookId = book.getInternalId();
        mAbortCurrent = false;
        final int networkState = getNetworkState();
        if (networkState != IDownloaderClient.STATE_DOWNLOADING) {
            // Not a failure: the next start (the app, My books) tries again.
            notification.onDownloadStateChanged(networkState, book, null);
            return Long.MAX_VALUE;
        }
        if (book.getStatus() == StoreBook.Status.METADATA_DOWNLOAD_REQUIRED) {
            notification.onDownloadStateChanged(IDownloaderClient.STATE_FETCHING_URL, book, null);
            // On failure the book keeps its metadata status and is prepared again after
            // PREPARE_RETRY_MILLIS.
            if (!LibraryManager.prepareBookDownload(this, book)) {
                notification.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_PREPARING_BOOK, book, null);
                return System.currentTimeMillis() + PREPARE_RETRY_MILLIS;
            }
            LibraryManager.updateBookStatus(resolver, book, StoreBook.Status.DOWNLOAD_REQUIRED);
        }
        final List<DownloadInfo> downloads = new ArrayList<>();
        final Cursor cursor = resolver.query(LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, book.getInternalId()), null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    downloads.add(DownloadInfo.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        // The book-wide totals cover all its files, done ones included, so progress is for the
        // whole book: two files of 4,000 bytes with 1,000 already held give 8,000 total and 1,000
        // done.
        mBookTotal = 0;
        mBookDone = 0;
        for (final DownloadInfo info : downloads) {
            mBookTotal += info.getTotalBytes();
            mBookDone += info.mCurrentBytes;
        }
        mBookStart = SystemClock.uptimeMillis();
        mBookStartDone = mBookDone;
        notification.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING, book, null);
        for (final DownloadInfo info : downloads) {
            // A file whose recorded size is complete and that exists on disk is not fetched again.
            if (info.mCurrentBytes == info.getTotalBytes() && info.getFile().exists()) {
                continue;
            }
            final int state = downloadFile(book, info, notification);
            if (state != IDownloaderClient.STATE_COMPLETED) {
                notification.onDownloadStateChanged(state, book, info);
                // The first file that does not complete ends the book; only STATE_FAILED gives a
                // retry time, from the download's restartTime, while pause and cancel wait for the
                // client.
                return state == IDownloaderClient.STATE_FAILED ? info.restartTime(System.currentTimeMillis()) : Long.MAX_VALUE;
            }
        }
        LibraryManager.updateBookStatus(resolver, book, StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        notification.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED, book, null);
        return Long.MAX_VALUE;
    }

    /**
     * Fetches one file to its temporary name, asking only for the bytes it lacks, and renames it
     * when whole.
     *
     * @return STATE_COMPLETED, STATE_PAUSED_BY_REQUEST, STATE_FAILED_CANCELED or STATE_FAILED.
     */
    private int downloadFile(StoreBook book, DownloadInfo info, DownloadNotification notification) {
        final ContentResolver resolver = getContentResolver();
        final File file = info.getFile();
        final File temp = Helpers.generateTempSaveFileName(file);
        HttpURLConnection connection = null;
        RandomAccessFile out = null;
        try {
            temp.getParentFile().mkdirs();
            out = new RandomAccessFile(temp, "rw");
            // Resumes only from bytes both recorded and present in the temp file: 5,000 recorded
            // but 3,000 on disk resumes at 3,000.
            long start = Math.min(info.mCurrentBytes, out.length());
            connection = (HttpURLConnection) new URL(info.getUri()).openConnection();
            if (start > 0) {
                // Asks for the rest of the file from start; a 206 reply carries just those bytes.
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            info.mStatus = connection.getResponseCode();
            // Retry-After is read as seconds and stored in milliseconds; a missing header gives 0.
            info.mRetryAfter = connection.getHeaderFieldInt("Retry-After", 0) * 1000;
            if (info.mStatus == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file.
                start = 0;
            } else if (info.mStatus != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Unexpected status " + info.mStatus + " for " + info.getUri());
            }
            // Moves the book total by the resume point's change: recorded 5,000 but resuming at
            // 3,000 takes 2,000 off mBookDone; a 200 reply rewinds to zero.
            mBookDone += start - info.mCurrentBytes;
            info.mCurrentBytes = start;
            // Drops any temp bytes past the resume point so the new data follows them exactly.
            out.setLength(start);
            out.seek(start);
            notification.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING, book, info);
            final InputStream in = connection.getInputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The checks run after each read and before the write, so the bytes of that read
                // are dropped.
                if (mAbortCurrent) {
                    return IDownloaderClient.STATE_FAILED_CANCELED;
                }
                if (mPaused.contains(book.getInternalId())) {
                    // A pause stores the current byte count so the next run resumes from it; a
                    // cancel does not store it.
                    LibraryManager.updateDownloadCurrentBytes(resolver, info);
                    return IDownloaderClient.STATE_PAUSED_BY_REQUEST;
                }
                out.write(buffer, 0, read);
                info.mCurrentBytes += read;
                mBookDone += read;
                reportProgress(book, info, notification, false);
            }
            out.close();
            // Nulled after closing so the finally block does not close it again.
            out = null;
            // A stream that ends short or long of the expected size counts as a failure and keeps
            // the temp file for a later resume.
            if (info.mCurrentBytes != info.getTotalBytes()) {
                throw new IOException("Got " + info.mCurrentBytes + " of " + info.getTotalBytes() + " bytes of " + info.getUri());
            }
            // An old copy at the final name is deleted first so the finished temp file can take
            // its place.
            if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {
                throw new IOException("Could not rename " + temp);
            }
            info.mNumFailed = 0;
            info.mLastMod = System.currentTimeMillis();
            LibraryManager.updateDownload(resolver, info);
            // Forced so the last progress of a file is reported even within the interval.
            reportProgress(book, info, notification, true);
            return IDownloaderClient.STATE_COMPLETED;
        } catch (final IOException e) {
            if (Constants.DO_LOGGING) { Log.e(TAG, "Download failed", e); }
            // Every IOException, including bad status, short size or failed rename, counts one
            // more failure on the download row.
            info.mNumFailed++;
            info.mLastMod = System.currentTimeMillis();
            LibraryManager.updateDownload(resolver, info);
            return IDownloaderClient.STATE_FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    if (Constants.DO_LOGGING) { Log.w(TAG, "Could not close " + temp, e); }
                }
            }
        }
    }

    private void reportProgress(StoreBook book, DownloadInfo info, DownloadNotification notification, boolean force) {
        final long now = SystemClock.uptimeMillis();
        // Throttles both the database write and the client update to one per
        // PROGRESS_INTERVAL_MILLIS unless forced.
        if (!force && now - mLastProgress < PROGRESS_INTERVAL_MILLIS) {
            return;
        }
        mLastProgress = now;
        LibraryManager.updateDownloadCurrentBytes(getContentResolver(), info);
        // Speed in bytes per millisecond over this run of the book.
        final float speed = (mBookDone - mBookStartDone) / (float) Math.max(1, now - mBookStart);
        // Example: 1,000,000 bytes in 2,000 ms is 500 bytes/ms, and 2,000,000 bytes left give
        // 4,000 ms; a speed of zero or less gives 0.
        final long remaining = speed > 0 ? (long) ((mBookTotal - mBookDone) / speed) : 0;
        notification.onDownloadProgress(new DownloadProgressInfo(mBookTotal, mBookDone, remaining, speed), book);
    }

    /**
     * @return STATE_DOWNLOADING when a download may go on, else the paused state to show.
     */
    private int getNetworkState() {
        final NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
        }
        // Any non-Wi-Fi network needs the cellular bit in the configuration's download flags.
        if (network.getType() != ConnectivityManager.TYPE_WIFI
                && (Configuration.getDownloadFlags(this) & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            return IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION;
        }
        return IDownloaderClient.STATE_DOWNLOADING;
    }

    private void scheduleRetry(long when) {
        if (Constants.DO_LOGGING) { Log.d(TAG, "Retrying downloads at " + when); }
        final Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        // Request code 0 with FLAG_UPDATE_CURRENT gives one pending intent for all retries, so
        // each new alarm replaces the previous one; RTC_WAKEUP takes wall-clock time and wakes the
        // device.
        final PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, pending);
    }
}
