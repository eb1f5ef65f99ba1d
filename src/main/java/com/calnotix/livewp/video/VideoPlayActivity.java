/*
 * Full-screen player for a local video file named by the "filePath" extra, played into a
 * SurfaceView through VideoPlayer from onCreate. Its buttons go back, set the file as wallpaper
 * (passing the "id" extra) or, only when a "url" extra is present, delete the file and its
 * download record. Delete returns RESULT_OK with "trash" set to true. onDestroy resets the player.
 */
package com.calnotix.livewp.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.view.View;

import com.calnotix.livewp.R;
import com.calnotix.livewp.base.BaseActivity;
import com.calnotix.livewp.service.ServiceExtra;
import com.calnotix.livewp.service.VideoPlayer;
import com.calnotix.livewp.store.VideoDLInfoDao;
import com.calnotix.livewp.utils.FileUtils;

public class VideoPlayActivity extends BaseActivity {

    private VideoPlayer mPlayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置壁纸
        final Intent intent = getIntent();
        // Used by wallpaper, delete and the player alike; it is not checked for null here.
        final String filePath = intent.getStringExtra("filePath");
        findViewById(R.id.wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceExtra.setWallpaper(VideoPlayActivity.this, filePath,
                        0, intent.getStringExtra("id"));
                ServiceExtra.onEvent(VideoPlayActivity.this, "2_upload_button");
                finish();
            }
        });

        // 删除
        View trash = findViewById(R.id.trash);
        final String url = intent.getStringExtra("url");
        // Delete is only offered when the caller passes the download url, which keys the record to
        // remove.
        if (url != null) {
            trash.setVisibility(View.VISIBLE);
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileUtils.deleteFile(filePath);
                    VideoDLInfoDao.deleteInfo(url);
                    // The result is the launching intent itself with "trash" added, so the caller
                    // gets its own extras back.
                    setResult(RESULT_OK, intent.putExtra("trash", true));
                    finish();
                }
            });
        }

        // 启动播放器
        mPlayer = new VideoPlayer((SurfaceView) findViewById(R.id.video_view));
        mPlayer.start(filePath);
    }

    @Override
    protected void onDestroy() {
        // Reset before super.onDestroy so playback stops while the activity is still being torn
        // down.
        if (mPlayer != null) { mPlayer.reset(); }
        super.onDestroy();
    }
}
