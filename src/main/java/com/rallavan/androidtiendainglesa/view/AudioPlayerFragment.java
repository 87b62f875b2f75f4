/*
 * Shows one chapter of a store book, either as scrollable styled text with optional autoscroll or
 * as an audio view whose playback runs in MusicService. The chapter list, the chapter position and
 * the book come from the fragment arguments. onCreate builds the chapter array, onCreateView
 * inflates and styles the views, onStart binds the service for audio books, and onResume shows the
 * chapter through changeBook and changeView. onPause and onStop save state and release the
 * binding. Commands go to the service as intents, while state, chapter and progress come back
 * through a binder listener that drives the menu, the seek bar and the shown chapter. The nested
 * activity hosts the fragment, and the nested dialog reports a load failure.
 */
package com.rallavan.androidtiendainglesa.view;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.service.MusicService;
import com.rallavan.androidtiendainglesa.utils.AndroidResources;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.Chapter;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives seek bar drags so that a released thumb becomes a seek on the bound service.
 */
public class AudioPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = AudioPlayerFragment.class.getName();

    /**
     * Autoscroll ticks per second; the timer period is 1000 / FPS, which is 40 ms.
     */
    private static final int FPS = 25;

    /**
     * True while the user drags the seek bar, so service progress updates don't move the thumb
     * under the finger.
     */
    private boolean ignoreProgress = false;

    /**
     * Both are read from the arguments in onCreate; chapters stays null when no chapter list was
     * passed, and most callbacks test for that first.
     */
    private StoreBook book;
    private Chapter[] chapters;

    /**
     * The chapter position that this fragment presents.
     */
    private int position = -1;
    private AppCompatSeekBar timeProgress;
    private AppCompatTextView bookText;
    private AppCompatTextView totalProgress;
    private AppCompatTextView actualProgress;
    private View seekBarContainer;
    private View audioLayout;
    private View readLayout;


    //Autoscroll Fields
    private boolean pauseAutoScroll = false;
    /**
     * Recreated by restartAutoscroll each time the style or preferences are applied; the previous
     * timer is cancelled first.
     */
    private Timer autoscrollTimer;


    /**
     * Set in onStart only for audio books, and cleared in onStop after unbinding.
     */
    private ServiceConnection serviceConnection;
    /**
     * Guards audioServiceBinder, which is set and cleared in service callbacks and also used by
     * seek and onStop.
     */
    private final Object serviceConnectionLock = new Object();
    private MusicService.AudioServiceBinder audioServiceBinder;
    //Player state as reported by the music service (1 = stopped, 3 = playing)
    private int state = 1;
    /**
     * The user's read-mode choice; isReadMode() also forces read mode for always-read chapters.
     */
    private boolean mIsReadMode;

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // The fragment adds its own player actions to the action bar, unless it has no chapters.
        setHasOptionsMenu( chapters != null );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onCreateOptionsMenu" );
        inflater.inflate( R.menu.player_options, menu );
        super.onCreateOptionsMenu( menu, inflater );
    }


    @Override
    public void onPrepareOptionsMenu( Menu menu )
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onPrepareOptionsMenu" );
        MenuItem readMenuItem = menu.findItem( R.id.read_menu );
        // The read toggle is hidden for chapters without text, and for always-read chapters that
        // can't leave read mode.
        readMenuItem.setVisible( chapters[ position ].isText() && !chapters[ position ].isAlwaysRead() );
        if ( isReadMode() )
        {
            readMenuItem.setIcon( R.drawable.notec );
            readMenuItem.setTitle( R.string.read_close );
        }
        else
        {
            readMenuItem.setIcon( R.drawable.note );
            readMenuItem.setTitle( R.string.read );
        }
        getActivity().supportInvalidateOptionsMenu();
        boolean audio = chapters[ position ].isAudio();
        MenuItem playItem = menu.findItem( R.id.play_menu );
        // Only a playing state shows the pause icon; every other state shows play.
        switch ( state ) {
            case 3:
                playItem.setIcon( R.drawable.av_pause );
                break;
            default:
                playItem.setIcon( R.drawable.av_play );
                break;
        }
        // Next and previous are enabled only while a chapter exists on that side of the current
        // position.
        playItem.setVisible( audio );
        MenuItem nextItem = menu.findItem( R.id.next_menu );
        nextItem.setEnabled( position < chapters.length - 1 );
        MenuItem prevItem = menu.findItem( R.id.previous_menu );
        prevItem.setEnabled( position > 0 );
        super.onPrepareOptionsMenu( menu );
    }

    private void startMusicService( String action )
    {
        startMusicService( action, 0 );
    }

    /**
     * The seek extra is only added when non-zero, so the one-argument overload sends no seek at
     * all. Every intent carries the book and the current chapter position, so the service can tell
     * which book and chapter the command is for.
     */
    private void startMusicService( String action, int seek )
    {
        Intent i = new Intent( action );
        // Restricting the intent to the app package makes the action resolve only to this app's
        // service.
        i.setPackage( "com.rallavan.androidtiendainglesa" );
        if ( seek != 0 ) i.putExtra( "seek", seek );
        i.putExtra( "book", (Parcelable) book );
        i.putExtra( "position", position );
        getActivity().startService( i );
    }

    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        //do nothing
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
        // Paired with onStopTrackingTouch, which clears the flag once the seek has been sent.
        ignoreProgress = true;
    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
        // The seek is dropped if no service is connected; the flag is still cleared so later
        // progress updates move the thumb again.
        synchronized ( serviceConnectionLock ) {
            if ( audioServiceBinder != null )
            {
                audioServiceBinder.seekTo( seekBar.getProgress() );
            }
        }
        ignoreProgress = false;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onOptionsItemSelected" );
        boolean result = true;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                Intent intent = new Intent();
                // CLEAR_TOP with SINGLE_TOP returns to an existing chapter list below this screen
                // instead of stacking a new one, and the book is passed so the list can show it.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                intent.setClass( getActivity(), ChapterListFragment.ChapterListActivity.class );
                intent.putExtra( "item", (Parcelable) book );
                startActivity( intent );
                break;
            case R.id.read_menu:
                switchReadMode();
                break;
            case R.id.previous_menu:
                if ( Constants.DO_LOGGING ) Log.v( TAG, "previous due to previous menu click" );
                previousAction();
                break;
            case R.id.play_menu:
                // Only sends the request; the new icon appears once the service reports the state
                // change through the listener.
                startMusicService( "com.rallavan.androidtiendainglesa.media.action.TOGGLE_PLAYBACK" );
                break;
            case R.id.next_menu:
                if ( Constants.DO_LOGGING ) Log.v( TAG, "next due to next menu click" );
                nextAction();
                break;
            case R.id.tool_menu:
                Intent intenttool = new Intent( getActivity(), ConfigurationActivity.class );
                intenttool.putExtra( "item", (Parcelable) book );
                // Request code ACTIVITY_CONFIG_RESULT is matched in onActivityResult to reapply the
                // style.
                startActivityForResult( intenttool, Constants.ACTIVITY_CONFIG_RESULT );
                break;
            default:
                result = super.onOptionsItemSelected( item );
                break;
        }
        return result;
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The key is rewritten by changeBook, so a recreated fragment starts at the last shown
        // chapter.
        position = getArguments().getInt( "position" );
        ArrayList<Chapter> playList = getArguments().getParcelableArrayList( "chapters" );
        // Without a chapter list, chapters stays null and only the error dialog is shown: the
        // fragment then has no view and its lifecycle methods return early.
        if ( playList == null )
        {
            showAudioAlertDialog();
        }
        else
        {
            chapters = playList.toArray( new Chapter[ playList.size() ] );
            // Clamps a position past the end to the last chapter; for example, position 7 with 5
            // chapters becomes 4.
            if ( position >= chapters.length )
                position = chapters.length - 1;
            book = getArguments().getParcelable( "book" );
        }
    }

    /**
     * Stores the service state and rebuilds the menu so the play or pause icon follows it.
     */
    public void changeState( int st, int newpos )
    {
        state = st;
        // While stopped the volume keys go back to the default stream; in any other state they
        // control the music stream.
        if ( state == 1 )
        {
            getActivity().setVolumeControlStream( AudioManager.USE_DEFAULT_STREAM_TYPE );
        }
        else
        {
            getActivity().setVolumeControlStream( AudioManager.STREAM_MUSIC );
        }
        getActivity().supportInvalidateOptionsMenu();
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        // With no chapters there is nothing to show, so the fragment stays without a view.
        if ( chapters == null ) return null;
        View root = inflater.inflate( R.layout.player, container, false );

        audioLayout = root.findViewById( R.id.audiolayout );
        bookText = ( (AppCompatTextView) root.findViewById( R.id.booktext ) );
        readLayout = bookText;
        timeProgress = (AppCompatSeekBar) root.findViewById( R.id.player_audio_progress );
        timeProgress.setOnSeekBarChangeListener( this );
        totalProgress = ( (AppCompatTextView) root.findViewById( R.id.player_audio_progress_total ) );
        actualProgress = ( (AppCompatTextView) root.findViewById( R.id.player_audio_progress_time ) );
        seekBarContainer = root.findViewById( R.id.player_audio_progress_container );
        // Hidden until the service reports progress for this chapter outside read mode.
        seekBarContainer.setVisibility( View.GONE );

        // The scrolling movement method lets the text view scroll by itself, which autoscroll and
        // the saved read offset rely on.
        bookText.setMovementMethod( ScrollingMovementMethod.getInstance() );
        bookText.setClickable( false );
        bookText.setOnTouchListener( new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                // A finger on the text pauses autoscroll until it is lifted or the gesture is
                // cancelled. Returning false leaves the touch to the movement method so manual
                // scrolling still works.
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        pauseAutoScroll = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pauseAutoScroll = false;
                        break;
                }
                return false;
            }
        } );

        applyConfiguration( root );
        return root;
    }

    /**
     * Formats milliseconds as two-digit fields, leaving out leading zero units. For example,
     * 3,725,000 ms gives 1 h, 2 min, 5 s and "01:02:05"; 65,000 ms gives "01:05"; 5,000 ms gives
     * "05".
     */
    private String getTimeString( int duration )
    {
        StringBuilder buf = new StringBuilder();
        int hours = duration / ( 1000 * 60 * 60 );
        int minutes = ( duration % ( 1000 * 60 * 60 ) ) / ( 1000 * 60 );
        int seconds = ( ( duration % ( 1000 * 60 * 60 ) ) % ( 1000 * 60 ) ) / 1000;

        if ( hours > 0 )
        {
            buf.append( String.format( Locale.US, "%02d", hours ) ).append( ":" );
        }
        if ( hours > 0 || minutes > 0 )
        {
            buf.append( String.format( Locale.US, "%02d", minutes ) ).append( ":" );
        }
        buf.append( String.format( Locale.US, "%02d", seconds ) );
        return buf.toString();
    }


    /**
     * Moves the field one chapter on and shows that chapter from its start; the range check is in
     * changeBook.
     */
    private void goToNext()
    {
        changeBook( ++position, true );
    }

    private void goToPrevious()
    {
        changeBook( --position, true );
    }

    /**
     * Looks up the style's text and background colours by name; a lookup of -1 falls back to the
     * retro colours. The text view field is styled rather than the passed view. Autoscroll is
     * restarted so a changed speed or switch takes effect at once.
     */
    private void applyConfiguration( View view )
    {
        String style = Configuration.getBookStyleResource( getActivity() );
        if ( Constants.DO_LOGGING ) Log.v( TAG, "Setting style " + style );
        int textColor = AndroidResources.getColorId( style + "_textColor" );
        int background = AndroidResources.getColorId( style + "_background" );
        if ( textColor == -1 )
            textColor = R.color.style_retro_textColor;
        bookText.setTextColor( ContextCompat.getColor( getContext(), textColor ) );
        bookText.setBackgroundResource( background == -1 ? R.color.style_retro_background : background );
        bookText.setTypeface( Configuration.getFontTypeResource( getActivity() ) );
        bookText.setTextSize( Configuration.getFontSizeResource( getActivity() ) );
        updateContainerColor();
        restartAutoscroll();
    }

    private boolean isReadMode()
    {
        return mIsReadMode || chapters[ position ].isAlwaysRead();
    }

    /**
     * Fractional pixels owed to the scroll, carried between ticks so slow speeds still scroll.
     */
    private double mLastScroll = 0;

    private void restartAutoscroll()
    {
        if ( autoscrollTimer != null )
        {
            autoscrollTimer.cancel();

        }
        // Autoscroll is only scheduled when enabled in the preferences, with the resource boolean
        // as default. The speed is clamped to at least 1 so the divisions below never divide by
        // zero.
        if ( Configuration.isAutoscroll( getActivity(), getResources().getBoolean( R.bool.pref_autoscroll ) ) )
        {
            int speedChars = Configuration.getAutoscrollSpeed( getActivity().getApplicationContext(), getResources().getInteger( R.integer.pref_autoscroll_speed ) );
            if ( speedChars < 1 )
                speedChars = 1;
            final int speedInChars = speedChars;
            autoscrollTimer = new Timer();
            mLastScroll = 0;
            // The first tick comes after 1 s, then one every 40 ms. Each tick runs on the timer
            // thread and does nothing unless autoscroll is unpaused and the view is in read mode;
            // layout and scrolling are moved to the UI thread.
            autoscrollTimer.scheduleAtFixedRate( new TimerTask() {
                @Override
                public void run()
                {
                    if ( !pauseAutoScroll && isReadMode() )
                    {
                        getActivity().runOnUiThread( new Runnable() {
                            @Override
                            public void run()
                            {
                                final Layout layout = bookText.getLayout();
                                if ( layout != null )
                                {
                                    // Pace is measured on the first line that is at least half
                                    // visible, so longer lines scroll more slowly.
                                    final int line = getTextLine( layout, 2 );
                                    final int lineHeight = getTextLineHeight( layout, line );
                                    int charsInLine = layout.getLineEnd( line ) - layout.getLineStart( line );
                                    //an empty line still needs a minimum count so the speed stays finite
                                    if ( charsInLine < 1 )
                                        charsInLine = 5;
                                    //Read within speedInChars chars per second, and take in account FPS to scroll every frame
                                    //take in acount line ratio height
                                    if ( doDelayAutoscroll )
                                    {
                                        //Wait before scrolling, proportional to the chars in the current line
                                        doDelayAutoscroll = false;
                                        // For example, 40 chars at a speed of 10 wait 2500 * 40 /
                                        // 10 = 10,000 ms before scrolling starts.
                                        timeToStartAutoscroll = System.currentTimeMillis() + ( ( 2500 * charsInLine ) / speedInChars );
                                    }
                                    if ( System.currentTimeMillis() > timeToStartAutoscroll )
                                    {
                                        // Pixels per tick are speed * lineHeight / (chars * 75).
                                        // With speed 10, line height 30 and 40 chars this is 300 /
                                        // 3000 = 0.1, so one pixel is scrolled every 10 ticks,
                                        // that is every 400 ms.
                                        mLastScroll += ( (double) ( speedInChars * lineHeight ) / ( charsInLine * 75 ) );
                                        int speed = (int) mLastScroll;
                                        if ( speed > 0 )
                                        {
                                            mLastScroll -= speed;
                                            // Bottom edge of the text area after the planned step,
                                            // inside the padding; scrolling stops once the last
                                            // line would come into view there.
                                            int areabot = bookText.getScrollY() + speed + bookText.getHeight() - bookText.getTotalPaddingBottom() - bookText.getTotalPaddingTop();
                                            int newLastLine = layout.getLineForVertical( areabot );
                                            if ( newLastLine < layout.getLineCount() - 1 )
                                            {
                                                bookText.scrollTo( 0, bookText.getScrollY() + speed );
                                            }
                                        }
                                    }
                                }
                            }
                        } );
                    }
                }
            }, 1000, 1000 / FPS );
        }
    }

    /**
     * Set by restoreReadMode; the next tick turns it into a start time and clears it.
     */
    private boolean doDelayAutoscroll = false;
    private long timeToStartAutoscroll = 0;

    private void setAutoscrollDelay()
    {
        doDelayAutoscroll = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onStart" );
        if ( chapters == null ) return;
        // Text-only books need no service, so no binding is made for them.
        if ( book.isAudio() )
        {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected( ComponentName name, IBinder service )
                {
                    if ( Constants.DO_LOGGING ) Log.v( TAG, "Service connected" );
                    synchronized ( serviceConnectionLock ) {
                        audioServiceBinder = (MusicService.AudioServiceBinder) service;
                        audioServiceBinder.registerPositionListener( new MusicService.PositionChangeListener() {
                            @Override
                            public void stateChanged( int state, StoreBook book, int position )
                            {
                                // Each callback checks that the fragment is still attached and
                                // that the event is for this book, since the service may report
                                // another book.
                                if ( isAdded() && AudioPlayerFragment.this.book.equals( book ) )
                                    changeState( state, position );
                            }

                            @Override
                            public void onChapterChanged( int chapter, StoreBook book )
                            {
                                if ( isAdded() && AudioPlayerFragment.this.book.equals( book ) )
                                    changeBook( chapter, position != -1 && position != chapter );
                            }

                            @Override
                            public void onError( Throwable e )
                            {

                            }

                            @Override
                            public void onProgress( int duration, int time, StoreBook book, int position )
                            {
                                if ( isAdded() && AudioPlayerFragment.this.book.equals( book ) )
                                {
                                    // The seek bar appears only for this chapter's progress and
                                    // never in read mode.
                                    if ( !isReadMode() && seekBarContainer.getVisibility() == View.GONE && AudioPlayerFragment.this.position == position )
                                        seekBarContainer.setVisibility( View.VISIBLE );
                                    // The maximum is set before the progress so a new position
                                    // isn't clamped by the old duration.
                                    timeProgress.setMax( duration );
                                    if ( !ignoreProgress )
                                        timeProgress.setProgress( time );
                                    actualProgress.setText( getTimeString( time ) );
                                    totalProgress.setText( getTimeString( duration ) );
                                }
                            }
                        } );
                    }
                }

                @Override
                public void onServiceDisconnected( ComponentName name )
                {
                    if ( Constants.DO_LOGGING ) Log.v( TAG, "Service disconnected" );
                    synchronized ( serviceConnectionLock ) {
                        if ( audioServiceBinder != null )
                        {
                            audioServiceBinder.unregisterPositionListener();
                            audioServiceBinder = null;
                        }
                        // Losing the service leaves the player unusable, so the error dialog is
                        // shown; its button ends the activity.
                        if ( isAdded() ) showAudioAlertDialog();
                    }
                }
            };
            // BIND_AUTO_CREATE starts the service if needed; the binding is released in onStop.
            getActivity().bindService( new Intent( getActivity(), MusicService.class ), serviceConnection, Context.BIND_AUTO_CREATE );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onResume" );
        if ( chapters == null ) return;
        // Passing false keeps the scroll: the saved read mode and offset are restored instead of
        // jumping to the top.
        changeBook( position, false );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onPause" );
        if ( chapters == null ) return;
        // Stops autoscroll ticks while the fragment is not in front; changeView clears the flag
        // again.
        pauseAutoScroll = true;
        // Only text books record the chapter position here. saveReadMode then writes only when the
        // stored position matches the current chapter, which this write ensures for text books.
        if ( !book.isAudio() )
        {
            SharedPreferences preferences = Configuration.getStorePreferences( getActivity(), book );
            if ( Constants.DO_LOGGING )
                Log.v( TAG, String.format( Locale.US, "savePlayerState position:%d", position ) );
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt( "position", position );
            editor.apply();
        }
        saveReadMode();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onStop" );
        synchronized ( serviceConnectionLock ) {
            // The listener is unregistered when a connection was made. The binding made in onStart
            // is released even when no connection arrived or it was lost; onStart binds again.
            if ( audioServiceBinder != null )
            {
                if ( Constants.DO_LOGGING )
                    Log.v( TAG, "service connected, so trying to unbind" );
                audioServiceBinder.unregisterPositionListener();
                audioServiceBinder = null;
            }
            if ( serviceConnection != null )
            {
                getActivity().unbindService( serviceConnection );
                serviceConnection = null;
            }
        }
    }


    @Override
    public void onDestroyView()
    {
        // Stops the ticks so no task scrolls a text view that has been removed.
        if ( autoscrollTimer != null )
            autoscrollTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Positions outside the chapter array are ignored. reset selects whether changeView scrolls to
     * the start or restores the saved read state.
     */
    private void changeBook( int newPos, boolean reset )
    {
        if ( newPos >= 0 && newPos < chapters.length ) {
            position = newPos;
            // onCreate reads the position from the arguments, so a recreated fragment keeps it.
            getArguments().putInt( "position", position );
            changeView( reset );
        }
    }


    /**
     * The autoscroll delay is armed first so reading resumes with a pause. The stored read mode
     * defaults to the current one. The offset is restored only when the stored position is this
     * chapter, because the offset belongs to that chapter's text.
     */
    private void restoreReadMode()
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "restoreReadMode" );
        setAutoscrollDelay();
        SharedPreferences preferences = Configuration.getStorePreferences( getActivity(), book );
        boolean isReadMode = preferences.getBoolean( "readmode", isReadMode() ) || chapters[ position ].isAlwaysRead();
        changeReadMode( isReadMode );
        int positionSet = preferences.getInt( "position", -1 );
        if ( positionSet == position )
        {
            final int offset = preferences.getInt( "readposition", 0 );
            scrollToBookTextOffset( offset );
            if ( Constants.DO_LOGGING )
                Log.v( TAG, String.format( Locale.US, "return restoreReadMode mIsReadMode:%b  offset:%d", isReadMode(), offset ) );
        }
    }

    /**
     * Writes nothing unless the stored position is the current chapter. A missing layout gives an
     * offset of -1, in which case the old read offset is kept.
     */
    private void saveReadMode()
    {
        SharedPreferences preferences = Configuration.getStorePreferences( getActivity(), book );
        int positionSet = preferences.getInt( "position", -1 );
        if ( positionSet == position )
        {
            final int offset = getTextOffset();
            if ( Constants.DO_LOGGING )
                Log.v( TAG, String.format( Locale.US, "saveReadMode mIsReadMode:%b  offset:%d", isReadMode(), offset ) );
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean( "readmode", isReadMode() );
            if ( offset >= 0 )
            {
                editor.putInt( "readposition", offset );
            }
            editor.apply();
        }
    }

    /**
     * Unlike saveReadMode, this stores the mode without checking the chapter position and without
     * an offset.
     */
    private void saveReadModeState()
    {
        if ( Constants.DO_LOGGING )
            Log.v( TAG, String.format( Locale.US, "saveReadModeState mIsReadMode:%b", isReadMode() ) );
        SharedPreferences preferences = Configuration.getStorePreferences( getActivity(), book );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean( "readmode", isReadMode() );

        editor.apply();
    }

    private void switchReadMode()
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "switchReadMode" );
        // Toggles the user flag only; for always-read chapters the menu item is hidden, so this
        // path isn't offered.
        changeReadMode( !mIsReadMode );
    }

    /**
     * Persists the mode first, then swaps the text and audio layouts, restyles the container and
     * rebuilds the menu so the read icon changes. The seek bar is hidden in read mode; onProgress
     * shows it again after leaving read mode.
     */
    private void changeReadMode( boolean isReadMode )
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "changeReadMode - " + isReadMode );
        mIsReadMode = isReadMode;
        saveReadModeState();
        readLayout.setVisibility( isReadMode ? View.VISIBLE : View.GONE );
        audioLayout.setVisibility( isReadMode ? View.GONE : View.VISIBLE );
        updateContainerColor();
        getActivity().supportInvalidateOptionsMenu();
        if ( isReadMode )
        {
            seekBarContainer.setVisibility( View.GONE );
        }
    }

    private void updateContainerColor()
    {
        // Only the read layout takes the style background, with the same retro fallback as
        // applyConfiguration.
        if ( isReadMode() )
        {
            String style = Configuration.getBookStyleResource( getActivity() );
            int background = AndroidResources.getColorId( style + "_background" );
            readLayout.setBackgroundResource( background == -1 ? R.color.style_retro_background : background );
        }
    }

    private void changeView( boolean goToStart )
    {
        // Does nothing before the view exists; onResume calls it again once the view is there.
        if ( getView() != null ) {
            AppCompatTextView title = ( (AppCompatTextView) getView().findViewById( R.id.title ) );
            title.setText( chapters[ position ].getTitle() );
            AppCompatTextView author = ( (AppCompatTextView) getView().findViewById( R.id.author ) );
            // A literal "null" subtitle is treated like a missing one, so the author field is
            // cleared.
            author.setText(
                    chapters[ position ].getSubtitle() == null || chapters[ position ].getSubtitle().equals( "null" ) ? null : chapters[ position ].getSubtitle() );
            final RemoteImageView picture = ( (RemoteImageView) getView().findViewById( R.id.picture ) );
            if ( chapters[ position ].isText() )
            {
                try
                {
                    // If the text cannot be loaded, the view is emptied, so no other chapter's
                    // text stays under this chapter's title.
                    bookText.setText( ( chapters[ position ].initializeText( getActivity(), book ) ) );
                }
                catch ( IOException e )
                {
                    if ( Constants.DO_LOGGING ) Log.e( TAG, "Failed setting text of book", e );
                    bookText.setText( null );
                }
            }
            AppCompatTextView summary = ( (AppCompatTextView) getView().findViewById( R.id.summary_long ) );
            String sum = chapters[ position ].getSummary();
            summary.setVisibility( ( TextUtils.isEmpty( sum ) || sum.trim().equalsIgnoreCase( "null" ) ) ? View.GONE : View.VISIBLE );
            summary.setText( sum );
            // The image URL carries the view's measured size. The request is posted so it runs
            // after layout, when the height and width are known, and the same runnable is also
            // handed to the image view through setCallback.
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add( new BasicNameValuePair( "height", Integer.toString( picture.getHeight() ) ) );
                    params.add( new BasicNameValuePair( "width", Integer.toString( picture.getWidth() ) ) );
                    picture.loadImageFromUrl( StoreUrl.storeUrlFromRelativeUrlStringWithParams(
                            String.format(
                                    Locale.US, "store/image/%s/chapters/%s", book.getRepositoryId(), chapters[ position ].getChapterId() ), params, getActivity() ), false, false );
                }
            };
            picture.setCallback( r );
            picture.post( r );
            ViewCompat.setAlpha( ( (AppCompatImageView) getView().findViewById( R.id.player_background ) ), .1f );
            if ( goToStart )
            {
                postScrollToScrollView( summary, 0 );
            }
            if ( goToStart )
            {
                if ( Constants.DO_LOGGING ) Log.v( TAG, "Scrolling bookt to 0" );
                scrollToBookTextY( 0 );
                // After moving to a new chapter from its start, the offset and mode are saved for
                // that chapter when the stored position already matches it.
                saveReadMode();
            }
            else
            {
                restoreReadMode();
            }
            pauseAutoScroll = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void nextAction()
    {
        // For audio books the service changes the chapter, and the new chapter comes back through
        // onChapterChanged; text books move locally.
        if ( position < chapters.length )
        {
            if ( !book.isAudio() )
            {
                goToNext();
            }
            else
            {
                startMusicService( "com.rallavan.androidtiendainglesa.media.action.NEXT" );
            }
        }
    }

    private void previousAction()
    {
        // Does nothing on the first chapter; otherwise it moves back locally for text books or
        // asks the service for audio books.
        if ( position > 0 )
        {
            if ( !book.isAudio() )
            {
                goToPrevious();
            }
            else
            {
                startMusicService( "com.rallavan.androidtiendainglesa.media.action.PREVIOUS" );
            }
        }
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( Constants.DO_LOGGING ) Log.v( TAG, "onActivityResult" );
        switch ( requestCode ) {
            case Constants.ACTIVITY_CONFIG_RESULT: //Configuration request code
                applyConfiguration( getView() );
                break;
            default:
                super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Posted so it runs after the text has been laid out. Offsets map to their line, and the view
     * scrolls to that line's top; with no layout yet, nothing scrolls.
     */
    private void scrollToBookTextOffset( final int offset )
    {
        bookText.post( new Runnable() {
            @Override
            public void run()
            {
                Layout layout = bookText.getLayout();
                if ( layout != null )
                {
                    int line = layout.getLineForOffset( offset );
                    if ( line >= 0 && line <= layout.getLineCount() - 1 )
                    {
                        int y = layout.getLineTop( line );
                        bookText.scrollTo( 0, y );
                    }
                }
                else
                {
                    if ( Constants.DO_LOGGING ) Log.d( TAG, "Layout was not ready to scroll..." );
                }
            }
        } );
    }


    private void scrollToBookTextY( final int y )
    {
        bookText.post( new Runnable() {
            @Override
            public void run()
            {
                bookText.scrollTo( 0, y );
            }
        } );
    }

    /**
     * Returns the first character of the first line that is at least three quarters visible, or -1
     * when there is no layout yet.
     */
    private int getTextOffset()
    {
        Layout layout = bookText.getLayout();
        if ( layout == null )
            return -1;
        int line = getTextLine( layout, 4 );
        return layout.getLineStart( line );
    }

    private int getTextLineHeight( Layout layout, int line )
    {
        if ( line >= 0 || line < layout.getLineCount() )
        {
            // Ascent is negative in Layout, so the height is descent minus ascent; for example,
            // ascent -24 and descent 6 give 30.
            return -layout.getLineAscent( line ) + layout.getLineDescent( line );
        }
        return 0;
    }


    /**
     * Takes the line at the scroll top, and moves to the next line when more than 1/ratio of that
     * line is scrolled out. For example, with height 30 and ratio 2, more than 15 hidden pixels
     * select the next line. The result is clamped to the layout's lines.
     */
    private int getTextLine( Layout layout, int ratio )
    {
        int areatop = bookText.getScrollY();
        int line = layout.getLineForVertical( areatop );
        int linetop = layout.getLineTop( line );
        if ( linetop < areatop - ( getTextLineHeight( layout, line ) / ratio ) )
            line++;
        if ( line < 0 )
            line = 0;
        else if ( line >= layout.getLineCount() )
            line = layout.getLineCount() - 1;
        return line;
    }


    private void postScrollToScrollView( final AppCompatTextView sv, final int y )
    {
        sv.post( new Runnable() {
            @Override
            public void run()
            {
                sv.scrollTo( 0, y );
            }
        } );
    }


    /**
     * Hosts the fragment full screen and shows the book title, plus the author as subtitle when
     * present, with an up arrow handled by the fragment's home item.
     */
    public static class AudioPlayerActivity extends AppCompatActivity {
        @Override
        protected void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            ActionBar ab = getSupportActionBar();
            StoreBook book = getIntent().getExtras().getParcelable( "book" );
            if ( ab == null )
            {
                if ( book != null )
                    setTitle( book.getTitle() );
            }
            else
            {
                ab.setDisplayShowHomeEnabled( true );
                ab.setDisplayHomeAsUpEnabled( true );
                if ( book != null )
                {
                    ab.setTitle( book.getTitle() );
                    if ( book.getAuthor() != null )
                        ab.setSubtitle( book.getAuthor() );
                }
                ab.setDisplayShowTitleEnabled( true );
            }

            // Only added on a fresh start; after recreation the fragment manager restores the
            // existing fragment with its arguments.
            if ( savedInstanceState == null ) {
                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                AudioPlayerFragment fragment = new AudioPlayerFragment();

                // The intent extras are copied into the arguments, so the "position", "chapters"
                // and "book" keys that onCreate reads must come with the intent.
                fragment.setArguments( new Bundle( getIntent().getExtras() ) );

                getSupportFragmentManager().beginTransaction()
                        .add( android.R.id.content, fragment ).commit();
            }
        }
    }

    /**
     * Shown when no chapter list was passed or the music service disconnects.
     */
    private void showAudioAlertDialog()
    {
        // Create an instance of the dialog fragment and show it
        AppCompatDialogFragment newFragment = new AudioAlertDialogFragment();
        newFragment.show( getActivity().getSupportFragmentManager(), "AudioAlert" );
    }


    /**
     * The single close button both cancels the dialog and finishes the hosting activity, so the
     * error ends the player screen.
     */
    public static class AudioAlertDialogFragment extends AppCompatDialogFragment {
        @Override
        @NonNull
        public AppCompatDialog onCreateDialog( Bundle savedInstanceState )
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setIcon( R.drawable.alert_dialog_icon )
                    .setTitle( R.string.error_title )
                    .setMessage( R.string.book_audioload_failed )
                    .setNeutralButton( R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int id )
                        {
                            dialog.cancel();
                            getActivity().finish();
                        }
                    } );
            return builder.create();
        }
    }

}
