package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.media.AudioManager;

/**
 * The audio focus listener of AudioListenerPlugin: tells the engine that the user's own music
 * plays when another player takes the focus for good, and that it stopped when the focus returns.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            JNIBridge.NativeUserMusicIsPlaying(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            JNIBridge.NativeUserMusicIsPlaying(false);
        }
    }
}
