/*
 * Runs the live wallpaper around one VideoPlayer per service instance. On creation the player
 * starts the file name saved in AppConfig. Start intents sent by ServiceExtra can then switch the
 * file or change the mute and lock flags on that same player. Each engine the system creates hands
 * its surface to the shared player when it becomes visible, so video draws on the visible engine,
 * and the player is reset when the service is destroyed.
 */
package com.calnotix.livewp.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.calnotix.livewp.config.AppConfig;

public class LiveWallpaperService extends WallpaperService {
    /**
     * Shared by every LiveEngine. It is created in onCreate, which the Service lifecycle runs
     * before any intent reaches onStartCommand.
     */
    private VideoPlayer mPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化视频播放器
        mPlayer = new VideoPlayer(this);
        // 播放视频
        mPlayer.start(AppConfig.getFileName(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && mPlayer != null) {
            // A missing action reads as 0, which matches no case, so the intent does nothing. The
            // boolean extras default to true, so an intent without them mutes or locks.
            int action = intent.getIntExtra(ServiceExtra.KEY_ACTION, 0);
            switch (action) {
                case ServiceExtra.ACTION_CHANGE_FILE:
                    mPlayer.start(intent.getStringExtra(ServiceExtra.KEY_FILE_PATH));
                    break;
                case ServiceExtra.ACTION_MUTE_AUDIO:
                    mPlayer.setAudioMuted(intent.getBooleanExtra(ServiceExtra.KEY_MUTE_AUDIO, true));
                    break;
                case ServiceExtra.ACTION_LOCK_AUDIO:
                    mPlayer.setAudioLocked(intent.getBooleanExtra(ServiceExtra.KEY_LOCK_AUDIO, true));
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Engine onCreateEngine() {
        Log.d("LiveWallPaperService", "onCreateEngine");
        return new LiveEngine();
    }

    @Override
    public void onDestroy() {
        Log.d("LiveWallPaperService", "onDestroy");
        // Releases the player and unregisters its screen receiver, if a player exists.
        mPlayer.reset();
        super.onDestroy();
    }

    class LiveEngine extends Engine {

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Losing visibility detaches this engine's surface, which pauses playback, unless another
            // engine's surface has been attached since. Gaining it detaches any other engine's
            // surface first, so playback resumes on this one.
            if (visible || mPlayer.holder == getSurfaceHolder()) {
                mPlayer.setHolder(null);
            }
            if (visible) {
                mPlayer.setHolder(getSurfaceHolder());
            }
            // The lock state is only logged here. Audio locking follows the player's own screen
            // broadcasts instead.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean isLocked = keyguardManager.isKeyguardLocked();
            Log.d("LiveWallPaperService", "onVisibilityChanged visible=" + visible + "; locked=" + isLocked);
        }
    }
}
