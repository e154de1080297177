/*
 * Wraps the music stream for everything audible: reading and setting its volume, short beep tones,
 * and streaming a URL through one reused MediaPlayer.
 */
package de.valrovik.lib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import java.io.IOException;

/**
 * The app's one audio output: its volume, the preview and alert sounds, and audio links.
 */
public class VolumeController {

    private static final int STREAM = AudioManager.STREAM_MUSIC;

    private final AudioManager audioManager;

    private MediaPlayer player;


    public VolumeController(final Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    public int getVolume() {
        return audioManager.getStreamVolume(STREAM);
    }


    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(STREAM);
    }


    public void setVolume(final int volume) {
        // Volume is an index from zero up to getMaxVolume; flags 0 set it without showing the
        // system volume UI.
        audioManager.setStreamVolume(STREAM, volume, 0);
    }


    private void playTone(final int tone) {
        // A fresh generator per call plays the tone for 200 ms at full generator volume, relative
        // to the stream volume.
        new ToneGenerator(STREAM, ToneGenerator.MAX_VOLUME).startTone(tone, 200);
    }


    public void playPreview() {
        playTone(ToneGenerator.TONE_PROP_BEEP);
    }


    public void playAlert() {
        playTone(ToneGenerator.TONE_PROP_ACK);
    }


    /**
     * Plays an audio URL, stopping what played before.
     *
     * @param onStarted run on the main thread once playback started or failed; may be null
     */
    public void play(final String url, final Runnable onStarted) {
        if (player == null) {
            player = new MediaPlayer();
        }
        // reset returns the reused player to idle, stopping earlier playback, so setDataSource is
        // legal again. The listeners set next replace those of the previous call.
        player.reset();
        player.setOnPreparedListener(mp -> {
            mp.start();
            done(onStarted);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            done(onStarted);
            // True marks the error handled, so no completion callback follows.
            return true;
        });
        try {
            player.setAudioStreamType(STREAM);
            player.setDataSource(url);
            player.prepareAsync();
        } catch (final IOException e) {
            done(onStarted);
        }
    }


    private void done(final Runnable onStarted) {
        if (onStarted != null) {
            onStarted.run();
        }
    }

}
