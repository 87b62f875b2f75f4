/*
 * Plays a book's chapter audio in an Android service that is both started by intents and bound by
 * screens. A start intent naming a new book, or a book after a stop, first has its chapters loaded
 * by a PrepareMusicRetrieverTask while the state is retrieving. The latest such intent waits in
 * pendingIntent and is replayed by onRetrieverPrepared. processIntent maps each action onto play,
 * pause, stop, next, previous or seek, and playChapter builds a fresh MediaPlayer per chapter,
 * whose prepared, completion, error and seek callbacks carry playback on. Every state change and
 * progress tick goes to the single registered listener, and progress repeats on the main looper
 * while playing.
 */
package com.rallavan.androidtiendainglesa.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.rallavan.androidtiendainglesa.provider.MusicManager;
import com.rallavan.androidtiendainglesa.provider.PrepareMusicRetrieverTask;
import com.rallavan.androidtiendainglesa.receiver.MusicIntentReceiver;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import java.io.IOException;

/**
 * Plays the local audio files of a library book's chapters. Started intents carry the action,
 * and from the player the "book" and the chapter "position" the action applies to; intents from
 * MusicIntentReceiver carry no book and apply to the chapter being played. Bound clients get an
 * AudioServiceBinder and hear about the state, the chapter and the progress on the main thread.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = MusicService.class.getName();

    /**
     * Incoming intents are matched by these exact strings, so any sender must use the same values.
     */
    private static final String ACTION_TOGGLE_PLAYBACK = "com.rallavan.androidtiendainglesa.media.action.TOGGLE_PLAYBACK";
    private static final String ACTION_PLAY = "com.rallavan.androidtiendainglesa.media.action.PLAY";
    private static final String ACTION_PAUSE = "com.rallavan.androidtiendainglesa.media.action.PAUSE";
    private static final String ACTION_STOP = "com.rallavan.androidtiendainglesa.media.action.STOP";
    private static final String ACTION_NEXT = "com.rallavan.androidtiendainglesa.media.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.rallavan.androidtiendainglesa.media.action.PREVIOUS";
    private static final String ACTION_SEEK = "com.rallavan.androidtiendainglesa.media.action.SEEK";

    /**
     * Progress is reported once a second while playing.
     */
    private static final int PROGRESS_PERIOD_MS = 1000;

    /**
     * The ordinal is the state the listeners get: AudioPlayerFragment reads 1 as stopped and 3 as
     * playing.
     */
    enum State { retrieving, stopped, preparing, playing, paused }

    public interface PositionChangeListener {
        void stateChanged(int state, StoreBook book, int position);
        void onChapterChanged(int chapter, StoreBook book);
        void onError(Throwable e);
        void onProgress(int duration, int time, StoreBook book, int position);
    }

    public class AudioServiceBinder extends Binder {
        public StoreBook getCurrentItem() {
            return book;
        }

        public void stop() {
            processStopRequest();
        }

        public void seekTo(int ms) {
            processSeekRequest(ms);
        }

        /**
         * Replaces any earlier listener, since only one is kept; when a book is loaded, the new
         * listener is given the current state and progress at once instead of waiting for the next
         * change or tick.
         */
        public void registerPositionListener(PositionChangeListener positionListener) {
            listener = positionListener;
            if (book != null) {
                listener.stateChanged(state.ordinal(), book, position);
                reportProgress();
            }
        }

        public void unregisterPositionListener() {
            listener = null;
        }
    }

    private final IBinder binder = new AudioServiceBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reports, then reposts itself one period later only while playing, so a pause or stop ends
     * the chain after one last report.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            if (state == State.playing) {
                handler.postDelayed(this, PROGRESS_PERIOD_MS);
            }
        }
    };

    /**
     * Starting as stopped means the first intent that carries a book always triggers a chapter
     * load.
     */
    private State state = State.stopped;
    private StoreBook book;
    /**
     * The chapter index being played, -1 before the first one.
     */
    private int position = -1;
    /**
     * Replaced on each load; the load's callback compares against it by identity so that a load
     * finished for an older request is ignored.
     */
    private MusicManager retriever;
    /**
     * The intent that waits for the book's chapters to be loaded.
     */
    private Intent pendingIntent;
    private MediaPlayer player;
    private PositionChangeListener listener;
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Constants.DO_LOGGING) Log.v(TAG, "onCreate");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onStartCommand " + (intent == null ? null : intent.getAction()));
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Null for intents from MusicIntentReceiver, which carry no book and so act on what is
        // loaded.
        StoreBook requested = intent.getParcelableExtra("book");
        // For example, the same book while playing or paused goes straight to processIntent, but
        // the same book after a stop is loaded again.
        if (requested != null && (book == null || !book.equals(requested) || state == State.stopped)) {
            // A new book, or one whose files may have changed since it stopped: its chapters are
            // loaded first and the intent waits for them.
            relaxResources();
            book = requested;
            // Only this intent is remembered; it is replayed once the chapter list is ready.
            pendingIntent = intent;
            setState(State.retrieving);
            final MusicManager manager = new MusicManager(getContentResolver());
            retriever = manager;
            new PrepareMusicRetrieverTask(manager, new PrepareMusicRetrieverTask.MusicRetrieverPreparedListener() {
                @Override
                public void onMusicRetrieverPrepared() {
                    // If another book was requested meanwhile, retriever already holds a newer
                    // manager and this late result is dropped.
                    if (manager == retriever) {
                        onRetrieverPrepared();
                    }
                }
            }).execute(getApplicationContext(), requested);
        } else if (state == State.retrieving) {
            // A later intent overwrites the waiting one, so only the last request made during a
            // load is acted on.
            pendingIntent = intent;
        } else {
            processIntent(intent);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private void onRetrieverPrepared() {
        Intent intent = pendingIntent;
        pendingIntent = null;
        // Stopped before the replay, so processIntent sees no current chapter and starts one
        // fresh.
        setState(State.stopped);
        if (retriever.isEmpty()) {
            if (Constants.DO_LOGGING) Log.e(TAG, "No chapters for " + book);
            if (listener != null) listener.onError(new IOException("No chapters for book " + book.getRepositoryId()));
            // With no chapters the book is dropped and the service ends; the listener hears an
            // IOException first.
            book = null;
            stopSelf();
        } else if (intent != null) {
            processIntent(intent);
        }
    }

    private void processIntent(Intent intent) {
        String action = intent.getAction();
        if (book == null || action == null) {
            // Stops the service only when idle, so a stray intent never cuts off a chapter that is
            // playing.
            if (state == State.stopped) stopSelf();
            return;
        }
        // Player intents name the chapter they were sent for; the receiver's act on the current one.
        int chapter = intent.hasExtra("book") ? intent.getIntExtra("position", position) : position;
        // A chapter still preparing does not count as current, so a play request for it starts it
        // again.
        boolean current = chapter == position && (state == State.playing || state == State.paused);
        switch (action) {
            case ACTION_TOGGLE_PLAYBACK:
                if (current && state == State.playing) {
                    processPauseRequest();
                } else {
                    processPlayRequest(chapter, current);
                }
                break;
            case ACTION_PLAY:
                // PLAY on the chapter already playing does nothing; on a paused one it resumes;
                // otherwise it starts the chapter.
                if (!current || state == State.paused) processPlayRequest(chapter, current);
                break;
            case ACTION_PAUSE:
                processPauseRequest();
                break;
            case ACTION_STOP:
                processStopRequest();
                break;
            case ACTION_NEXT:
                // Next and previous are taken relative to the requested chapter, not the one being
                // played.
                if (retriever.hasNext(chapter)) playChapter(chapter + 1);
                break;
            case ACTION_PREVIOUS:
                if (retriever.hasPrevious(chapter)) playChapter(chapter - 1);
                break;
            case ACTION_SEEK:
                // The seek extra is an offset in milliseconds from the present time; at 10 s an
                // offset of -30000 is clamped to 0 by processSeekRequest.
                if (current) processSeekRequest(player.getCurrentPosition() + intent.getIntExtra("seek", 0));
                break;
            default:
                break;
        }
    }

    private void processPlayRequest(int chapter, boolean current) {
        if (current) {
            // Resumes the paused chapter where it was left.
            player.start();
            setState(State.playing);
            startProgress();
        } else {
            // A chapter of -1, before anything was played and with no position extra, becomes the
            // first chapter.
            playChapter(chapter < 0 ? 0 : chapter);
        }
    }

    private void processPauseRequest() {
        if (state == State.playing) {
            player.pause();
            setState(State.paused);
            // The progress chain stops with the pause, so this last report lets the listener show
            // the frozen time.
            reportProgress();
        }
    }

    private void processSeekRequest(int ms) {
        if (state == State.playing || state == State.paused) {
            // The new time is reported once the player has moved there.
            player.seekTo(Math.max(0, Math.min(ms, player.getDuration())));
        }
    }

    private void processStopRequest() {
        // Shared by ACTION_STOP, the binder, the end of a book and player errors; the waiting
        // intent is dropped so a load finishing later replays nothing.
        relaxResources();
        pendingIntent = null;
        setState(State.stopped);
        stopSelf();
    }

    private void playChapter(int chapter) {
        MusicManager.Item item = retriever.getItem(chapter);
        // An index outside the book leaves the current player untouched.
        if (item == null) {
            return;
        }
        relaxResources();
        position = chapter;
        // Saved before opening the file, so the stored chapter is the one chosen even when opening
        // fails.
        Configuration.getStorePreferences(this, book).edit().putInt(Constants.PREFKEY_POSITION, chapter).apply();
        if (listener != null) listener.onChapterChanged(chapter, book);
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running for playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            player.setDataSource(getApplicationContext(), item.getURI());
        } catch (IOException e) {
            if (Constants.DO_LOGGING) Log.e(TAG, "Failed opening " + item.getURI(), e);
            relaxResources();
            setState(State.stopped);
            if (listener != null) listener.onError(e);
            return;
        }
        setState(State.preparing);
        // Returns at once; playback starts in onPrepared, and the state stays preparing until
        // then.
        player.prepareAsync();
        // The last app that plays gets the headset and media buttons.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        player.start();
        setState(State.playing);
        startProgress();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) reportProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (Constants.DO_LOGGING) Log.v(TAG, "Completed chapter " + position);
        // Continuous play defaults to off; after the last chapter playback stops.
        if (Configuration.isContinuousPlay(this, false) && retriever.hasNext(position)) {
            playChapter(position + 1);
        } else {
            // Reported before the stop, because the stop releases the player that reportProgress
            // reads.
            reportProgress();
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (Constants.DO_LOGGING) Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
        processStopRequest();
        if (listener != null) listener.onError(new IOException("MediaPlayer error " + what + "/" + extra));
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // Listeners get the ordinal, not the enum, and hear nothing while no book is set.
        if (listener != null && book != null) listener.stateChanged(state.ordinal(), book, position);
    }

    private void startProgress() {
        // Removing a queued tick first keeps two progress chains from running at once.
        handler.removeCallbacks(progressTask);
        progressTask.run();
    }

    private void reportProgress() {
        // The player is null between chapters and after a stop, and its duration is only read once
        // it is playing or paused.
        if (listener != null && player != null && (state == State.playing || state == State.paused)) {
            listener.onProgress(player.getDuration(), player.getCurrentPosition(), book, position);
        }
    }

    /**
     * Releases the player, if any, and stops the progress reports.
     */
    private void relaxResources() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        if (Constants.DO_LOGGING) Log.v(TAG, "onDestroy");
        relaxResources();
        // Set directly rather than through setState, so no listener is told during teardown.
        state = State.stopped;
        // Undoes the registration made each time a chapter starts.
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        super.onDestroy();
    }
}
