/*
 * Handles audio focus for the game around native resume and pause. On resume it either reports to
 * native code that other music is playing and leaves focus alone, or it takes music-stream focus
 * and reports that no user music is playing. After pause it gives up focus only if this plugin
 * took it, with hasAudioFocus pairing each request with its abandon. onPluginStart has to run
 * first because it creates the AudioManager and the listener, and on Android Q and later it stops
 * other apps from capturing the app's audio.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.FrameworkApplication;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class AudioListenerPlugin implements PluginCallbacks {
    private Activity activity = null;
    private AudioFocusListener focusListener = null;
    /**
     * True only between a focus request in onPreNativeResume and the matching abandon in
     * onPostNativePause.
     */
    private boolean hasAudioFocus = false;
    private AudioManager audioManager = null;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void onPluginStart(Activity pluginActivity, ViewGroup viewGroup) {
        this.activity = pluginActivity;
        this.audioManager = (AudioManager) FrameworkApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = new AudioFocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
    }

    @Override
    public void onPreNativeResume() {
        // When other music is already active, focus is not requested and hasAudioFocus stays
        // false, so the next pause does not abandon anything.
        if (this.audioManager.isMusicActive()) {
            JNIBridge.NativeUserMusicIsPlaying(true);
            return;
        }
        this.hasAudioFocus = true;
        JNIBridge.NativeUserMusicIsPlaying(false);
        this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPostNativeResume() {
    }

    @Override
    public void onPreNativePause() {
    }

    @Override
    public void onPostNativePause() {
        // Clears the flag before abandoning, so repeated pauses release focus at most once.
        if (this.hasAudioFocus) {
            this.hasAudioFocus = false;
            this.audioManager.abandonAudioFocus(this.focusListener);
        }
    }
}
