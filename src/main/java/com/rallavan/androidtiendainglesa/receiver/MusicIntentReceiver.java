/*
 * Turns system media broadcasts into explicit start-service intents for this app's playback
 * service. An audio-becoming-noisy broadcast becomes a pause request. A media-button broadcast is
 * unpacked to its KeyEvent and mapped by key code to one playback action string; fast-forward and
 * rewind also carry a signed "seek" extra. Only key-down events are acted on, and for play, pause,
 * toggle and stop only the first press. Any other key, key-up or held repeat sends nothing.
 */
package com.rallavan.androidtiendainglesa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.rallavan.util.Constants;

public class MusicIntentReceiver extends BroadcastReceiver {

    private static final String ACTION_PLAYBACK_TOGGLE_PLAY_PAUSE = "com.rallavan.androidtiendainglesa.media.action.TOGGLE_PLAYBACK";
    private static final String ACTION_PLAYBACK_PLAY = "com.rallavan.androidtiendainglesa.media.action.PLAY";
    private static final String ACTION_PLAYBACK_PAUSE = "com.rallavan.androidtiendainglesa.media.action.PAUSE";
    private static final String ACTION_PLAYBACK_STOP = "com.rallavan.androidtiendainglesa.media.action.STOP";
    private static final String ACTION_PLAYBACK_NEXT = "com.rallavan.androidtiendainglesa.media.action.NEXT";
    private static final String ACTION_PLAYBACK_PREVIOUS = "com.rallavan.androidtiendainglesa.media.action.PREVIOUS";
    private static final String ACTION_PLAYBACK_SEEK = "com.rallavan.androidtiendainglesa.media.action.SEEK";
    private static final String SERVICE_PACKAGE = "com.rallavan.androidtiendainglesa";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Stays null unless a branch below picks an action. The null check at the end is what
        // keeps unhandled broadcasts and keys from starting the service.
        Intent serviceIntent = null;
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY )) {
            // signal the service to pause playback
            serviceIntent = new Intent(ACTION_PLAYBACK_PAUSE);
        }else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON )) {
            // The key event travels as an extra of the media-button intent. If that extra is
            // absent, handling ends with no service call.
            final KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            final int keycode = event.getKeyCode();
            final int action = event.getAction();
            // Starts as a forward seek and rewind negates it. For example, with a delta of 5000
            // ms, fast-forward sends 5000 and rewind sends -5000 under the "seek" extra.
            int seek = Constants.SEEK_DELTA_MS;

            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (action == KeyEvent.ACTION_DOWN) {
                        // A repeat count above zero means the key is being held. Ignoring repeats
                        // stops a held button from re-sending play, pause, toggle or stop. Next,
                        // previous and seek do not check this, so holding them sends a request for
                        // every repeat.
                        if (event.getRepeatCount() == 0) {
                            serviceIntent = new Intent(ACTION_PLAYBACK_PLAY);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (event.getRepeatCount() == 0) {
                            serviceIntent = new Intent(ACTION_PLAYBACK_PAUSE);
                        }
                    }
                    break;
                // Space, headset hook and play/pause all fall through to the same toggle request.
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (event.getRepeatCount() == 0) {
                            serviceIntent = new Intent(ACTION_PLAYBACK_TOGGLE_PLAY_PAUSE);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (event.getRepeatCount() == 0) {
                            serviceIntent = new Intent(ACTION_PLAYBACK_STOP);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (action == KeyEvent.ACTION_DOWN) {
                        serviceIntent = new Intent(ACTION_PLAYBACK_NEXT);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (action == KeyEvent.ACTION_DOWN) {
                        serviceIntent = new Intent(ACTION_PLAYBACK_PREVIOUS);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (action == KeyEvent.ACTION_DOWN) {
                        serviceIntent = new Intent(ACTION_PLAYBACK_SEEK);
                        serviceIntent.putExtra("seek", seek);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (action == KeyEvent.ACTION_DOWN) {
                        seek = -seek;
                        serviceIntent = new Intent(ACTION_PLAYBACK_SEEK);
                        serviceIntent.putExtra("seek", seek);
                    }
                    break;

            }
        }
        if (serviceIntent != null) {
            // Restricting the intent to this package makes it explicit, so startService resolves
            // only to a component inside this app.
            serviceIntent.setPackage(SERVICE_PACKAGE);
            ctx.startService(serviceIntent);
        }
    }
}
