package com.rallavan.androidtiendainglesa.service;

import android.app.Application;
import android.database.Cursor;

import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.LocalBook;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone for the music service (ServiceHarness), and the media player's knowledge of the
 * downloaded chapter files.
 */
public final class MusicHarness extends ServiceHarness<MusicService> {

    public MusicHarness() {
        super(MusicService.class);
    }

    /** The book's chapters as the library holds them. */
    public static List<Chapter> chapters(StoreBook book) {
        final List<Chapter> chapters = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LibraryProvider.getUri(LibraryProvider.BOOK_CHAPTERS, book.getInternalId()), null, null, null, null)) {
            while (c.moveToNext()) chapters.add(Chapter.fromCursor(c));
        }
        return chapters;
    }

    /** Tells the media player how long the audio file of the chapter at that index lasts. */
    public static void duration(StoreBook book, int index, int durationMs) {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, LocalBook.getInstance(app).getAudioUri(chapters(book).get(index), book)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Gives each audio file of the book the duration of its chapter. */
    public static void durations(StoreBook book) {
        final List<Chapter> chapters = chapters(book);
        for (int i = 0; i < chapters.size(); i++) duration(book, i, chapters.get(i).getDuration());
    }
}
