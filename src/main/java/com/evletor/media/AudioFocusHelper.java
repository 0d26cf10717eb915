/*
 * Wraps the platform audio focus API for music playback. requestFocus stores the caller's listener
 * and asks for permanent focus on the music stream. A single inner change listener then sends each
 * later focus change to one of four callbacks, chosen by the kind of change. abandonFocus clears
 * the stored listener before it releases focus, so changes that arrive afterwards reach no
 * callback. A second requestFocus replaces the earlier listener, because both paths share the one
 * listener field.
 */
package com.evletor.media;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper {

    public interface AudioFocusListener {
        void onFocusGained(int transition);
        void onFocusLost(int focusChange);
        void onFocusLostTransient(int transition);
        void onFocusDuck(int transition);
    }

    private AudioFocusListener listener;

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int transition) {
            // Focus codes that match no case are ignored. All four gain kinds go to onFocusGained
            // with the actual code, so the callee can still tell them apart.
            switch (transition) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (listener != null) listener.onFocusDuck(transition);
                    break ;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (listener != null) listener.onFocusLostTransient(transition);
                    break ;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (listener != null) listener.onFocusLost(transition);
                    break ;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    if (listener != null) listener.onFocusGained(transition);
                    break ;
            }
        }
    };

    public boolean requestFocus(Context context, AudioFocusListener l) {
        listener = l;
        AudioManager audoMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = audoMgr.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only a granted request counts as success; a failed or delayed result returns false, but
        // the listener stays stored.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus(Context context) {
        listener = null;
        AudioManager audoMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The same inner listener object must be passed here as in requestFocus, or the platform
        // cannot match the release to the request.
        audoMgr.abandonAudioFocus(focusChangeListener);
    }

}
