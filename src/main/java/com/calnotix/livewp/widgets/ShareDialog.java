/*
 * Shows a full-screen share sheet for one feed item and hands the chosen platform to the
 * OnekeyShare library. Calling show() builds a new dialog, closing any earlier one, and wires each
 * share button to this object's onClick. onClick turns the tapped button id into a platform name,
 * then builds the share content from the stored FeedInfo. Finally it records an analytics event
 * tagged with the media kind and the platform.
 */
package com.calnotix.livewp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calnotix.callkit.utils.LogCat;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.service.ServiceExtra;

public class ShareDialog implements View.OnClickListener {

    /**
     * The buttons are looked up under the share_group container, and any id the layout lacks is
     * skipped rather than wired.
     */
    private final static int[] SHARE_IDS = {
            R.id.share_wx_moments, R.id.share_wb, R.id.share_wx, R.id.share_qq,
            R.id.share_qzone
    };
    private Dialog mSheetDialog;
    private Context mContext;
    private FeedInfo mVideoInfo;

    public ShareDialog(Context context, FeedInfo videoInfo) {
        mContext = context;
        mVideoInfo = videoInfo;
    }
    public void show() {
        // Closing a sheet that is still showing first keeps repeated calls from stacking two
        // dialogs over each other.
        dismiss();
        mSheetDialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
        mSheetDialog.setContentView(R.layout.dialog_share);
        mSheetDialog.setCanceledOnTouchOutside(true);
        ViewGroup shareGroup = mSheetDialog.findViewById(R.id.share_group);
        for (int i = 0; i < SHARE_IDS.length; i++) {
            View shareView = shareGroup.findViewById(SHARE_IDS[i]);
            if (shareView != null) {
                shareView.setOnClickListener(this);
            }
        }
        // Taps on the root background close the sheet, while the share buttons take their own
        // clicks.
        mSheetDialog.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSheetDialog.dismiss();
            }
        });
        mSheetDialog.show();
    }
    public void dismiss() {
        if (mSheetDialog != null && mSheetDialog.isShowing()) {
            mSheetDialog.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        // Any id not matched below falls back to Wechat.
        String platform = Wechat.NAME;
        switch (v.getId()) {
            case R.id.share_wx_moments:
                platform = WechatMoments.NAME;
                break;
            case R.id.share_qq:
                platform = QQ.NAME;
                break;
            case R.id.share_qzone:
                platform = QZone.NAME;
                break;
            case R.id.share_wb:
                platform = SinaWeibo.NAME;
                break;
            case R.id.share_wx:
                platform = Wechat.NAME;
                break;

        }
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        String appName = mContext.getString(R.string.app_name);
        // A type of 0 marks a video and any other value an image, so type 1 takes the image title
        // and image url.
        oks.setTitle(appName + "-" + (mVideoInfo.type == 0 ? mVideoInfo.video.title : mVideoInfo.image.title));
        oks.setText("把视频做成壁纸，来" + appName + "试试吧");
        oks.setImageUrl(mVideoInfo.type == 0 ? mVideoInfo.video.cover : mVideoInfo.image.url);
        if (mVideoInfo.type == 0) {
            oks.setVideoUrl(mVideoInfo.video.url);
        }
        // One page address, keyed by the item id, serves as the link, site and title link.
        String url = "http://share.example/static/share/shareandroid.html?id=" + mVideoInfo.id;
        LogCat.i("ShareDialog", url);
        oks.setUrl(url);
        oks.setSiteUrl(url);
        oks.setTitleUrl(url);

        oks.setSite(appName);
        oks.setPlatform(platform);
        oks.show(mContext);
        // The platform name is appended, giving an event such as 2_share_video_ followed by the
        // Wechat name.
        if (mVideoInfo.type == 0) {
            ServiceExtra.onEvent(mContext, "2_share_video_"+ platform);
        } else {
            ServiceExtra.onEvent(mContext, "2_share_picture_"+ platform);
        }
    }

}
