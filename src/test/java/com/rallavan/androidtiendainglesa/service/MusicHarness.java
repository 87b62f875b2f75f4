package com.rallavan.androidtiendainglesa.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.LocalBook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import storestub.StoreServer;

/**
 * Plays the phone for the music service: one service instance that the app's binds reach and its
 * starts run on, and the media player's knowledge of the downloaded chapter files.
 */
public final class MusicHarness {

    static {
        StoreServer.start();
    }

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

    /**
     * Puts the store book in the library as its download leaves it: its chapter rows from the
     * store, each chapter's files where LocalBook keeps them, and the book installed.
     */
    public static StoreBook downloaded(String repositoryId, boolean audio, String title) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final StoreBook book = LibraryManager.insertBookWithStatus(app,
                new StoreBook(repositoryId, audio, audio ? "none" : "plain", title), StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        if (!LibraryManager.prepareBookDownload(app, book)) throw new IllegalStateException("Not prepared: " + repositoryId);
        final LocalBook local = LocalBook.getInstance(app);
        for (Chapter c : chapters(book)) {
            if (c.isAudio()) fetch(StoreUrl.getChapterAudioUri(app, c.getChapterId(), book), local.getBookAudioFileForAppStoreId(repositoryId, c.getChapterId()));
            if (c.isText()) fetch(StoreUrl.getChapterTextUri(app, c.getPosition(), book), local.getBookTextFileForAppStoreId(repositoryId, c.getChapterId()));
        }
        LibraryManager.updateBookStatus(app.getContentResolver(), book, StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        return book;
    }

    private static void fetch(String url, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Waits up to 20 s for the condition, running the main looper between checks. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.call()) throw new AssertionError("condition not met in time");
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
