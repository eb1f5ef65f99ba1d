/*
 * Plays a moment's video inside a list item, with one playback at a time across all instances.
 * Each VideoPlayer wraps its item's views in a VideoListener and registers itself as its surface
 * callback. A single static PlaybackController owns the MediaPlayer. A player counts as current
 * when the controller's listener is its own, and only the current player's surface events and
 * address changes reach the controller. Completion, errors or a new load release the MediaPlayer
 * and hide the views.
 */
package com.calnotix.callkit.feed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotix.callkit.utils.TimeUtils;

import java.io.IOException;

public class VideoPlayer implements SurfaceHolder.Callback {
    public static class VideoListener {
        final SurfaceView surfaceView;

        final TextView durationText;

        final View loadingView;

        public VideoListener(SurfaceView sv, TextView tv, View loading) {
            surfaceView = sv;
            durationText = tv;
            loadingView = loading;
        }

        /**
         * Shows the surface container and the loading view. The duration text appears later, from
         * showDuration, once the media is prepared.
         */
        void show() {
            ((View) surfaceView.getParent()).setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }

        void showDuration(int duration) {
            loadingView.setVisibility(View.GONE);
            durationText.setVisibility(View.VISIBLE);
            updateProgress(0, duration);
        }

        void updateProgress(int progress, int duration) {
            durationText.setText(TimeUtils.formatTime(progress) + " / " + TimeUtils.formatTime(duration));
        }

        void hide() {
            ((View) surfaceView.getParent()).setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
        }

        /**
         * Fits the video into the parent at its aspect ratio: full width first, then limited by
         * height if too tall, and centred through the left margin. With a 1080x760 parent, a
         * 360x640 video gives a ratio of about 1.78 and a height of 1920. That is cut to 760, with
         * width 427 and left margin 326.
         */
        void adjustVideoSize(int wid, int height) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
            View parent = (View) surfaceView.getParent();
            int parentWid = parent.getWidth();
            int parentHeight = parent.getHeight();
            float ratio = (float) height / wid;
            marginParams.height = (int) (parentWid * ratio);
            marginParams.width = parentWid;
            if (marginParams.height > parentHeight) {
                marginParams.height = parentHeight;
                marginParams.width = (int) (parentHeight / ratio);
            }
            marginParams.leftMargin = (parentWid - marginParams.width) / 2;
            surfaceView.setLayoutParams(marginParams);
        }
    }

    public static class PlaybackController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
        VideoListener listener;
        boolean prepared;
        // Set by stop(): a stopped player has to be prepared again before it can start.
        boolean stopped;

        MediaPlayer mediaPlayer;

        SurfaceHolder surfaceHolder;

        String currentUrl;

        Handler handler = new Handler();

        /**
         * Reschedules itself at the next whole second of playback, so at 2300 ms it waits 700 ms.
         * It stops once the player or the listener is cleared.
         */
        Runnable progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null && listener != null) {
                    int pos = mediaPlayer.getCurrentPosition();
                    handler.postDelayed(this, 1000 - pos % 1000);
                    listener.updateProgress(pos, mediaPlayer.getDuration());
                }
            }
        };

        /**
         * seekTo runs only on a prepared player. start() then plays, or prepares again first if
         * the player was stopped.
         */
        void replay() {
            if (mediaPlayer != null && prepared) {
                mediaPlayer.seekTo(0);
            }
            start();
        }

        /**
         * A null holder means the surface went away, so playback stops. A new holder lets playback
         * start if the media is prepared.
         */
        void setDisplay(SurfaceHolder holder) {
            surfaceHolder = holder;
            if (holder == null) {
                stop();
            } else {
                start();
            }
        }

        /**
         * Any previous player is released first, which hides the other item's views. prepareAsync
         * returns at once and onPrepared starts playback later. An IOException from setDataSource
         * releases the new player.
         */
        void load(VideoListener listener, String url) {
            release();

            this.listener = listener;
            this.currentUrl = url;
            prepared = false;

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }

        void start() {
            // Playback needs a player, prepared state and a surface. This is called from
            // onPrepared and from setDisplay, so whichever of the two arrives last starts the
            // video. A stopped player is prepared again first, and onPrepared comes back here.
            if (mediaPlayer != null && stopped && surfaceHolder != null) {
                stopped = false;
                mediaPlayer.prepareAsync();
            }
            if (mediaPlayer != null && prepared && surfaceHolder != null) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.setDisplay(surfaceHolder);
                    mediaPlayer.start();

                    handler.postDelayed(progressUpdater, 1000);
                }
            }
        }

        /**
         * Does nothing unless the player is prepared and playing. A player still preparing is left
         * as is, so onPrepared can still start it.
         */
        void stop() {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    prepared = false;
                    stopped = true;
                    mediaPlayer.setDisplay(null);

                    handler.removeCallbacks(progressUpdater);
                }
            }
        }

        /**
         * Detaches the player at once and resets and releases it on a new thread, so the caller
         * does not wait for the native release. Clearing the listener ends this item's ownership
         * of playback.
         */
        void release() {
            if (mediaPlayer != null) {
                final MediaPlayer oldPlayer = mediaPlayer;

                mediaPlayer = null;
                prepared = false;
                stopped = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        oldPlayer.reset();
                        oldPlayer.release();
                    }
                }).start();
                handler.removeCallbacks(progressUpdater);
            }
            if (listener != null) {
                listener.hide();
                listener = null;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            release();
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            release();
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            if (listener != null) {
                listener.showDuration(mediaPlayer.getDuration());
            }
            start();
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int wid, int height) {
            if (listener != null) {
                listener.adjustVideoSize(wid, height);
            }
        }
    }

    /**
     * Shared by all VideoPlayer instances, so loading one video releases whichever was playing.
     */
    private static final PlaybackController playback = new PlaybackController();


    public static void stopPlayback() {
        playback.stop();
    }

    private final VideoListener listener;

    private SurfaceHolder surfaceHolder;
    private String videoUrl;

    public VideoPlayer(SurfaceView sv, TextView durationText, View vLoading) {
        listener = new VideoListener(sv, durationText, vLoading);
        sv.getHolder().addCallback(this);
    }

    /**
     * Tapping the item that already owns a loaded player with the same address replays from the
     * start. Otherwise this item takes over playback.
     */
    public void play() {
        if (playback.listener == listener && videoUrl.equals(playback.currentUrl) && playback.mediaPlayer != null) {
            playback.replay();
        } else {
            // Shown first, so a load that fails at once can hide the views again.
            listener.show();
            playback.load(listener, videoUrl);
            // Set after load because the controller may still hold another item's surface. Until
            // surfaceCreated arrives, this may be null, and start() then waits.
            playback.surfaceHolder = surfaceHolder;
        }
    }

    /**
     * A reused holder bound to a different or null address drops the playback it owns, so the old
     * video does not keep playing in a row that now shows another item.
     */
    public void setVideoUrl(String url) {
        if (playback.listener == listener) {
            if (url == null || !url.equals(videoUrl)) {
                playback.release();
            }
        }
        videoUrl = url;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only the owning item passes its surface on, which may call start() if the media is
        // already prepared.
        if (playback.listener == listener) {
            playback.setDisplay(surfaceHolder);
        }
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared first so that a later play() does not hand a destroyed surface to the
        // controller.
        this.surfaceHolder = null;
        if (playback.listener == listener) {
            playback.setDisplay(null);
        }
    }
}
