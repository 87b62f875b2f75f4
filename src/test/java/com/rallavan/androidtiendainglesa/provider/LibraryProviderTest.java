package com.rallavan.androidtiendainglesa.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.rallavan.model.StoreBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {

    private static final String BASE = "content://com.rallavan.androidtiendainglesa.provider.library/";

    @Test
    public void bookIsInsertedReadBackWithProgressAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        StoreBook book = new StoreBook("rep-1", true, "none", "Dracula");
        book.setAuthor("Bram Stoker");
        book.setStatus(StoreBook.Status.DOWNLOAD_REQUIRED);

        Uri inserted = resolver.insert(Uri.parse(BASE + "books"), book.getContentValues());
        long id = ContentUris.parseId(inserted);
        assertTrue(id > 0);

        try (Cursor c = resolver.query(Uri.parse(BASE + "books/progress"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            StoreBook read = StoreBook.fromCursor(c);
            assertEquals("rep-1", read.getRepositoryId());
            assertEquals("Dracula", read.getTitle());
            assertEquals(StoreBook.Status.DOWNLOAD_REQUIRED, read.getStatus());
        }

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(Uri.parse(BASE + "books"), id), null, null));
        try (Cursor c = resolver.query(Uri.parse(BASE + "books"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
