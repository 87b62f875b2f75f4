/*
 * Static helpers that keep the app's local library in the content provider in step with the store.
 * A book row is inserted first and read back so that it carries its database id, which
 * prepareBookDownload then requires. prepareBookDownload fetches the chapter list as JSON over
 * HTTP and asks for each chapter file's size with a HEAD request. It then writes the chapters and
 * their pending downloads in one provider batch. Other helpers update status, read flag and
 * download progress, read books back by repository id, and delete a book's files on disk before
 * deleting or resetting its rows.
 */
package com.rallavan.androidtiendainglesa.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.rallavan.androidtiendainglesa.service.DownloadProgressInfo;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.LocalBook;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for handling the library.
 *
 */
public final class LibraryManager
{
    /**
     * Log tag, the fully qualified class name; every log call here is guarded by
     * Constants.DO_LOGGING.
     */
    private static final String TAG = LibraryManager.class.getName();


    /**
     * No instances are needed, since every member is static.
     */
    private LibraryManager()
    {
    }


    /**
     * Sets the status on the passed book, inserts its values into BOOKS and then queries the
     * returned row URI to rebuild the book from the stored row, so the result carries provider-set
     * fields such as the internal id. If the query returns no cursor, the passed book is returned
     * unchanged; a null insert URI throws IOException.
     */
    public static StoreBook insertBookWithStatus(Context context, StoreBook book, StoreBook.Status status)
    throws IOException
    {
        book.setStatus(status);
        final Uri uri = context.getContentResolver().insert(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), book.getContentValues());
        if (uri != null)
        {
            final Cursor cursor;
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            try
            {
                if (cursor != null)
                {
                    cursor.moveToFirst();
                    book = StoreBook.fromCursor(cursor);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            throw new IOException("Failed inserting book");
        }

        return book;
    }


    /**
     * Fetch the chapters of a book and store them together with their pending downloads.
     *
     * @param context
     * @param book Book to prepare for download; must come from the database.
     * @return true in case of success, otherwise false.
     */
    public static boolean prepareBookDownload(Context context, StoreBook book)
    {
        // This check sits outside the try, so the exception reaches the caller instead of becoming
        // a false return; without an internal id there is no book row to hang chapters and
        // downloads on.
        if (book.getInternalId() == null)
        {
            throw new IllegalStateException("Store book not from database");
        }

        IgnitedHttp http = null;
        try
        {
            // One HTTP client serves the chapter request and every HEAD request, and the finally
            // block releases it on every path.
            http = new IgnitedHttp(context, true);
            Long bookId = null;
            final List<Chapter> chapters;
            final ArrayList<ContentProviderOperation> operations;
            ContentProviderResult[] results;
            // The network fetch happens before any operation is built, so a failure here leaves
            // the database untouched.
            chapters = getChapters(context, http, book);
            operations = new ArrayList<ContentProviderOperation>();

            if (Constants.DO_LOGGING) { Log.d(TAG, "adding storeBook " + book); }
            bookId = book.getInternalId();

            for (final Chapter chapter : chapters)
            {
                if (Constants.DO_LOGGING) { Log.d(TAG, "adding chapter " + chapter); }
                final ContentValues cv;
                cv = chapter.getContentValues();
                // The chapter row is linked to its book by the book's internal id, while downloads
                // link to the chapter through a back reference.
                cv.put("bookId", bookId);
                // downloads refer back to the position of their chapter insert in the batch
                final int chapterIdx = operations.size();
                operations.add(ContentProviderOperation.newInsert(LibraryProvider.getUri(LibraryProvider.CHAPTERS, 0L)).withValues(cv).build());

                if (chapter.isAudio())
                {
                    if (Constants.DO_LOGGING) { Log.d(TAG, "adding download audio for " + chapter); }
                    final String url;
                    final File audioFile;
                    // The audio URL is built from the chapter id, whereas the text URL below is
                    // built from the chapter position.
                    url = StoreUrl.getChapterAudioUri(context, chapter.getChapterId(), book);
                    audioFile = LocalBook.getInstance(context).getBookAudioFileForAppStoreId(book.getRepositoryId(), chapter.getChapterId());
                    // Each download costs one HEAD request, so a book with N chapters that have
                    // both audio and text makes 2N requests before the batch is applied.
                    insertDownload(context, operations, bookId, chapterIdx, url, audioFile, DownloadInfo.FileType.audio, http);
                }

                if (chapter.isText())
                {
                    if (Constants.DO_LOGGING) { Log.d(TAG, "adding download text for " + chapter); }
                    final String url;
                    final File textFile;
                    url = StoreUrl.getChapterTextUri(context, chapter.getPosition(), book);
                    textFile = LocalBook.getInstance(context).getBookTextFileForAppStoreId(book.getRepositoryId(), chapter.getChapterId());
                    insertDownload(context, operations, bookId, chapterIdx, url, textFile, DownloadInfo.FileType.text, http);
                }
            }
            // All chapter and download inserts go to the library authority in one call, and back
            // references are resolved against earlier results in this same list.
            results = context.getContentResolver().applyBatch("com.rallavan.androidtiendainglesa.provider.library", operations);
            if (Constants.DO_LOGGING) { Log.d(TAG, "add book with chapter returned num results: " + results.length); }

            return true;
        }
        catch (final Throwable t)
        {
            if (Constants.DO_LOGGING) { Log.e(TAG, "Error preparing book", t); }
        }
        finally
        {
            if (http != null)
            {
                http.release();
            }
        }

        return false;
    }


    /**
     * Adds one download insert to the batch, sized by a HEAD request. The download's CHAPTERID
     * comes from the result of the operation at chapterIdx, which is the chapter insert. Example:
     * chapter A's insert is index 0 and its audio and text downloads are indexes 1 and 2, both
     * referencing 0; chapter B's insert is then index 3.
     */
    private static int insertDownload(Context context, ArrayList<ContentProviderOperation> operations, Long bookId, int chapterIdx, String url, File file, DownloadInfo.FileType type, IgnitedHttp http)
    throws IOException
    {
        final long numBytes;
        final DownloadInfo download;
        final ContentValues downloadCv;
        // The size is the total length reported in the Content-Range header, not a Content-Length.
        numBytes = contentrangeSize(http, url);
        download = new DownloadInfo(file, type, url, numBytes);
        downloadCv = download.getContentValues();
        downloadCv.put("BOOKID", bookId);
        // The postfix increment hands the unchanged index to the back reference.
        operations.add(ContentProviderOperation.newInsert(LibraryProvider.getUri(LibraryProvider.DOWNLOADS, 0L)).withValues(downloadCv).withValueBackReference("CHAPTERID", chapterIdx++).build());

        return chapterIdx;
    }


    /**
     * Writes all of info's values to its row, found by internal id, and returns the number of rows
     * the resolver reports as updated.
     */
    public static int updateDownload(ContentResolver resolver, DownloadInfo info)
    {
        return resolver.update(LibraryProvider.getUri(LibraryProvider.DOWNLOAD_ID, info.getInternalId()), info.getContentValues(), null, null);
    }


    /**
     * Stores the status ordinal through the BOOKS_PROGRESS_ID URI. The in-memory book changes only
     * if a row was updated, so it never shows a status the database lacks. The REST URI is
     * notified whatever the outcome.
     */
    public static void updateBookStatus(ContentResolver resolver, StoreBook book, StoreBook.Status status)
    {
        final ContentValues cv;
        cv = new ContentValues();
        // Status is persisted as its enum ordinal, so reordering StoreBook.Status constants
        // changes the meaning of every stored row.
        cv.put("status", status.ordinal());
        final int updated;
        updated = resolver.update(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS_ID, book.getInternalId()), cv, null, null);
        if (updated > 0)
        {
            book.setStatus(status);
        }
        resolver.notifyChange(Uri.parse("content://com.rallavan.androidtiendainglesa.provider.rest/?url=%s"), null);
    }


    public static void updateBookIsRead(ContentResolver resolver, StoreBook book, boolean isRead)
    {
        final ContentValues cv;
        cv = new ContentValues();
        // The flag is stored as a short, 1 for read and 0 for unread.
        cv.put("isRead", isRead ? (short) 1 : (short) 0);
        final int updated;
        updated = resolver.update(LibraryProvider.getUri(LibraryProvider.BOOK_ID, book.getInternalId()), cv, null, null);
        if (updated > 0)
        {
            book.setIsRead(isRead);
        }
    }


    /**
     * Writes only CURRENTBYTES for the download's row and leaves its other columns as they are.
     */
    public static void updateDownloadCurrentBytes(ContentResolver resolver, DownloadInfo info)
    {
        final ContentValues cv;
        cv = new ContentValues();
        cv.put("CURRENTBYTES", info.mCurrentBytes);
        resolver.update(LibraryProvider.getUri(LibraryProvider.DOWNLOAD_ID, info.getInternalId()), cv, null, null);
    }


    /**
     * Returns the stored status column of the first book with this repository id, as a string
     * holding the ordinal's digits. If the query gives no cursor or no row, it returns the UNKNOWN
     * ordinal formatted the same way, so callers compare strings of ordinals in both cases.
     */
    public static String getStoreBookStatusForRepositoryIdAsString(ContentResolver resolver, String bookRepositoryId)
    {
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), new String[] { "status" }, "repositoryId = ?", new String[] { bookRepositoryId }, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getString(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return Integer.toString(StoreBook.Status.UNKNOWN.ordinal());
    }


    /**
     * Returns the first book with this repository id, or null when the cursor is null or empty.
     */
    public static StoreBook getStoreBookFromRepositoryId(ContentResolver resolver, String bookRepositoryId)
    {
        StoreBook book = null;
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), null, "repositoryId = ?", new String[] { bookRepositoryId }, null);
            if (cursor != null && cursor.moveToFirst())
            {
                book = StoreBook.fromCursor(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return book;
    }


    /**
     * Reads every book row in cursor order. The result is never null; it is empty when the query
     * returns no cursor or no rows.
     */
    public static List<StoreBook> getStoreBooks(ContentResolver resolver)
    {
        Cursor cursor = null;
        final List<StoreBook> data;
        try
        {
            data = new LinkedList<StoreBook>();
            cursor = resolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), null, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    final StoreBook storeBook;
                    storeBook = StoreBook.fromCursor(cursor);
                    data.add(storeBook);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return data;
    }


    /**
     * Fully deletes each book whose syncSource matches, keeping no store entry. A failure on one
     * book is logged and the loop moves on to the next. Rows are deleted while the cursor over
     * BOOKS is still open.
     */
    public static void deleteBooksWithSyncSource(Context context, String mySyncSource)
    {
        Cursor cursor = null;
        final ContentResolver resolver;

        resolver = context.getContentResolver();
        try
        {
            cursor = resolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), null, "syncSource = ?", new String[] { mySyncSource }, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    try
                    {
                        final StoreBook storeBook;
                        storeBook = StoreBook.fromCursor(cursor);
                        deleteBook(context, storeBook, false);
                    }
                    catch (final Exception e)
                    {
                        if (Constants.DO_LOGGING) { Log.e(TAG, "Could not delete book", e); }
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }


    /**
     * Sends a HEAD request that expects 200, with up to three retries, and parses the text after
     * the last '/' of Content-Range. Example: "bytes 0-999/1000" gives 1000. A total that is not a
     * number makes Long.parseLong throw NumberFormatException.
     */
    private static long contentrangeSize(final IgnitedHttp http, final String url)
    throws IOException
    {
        final IgnitedHttpResponse response;
        if (Constants.DO_LOGGING) { Log.v(TAG, "Head request for content range" + url); }
        response = http.head(url, null).expecting(HttpStatus.SC_OK).retries(3).send();
        final Object contentRange = response.getHeader(IgnitedHttpResponse.ResponseHeader.contentRange, null);
        if (contentRange == null)
        {
            throw new IOException("Audio head request did not include Content-Range header");
        }
        // parse content range
        final String contentRangeHeader;
        contentRangeHeader = (String) contentRange;
        return Long.parseLong(contentRangeHeader.substring(contentRangeHeader.lastIndexOf('/') + 1));
    }


    /**
     * GETs store/chapters/<repositoryId>.json against the store base URL, expecting 200 with up to
     * three retries. It walks the shape {"chapters":{"StoreBookChapter":[...]}} and keeps the
     * array order. A missing key or a value of the wrong type makes org.json throw JSONException.
     */
    private static List<Chapter> getChapters(final Context context, final IgnitedHttp http, final StoreBook storeBook)
    throws JSONException, IOException
    {
        if (Constants.DO_LOGGING) { Log.v(TAG, "Chapters request for " + storeBook); }
        final String url;
        final IgnitedHttpResponse response;
        JSONObject json;
        final JSONArray chapterArray;
        final List<Chapter> ret;
        // Locale.US keeps the formatted path the same whatever the device locale.
        url = StoreUrl.storeUrlFromRelativeUrlString(String.format(Locale.US, "store/chapters/%s.json", storeBook.getRepositoryId()), context);
        response = http.get(url, null, true, true, false).expecting(HttpStatus.SC_OK).retries(3).send();
        json = new JSONObject(response.getResponseBodyAsString());
        json = json.getJSONObject("chapters");
        chapterArray = json.getJSONArray("StoreBookChapter");
        ret = new ArrayList<Chapter>(chapterArray.length());
        for (int i = 0; i < chapterArray.length(); i++)
        {
            json = chapterArray.getJSONObject(i);
            ret.add(Chapter.createFromJSON(json));
        }

        return ret;
    }


    /**
     * Removes files first because their paths come from the download rows, which the batch below
     * deletes. The batch drops downloads and chapters, then either deletes the book row or resets
     * it to NOT_INSTALLED with zeroed progress. Failures from the batch propagate to the caller.
     */
    public static void deleteBook(final Context context, final StoreBook storeBook, final boolean keepStoreEntry)
    throws Exception
    {
        Cursor c = null;
        try
        {
            final ContentResolver contentResolver;
            File file;
            contentResolver = context.getContentResolver();
            c = contentResolver.query(LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, storeBook.getInternalId()), null, null, null, null);
            if (c != null && c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    final DownloadInfo downloadInfo;
                    downloadInfo = DownloadInfo.fromCursor(c);
                    file = downloadInfo.getFile();
                    // A file that cannot be removed now is scheduled with File.deleteOnExit
                    // instead.
                    if (file.exists() && !file.delete())
                    {
                        file.deleteOnExit();
                    }
                    // The temporary save file that Helpers derives from the same path is removed
                    // in the same way.
                    file = Helpers.generateTempSaveFileName(file);
                    if (file.exists() && !file.delete())
                    {
                        file.deleteOnExit();
                    }
                    c.moveToNext();
                }
                // File.delete removes a directory only when it is empty, so the folder goes after
                // its files. This step runs only when the book had at least one download row.
                file = LocalBook.getInstance(context).bookFilesFolder(storeBook.getRepositoryId());
                if (!file.delete())
                {
                    if (Constants.DO_LOGGING) { Log.e(TAG, "Colud not delete book folder, will try on exit."); }
                    file.deleteOnExit();
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        final ArrayList<ContentProviderOperation> ops;
        ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, storeBook.getInternalId())).build());
        ops.add(ContentProviderOperation.newDelete(LibraryProvider.getUri(LibraryProvider.BOOK_CHAPTERS, storeBook.getInternalId())).build());
        if (keepStoreEntry)
        {
            // A DownloadProgressInfo built from zeros supplies the reset progress columns, and
            // status is set alongside them.
            final ContentValues ncv = new DownloadProgressInfo(0l, 0l, 0l, 0f).getContentValues();
            ncv.put("status", StoreBook.Status.NOT_INSTALLED.ordinal());
            ops.add(ContentProviderOperation.newUpdate(LibraryProvider.getUri(LibraryProvider.BOOK_ID, storeBook.getInternalId())).withValues(ncv).build());
        }
        else
        {
            ops.add(ContentProviderOperation.newDelete(LibraryProvider.getUri(LibraryProvider.BOOK_ID, storeBook.getInternalId())).build());
        }
        context.getContentResolver().applyBatch("com.rallavan.androidtiendainglesa.provider.library", ops);
        // The in-memory status changes only after applyBatch has returned without throwing.
        if (keepStoreEntry)
        {
            storeBook.setStatus(StoreBook.Status.NOT_INSTALLED);
        }
        // Both progress observers and the REST URI are told of the change after the batch.
        context.getContentResolver().notifyChange(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null);
        context.getContentResolver().notifyChange(Uri.parse("content://com.rallavan.androidtiendainglesa.provider.rest/?url=%s"), null);
    }
}
