package com.rallavan.androidtiendainglesa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.receiver.MusicIntentReceiver;
import com.rallavan.model.Chapter;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicHarness music = new MusicHarness();
    private int state = -1, chapter = -1, time = -1;

    @Test
    public void mediaButtonsActOnTheChapterBeingPlayed() throws Exception {
        StoreBook book = book();
        MusicHarness.durations(book);
        final MusicService.AudioServiceBinder[] binder = new MusicService.AudioServiceBinder[1];
        app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = (MusicService.AudioServiceBinder) service;
                binder[0].registerPositionListener(new MusicService.PositionChangeListener() {
                    @Override public void stateChanged(int s, StoreBook b, int position) { state = s; }
                    @Override public void onChapterChanged(int c, StoreBook b) { chapter = c; }
                    @Override public void onError(Throwable e) { }
                    @Override public void onProgress(int duration, int t, StoreBook b, int position) { time = t; }
                });
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        app.startService(new Intent("com.rallavan.androidtiendainglesa.media.action.TOGGLE_PLAYBACK")
                .setPackage(app.getPackageName()).putExtra("book", (Parcelable) book).putExtra("position", 1));
        music.runStartedServices();
        waitFor(() -> state == 3);
        assertEquals(1, chapter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(4, state);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(2000, time);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(3, state);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor(() -> state == 3);
        assertEquals(2, chapter);
        assertEquals(2, Configuration.getStorePreferences(app, book).getInt(Constants.PREFKEY_POSITION, -1));
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, time);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(1, state);
        assertEquals(book, binder[0].getCurrentItem());
    }

    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MusicIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
        music.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StoreBook book() {
        StoreBook book = new StoreBook("LMT00012", true, "plain", "A Christmas Carol");
        book.setStatus(StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        long id = ContentUris.parseId(app.getContentResolver().insert(LibraryProvider.getUri(1, 0L), book.getContentValues()));
        for (int i = 1; i <= 4; i++) {
            ContentValues cv = new Chapter("LMT00012-" + i, "Cap " + i, null, "Dickens", null, true, true, false, false, 400000, i, 4).getContentValues();
            cv.put("bookId", id);
            app.getContentResolver().insert(LibraryProvider.getUri(5, 0L), cv);
        }
        try (Cursor c = app.getContentResolver().query(LibraryProvider.getUri(2, id), null, null, null, null)) {
            c.moveToFirst();
            return StoreBook.fromCursor(c);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
