/*
 * Drives the music service the way the phone would: a downloaded book with known chapter durations
 * is played through start intents, and hardware media buttons arrive as broadcasts to
 * MusicIntentReceiver. A listener registered on the service's binder records the latest state,
 * chapter and progress time into fields, and the assertions read them after each step.
 * MusicHarness holds the single service instance that both the bind and the queued starts reach,
 * so each start has to be followed by runStartedServices before the service acts on it.
 */
package com.rallavan.androidtiendainglesa.service;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.rallavan.androidtiendainglesa.receiver.MusicIntentReceiver;
import com.rallavan.model.StoreBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicHarness music = new MusicHarness();
    /**
     * Latest values reported by the position listener; each stays -1 until its first callback
     * arrives.
     */
    private int state = -1, chapter = -1, time = -1;

    @Test
    public void mediaButtonsActOnTheChapterBeingPlayed() throws Exception {
        StoreBook book = new DownloadHarness().download("LMT00012", "A Christmas Carol");
        // Registers each chapter's audio duration with the media player so playback and progress
        // have lengths to run against.
        MusicHarness.durations(book);
        // A one-element array lets the anonymous connection store the binder for the later
        // assertions.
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
        // Plays chapter 1; the wait below holds until the listener reports state 3.
        toggle(book, 1);
        waitFor(() -> state == 3);
        assertEquals(1, chapter);
        assertEquals(book, binder[0].getCurrentItem());
        // Lets five seconds of playback pass so the rewind below has elapsed time to step back
        // from; afterwards progress reads 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Successive headset presses move the state from 3 to 4 and back to 3.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(4, state);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(2000, time);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(3, state);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Skipping loads chapter 2 asynchronously, so the test waits for state 3 again.
        waitFor(() -> state == 3);
        assertEquals(2, chapter);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        // On a chapter that has only just started, rewind is expected to leave progress at 0.
        assertEquals(0, time);
        // The player shown at another chapter plays that one instead of pausing this one.
        toggle(book, 0);
        waitFor(() -> state == 3);
        assertEquals(0, chapter);
        // Stop moves the service to state 1.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(1, state);
    }

    /** Sends what the player's play button sends for the chapter it shows. */
    private void toggle(StoreBook book, int position) {
        app.startService(new Intent("com.rallavan.androidtiendainglesa.media.action.TOGGLE_PLAYBACK")
                .setPackage(app.getPackageName()).putExtra("book", (Parcelable) book).putExtra("position", position));
        // Robolectric only records the start, so runStartedServices is what hands the intent to
        // the service.
        music.runStartedServices();
    }

    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MusicIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // The first idle delivers the broadcast to the receiver, which queues a service start; the
        // second idle delivers the listener callbacks that start produced.
        shadowOf(Looper.getMainLooper()).idle();
        music.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
