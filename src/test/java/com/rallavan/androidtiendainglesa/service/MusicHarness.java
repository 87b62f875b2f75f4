package com.rallavan.androidtiendainglesa.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.LocalBook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone for the music service: one service instance that the app's binds reach and its
 * starts run on, and the media player's knowledge of the downloaded chapter files.
 */
public final class MusicHarness {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
    private int startId;

    public MusicHarness() {
        final Intent bind = new Intent(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MusicService.class), service.get().onBind(bind));
    }

    /** Runs the music service starts the app asked for. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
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
