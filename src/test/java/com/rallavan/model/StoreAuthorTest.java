/*
 * Robolectric tests that StoreAuthor is built from an authors-list cursor row and from a JSON
 * reply wrapped in an "author" object.
 */
package com.rallavan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreAuthorTest {

    @Test
    public void authorIsReadFromTheAuthorsListRow() {
        StoreAuthor author;
        // The column names carry a leading slash, and fromXmlCursor reads these exact names.
        try (MatrixCursor cursor = new MatrixCursor(new String[] {"/id", "/fullname", "/genres", "/country", "/iconUrl", "/email"})) {
            cursor.addRow(new Object[] {"42", "Mary Shelley", "Terror", "gb", "store/image/author/42", "mary@example.com"});
            cursor.moveToFirst();
            author = StoreAuthor.fromXmlCursor(cursor);
        }
        // The id column holds the string "42", which is read as the number 42.
        assertEquals(42, author.getServerId());
        assertEquals("Mary Shelley", author.getFullname());
        assertEquals("Terror", author.getGenres());
        assertEquals("gb", author.getCountry());
        assertEquals("store/image/author/42", author.getIconUrl());
        assertEquals("mary@example.com", author.getEmail());
        // There is no web column, so web stays null.
        assertNull(author.getWeb());
    }

    @Test
    public void authorJsonGivesBioAndLinksAndNullForMissingOrNullKeys() throws Exception {
        // The reply holds the author inside an "author" object, and web is an explicit JSON null.
        StoreAuthor author = StoreAuthor.fromJson("{\"author\":{\"id\":7,\"fullname\":\"Jane Austen\",\"bio\":\"Novelista.\","
                + "\"twitter\":\"https://twitter.example/jane\",\"web\":null}}");
        assertEquals(7, author.getServerId());
        assertEquals("Jane Austen", author.getFullname());
        assertEquals("Novelista.", author.getBio());
        assertEquals("https://twitter.example/jane", author.getTwitter());
        // An explicit JSON null gives a Java null, not the text "null".
        assertNull(author.getWeb());
        // An absent key also gives null.
        assertNull(author.getEmail());
    }
}
