/*
 * Shows one feed item, either an image (type 1) or a video (every other type), with its cover,
 * title, stats and tags, plus one button that either queues a download or sets the wallpaper. When
 * the file is not yet local, the fragment registers itself with FileDownload. onProgress then
 * updates the button and, on completion, writes path, bytes and size back into the item, so the
 * next click takes the wallpaper branch. For videos a VideoTexturePlayer plays into a TextureView.
 * Clicking play starts a looping loading animation, which the prepared and error callbacks end,
 * and setUserVisibleHint starts, resumes or backgrounds playback as paging shows or hides the
 * fragment. The host activity must implement OnViewEventListener (checked in onAttach) and
 * receives FINISH after a wallpaper is set; onDestroyView releases the player, animator, bitmap
 * and download listener.
 */
package com.calnotix.livewp.video;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.app.MyApplication;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.feed.LabelActivity;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.http.FileDownload;
import com.calnotix.livewp.service.ServiceExtra;
import com.calnotix.livewp.service.VideoTexturePlayer;
import com.calnotix.livewp.store.ImageDLInfoDao;
import com.calnotix.livewp.store.VideoDLInfoDao;
import com.calnotix.livewp.utils.MiscUtils;
import com.calnotix.livewp.widgets.ShareDialog;

import java.util.Locale;

public class VideoInfoFragment extends Fragment implements FileDownload.Listener {

    private TextView mPlayView;
    private ImageView mAudio;
    private TextView mTitle;
    private ViewGroup mTags;
    private TextView mDownloadView;
    private VideoTexturePlayer mPlayer;
    private View mOverlay;
    /**
     * True once this screen knows a download is running, so the transparent background is applied
     * only once whether the start came from a click or from onProgress.
     */
    private boolean downloading;
    private ProgressBar mProgressBar;
    private FeedInfo mVideoInfo;
    private SimpleDraweeView mCover;
    /**
     * Drives the spinning loading drawable on the play view; non-null only while a start is
     * pending, and every path that ends it also nulls it.
     */
    private ObjectAnimator mAnimator;
    /**
     * Shown only while an image wallpaper is being set on the pool thread; showToast dismisses it
     * and clears the field.
     */
    private ProgressDialog mProgressDialog;
    private ShareDialog mShareDialog;
    private boolean mShowGuide;
    /**
     * Copy of the last decoded cover bitmap, written by the postprocessor in loadFromUrl and read
     * by the image wallpaper task.
     */
    private Bitmap mBitmap;

    /**
     * Packs the item as a Serializable under "video" and the guide flag under "guide"; onCreate
     * reads both back under the same keys.
     */
    public static VideoInfoFragment newInstance(FeedInfo video, boolean showGuide) {
        Bundle args = new Bundle();
        args.putSerializable("video", video);
        args.putBoolean("guide", showGuide);
        VideoInfoFragment fragment = new VideoInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be built through
        // newInstance.
        mVideoInfo = (FeedInfo) getArguments().getSerializable("video");
        mShowGuide = getArguments().getBoolean("guide", false);
        if (mVideoInfo != null) {
            // Type 1 goes to the image store and every other type to the video store, before
            // onViewCreated reads isAvailable, bytes and path on the same object.
            if (mVideoInfo.type != 1) {
                VideoDLInfoDao.readInfo(mVideoInfo.video);
            } else {
                ImageDLInfoDao.readInfo(mVideoInfo.image);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCover = view.findViewById(R.id.cover);
        TextView info = view.findViewById(R.id.info);
        mOverlay = view.findViewById(R.id.overlay);
        mTitle = view.findViewById(R.id.title);
        mTags = view.findViewById(R.id.tags);
        mAudio = view.findViewById(R.id.audio);
        mPlayView = view.findViewById(R.id.play);
        final TextureView textureView = view.findViewById(R.id.video_view);
        mProgressBar = view.findViewById(R.id.progress);
        mDownloadView = view.findViewById(R.id.download);

        // Only type 1 takes the image branch; any other type value is handled as a video.
        if (mVideoInfo.type == 1) {
            // 图片
            loadFromUrl(mCover,
                    mVideoInfo.image.isAvailable() ? "file://" + mVideoInfo.image.path : mVideoInfo.image.url);

            // 标题
            mTitle.setText(mVideoInfo.image.title);
            // Locale.ROOT keeps the %d digits in ASCII whatever the device locale is.
            info.setText(String.format(Locale.ROOT, "%d次浏览  大小：%s",
                    mVideoInfo.pv, MiscUtils.formatBytes(mVideoInfo.image.size)));

            mAudio.setVisibility(View.GONE);
            mPlayView.setVisibility(View.GONE);
            // The listener is registered only when the file is not local, so onProgress can later
            // flip this button to the wallpaper label.
            if (mVideoInfo.image.isAvailable()) {
                mDownloadView.setText(R.string.setwallpaper_pic);
            } else {
                mDownloadView.setText(R.string.download_pic);
                // 注册进度回调
                FileDownload.addListener(this);
            }
            mDownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This test is separate from isAvailable: a partial file (for example bytes
                    // 500 of size 1000) or a missing path means a download is still needed.
                    if (mVideoInfo.image.bytes < mVideoInfo.image.size ||
                            mVideoInfo.image.path == null) {
                        // 未缓存, 通知下载
                        switch (FileDownload.queue(mVideoInfo.image)){
                            // Download began now: the button is disabled and shows 0% until
                            // onProgress reports progress or completion.
                            case FileDownload.DL_START:
                                mDownloadView.setBackgroundColor(Color.TRANSPARENT);
                                mDownloadView.setEnabled(false);
                                mDownloadView.setText(getString(R.string.downloading, 0));
                                downloading = true;
                                break;
                            // Queued behind other downloads: the button is disabled, but the
                            // transparent background waits for the first onProgress call.
                            case FileDownload.DL_QUEUE:
                                mDownloadView.setEnabled(false);
                                mDownloadView.setText(R.string.queued);
                                break;
                            // Queue full: only a toast, the button stays enabled so the user can
                            // retry; any other return value changes nothing here.
                            case FileDownload.DL_QFULL:
                                ToastUtils.showToast(getContext(), R.string.task_many, Toast.LENGTH_LONG);
                                break;
                        }
                        // Logged for every download click, whatever queue returned.
                        ServiceExtra.onEvent(getContext(), "download", "id", mVideoInfo.id);
                    } else {
                        // 已缓存, 直接设置壁纸
                        mProgressDialog = ProgressDialog.show(getContext(), null, "正在设置壁纸...");
                        // The wallpaper is set from the bitmap captured by loadFromUrl's
                        // postprocessor, on a pool thread, with the activity taken here, as the
                        // fragment may be detached by then. showToast then dismisses the dialog
                        // and posts the toast to the main thread.
                        final Activity activity = getActivity();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    WallpaperManager wpm = WallpaperManager.getInstance(activity);
                                    wpm.setBitmap(mBitmap);
                                    ((OnViewEventListener) activity).onViewEvent(ViewEvent.FINISH);
                                    showToast("设置成功");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToast("设置失败");
                                }
                            }
                        };
                        // setBitmap runs off the main thread; the dialog opened above stays up
                        // until showToast runs.
                        MyApplication.THREAD_POOL.submit(runnable);
                    }
                }
            });

        } else {
            // 视频
            ImageLoader.loadFromUrl(mCover, mVideoInfo.video.cover);

            // 视频标题
            mTitle.setText(mVideoInfo.video.title);
            info.setText(String.format(Locale.ROOT, "%d次观看  时长：%s  大小：%s",
                    mVideoInfo.pv, MiscUtils.formatDuration(mVideoInfo.video.duration),
                    MiscUtils.formatBytes(mVideoInfo.video.size)));

            // The audio icon being selected means sound on: it is selected only when the video has
            // a voice track (voice non-zero) and the saved mute setting is off.
            boolean audioOff = AppConfig.getAudioMuted(getContext());
            mAudio.setSelected(mVideoInfo.video.voice != 0 && !audioOff);
            mAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The saved mute flag and the player are both set to the inverse of the new
                    // selection. mPlayer is assigned later in this method, before any click can
                    // arrive.
                    mAudio.setSelected(!mAudio.isSelected());
                    AppConfig.setAudioMuted(getContext(), !mAudio.isSelected());
                    mPlayer.setAudioMuted(!mAudio.isSelected());
                }
            });
            mAudio.setVisibility(View.VISIBLE);
            // This must come after setOnClickListener, which makes the view clickable again;
            // videos with voice 0 keep the icon fixed.
            mAudio.setClickable(mVideoInfo.video.voice != 0);
            mPlayView.setVisibility(View.VISIBLE);
            mPlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the play label into a loading indicator: text and padding removed,
                    // loading background and icon set.
                    mPlayView.setText("");
                    mPlayView.setCompoundDrawablePadding(0); // 移除padding
                    mPlayView.setBackgroundResource(R.mipmap.bg_loading);
                    mPlayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_loading, 0, 0, 0);
                    // Animates the drawable level over its full 0–10000 range once per second,
                    // restarting forever; the animator is kept so the player callbacks can end it.
                    ObjectAnimator anim = ObjectAnimator.ofInt(
                            mPlayView.getCompoundDrawables()[0], "level", 0, 10000);
                    anim.setDuration(1000);
                    anim.setRepeatCount(ObjectAnimator.INFINITE);
                    anim.setRepeatMode(ObjectAnimator.RESTART);
                    anim.start();
                    mAnimator = anim;
                    // A local file is played from its path, otherwise the remote URL is streamed.
                    if (mVideoInfo.video.isAvailable()) {
                        mPlayer.start(mVideoInfo.video.path);
                    } else {
                        mPlayer.start(mVideoInfo.video.url);
                    }
                }
            });

            // 创建播放器
            mPlayer = new VideoTexturePlayer(textureView, new VideoTexturePlayer.Listener() {
                @Override
                public void onVideoPrepared() {
                    // After 200 ms the spinner is ended, the screen is kept on, and the play view
                    // and cover are hidden so the TextureView shows through.
                    mPlayView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAnimator != null) {
                                mAnimator.end();
                                mAnimator = null;
                            }
                            textureView.setKeepScreenOn(true);
                            mPlayView.setVisibility(View.GONE);
                            mCover.setVisibility(View.GONE);
                        }
                    }, 200);
                }

                @Override
                public void onVideoError() {
                    // On error the play view keeps its click listener, so the retry text set below
                    // leads back into the same start path.
                    if (mAnimator != null) {
                        mAnimator.end();
                        mAnimator = null;
                    }
                    mPlayView.setBackgroundResource(0);
                    mPlayView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_play, 0, 0);
                    mPlayView.setText("加载失败, 点击重试");
                }
            });

            // Same label and listener logic as the image branch, with the video labels.
            if (mVideoInfo.video.isAvailable()) {
                mDownloadView.setText(R.string.setwallpaper);
            } else {
                mDownloadView.setText(R.string.download_video);
                // 注册进度回调
                FileDownload.addListener(this);
            }
            mDownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same cache test as for images. When the file is cached, ServiceExtra sets it
                    // as wallpaper directly on this thread and the host is told FINISH right away,
                    // with no dialog.
                    if (mVideoInfo.video.bytes < mVideoInfo.video.size ||
                            mVideoInfo.video.path == null) {
                        // 未缓存, 通知下载
                        switch (FileDownload.queue(mVideoInfo.video)){
                            case FileDownload.DL_START:
                                mDownloadView.setBackgroundColor(Color.TRANSPARENT);
                                mDownloadView.setEnabled(false);
                                mDownloadView.setText(getString(R.string.downloading, 0));
                                downloading = true;
                                break;
                            case FileDownload.DL_QUEUE:
                                mDownloadView.setEnabled(false);
                                mDownloadView.setText(R.string.queued);
                                break;
                            case FileDownload.DL_QFULL:
                                ToastUtils.showToast(getContext(), R.string.task_many, Toast.LENGTH_LONG);
                                break;
                        }
                        ServiceExtra.onEvent(getContext(), "download", "id", mVideoInfo.id);
                    } else {
                        // 已缓存, 直接设置壁纸
                        ServiceExtra.setWallpaper(getActivity(), mVideoInfo.video.path,
                                1, mVideoInfo.id);
                        ((OnViewEventListener) getActivity()).onViewEvent(ViewEvent.FINISH);
                    }
                }
            });
        }

        // 显示滑动引导界面
        if (mShowGuide) {
            // The guide is shown only while the saved flag is true. The first ACTION_DOWN clears
            // the flag, hides the guide and removes this listener, so it appears at most once.
            final View guide = view.findViewById(R.id.guide);
            guide.setVisibility(AppConfig.getSwipeGuide(getContext()) ? View.VISIBLE : View.GONE);
            guide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AppConfig.setSwipeGuide(getContext(), false);
                        guide.setVisibility(View.GONE);
                        guide.setOnTouchListener(null);
                    }
                    // Returning false leaves the touch unconsumed by this listener.
                    return false;
                }
            });
            // With the guide requested, the overlay starts visible instead of waiting for a tap.
            mOverlay.setVisibility(View.VISIBLE);
        }

        // 标签
        initTagView();

        // Tapping anywhere on the root toggles the overlay between GONE and VISIBLE.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverlay.setVisibility(mOverlay.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // 更新已经查看
        com.calnotix.livewp.http.HttpCallback.apply(DataService.API.videoViews(mVideoInfo.id))
                .subscribe(new HttpCallback<RespInfo<Boolean, Object>>() {
                    // The view-count result and any error are ignored. The request is sent each
                    // time the view is created.
                    @Override
                    protected void onCompleted(RespInfo<Boolean, Object> value, HttpError error) {
                    }
                });

        // setUserVisibleHint can run before the views and player exist and then does nothing, so a
        // visible type-0 item that is not already playing autoplays here instead.
        if (mVideoInfo.type == 0
                && getUserVisibleHint() && !mPlayer.isPlaying()) {
            mPlayView.callOnClick();
        }
    }

    /**
     * Can be called from the wallpaper pool thread.
     */
    private void showToast(final String content) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Without the download view no toast is shown, though the dialog is still dismissed.
        if (mDownloadView != null) {
            mDownloadView.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(mDownloadView.getContext(), content, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * A null or empty url loads nothing and leaves mBitmap unchanged. A url containing
     * ImageLoader.SCHEME is used as is, and any other url is prefixed with ImageLoader.ALI_HOST.
     */
    private void loadFromUrl(DraweeView v, String url) {
        if (!TextUtils.isEmpty(url)) {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                    url.contains(ImageLoader.SCHEME) ? url : ImageLoader.ALI_HOST + url))
                    .setProgressiveRenderingEnabled(true)
                    .setPostprocessor(new BasePostprocessor() {
                        @Override
                        public void process(Bitmap bitmap) {
                            // This keeps a copy of the decoded bitmap, which the image library
                            // recycles, so the wallpaper click can use it. mBitmap stays null
                            // until a decode has run.
                            mBitmap = bitmap.copy(bitmap.getConfig(), false);
                        }
                    })
                    .build();
            // Passing the old controller lets the view reuse it; the last image is kept if this
            // request fails.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(v.getController())
                    .setRetainImageOnFailure(true)
                    .setAutoPlayAnimations(true)
                    .build();
            v.setController(controller);
        }
    }

    /**
     * The share dialog is built on first use and reused afterwards; the analytics event is logged
     * on every tap.
     */
    private void share() {
        ServiceExtra.onEvent(getContext(), "2_share_video_button");
        if (mShareDialog == null) {
            mShareDialog = new ShareDialog(getContext(), mVideoInfo);
        }
        mShareDialog.show();
    }

    /**
     * Null tags hide the container; an empty list leaves it visible with no children. Each tag
     * opens LabelActivity with the tag text as "id".
     */
    private void initTagView() {
        if (mVideoInfo.tags == null) {
            mTags.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < mVideoInfo.tags.size(); ++i) {
                final String tag = mVideoInfo.tags.get(i);
                TextView tvTag = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.callkit_item_tag, mTags, false);
                tvTag.setText(tag);
                tvTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), LabelActivity.class).putExtra("id", tag));
                    }
                });
                // Only tags after the first get a left margin, so the spacing falls between tags
                // and not before the first one.
                if (i > 0) {
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                            tvTag.getLayoutParams());
                    lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.x29);
                    tvTag.setLayoutParams(lp);
                }
                mTags.addView(tvTag);
            }
        }
    }

    /**
     * Driven by the paging host. When shown, a paused type-0 video resumes and any other type-0
     * video starts through the play click; when hidden, resume(true) is passed on for any type
     * (images have no player, so nothing happens).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mVideoInfo != null && mVideoInfo.type == 0 &&
                    mPlayView != null && mPlayer != null) {
                if (mPlayer.isPaused()) {
                    resume(false);
                } else {
                    mPlayView.callOnClick();
                }
            }
        } else {
            resume(true);
        }
    }

    /**
     * Called for every download, so updates are filtered by comparing the reported url with the
     * item's own image or video url.
     */
    @Override
    public void onProgress(String url, final String path, final long fileSize, final long realSize) {
        // 设置进度数据
        if (mVideoInfo != null) {
            String expect = mVideoInfo.type == 1 ?
                    mVideoInfo.image.url : mVideoInfo.video.url;
            if (mDownloadView != null && url.equals(expect)) {
                // Posted to the view's thread. isAdded skips updates that arrive after the
                // fragment has left its activity.
                mDownloadView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // Long arithmetic before narrowing: realSize 512000 of fileSize
                            // 2048000 gives 51200000 / 2048000 = 25.
                            int rate = (int) (realSize * 100L / fileSize);
                            mProgressBar.setProgress(rate);
                            // On completion the item gets the path and sizes, so the click test
                            // (bytes < size or path null) now fails and the button sets the
                            // wallpaper instead.
                            if (fileSize == realSize) {
                                mDownloadView.setText(mVideoInfo.type == 1 ?
                                        R.string.setwallpaper_pic : R.string.setwallpaper);
                                mDownloadView.setEnabled(true);
                                if (mVideoInfo.type == 1) {
                                    mVideoInfo.image.path = path;
                                    mVideoInfo.image.bytes = realSize;
                                    mVideoInfo.image.size = fileSize;
                                } else {
                                    mVideoInfo.video.path = path;
                                    mVideoInfo.video.bytes = realSize;
                                    mVideoInfo.video.size = fileSize;
                                }
                            } else {
                                mDownloadView.setText(getString(R.string.downloading, rate));
                                // Covers downloads that started elsewhere or were queued, which
                                // never went through the DL_START case.
                                if (!downloading) {
                                    downloading = true;
                                    // 透明背景
                                    mDownloadView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                            Log.d(getClass().getSimpleName(), "onProgress realSize=" + realSize + "; fileSize=" + fileSize);
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes the flag through to the player. setUserVisibleHint uses true when the page is hidden
     * and false when a paused page is shown again.
     */
    public void resume(boolean background) {
        if (mPlayer != null) {
            mPlayer.resume(background);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked, not the given context; both casts to OnViewEventListener in
        // this class depend on this.
        if (!(getActivity() instanceof OnViewEventListener)) {
            throw new IllegalStateException("activity must implements OnViewEventListener");
        }
    }

    /**
     * The player is reset, the bitmap and animator dropped, and the listener removed, so
     * onProgress no longer posts to views that are gone.
     */
    @Override
    public void onDestroyView() {
        if (mPlayer != null) {
            mPlayer.reset();
        }
        mBitmap = null;
        if (mAnimator != null) {
            mAnimator.end();
            mAnimator = null;
        }
        // 清除回调
        FileDownload.removeListener(this);
        super.onDestroyView();
    }

    /**
     * The only event, sent to the host after a wallpaper has been set from either branch.
     */
    public enum ViewEvent {
        FINISH,
    }

    /**
     * Implemented by the host activity, as onAttach enforces.
     */
    public interface OnViewEventListener {
        void onViewEvent(ViewEvent event);
    }
}
