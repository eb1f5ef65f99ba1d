/*
 * Wraps one MediaPlayer that is built fresh for each URL and released on stop, completion or
 * error. play sets the player up and prepares it asynchronously, and onPrepared then starts it.
 * onCompletion stops the player, while onError and setup exceptions go through fail, which stops
 * first and then tells the listener. currentUrl lets callers ask isPlaying about a particular
 * item.
 */
package com.calnotix.callkit.widgets.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio URL at a time: play() stops whatever plays before it starts the new one.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface Listener {
        void playError(IOException e);
    }

    private Listener listener;
    private MediaPlayer mediaPlayer;
    /**
     * The URL playing or preparing, or null.
     */
    private String currentUrl;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void play(String url) {
        // Releasing the old player first keeps at most one MediaPlayer alive.
        stop();
        currentUrl = url;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(e);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A URL the player cannot take counts as a play error too.
            fail(new IOException(e));
        }
    }

    public boolean isPlaying(String url) {
        // True while the URL is still preparing as well as while it plays. It turns false right
        // after completion, because onCompletion calls stop.
        return currentUrl != null && currentUrl.equals(url);
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentUrl = null;
    }

    private void fail(IOException e) {
        stop();
        if (listener != null) {
            listener.playError(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
