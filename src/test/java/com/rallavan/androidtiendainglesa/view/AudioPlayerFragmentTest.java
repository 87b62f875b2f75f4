/*
 * Drives the audio player screen end to end under Robolectric: a downloaded book is opened from
 * its chapter list, menu clicks and seek-bar touches control playback, and the views, the play
 * icon and the saved position are checked as the main looper's clock advances. Menu clicks may
 * queue starts of the music service, so click runs them through MusicHarness and then idles the
 * looper to deliver the results. Durations registered through MusicHarness give the media player
 * its chapter lengths, which drive the progress labels and the chapter ends.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.service.DownloadHarness;
import com.rallavan.androidtiendainglesa.service.MusicHarness;
import com.rallavan.model.Chapter;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicHarness music = new MusicHarness();

    @Test
    public void playerPlaysTheChosenChapterPausesSkipsSeeksAndPausesOnUnplug() throws Exception {
        StoreBook book = new DownloadHarness().download("LMT00012", "A Christmas Carol");
        MusicHarness.durations(book);
        // The chosen chapter's file runs just over an hour.
        MusicHarness.duration(book, 1, 3605000);
        AppCompatActivity player = openChapter(book, 1);
        View progress = player.findViewById(R.id.player_audio_progress_container);
        TextView time = player.findViewById(R.id.player_audio_progress_time);
        TextView total = player.findViewById(R.id.player_audio_progress_total);

        click(player, R.id.play_menu);
        // The progress row becomes visible once playback has started.
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.av_pause, playIcon(player));
        assertEquals("00", time.getText().toString());
        assertEquals("01:00:05", total.getText().toString());

        // Pauses after 65 s of playback; the further 10 s idle checks that the time stays at 65 s,
        // shown as 01:05, while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        click(player, R.id.play_menu);
        assertEquals(R.drawable.av_play, playIcon(player));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("01:05", time.getText().toString());

        click(player, R.id.next_menu);
        // 06:20 is chapter 2's total of 380 s, so it marks that the switch has happened.
        waitFor(() -> "06:20".equals(total.getText().toString()));
        assertEquals(MusicHarness.chapters(book).get(2).getTitle(), ((TextView) player.findViewById(R.id.title)).getText().toString());
        // The chapter moved to is saved in the book's store preferences.
        assertEquals(2, Configuration.getStorePreferences(app, book).getInt(Constants.PREFKEY_POSITION, -1));
        assertEquals(R.drawable.av_pause, playIcon(player));

        SeekBar seekBar = player.findViewById(R.id.player_audio_progress);
        // Touching the middle of chapter 2's 380000 ms bar seeks to about 190000 ms; the range
        // allows for padding and rounding.
        drag(seekBar, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        int at = seekBar.getProgress();
        assertTrue(at > 180000 && at < 200000);
        // The time label shows minutes and seconds of the progress, e.g. 190000 ms gives 03:10.
        assertEquals(String.format(Locale.US, "%02d:%02d", at / 60000, at / 1000 % 60), time.getText().toString());

        // The headset is unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The idle delivers the noisy broadcast, the service start it queues is then run, and the
        // last idle delivers the player's update to the play icon.
        shadowOf(Looper.getMainLooper()).idle();
        music.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.av_play, playIcon(player));
    }

    @Test
    public void continuousPlayMovesOnAtAChaptersEndAndWithoutItThePlayerStops() throws Exception {
        StoreBook book = new DownloadHarness().download("LMT00012", "A Christmas Carol");
        MusicHarness.durations(book);
        List<Chapter> chapters = MusicHarness.chapters(book);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Continuous play is read from the default shared preferences under this key.
        preferences.edit().putBoolean("pref_continous_play", true).commit();
        AppCompatActivity player = openChapter(book, 1);
        TextView title = player.findViewById(R.id.title);
        click(player, R.id.play_menu);
        waitFor(() -> playIcon(player) == R.drawable.av_pause);

        // Advancing the clock by exactly chapter 1's duration reaches its end; the player then
        // shows chapter 2 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(chapters.get(1).getDuration()));
        assertEquals(chapters.get(2).getTitle(), title.getText().toString());
        assertEquals(R.drawable.av_pause, playIcon(player));

        preferences.edit().putBoolean("pref_continous_play", false).commit();
        // With the preference off, reaching chapter 2's end leaves its title shown and the play
        // icon back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(chapters.get(2).getDuration()));
        assertEquals(chapters.get(2).getTitle(), title.getText().toString());
        assertEquals(R.drawable.av_play, playIcon(player));
    }

    @Test
    public void aChapterListAskedToOpenAChapterOpensItOnceNotAgainWhenRecreated() throws Exception {
        StoreBook book = new DownloadHarness().download("LMT00012", "A Christmas Carol");
        Bundle extras = new Bundle();
        // The chapter extra asks the list to open chapter 1's player on its own.
        extras.putInt("chapter", 1);
        ActivityController<ChapterListFragment.ChapterListActivity> list = Robolectric.buildActivity(ChapterListFragment.ChapterListActivity.class,
                new Intent(app, ChapterListFragment.ChapterListActivity.class).putExtra("item", (Parcelable) book).putExtra("extra_args", extras)).setup();
        waitFor(() -> shadowOf(list.get()).peekNextStartedActivity() != null);
        assertEquals(1, shadowOf(list.get()).getNextStartedActivity().getIntExtra("position", -1));

        list.recreate();
        GridView grid = list.get().findViewById(R.id.gridView);
        // Waiting for the grid to fill makes the check below run after the recreated list has
        // loaded its chapters.
        waitFor(() -> grid.getAdapter().getCount() > 1);
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    @Test
    public void aPlayerOpenedWithoutChaptersShowsOnlyTheErrorDialogWhichClosesIt() {
        // Only a position is given, with no book extra.
        AppCompatActivity player = Robolectric.buildActivity(AudioPlayerFragment.AudioPlayerActivity.class,
                new Intent(app, AudioPlayerFragment.AudioPlayerActivity.class).putExtra("position", 0)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the dialog's button click close the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void thePlayerKeepsTheChapterItMovedToWhenRecreated() throws Exception {
        StoreBook book = new DownloadHarness().download("LMT00012", "A Christmas Carol");
        MusicHarness.durations(book);
        ActivityController<AudioPlayerFragment.AudioPlayerActivity> player = openPlayer(book, 1);
        click(player.get(), R.id.next_menu);
        String title = MusicHarness.chapters(book).get(2).getTitle();
        waitFor(() -> title.equals(((TextView) player.get().findViewById(R.id.title)).getText().toString()));

        // Recreation has to keep chapter 2, the one moved to, rather than the intent's chapter 1.
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, ((TextView) player.get().findViewById(R.id.title)).getText().toString());
    }

    private AppCompatActivity openChapter(StoreBook book, int index) throws Exception {
        return openPlayer(book, index).get();
    }

    private ActivityController<AudioPlayerFragment.AudioPlayerActivity> openPlayer(StoreBook book, int index) throws Exception {
        AppCompatActivity list = Robolectric.buildActivity(ChapterListFragment.ChapterListActivity.class,
                new Intent(app, ChapterListFragment.ChapterListActivity.class).putExtra("item", (Parcelable) book)).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        // The list loads asynchronously; the item count must exceed index before the click.
        waitFor(() -> grid.getAdapter().getCount() > index);
        shadowOf(grid).performItemClick(index);
        // Robolectric records rather than launches the started activity, so the player is built
        // from that recorded intent.
        return Robolectric.buildActivity(AudioPlayerFragment.AudioPlayerActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
    }

    private static int playIcon(AppCompatActivity activity) {
        // Reads which drawable resource the play item's icon was created from, av_play or
        // av_pause.
        return shadowOf(menu(activity).findItem(R.id.play_menu).getIcon()).getCreatedFromResId();
    }

    private static Menu menu(AppCompatActivity activity) {
        // A fresh menu is created and prepared on each call so the icon reflects the current
        // state.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void click(AppCompatActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        music.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(SeekBar seekBar, float fraction) {
        // x is that fraction of the track between the paddings; with 0.5 it is the track's middle.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap that moves the thumb there.
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }
}
