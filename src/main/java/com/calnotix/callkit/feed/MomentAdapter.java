/*
 * Binds a list of moments for a RecyclerView, using three holder kinds. getItemViewType marks the
 * first item as a recommendation row when it carries a user list. For the rest, onCreateViewHolder
 * picks LatestMomentHolder or MomentHolder from the latestStyle flag given to the constructor.
 * Every moment holder receives the same ImageConfig instance, so the image adapter, list mode and
 * size range are shared by all of them. Moment holders show text, then either audio plus images or
 * a video, and pass the video address to their VideoPlayer.
 */
package com.calnotix.callkit.feed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.TimeUtils;
import com.calnotix.callkit.widgets.ninegrid.NineGridAdapter;
import com.calnotix.callkit.widgets.ninegrid.NineGridImageView;
import com.calnotix.callkit.widgets.spannable.ExpandTextView;

import java.util.List;
import java.util.Locale;

public class MomentAdapter extends BaseAdapter<ItemViewHolder<MomentInfo>, MomentInfo> {

    /**
     * latestMoment both chooses the holder type and turns on userListMode, which changes which
     * views MomentHolder looks up and shows. imageConfig is already usable here because field
     * initializers run before the constructor body.
     */
    public MomentAdapter(boolean latestMoment,NineGridAdapter<ImageInfo> adapter,ItemViewListener listener) {
        super(listener);
        imageConfig.imageAdapter = adapter;
        imageConfig.userListMode = latestMoment;
        this.latestStyle = latestMoment;
    }

    protected final ImageConfig imageConfig = new ImageConfig();

    protected boolean latestStyle;

    /**
     * Pixel bounds for the audio bar width. Holders read them at bind time, so a change applies on
     * the next bind.
     */
    public void setImageSizeRange(int maxSize,int minSize)
    {
        imageConfig.maxSize = maxSize;
        imageConfig.minSize = minSize;
    }

    public static class ImageConfig{
        public int maxSize;
        public int minSize;
        public boolean userListMode;
        public NineGridAdapter<ImageInfo> imageAdapter;
    }

    /**
     * Shows a horizontal row of users inside a single list item, using UserAdapter with the
     * recommendation item layout.
     */
    public static class RecommendHolder extends ItemViewHolder<MomentInfo> {
        public final RecyclerView userRecycler;
        public final UserAdapter userAdapter;
        public List<UserInfo> userList;

        public RecommendHolder(View itemView, ItemViewListener mListener) {
            super(itemView, mListener);
            userRecycler = itemView.findViewById(R.id.user_list);
            userRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            userAdapter = new UserAdapter(mListener, R.layout.callkit_item_header_recommend);
            userRecycler.setAdapter(userAdapter);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            // Compares by reference, so rebinding the same list does not reset the inner adapter.
            if (userList != data.userList) {
                userList = data.userList;
                userAdapter.resetList(data.userList);
            }
        }

    }

    public static class MomentHolder extends ItemViewHolder<MomentInfo> {
        public final TextView timeView;
        public final TextView timelineView;
        public final ExpandTextView contentView;

        public final NineGridImageView imagesView;

        public final View videoGroup;
        public final SimpleDraweeView coverView;
        public final VideoPlayer videoPlayer;

        public final View divider;
        public final ImageConfig imageConfig;

        public final View audioFrame;
        public final TextView audioDuration;

        /**
         * restView, moreView and secondDivider are looked up only in userListMode. In the other
         * mode they stay null, so code that reads them checks the mode or tests for null.
         */
        public MomentHolder(View itemView, ItemViewListener mListener, ImageConfig imageConfig) {
            super(itemView, mListener);
            this.imageConfig = imageConfig;

            timeView = itemView.findViewById(R.id.tv_time);
            timelineView = itemView.findViewById(R.id.tv_timeline);

            contentView = itemView.findViewById(R.id.tv_content);

            // audio
            audioFrame = itemView.findViewById(R.id.frame_audio);
            audioDuration = itemView.findViewById(R.id.tv_audio_duration);
            //images
            imagesView = itemView.findViewById(R.id.miv_images);

            //Video
            videoGroup = itemView.findViewById(R.id.group_video);
            coverView = itemView.findViewById(R.id.sdv_cover);
            divider = itemView.findViewById(R.id.divider);

            // Each holder owns a VideoPlayer bound to its own surface, duration text and loading
            // view.
            videoPlayer = new VideoPlayer(itemView.findViewById(R.id.surface_view), itemView.findViewById(R.id.video_duration), itemView.findViewById(R.id.video_loading));

            if(imageConfig.userListMode) {
                restView = itemView.findViewById(R.id.tv_rest);
                moreView = itemView.findViewById(R.id.more);
                secondDivider = itemView.findViewById(R.id.divider2);
                imagesView.setSquareSingleImg(true);
            }else{
                imagesView.setSquareSingleImg(false);
            }
        }

        public TextView restView;
        public View secondDivider;
        public View moreView;

        /**
         * A tap on the video cover plays it here. Any other click goes to the base holder's
         * listener.
         */
        @Override
        public void onClick(View v) {
            if (v == coverView) {
                videoPlayer.play();
            } else {
                super.onClick(v);
            }
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            // timelineView is null when the inflated layout has no tv_timeline view.
            if (timelineView != null) {
                timelineView.setText(TimeUtils.getTimeline(data.create_time, System.currentTimeMillis()));
                timelineView.setTextColor(ThemeResources.itemText1Color);
            }
            // In userListMode the date is hidden, and the rest text shows the user's moment count
            // minus one, that is, the moments beyond this one.
            if(imageConfig.userListMode) {
                timeView.setVisibility(View.GONE);
                restView.setText(String.format(Locale.getDefault(), "还有%d条", data.user.moments - 1));
                moreView.setVisibility(View.VISIBLE);
            }else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(TimeUtils.getDateDiff(data.create_time, System.currentTimeMillis()));
            }

            divider.setBackgroundColor(ThemeResources.dividerColor);
            if(secondDivider != null)
            {
                secondDivider.setBackgroundColor(ThemeResources.dividerColor);
            }

            // content text
            if (TextUtils.isEmpty(data.content)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(data.content);
                contentView.setOnClickListener(this);
                contentView.setTextColor(ThemeResources.itemText2Color);
            }

            // Stays null for image items. setVideoUrl below then receives null, which releases any
            // playback this holder owns.
            String finalUrl = null;
            // Type 0 shows the optional audio bar and the image grid, and type 1 shows the video
            // cover. Each hides the other type's views, because holders are reused across items.
            switch (data.getItemType()) {
                case 0:
                {
                    if (data.audio != null && !TextUtils.isEmpty(data.audio.audio_url)) {
                        // Rounded up to whole seconds: 2500 ms shows 3″.
                        audioDuration.setText((int) Math.ceil(data.audio.duration / 1000.0) + "″");
                        audioFrame.setOnClickListener(this);

                        ViewGroup.LayoutParams params = audioFrame.getLayoutParams();
                        // Width grows linearly so that 30000 ms reaches maxSize, and is then
                        // clamped. With maxSize 600 and minSize 100, 10000 ms gives 200. 1000 ms
                        // gives 20, which is raised to 100. 60000 ms gives 1200, which is cut to
                        // 600.
                        int width = (int) ((float) data.audio.duration / 30000 * imageConfig.maxSize);
                        if (width < imageConfig.minSize)
                            width = imageConfig.minSize;
                        else if (width > imageConfig.maxSize)
                            width = imageConfig.maxSize;
                        params.width = width;
                        audioFrame.setVisibility(View.VISIBLE);
                    } else {
                        audioFrame.setVisibility(View.GONE);
                    }
                }
                    // Runs for every type 0 item, with or without audio, once the audio block is
                    // done.
                    imagesView.setAdapter(imageConfig.imageAdapter, getLayoutPosition());
                    imagesView.setImagesData(data);
                    imagesView.setVisibility(View.VISIBLE);

                    imagesView.setOnClickListener(this);

                    videoGroup.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);

                    break;

                case 1:
                    videoGroup.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                    coverView.setOnClickListener(this);

                    audioFrame.setVisibility(View.GONE);
                    imagesView.setVisibility(View.GONE);

                    ImageLoader.loadFromUrl(coverView, data.video.cover);
                    finalUrl = data.video.video_url;
                    break;
            }

            // A video address without "http" is treated as a path and prefixed with
            // ImageLoader.ALI_HOST. A null or empty address is left as is.
            if (!TextUtils.isEmpty(finalUrl) && !finalUrl.contains("http")) {
                finalUrl = ImageLoader.ALI_HOST + finalUrl;
            }
            videoPlayer.setVideoUrl(finalUrl);
        }
    }

    /**
     * Adds the author's avatar, nickname and call state to a moment, and makes both the whole row
     * and the call state clickable.
     */
    public static class LatestMomentHolder extends MomentHolder {
        public final SimpleDraweeView avatarView;
        public final TextView nicknameView;
        public final ImageView callStateView;

        public LatestMomentHolder(View itemView, ItemViewListener mListener,ImageConfig config) {
            super(itemView, mListener,config);

            itemView.setOnClickListener(this);
            avatarView = itemView.findViewById(R.id.sdv_avatar);
            nicknameView = itemView.findViewById(R.id.tv_nickname);
            callStateView = itemView.findViewById(R.id.tv_call_state);
            callStateView.setOnClickListener(this);

            // Caps the grid at three images and sizes single images and the video box from
            // dimension resources.
            imagesView.setMaxSize(3);
            imagesView.setShowStyle(1);
            int maxSize = (int) itemView.getResources().getDimension(R.dimen.x1010);
            imagesView.setSingleImgWidth(maxSize);
            imagesView.setSingleImgHeight(maxSize);

            ViewGroup.LayoutParams params = videoGroup.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) itemView.getResources().getDimension(R.dimen.y760);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            ImageLoader.loadFromUrl(avatarView, data.user.avatar);
            nicknameView.setText(data.user.nickname);
            UserStatusHelper.setGenderTextColor(nicknameView,data.user.gender);

            // The call icon follows the author's live status, as set by
            // UserStatusHelper.bindLiveStatus.
            UserStatusHelper.bindLiveStatus(data.user,callStateView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a recommendation row, and only when its item has a user list.
        // Every other item is type 0.
        return position == 0 && mItemList.get(position).userList != null ? 1 : 0;
    }

    @Override
    public ItemViewHolder<MomentInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder<MomentInfo> vh;
        switch (viewType) {
            case 0:
                // Type 0 uses the holder kind fixed at construction. Any other type gets a
                // RecommendHolder.
                vh = latestStyle ? new LatestMomentHolder(createView(parent, R.layout.callkit_item_lastest_moment), mListener, imageConfig) : new MomentHolder(createView(parent, R.layout.callkit_item_user_moment), mListener, imageConfig);
                break;
            default:
                vh = new RecommendHolder(createView(parent, R.layout.callkit_item_recommend), mListener);
        }
        return vh;
    }
}
