/*
 * Plays one looping video through MediaPlayer onto a Surface built from a TextureView's
 * SurfaceTexture. start(name) prepares the file asynchronously. Playback begins once the player is
 * prepared, a Surface is attached and no pause was requested; it pauses when the Surface goes or a
 * pause is requested. Volume is zero while muted or locked is set, and locked also follows screen
 * broadcasts while a player exists. Errors reset the player and notify the optional listener.
 */
package com.calnotix.livewp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.calnotix.livewp.app.MyApplication;
import com.calnotix.livewp.config.AppConfig;

/**
 * Description:视频播放器（使用TextureView）
 */
public class VideoTexturePlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
    private final Context context;
    /**
     * The attached Surface. This class creates it from the SurfaceTexture and releases it when the
     * texture is destroyed.
     */
    private Surface holder;

    private MediaPlayer player;
    private String fileName;

    private boolean muted;
    private boolean locked;
    private boolean paused;
    private boolean prepared;
    private Listener listener;

    public VideoTexturePlayer(Context context) {
        setAudioMuted(AppConfig.getAudioMuted(context));
        this.context = context;
    }

    public VideoTexturePlayer(TextureView textureView) {
        this(textureView, null);
    }

    /**
     * Setting this listener replaces any listener already on the view.
     */
    public VideoTexturePlayer(TextureView textureView, Listener listener) {
        this(textureView.getContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Each available texture gets a new Surface. setHolder then starts playback if the
                // player is prepared and not paused.
                Surface textureSurface = new Surface(surface);
                holder = textureSurface;
                setHolder(holder);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The Surface is detached through setHolder, which pauses playback, before it is
                // released.
                Surface textureSurface = holder;
                setHolder(null);
                if (textureSurface != null) {
                    textureSurface.release();
                }
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        this.listener = listener;
    }

    public void start(String name) {
        // A null name or the current file while its player exists is ignored; a new name, or the
        // same one after an error reset the player, rebuilds it.
        if (name != null && (!name.equals(fileName) || player == null)) {
            // Released while fileName still names the old file, so a network player goes to the pool.
            reset();
            fileName = name;
            start();
        }
    }

    /**
     * Reports the flag set by resume, not the MediaPlayer state; isPlaying reports that.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * true pauses and false resumes. The flag stays set, so a Surface attached later does not
     * start playback while paused.
     */
    public void resume(boolean paused) {
        this.paused = paused;
        if (paused) {
            onPause();
        } else {
            onResume();
        }
    }

    public void setAudioMuted(boolean muted) {
        this.muted = muted;
        onAudioMuted();
    }

    /**
     * Before preparation the flags are only stored; onPrepared calls this again to apply them.
     */
    private void onAudioMuted() {
        if (player != null && prepared) {
            if (muted || locked) {
                player.setVolume(0f, 0f);
            } else {
                player.setVolume(1f, 1f);
            }
        }
    }

    public void setAudioLocked(boolean locked) {
        this.locked = locked;
        onAudioMuted();
    }

    /**
     * Any exception during setup leaves player null. The next start(name) with the same name then
     * rebuilds it, and reset does not unregister a receiver that was never registered.
     */
    private void start() {
        // 重置配置
        reset();
        // 创建MediaPlayer
        try {
            player = new MediaPlayer();
            player.setDataSource(fileName);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation finishes later in onPrepared, which applies volume and starts playback.
            // Looping replays the file from its start.
            player.prepareAsync();
            player.setLooping(true);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);

            // 注册Intent广播
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(receiver, new IntentFilter(filter));
        } catch (Exception e) {
            player = null;
            e.printStackTrace();
        }
    }

    private void onResume() {
        // If any condition is false, the player is left as it is until the next setHolder, resume
        // or onPrepared call.
        if (!paused && holder != null && player != null && prepared && !player.isPlaying()) {
            try {
                player.start();
                player.setSurface(holder);
            } catch (Exception e) {
            }
        }
    }

    private void onPause() {
        // Pauses only a prepared player that is playing, and only when a pause was requested or
        // the Surface is gone.
        if ((paused || holder == null) && player != null && prepared && player.isPlaying()) {
            try {
                player.setDisplay(null);
                player.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * MediaPlayer.isPlaying throws IllegalStateException in some player states. That case and a
     * missing player both read as not playing.
     */
    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void reset() {
        if (player != null) {
            player.setDisplay(null);
            // Callbacks are cleared so the discarded player no longer calls into this object. A
            // name starting with http is then released on MyApplication.THREAD_POOL; any other
            // name is released on the calling thread.
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnVideoSizeChangedListener(null);
            // 网络视频的释放可能阻塞，放到线程池中执行
            if (fileName.startsWith("http")) {
                final MediaPlayer oldPlayer = player;
                MyApplication.THREAD_POOL.submit(new Runnable() {
                    @Override
                    public void run() {
                        oldPlayer.reset();
                        oldPlayer.release();
                    }
                });
            } else {
                player.reset();
                player.release();
            }
            // player is non-null only after start() registered the receiver, so the unregister
            // below pairs with that registration.
            player = null;
            // 取消注册
            context.unregisterReceiver(receiver);
        }
        prepared = false;
    }

    public void setHolder(Surface holder) {
        this.holder = holder;
        if (this.holder == null) {
            onPause();
        } else {
            onResume();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener. After this reset, start(name) with the same file rebuilds the
        // player.
        reset();
        if (listener != null) {
            listener.onVideoError();
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        onAudioMuted();
        if (listener != null) {
            listener.onVideoPrepared();
        }
        onResume();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off sets locked and user-present clears it, overwriting any value from
            // setAudioLocked; screen-on leaves it unchanged. Volume is reapplied for every
            // broadcast.
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    locked = true;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    locked = false;
                    break;
                default:
                    break;
            }
            onAudioMuted();
        }
    };

    public interface Listener {
        void onVideoPrepared();

        void onVideoError();
    }
}
