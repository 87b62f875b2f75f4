/*
 * Exercises the library content provider through a ContentResolver. A book survives the round trip
 * through insert and the books/progress query, and deleting it also removes a chapter that
 * referenced it. A database created at schema version 7 without a signature column gains one when
 * the provider first opens it.
 */
package com.rallavan.androidtiendainglesa.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.rallavan.model.StoreBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {

    /**
     * Authority URI with a trailing slash; the books, books/progress and chapters paths are
     * appended to it.
     */
    private static final String BASE = "content://com.rallavan.androidtiendainglesa.provider.library/";

    @Test
    public void bookIsInsertedReadBackWithProgressAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        StoreBook book = new StoreBook("rep-1", true, "none", "Dracula");
        book.setAuthor("Bram Stoker");
        book.setStatus(StoreBook.Status.DOWNLOAD_REQUIRED);

        Uri inserted = resolver.insert(Uri.parse(BASE + "books"), book.getContentValues());
        // parseId reads the trailing id segment of the returned URI; a positive value shows a row
        // was created.
        long id = ContentUris.parseId(inserted);
        assertTrue(id > 0);

        // The book read from the first row is taken to be the one just inserted, as it is the only
        // book in this test's library.
        try (Cursor c = resolver.query(Uri.parse(BASE + "books/progress"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            StoreBook read = StoreBook.fromCursor(c);
            assertEquals("rep-1", read.getRepositoryId());
            assertEquals("Dracula", read.getTitle());
            assertEquals(StoreBook.Status.DOWNLOAD_REQUIRED, read.getStatus());
        }

        // The chapter points at its book through bookId, which is what lets the delete below
        // remove it too.
        ContentValues chapter = new ContentValues();
        chapter.put("bookId", id);
        chapter.put("title", "Chapter I");
        resolver.insert(Uri.parse(BASE + "chapters"), chapter);

        // Deleting through books/<id> must report exactly one row.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(Uri.parse(BASE + "books"), id), null, null));
        try (Cursor c = resolver.query(Uri.parse(BASE + "books"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // The book's chapters go with it.
        try (Cursor c = resolver.query(Uri.parse(BASE + "chapters"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aVersion7LibraryGainsTheSignatureColumnOnUpgrade() {
        // The database is written directly before the provider touches it: an old book table with
        // no signature column, marked as version 7, so opening it through the provider has to
        // upgrade it.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("library.db", 0, null);
        old.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY, title TEXT, repositoryId TEXT, isRead SHORT, status INTEGER);");
        old.setVersion(7);
        old.close();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Asking for a signature column fails if the upgrade did not add it; the count is 0
        // because the old table was empty.
        try (Cursor c = resolver.query(Uri.parse(BASE + "books"), new String[] { "signature" }, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
